/*
 * Robolectric tests that drive the login, register, self-data and password screens through their
 * views. They check toasts, the "lianyi" preferences, AppConstans fields and started intents.
 * Saved usernames and passwords are checked by decrypting them with TripleDESUtil, so changing its
 * key or output format breaks these tests. Several tests wait for texts and results that only a
 * server reply can supply.
 */
package com.alneren.android.lianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.security.TripleDESUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Jobs 1 (auto-login), 4, 5, 20, 21 and 22. */
public class AccountTest extends AppTestCase {

	private SharedPreferences prefs() {
		// Reads the same "lianyi" preferences file that the screens under test write their profile
		// and credentials to.
		return app.getSharedPreferences("lianyi", Context.MODE_PRIVATE);
	}

	@Test
	public void registerSavesEncodedCredentials() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.register_tv);
		RegisterActivity register = next(RegisterActivity.class);
		String username = newUsername();
		type(register, R.id.post_title_et, username);
		type(register, R.id.nickname_et, "Nick");
		type(register, R.id.password_et, "pw1");
		type(register, R.id.password_again_et, "pw1");
		type(register, R.id.email_et, "nick@example.com");
		click(register, R.id.commit_btn);
		waitForToast(register, R.string.register_success);
		assertTrue(register.isFinishing());
		// Registering finishes only the register screen and leaves the login screen that opened it
		// running.
		assertFalse(login.isFinishing());
		// The stored password must differ from the typed text, yet decrypt back to it.
		assertNotEquals("pw1", prefs().getString("password", null));
		assertEquals("pw1", TripleDESUtil.decode(prefs().getString("password", null)));
		assertEquals(username, TripleDESUtil.decode(prefs().getString("username", null)));
	}

	@Test
	public void loginStoresProfileAndOpensMain() throws Exception {
		String username = newUsername();
		// The account is created directly with a request, so only the login screen is exercised.
		serverPost("/app/register/regMess.jspx", "username", username, "password", "pw", "nickname", "Nick", "email", "n@x");
		LoginActivity login = launch(new Intent(app, LoginActivity.class).putExtra("FormType", 1));
		type(login, R.id.post_title_et, username);
		type(login, R.id.password_et, "pw");
		click(login, R.id.login_btn);
		waitFor(() -> login.isFinishing());
		assertEquals(1, AppConstans.loginStatus);
		assertTrue(AppConstans.userId > 0);
		assertEquals(AppConstans.userId, prefs().getLong("userId", 0));
		assertEquals("Nick", prefs().getString("nickname", null));
		assertEquals("n@x", prefs().getString("email", null));
		// The default of -1 shows whether shareCount was never written; a fresh login must store
		// 0.
		assertEquals(0, prefs().getInt("shareCount", -1));
		assertEquals(username, TripleDESUtil.decode(prefs().getString("username", null)));
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void splashLogsInWithSavedCredentials() {
		signIn();
		// Clears only the in-memory login, so only the saved credentials can restore it at splash.
		AppConstans.loginStatus = 0;
		AppConstans.userId = 0;
		launch(SplashActivity.class);
		waitFor(() -> AppConstans.loginStatus == 1);
		assertTrue(AppConstans.userId > 0);
		// Advances the main looper clock by three seconds before MainActivity is expected to be
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		next(MainActivity.class);
	}

	@Test
	public void loginShowsSavedPortrait() throws Exception {
		File file = new File(app.getCacheDir(), "portrait.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// portraitUrl holds a local file path here, and the login screen must load it into
		// portrait_iv as a BitmapDrawable.
		prefs().edit().putString("portraitUrl", file.getPath()).commit();
		LoginActivity login = launch(LoginActivity.class);
		ImageView portrait = (ImageView) login.findViewById(R.id.portrait_iv);
		waitFor(() -> portrait.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void selfCenterShowsNicknameAndOpensItsScreens() {
		signIn();
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.self_center_tv);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Nick", text(main, R.id.nickname_tv));
		click(main, R.id.self_data_layout);
		assertEquals(SelfDataActivity.class.getName(), nextIntent().getComponent().getClassName());
		click(main, R.id.my_post_layout);
		// My posts and my collection open the post list with types 4 and 5, next to types 0 to 3
		// from the column fragments.
		assertEquals(4, nextIntent().getIntExtra("type", -1));
		click(main, R.id.my_collection_layout);
		assertEquals(5, nextIntent().getIntExtra("type", -1));
		click(main, R.id.manage_password_layout);
		assertEquals(ManagePasswordActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void selfDataShowsProfileAndLogoutClearsIt() {
		String username = signIn();
		SelfDataActivity self = launch(SelfDataActivity.class);
		assertEquals(username, text(self, R.id.username_tv));
		assertEquals("Nick", text(self, R.id.nickname_tv));
		assertEquals("nick@example.com", text(self, R.id.email_tv));
		click(self, R.id.exit_btn);
		// Logout must clear both the in-memory status and the saved profile before it reopens the
		// login screen with FormType 1.
		assertEquals(0, AppConstans.loginStatus);
		assertNull(prefs().getString("username", null));
		assertNull(prefs().getString("nickname", null));
		assertTrue(self.isFinishing());
		Intent intent = nextIntent();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("FormType", 0));
	}

	@Test
	public void changedPasswordIsSavedAndLogsIn() throws Exception {
		String username = signIn();
		ManagePasswordActivity manage = launch(ManagePasswordActivity.class);
		type(manage, R.id.current_password_et, "secret");
		type(manage, R.id.new_password_et, "newer");
		type(manage, R.id.password_again_et, "newer");
		click(manage, R.id.comfirm_btn);
		waitForToast(manage, R.string.tips_modify_password_success);
		assertTrue(manage.isFinishing());
		assertEquals("newer", TripleDESUtil.decode(prefs().getString("password", null)));
		AppConstans.loginStatus = 0;
		// Logging in with the new password checks that the server changed it too, not just the
		// local copy.
		login(username, "newer");
	}

	@Test
	public void loginRules() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.login_btn);
		// The checks run in order, so each click shows the toast for the first field still
		// missing.
		assertEquals(login.getString(R.string.prompt_input_account), ShadowToast.getTextOfLatestToast());
		type(login, R.id.post_title_et, "nobody");
		click(login, R.id.login_btn);
		assertEquals(login.getString(R.string.prompt_input_password), ShadowToast.getTextOfLatestToast());
		type(login, R.id.password_et, "wrong");
		// The login screen reads the network state from AppConstans, so setting the field is
		// enough to reach the offline branch.
		AppConstans.netwaorkState = 0;
		click(login, R.id.login_btn);
		assertEquals(login.getString(R.string.tips_network_is_not_available), ShadowToast.getTextOfLatestToast());
		AppConstans.netwaorkState = 1;
		click(login, R.id.login_btn);
		// The failure toast is the server's error text, compared literally.
		waitForToast("用户名或密码错误");
		assertFalse(login.isFinishing());
		assertEquals(0, AppConstans.loginStatus);
	}

	@Test
	public void registerRules() {
		RegisterActivity register = launch(RegisterActivity.class);
		click(register, R.id.commit_btn);
		assertEquals(register.getString(R.string.prompt_input_account), ShadowToast.getTextOfLatestToast());
		type(register, R.id.post_title_et, "taken" + System.nanoTime());
		click(register, R.id.commit_btn);
		assertEquals(register.getString(R.string.prompt_input_nickname), ShadowToast.getTextOfLatestToast());
		type(register, R.id.nickname_et, "Nick");
		type(register, R.id.password_et, "a");
		click(register, R.id.commit_btn);
		assertEquals(register.getString(R.string.prompt_input_password_again), ShadowToast.getTextOfLatestToast());
		type(register, R.id.password_again_et, "b");
		click(register, R.id.commit_btn);
		assertEquals(register.getString(R.string.prompt_password_do_not_match), ShadowToast.getTextOfLatestToast());
		// A mismatch clears the password field as well as showing the toast.
		assertEquals("", text(register, R.id.password_et));
		type(register, R.id.password_et, "a");
		type(register, R.id.password_again_et, "a");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// Registering reads connectivity from ConnectivityManager rather than AppConstans, so the
		// active network is removed through the shadow and then restored.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(register, R.id.commit_btn);
		assertEquals(register.getString(R.string.network_not_connect), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);
		click(register, R.id.commit_btn);
		waitForToast(register, R.string.register_success);
		RegisterActivity again = launch(RegisterActivity.class);
		// Copies the first form's values into a second register screen to submit the same username
		// again.
		for (int id : new int[] { R.id.post_title_et, R.id.nickname_et, R.id.password_et, R.id.password_again_et }) {
			type(again, id, text(register, id));
		}
		click(again, R.id.commit_btn);
		waitForToast("用户名已存在");
		// A rejected duplicate leaves the screen open.
		assertFalse(again.isFinishing());
	}

	@Test
	public void managePasswordRules() {
		signIn();
		ManagePasswordActivity manage = launch(ManagePasswordActivity.class);
		click(manage, R.id.comfirm_btn);
		assertEquals(manage.getString(R.string.prompt_input_current_password), ShadowToast.getTextOfLatestToast());
		type(manage, R.id.current_password_et, "wrong");
		type(manage, R.id.new_password_et, "x");
		type(manage, R.id.password_again_et, "y");
		click(manage, R.id.comfirm_btn);
		// The mismatch is reported before the current password is checked, so "wrong" only fails
		// after the new passwords match.
		assertEquals(manage.getString(R.string.prompt_password_do_not_match), ShadowToast.getTextOfLatestToast());
		type(manage, R.id.new_password_et, "x");
		type(manage, R.id.password_again_et, "x");
		click(manage, R.id.comfirm_btn);
		// With matching new passwords, the wrong current password gets past local checks and fails
		// with the modify-failed toast.
		waitForToast(manage, R.string.tips_modify_password_failed);
		// An unknown user id gives the login-timeout toast and sends the user to the login screen.
		AppConstans.userId = 987654321;
		click(manage, R.id.comfirm_btn);
		waitForToast(manage, R.string.tips_login_timeout);
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
	}
}
