/*
 * Drives the launch path and the main screen through Robolectric. The launcher intent opens the
 * splash, which finishes after three seconds of main-looper time and starts the main activity.
 * Connectivity broadcasts flip the shared AppConstans.netwaorkState flag. Tab clicks and pager
 * moves select pages and recolour the tab labels, and a tab that needs login sends a logged-out
 * user to LoginActivity. Every test relies on AppTestCase having created the application and
 * started its network service, and on launch, next and nextIntent to turn recorded start requests
 * into running activities.
 */
package com.alneren.android.lianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.alneren.android.lianyi.core.AppConstans;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1 to 3: launch, network state, main tabs. */
public class AppStartTest extends AppTestCase {

	@Test
	public void launcherShowsSplashThenMainWithFiveTabs() {
		// Resolves the intent the home screen would use, so the manifest's launcher entry is what
		// gets checked rather than a fixed class.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = launch(launcher);
		// Advances the paused main looper by three seconds of virtual time so the splash's delayed
		// handoff runs; without it the splash is still showing and no next start request exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
		// next fails unless the splash's recorded start request names MainActivity.
		MainActivity main = next(MainActivity.class);
		// The five bottom tab labels must read exactly these strings.
		assertEquals("首页", text(main, R.id.homepage_tv));
		assertEquals("分享隐私", text(main, R.id.share_privacy_tv));
		assertEquals("交流经验", text(main, R.id.exchange_experiences_tv));
		assertEquals("发帖", text(main, R.id.send_posts_tv));
		assertEquals("个人中心", text(main, R.id.self_center_tv));
	}

	@Test
	public void networkStateFollowsConnectivityChanges() {
		// No broadcast has been sent yet, so this 1 must come from the state already in place when
		// startHost set up the service.
		assertEquals(1, AppConstans.netwaorkState);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow models having no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Broadcast delivery is queued on the main looper; idling it lets the receiver run before
		// the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, AppConstans.netwaorkState);
		// Restores a connected Wi-Fi network so the next broadcast must move the flag back to 1.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, AppConstans.netwaorkState);
	}

	@Test
	public void tabsSwitchPagesAndColours() {
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.exchange_experiences_tv);
		// The third label selects pager index 2, since pages count from 0.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		int pressed = main.getResources().getColor(R.color.main_tap_bar_bg_pressed);
		int normal = main.getResources().getColor(R.color.main_tap_bar_bg);
		// The label backgrounds are plain ColorDrawables, so comparing their colours with the
		// resources shows that only the selected tab is highlighted.
		assertEquals(pressed, ((ColorDrawable) main.findViewById(R.id.exchange_experiences_tv).getBackground()).getColor());
		assertEquals(normal, ((ColorDrawable) main.findViewById(R.id.homepage_tv).getBackground()).getColor());
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		// Moving the pager directly, not through a label, must also recolour the label of page 1.
		assertEquals(pressed, ((ColorDrawable) main.findViewById(R.id.share_privacy_tv).getBackground()).getColor());
	}

	@Test
	public void tabsNeedingLoginOpenLoginAndFallBack() {
		MainActivity main = launch(MainActivity.class);
		// startHost reset loginStatus to 0, so this tab asks for login instead of switching pages.
		click(main, R.id.self_center_tv);
		assertEquals(main.getString(R.string.tips_please_login), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
		// The pager stays on the home page rather than showing the refused tab.
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		// Back takes two presses: the first only shows a toast, the second finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(main.getString(R.string.again_back_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());
	}
}
