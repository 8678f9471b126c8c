/*
 * A ListView with a pull-down header and a load-more footer. Dragging at the top grows the header,
 * and releasing past its natural height starts a refresh. The footer loads more on click, or when
 * scrolling stops on the last row. Once its work is done, the owner must call stopRefresh or
 * stopLoadMore to clear the busy flags; until then, later gestures are ignored.
 */
package com.alneren.android.lianyi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alneren.android.lianyi.R;

/**
 * 带下拉刷新头部和加载更多尾部的 ListView
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Finger travel is divided by this, so a 90 px drag grows the header by 50 px.
	 */
	private static final float OFFSET_RATIO = 1.8f;

	private IXListViewListener mListener = null;

	private View mHeaderContainer, mHeaderContent;
	private TextView mHeaderHintTv, mHeaderTimeTv;
	private int mHeaderViewHeight;
	private boolean mPullRefreshing = false;

	private View mFooterContent;
	private TextView mFooterHintTv;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	/**
	 * Raw Y of the previous touch event, or -1 after a gesture ends.
	 */
	private float mLastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		View headerView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = headerView.findViewById(R.id.xlistview_header_content);
		// 头部的可见高度为内容外层容器的高度，初始为 0
		mHeaderContainer = (View) mHeaderContent.getParent();
		mHeaderHintTv = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeTv = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		// The content's layout height is the height a pull must exceed to refresh. The header also
		// stays at this height while the refresh runs.
		mHeaderViewHeight = mHeaderContent.getLayoutParams().height;
		// Header and footer are added as non-selectable, so position 0 and the last position
		// belong to them, not to data.
		addHeaderView(headerView, null, false);

		View footerView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footerView.findViewById(R.id.xlistview_footer_content);
		mFooterHintTv = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerView, null, false);
		// The footer starts hidden until the owner enables it.
		setPullLoadEnable(false);

		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setRefreshTime(String time) {
		mHeaderTimeTv.setText(time);
	}

	/** 显示或隐藏加载更多 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		mFooterHintTv.setText(R.string.xlistview_footer_hint_normal);
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		mHeaderHintTv.setText(R.string.xlistview_header_hint_normal);
		setHeaderVisibleHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterHintTv.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// Prevents a second load while one is pending; mPullLoading stays true until stopLoadMore.
		if (mEnablePullLoad && !mPullLoading) {
			mPullLoading = true;
			mFooterHintTv.setText(R.string.xlistview_header_hint_loading);
			if (mListener != null) {
				mListener.onLoadMore();
			}
		}
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		// Negative heights are clamped to 0, so pushing up past closed just hides the header.
		lp.height = Math.max(height, 0);
		mHeaderContainer.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Resizes only at the top of the list and when no refresh is running, and only if the
			// header is already open or the finger moves down, so an ordinary upward scroll is
			// left alone.
			if (getFirstVisiblePosition() == 0 && !mPullRefreshing
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// For example, with a visible height of 0, a 36 px drag opens the header to 20 px.
				setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / OFFSET_RATIO));
				mHeaderHintTv.setText(getHeaderVisibleHeight() > mHeaderViewHeight
						? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
			}
			break;
		// Any action other than down and move, such as up or cancel, ends the drag. Past the
		// threshold, the header snaps to the threshold height and a refresh starts; otherwise it
		// collapses.
		default:
			mLastY = -1;
			if (!mPullRefreshing && getHeaderVisibleHeight() > mHeaderViewHeight) {
				mPullRefreshing = true;
				mHeaderHintTv.setText(R.string.xlistview_header_hint_loading);
				setHeaderVisibleHeight(mHeaderViewHeight);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (!mPullRefreshing) {
				setHeaderVisibleHeight(0);
			}
			break;
		}
		// The event still reaches ListView, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑动到尾部时加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
