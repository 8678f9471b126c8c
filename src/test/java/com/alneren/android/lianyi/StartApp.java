/*
 * Walks the same launch path as the splash test but prints instead of asserting: first the
 * activity the launcher intent opens, then, after three seconds of looper time, whatever that
 * activity started. The printed text comes from a depth-first walk of each window's view tree.
 */
package com.alneren.android.lianyi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

/**
 * The README's start (not part of the test run): the server replacement on 127.0.0.1 and the app
 * in Robolectric from the manifest's launcher intent; prints the activity that shows and its texts.
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		print(launch(launcher));
		// Three seconds of virtual time let the first screen start its successor before nextIntent
		// reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		print(launch(nextIntent()));
	}

	private static void print(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println(activity.getClass().getSimpleName() + " shows:" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		// Only shown, on-screen, non-empty text views are printed; a TextView's children are never
		// searched, while any other view group is searched child by child.
		if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
				&& ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
