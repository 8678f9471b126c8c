/*
 * Wraps one private SharedPreferences file chosen by name. getInstance returns a new wrapper on
 * every call, and each put or remove commits before returning.
 */
package com.alneren.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 以给定名称的 SharedPreferences 保存数据
 */
public class PreferencesUtil {

	private SharedPreferences mPreferences;

	private PreferencesUtil(Context context, String name) {
		mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static PreferencesUtil getInstance(Context context, String name) {
		return new PreferencesUtil(context, name);
	}

	public String getString(String key) {
		// Returns null when the key is absent.
		return mPreferences.getString(key, null);
	}

	public void putString(String key, String value) {
		// commit writes on the calling thread and waits for the result.
		mPreferences.edit().putString(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public void putLong(String key, long value) {
		mPreferences.edit().putLong(key, value).commit();
	}

	public void remove(String key) {
		mPreferences.edit().remove(key).commit();
	}

	/**
	 * After this, every method throws NullPointerException because the field has been cleared.
	 */
	public void destroy() {
		mPreferences = null;
	}
}
