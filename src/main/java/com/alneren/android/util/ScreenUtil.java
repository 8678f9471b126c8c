/*
 * Returns the status bar height from the platform "status_bar_height" dimen, or 0 when that
 * resource is not found, and the display width in pixels.
 */
package com.alneren.android.util;

import android.content.Context;

public class ScreenUtil {

	public static int getStatusBarHeight(Context context) {
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
