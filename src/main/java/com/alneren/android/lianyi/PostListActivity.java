/*
 * Shows a paged list of posts loaded from the server, where the intent's "type" extra picks a
 * channel feed (0–3), the user's own posts (4) or their favorites (5). onCreate, onRefresh and
 * onLoadMore all go through getData, and refreshMode (0 first load, 1 pull-to-refresh, 2 load
 * more) tells its callback how to merge the JSON items into mList and mIdList, which are kept
 * index-aligned. A tap opens the details screen, and its result can reset the row's isFav flag. On
 * types 4 and 5 a long press offers deletion through deletePost, which removes the same index from
 * both lists on success.
 */
package com.alneren.android.lianyi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alneren.android.lianyi.adapter.PostAdapter;
import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.lianyi.core.Globals;
import com.alneren.android.lianyi.util.LogUtil;
import com.alneren.android.lianyi.view.XListView;
import com.alneren.android.util.DateUtil;
import com.alneren.android.util.StringUtil;
import com.alneren.android.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子列表：type 0、1 分享隐私，2、3 交流经验，4 我的发帖，5 我的收藏
 */
public class PostListActivity extends BaseActivity implements
		XListView.IXListViewListener, AdapterView.OnItemLongClickListener {
	@ViewInject(id = R.id.title_tv)
	TextView titleTv;
	@ViewInject(id = R.id.back_iv, click = "onClick")
	ImageView backIv;
	@ViewInject(id = R.id.post_lv, itemClick = "onItemClick")
	XListView mListView;

	private PostAdapter mAdapter = null;
	/**
	 * One map per post with keys id, title, type, time, isFav, url and shareContent; entry i
	 * always matches id i in mIdList.
	 */
	private List<Map<String, String>> mList = null;
	/**
	 * Next page number for first-load and load-more requests; it only advances after a parsed
	 * response in mode 0 or 2, so a refresh leaves it unchanged.
	 */
	private int page = 1;
	/**
	 * Starts at 0 and is only ever set to 1 or 2 afterwards, never back to 0.
	 */
	private int refreshMode = 0;
	private String lastRefreshTime = null;
	/**
	 * Post ids parallel to mList, used to spot items already shown when pages overlap or a refresh
	 * returns known posts.
	 */
	private List<String> mIdList = null;
	/**
	 * True when the last response held a full page of 10 items; onResume re-applies it to the list
	 * view.
	 */
	private boolean lvLoadMore = true;
	private int type = 0;
	private String channelId = null;
	/**
	 * Index into mList of the row last opened, or -1 if none has been tapped yet.
	 */
	private int mClickIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives type 0, the first privacy channel.
		type = getIntent().getIntExtra("type", 0);

		setContentView(R.layout.homepage_fragment_layout);
		backIv.setVisibility(View.VISIBLE);

		// Types 4 and 5 leave channelId null; getData only sends it for types 0–3.
		switch (type) {
		case 0:
			titleTv.setText(R.string.share_privacy_item_1_title);
			channelId = "305";
			break;
		case 1:
			titleTv.setText(R.string.share_privacy_item_2_title);
			channelId = "306";
			break;
		case 2:
			titleTv.setText(R.string.exchange_exp_item_1_title);
			channelId = "307";
			break;
		case 3:
			titleTv.setText(R.string.exchange_exp_item_2_title);
			channelId = "308";
			break;
		case 4:
			titleTv.setText(R.string.my_posts);
			break;
		case 5:
			titleTv.setText(R.string.my_collection);
			break;

		default:
			break;
		}

		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}

		lastRefreshTime = DateUtil.getcurrentTime("MM-dd HH:mm");

		mList = new ArrayList<Map<String, String>>();
		mIdList = new ArrayList<String>();

		// Paging starts enabled; the first successful response then sets it from lvLoadMore.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setRefreshTime(lastRefreshTime);
		mListView.setOnItemLongClickListener(this);

		getData();
	}

	public void onClick(View v) {
		if (v == backIv) {
			this.finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebinding the adapter redraws the rows, so an isFav change made in onActivityResult,
		// which runs before onResume, becomes visible.
		if (mAdapter != null && mList != null && mList.size() > 0
				&& mListView != null) {
			mListView.setAdapter(mAdapter);
			mListView.setPullLoadEnable(lvLoadMore);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter = null;
		}
		// Nulling mList makes any request callback arriving later return early.
		if (mList != null) {
			mList.clear();
			mList = null;
		}
		if (mIdList != null) {
			mIdList.clear();
			mIdList = null;
		}
	}

	@Override
	public void onRefresh() {
		refreshMode = 1;
		// The header shows the time of the previous refresh; getData then records the new time for
		// the next pull.
		mListView.setRefreshTime(lastRefreshTime);
		getData();
	}

	@Override
	public void onLoadMore() {
		refreshMode = 2;
		getData();
	}

	private void getData() {

		// A network state below 1 sends no request and only stops the progress dialog and the
		// refresh and load-more indicators.
		if (AppConstans.netwaorkState < 1) {
			ToastUtil.show(this, R.string.tips_network_is_not_available);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mListView.stopRefresh();
			mListView.stopLoadMore();
		} else {

			AjaxParams params = new AjaxParams();
			// A refresh always asks for page 1 and leaves page untouched.
			if (refreshMode == 1) {
				params.put("page", "1");
				lastRefreshTime = DateUtil.getcurrentTime("MM-dd HH:mm");
			} else {
				params.put("page", String.valueOf(page));
			}

			// Page size 10 must match the len >= 10 test that decides whether more pages exist.
			params.put("rows", String.valueOf(10));
			params.put("bean.params.ftype", "3");

			String url = Globals.SERVER + "/app/Query-getContentInviList.action";

			// Channel feeds filter by channelId, own posts by userid, and favorites use a separate
			// endpoint keyed by userid.
			if (type == 0 || type == 1 || type == 2 || type == 3) {
				params.put("bean.params.channelId", channelId);
				params.put("bean.params.fuid",
						String.valueOf(AppConstans.userId));
			} else if (type == 4) {
				params.put("bean.params.userid",
						String.valueOf(AppConstans.userId));
				params.put("bean.params.fuid",
						String.valueOf(AppConstans.userId));
			} else if (type == 5) {
				url = Globals.SERVER + "/app/Query-getMyFavoriteList.action";
				params.put("bean.params.userid",
						String.valueOf(AppConstans.userId));
			}

			finalHttp.get(url, params, new AjaxCallBack<String>() {

				@Override
				public void onStart() {
					super.onStart();

					if (mDialog != null && !mDialog.isShowing()) {
						mDialog.show();
					}
				}

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					LogUtil.d(TAG, "getData()::onSuccess()--> json=" + t);
					// The activity was destroyed while the request was running.
					if (mList == null) {
						return;
					}

					if (StringUtil.isNotEmpty(t)) {

						try {
							JSONObject obj = new JSONObject(t);

							if (obj.has("status")
									&& obj.getInt("status") == 0) {

								if (obj.has("data")
										&& StringUtil.isNotEmpty(obj
												.getString("data"))) {
									JSONArray ary = obj.getJSONArray("data");
									int len = ary.length();
									JSONObject o = null;
									int newCount = 0;

									for (int i = 0; i < len; i++) {
										o = ary.getJSONObject(i);

										// A known id updates its existing map in place, so the row
										// keeps its position and its id entry stays as it is.
										if (mIdList.contains(o.getString("id"))) {
											Map<String, String> existsMap = mList
													.get(mIdList.indexOf(o
															.getString("id")));
											existsMap.put("title",
													o.getString("title"));
											existsMap.put("type",
													o.getString("type"));
											existsMap.put("time",
													o.getString("time"));
											existsMap.put("isFav",
													o.getString("isFav"));
											existsMap.put("url",
													o.getString("url"));
											existsMap.put("shareContent",
													o.getString("shareContent"));

										} else {
											Map<String, String> map = new HashMap<String, String>();
											map.put("id", o.getString("id"));
											map.put("title",
													o.getString("title"));
											map.put("type", o.getString("type"));
											map.put("time", o.getString("time"));
											map.put("isFav",
													o.getString("isFav"));
											map.put("url", o.getString("url"));
											map.put("shareContent",
													o.getString("shareContent"));

											// On refresh new items go to the front in response
											// order: if the response is A, B, C and only A and B
											// are new, A lands at index 0 and B at 1, ahead of the
											// old rows; mIdList gets the same indexes.
											if (refreshMode == 1) {
												mList.add(newCount, map);
												mIdList.add(newCount++, o.getString("id"));

											} else {
												mList.add(map);
												mIdList.add(o.getString("id"));
											}
										}
									}

									// A short page, e.g. 7 items, turns off load more; in mode 1
									// the flag is stored but only applied later, by onResume or
									// the next load more.
									lvLoadMore = len >= 10;

									if (refreshMode == 0) {

										if (mAdapter == null) {
											mAdapter = new PostAdapter(context,
													mList);
										}

										mListView.setAdapter(mAdapter);
										mListView.setPullLoadEnable(lvLoadMore);
										page++;
									} else if (refreshMode == 1) {
										mListView.stopRefresh();

									} else if (refreshMode == 2) {
										mListView.stopLoadMore();
										mListView.setPullLoadEnable(lvLoadMore);
										page++;
									}

									// Covers a refresh or load more that succeeds before any
									// adapter exists, such as after a failed first load.
									if (mAdapter == null) {
										mAdapter = new PostAdapter(context,
												mList);
										mListView.setAdapter(mAdapter);
									}
									mAdapter.notifyDataSetChanged();

								} else {
									ToastUtil.show(context,
											R.string.load_data_failed);
								}
							} else {
								ToastUtil.show(context,
										R.string.load_data_failed);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.show(context, R.string.load_data_failed);
						}

					} else {
						ToastUtil.show(context, R.string.load_data_failed);
					}

					// The indicators and the dialog are stopped whatever the outcome of the parse.
					mListView.stopRefresh();
					mListView.stopLoadMore();
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					LogUtil.d(TAG, "getData()::onFailure()--> strMsg=" + strMsg);

					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}

					// page is not advanced, so the next load more asks for the same page again.
					if (refreshMode == 1) {
						mListView.stopRefresh();

					} else if (refreshMode == 2) {
						mListView.stopLoadMore();
					}
					ToastUtil.show(context, R.string.load_data_failed);
				}

			});
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Users who are not logged in are sent to the login screen and no details are opened.
		if (AppConstans.loginStatus != 1) {
			ToastUtil.show(context, R.string.tips_please_login);
			startActivity(new Intent(context, LoginActivity.class));
		} else {
			// The list view position is offset by one from the mList index, the same offset
			// deletePost uses.
			mClickIndex = position - 1;

			Map<String, String> map = mList.get(position - 1);
			Intent intent = new Intent(context, PostDetailsActivity.class);
			intent.putExtra("postType", type);
			intent.putExtra("postId", map.get("id"));
			intent.putExtra("isCollection", map.get("isFav"));
			intent.putExtra("postUrl", map.get("url"));
			intent.putExtra("title", map.get("title"));
			intent.putExtra("shareContent", map.get("shareContent"));
			// Request code 1 is the one onActivityResult checks.
			startActivityForResult(intent, 1);

			LogUtil.e(TAG, "onItemClick()--> mClickIndex=" + mClickIndex
					+ "; isCollection=" + map.get("isFav"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A RESULT_OK from the details screen sets the opened row's isFav to "0" in place.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (mClickIndex != -1) {
				mList.get(mClickIndex).put("isFav", "0");
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Only own posts and favorites can be deleted; returning true consumes the long press so
		// the item click does not also fire.
		if (type == 4 || type == 5) {
			final Dialog dialog = new Dialog(this,
					R.style.CustomProgressDialog);
			dialog.setContentView(R.layout.delete_post_dialog_layout);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.findViewById(R.id.cancel_tv).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			dialog.findViewById(R.id.delete_tv).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							deletePost(position);
						}
					});
			dialog.show();
		}

		return type == 4 || type == 5;
	}

	private void deletePost(final int position) {
		AjaxParams params = new AjaxParams();
		String method = null;
		// Type 4 updates the content status by contentId, while type 5 removes the favorite by fId
		// for the current user; other types leave method null.
		if (type == 4) {
			method = "/app/AppBatch-updateContentStatus.action";
			params.put("bean.params.contentId", mList.get(position - 1)
					.get("id"));
		} else if (type == 5) {
			method = "/app/AppBatch-delFavorite.action";
			params.put("bean.params.userid", String.valueOf(AppConstans.userId));
			params.put("bean.params.fId", mList.get(position - 1).get("id"));
			params.put("bean.params.ftype", "3");
		}

		finalHttp.post(Globals.SERVER + method, params,
				new AjaxCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						if (mDialog != null && !mDialog.isShowing()) {
							mDialog.show();
						}
					}

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						LogUtil.e(TAG, "onItemLongClick()::onSuccess()--> json="
								+ t);
						if (mList == null) {
							return;
						}
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						if (StringUtil.isNotEmpty(t)) {
							try {
								JSONObject obj = new JSONObject(t);
								if (obj != null && obj.has("status")
										&& obj.getInt("status") == 0) {
									// The same index is removed from both lists to keep them
									// aligned; position is the list view position captured at the
									// long press.
									mList.remove(position - 1);
									mIdList.remove(position - 1);
									mAdapter.notifyDataSetChanged();
									ToastUtil
											.show(getBaseContext(),
													R.string.tips_delete_post_success);
								} else {
									ToastUtil
											.show(getBaseContext(),
													R.string.tips_delete_post_failed);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtil.show(getBaseContext(),
										R.string.tips_delete_post_failed);
							}
						} else {
							// An empty body is reported as no server response rather than as a
							// failed delete.
							ToastUtil.show(getBaseContext(),
									R.string.server_no_response);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						LogUtil.e(TAG,
								"onItemLongClick()::onFailure()--> strMsg="
										+ strMsg);
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						ToastUtil.show(getBaseContext(),
								R.string.tips_delete_post_failed);
					}
				});
	}
}
