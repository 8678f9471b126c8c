/*
 * Formats the current time in the default locale with the caller's pattern, for example "MM-dd
 * HH:mm".
 */
package com.alneren.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/** 按给定格式返回当前时间 */
	public static String getcurrentTime(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}
}
