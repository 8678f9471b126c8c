/*
 * Reports the layout's measured width and height to a listener once, after the first measure pass
 * that yields positive sizes.
 */
package com.alneren.android.lianyi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 第一次测量完成后报告自身的宽高
 */
public class MyRelativeLayout extends RelativeLayout {

	private OnMeasuredListener mListener = null;
	private boolean mMeasured = false;

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMeasuredListener(OnMeasuredListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// mMeasured makes this fire only once. Passes with a zero size are skipped, so the
		// listener never receives 0. Passes made before a listener is set do not count.
		if (!mMeasured && mListener != null && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
			mMeasured = true;
			final int width = getMeasuredWidth();
			final int height = getMeasuredHeight();
			// 监听者会修改本布局的参数，放到测量结束之后执行
			post(new Runnable() {
				@Override
				public void run() {
					mListener.onMeasured(width, height);
				}
			});
		}
	}

	public interface OnMeasuredListener {
		void onMeasured(int width, int height);
	}
}
