/*
 * Holds process-wide mutable login and network state that other classes read and write directly.
 */
package com.alneren.android.lianyi.core;

public class AppConstans {

	/** 当前登录用户的 id */
	public static long userId = 0;
	/** 登录状态：1 为已登录 */
	public static int loginStatus = 0;
	/** 网络状态：小于 1 为无网络 */
	public static int netwaorkState = 0;
}
