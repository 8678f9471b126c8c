/*
 * Supplies the server base address, which a system property can override, the external image cache
 * path, and a pictures directory.
 */
package com.alneren.android.lianyi.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Globals {

	/** 服务器地址，可用系统属性 lianyi.server 指定 */
	public static final String SERVER = System.getProperty("lianyi.server", "http://203.0.113.1:9001");

	/** FinalBitmap 的图片缓存目录 */
	public static final String IMAGE_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/lianyi/cache";

	/** 水印图片及拍照临时图片的存放目录 */
	public static String getPicturesPath(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// getExternalFilesDir returns null when external storage is unavailable, so the path falls
		// back to a folder under internal files storage.
		if (dir == null) {
			dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
		}
		return dir.getAbsolutePath();
	}
}
