/*
 * Passes error, debug and info messages to android.util.Log only in debug builds; release builds
 * drop them.
 */
package com.alneren.android.lianyi.util;

import android.util.Log;

import com.alneren.android.lianyi.BuildConfig;

public class LogUtil {

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}
}
