/*
 * Raises an exit flag that a Handler on the calling thread's looper clears one second later;
 * isExit reads it.
 */
package com.alneren.android.util;

import android.os.Handler;

/**
 * 一秒内再按一次返回键退出
 */
public class BackToExitUtil {

	private boolean mExit = false;

	public boolean isExit() {
		return mExit;
	}

	public void doExitInOneSecond() {
		mExit = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mExit = false;
			}
		}, 1000);
	}
}
