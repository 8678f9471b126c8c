/*
 * Reads the active network from ConnectivityManager. isNetworkConnected checks isConnected and
 * isNetworkValid checks isAvailable, and both return false when there is no active network.
 */
package com.alneren.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service gives null, which both checks treat as offline.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/** 是否已连接网络 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/** 当前网络是否可用 */
	public static boolean isNetworkValid(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isAvailable();
	}
}
