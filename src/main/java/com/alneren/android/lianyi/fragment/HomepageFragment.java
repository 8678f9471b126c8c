/*
 * Loads the newest posts of all columns page by page into an XListView. Pull-to-refresh asks for
 * page 1 and puts new posts at the top, while load-more appends the next page. Parsed string maps
 * live in mList, and mIdList holds their ids at the same indices so a post seen again replaces its
 * old row. refreshMode records which gesture started a request, and the response callback reads it
 * to choose where rows go.
 */
package com.alneren.android.lianyi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alneren.android.lianyi.LoginActivity;
import com.alneren.android.lianyi.PostDetailsActivity;
import com.alneren.android.lianyi.R;
import com.alneren.android.lianyi.adapter.PostAdapter;
import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.lianyi.core.Globals;
import com.alneren.android.lianyi.util.LogUtil;
import com.alneren.android.lianyi.view.XListView;
import com.alneren.android.util.DateUtil;
import com.alneren.android.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页：所有栏目的最新帖子
 */
public class HomepageFragment extends BaseFragment implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener {
	private static HomepageFragment instance = null;

	private XListView mListView = null;
	private PostAdapter mAdapter = null;
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	/**
	 * Parallel to mList: entry i is the "id" of mList entry i. Both lists must always be changed
	 * together, or duplicate lookup points at the wrong row.
	 */
	private List<String> mIdList = new ArrayList<String>();
	/**
	 * Next page for a load-more request. It starts at 1 and advances only after a response that
	 * was not a refresh.
	 */
	private int page = 1;
	/**
	 * 0 for the first load, 1 for refresh, 2 for load more; it stays at its last value until
	 * another gesture changes it.
	 */
	private int refreshMode = 0;

	public static HomepageFragment getInstance() {
		if (instance == null) {
			instance = new HomepageFragment();
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.homepage_fragment_layout, container, false);
		((TextView) rootView.findViewById(R.id.title_tv)).setText(R.string.homepage);
		mListView = (XListView) rootView.findViewById(R.id.post_lv);
		mAdapter = new PostAdapter(getActivity(), mList);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setRefreshTime(DateUtil.getcurrentTime("MM-dd HH:mm"));
		// Fetches only when nothing is held yet, so recreating the view of the reused instance
		// keeps the posts already loaded.
		if (mList.isEmpty()) {
			getData();
		}
		return rootView;
	}

	@Override
	public void onRefresh() {
		refreshMode = 1;
		getData();
	}

	@Override
	public void onLoadMore() {
		refreshMode = 2;
		getData();
	}

	private void getData() {
		// When offline, shows a toast and ends any running spinner without sending a request.
		if (AppConstans.netwaorkState < 1) {
			ToastUtil.show(getActivity(), R.string.tips_network_is_not_available);
			stopLoading();
			return;
		}
		AjaxParams params = new AjaxParams();
		// A refresh always asks for page 1 and leaves page untouched; other modes ask for page,
		// for example 3 after two earlier loads.
		params.put("page", refreshMode == 1 ? "1" : String.valueOf(page));
		params.put("rows", String.valueOf(10));
		params.put("bean.params.ftype", "3");
		params.put("bean.params.fuid", String.valueOf(AppConstans.userId));
		finalHttp.get(Globals.SERVER + "/app/Query-getContentInviList.action", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				LogUtil.d(TAG, "getData()::onSuccess()--> json=" + t);
				// onDestroyView nulls mListView, so a reply that arrives after the view is gone is
				// dropped.
				if (mListView == null) {
					return;
				}
				try {
					JSONArray ary = new JSONObject(t).getJSONArray("data");
					int newCount = 0;
					for (int i = 0; i < ary.length(); i++) {
						JSONObject o = ary.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						for (String key : new String[] { "id", "title", "type", "time", "isFav", "url", "shareContent" }) {
							map.put(key, o.getString(key));
						}
						// A post already held is replaced in place, so a refresh that returns
						// known posts does not duplicate them.
						int index = mIdList.indexOf(map.get("id"));
						if (index >= 0) {
							mList.set(index, map);
						} else {
							// On refresh, new posts go to the top in response order: the first new
							// one at 0, the next at 1. Otherwise they are appended at the end.
							int at = refreshMode == 1 ? newCount++ : mList.size();
							mList.add(at, map);
							mIdList.add(at, map.get("id"));
						}
					}
					if (refreshMode != 1) {
						page++;
						// A page with fewer than 10 rows is taken as the last one and hides the
						// load-more footer.
						mListView.setPullLoadEnable(ary.length() >= 10);
					}
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					ToastUtil.show(getActivity(), R.string.load_data_failed);
				}
				stopLoading();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Only touches the list and shows the toast while the view still exists.
				if (mListView != null) {
					stopLoading();
					ToastUtil.show(getActivity(), R.string.load_data_failed);
				}
			}
		});
	}

	private void stopLoading() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a login, opens the login screen instead of the details.
		if (AppConstans.loginStatus != 1) {
			ToastUtil.show(getActivity(), R.string.tips_please_login);
			startActivity(new Intent(getActivity(), LoginActivity.class));
			return;
		}
		// Subtracts one because the XListView header takes position 0.
		Map<String, String> map = mList.get(position - 1);
		Intent intent = new Intent(getActivity(), PostDetailsActivity.class);
		intent.putExtra("postId", map.get("id"));
		intent.putExtra("isCollection", map.get("isFav"));
		intent.putExtra("postUrl", map.get("url"));
		intent.putExtra("title", map.get("title"));
		intent.putExtra("shareContent", map.get("shareContent"));
		startActivity(intent);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mListView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}
}
