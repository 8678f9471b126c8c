/*
 * Keeps registered activities on a stack in the order they were added, so the newest can be
 * finished alone or all can be finished newest first, through one lazily created shared instance.
 */
package com.alneren.android.core;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用中 Activity 的管理：按打开顺序保存，可关闭最后一个或全部关闭
 */
public class AppManager {

	private static AppManager instance = null;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 关闭并移除最后加入的 Activity */
	public void finishActivity() {
		if (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}

	public void finishAllActivity() {
		while (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}
}
