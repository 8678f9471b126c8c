/*
 * Stand-in for the afinal library (not served by any registry): loads a picture off the main
 * thread, keeps the download in the given cache folder and sets it on the ImageView.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class FinalBitmap {

	private final File mCacheDir;
	private final Handler mMain = new Handler(Looper.getMainLooper());

	private FinalBitmap(File cacheDir) {
		mCacheDir = cacheDir;
	}

	public static FinalBitmap create(Context context, String cacheDir) {
		return new FinalBitmap(new File(cacheDir));
	}

	public void display(final ImageView imageView, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap bitmap = BitmapFactory.decodeFile(fetch(url).getPath());
					if (bitmap != null) {
						mMain.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** the picture as a local file: a path as it is, a web address through the cache folder */
	private File fetch(String url) throws IOException {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return new File(url);
		}
		File file = new File(mCacheDir, Integer.toHexString(url.hashCode()));
		if (!file.isFile()) {
			mCacheDir.mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(FinalHttp.readAll(new URL(url).openStream()));
			} finally {
				out.close();
			}
		}
		return file;
	}
}
