/*
 * Shared base for every Robolectric test here. A static block starts LianyiServer once per JVM on
 * a free port and publishes its URL through the lianyi.server system property before app code
 * runs. Before each test, startHost takes the application, resets the login globals and builds the
 * network service the application asked to start. Tests then launch activities, which are recorded
 * so stopHost can tear them down newest first. Helpers cover view input, waiting on the main
 * looper for asynchronous answers, direct HTTP calls to the server, and logging in through the
 * real login screen.
 */
package com.alneren.android.lianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.lianyi.service.ListenNetworkStateService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.LianyiServer;

/**
 * The host's part for every test: the server replacement on 127.0.0.1 (the app reaches it through
 * the lianyi.server setting), the service the application asks for, and activities started as the
 * system would start them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Base URL of the server, shared by every test in the JVM and handed to the app through the
	 * system property.
	 */
	static final String SERVER;
	static {
		try {
			// Port 0 lets the system pick a free port, which is then read back from the bound
			// address.
			HttpServer server = LianyiServer.start(0);
			SERVER = "http://127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("lianyi.server", SERVER);
		} catch (IOException e) {
			// A static initializer cannot throw a checked exception, so a failed start surfaces as
			// an unchecked error when the class loads.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Static, so it keeps rising across all tests in the JVM and no two tests get the same name.
	 */
	private static int users = 0;

	protected Application app;
	protected ServiceController<ListenNetworkStateService> service;
	/**
	 * Controllers of every activity that launch created, in start order, so stopHost can unwind
	 * them.
	 */
	private final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void startHost() {
		app = RuntimeEnvironment.getApplication();
		// These statics outlive a single test, so they are reset here and every test starts logged
		// out.
		AppConstans.loginStatus = 0;
		AppConstans.userId = 0;
		// The application asked for the network service while it was created; the first recorded
		// service start must name ListenNetworkStateService.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ListenNetworkStateService.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not run started services itself, so the service is built from that same
		// intent and given one start command with flags 0 and start id 1.
		service = Robolectric.buildService(ListenNetworkStateService.class, intent).create().startCommand(0, 1);
	}

	@After
	public void stopHost() {
		// Reversing makes the newest activity go first, so an activity is destroyed before the one
		// that started it.
		Collections.reverse(started);
		for (ActivityController<? extends Activity> controller : started) {
			controller.pause().stop().destroy();
		}
		// service is always set, because startHost runs before every test.
		service.destroy();
	}

	/** starts the activity an intent names, as the system would, and shows it */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
		try {
			// The class comes from the intent's component, so the cast to T is unchecked; a
			// mismatch only shows at the call site as a ClassCastException.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup runs create, start, postCreate, resume and visible, so the views are attached
			// and ready for clicks.
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			started.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			// A class named by the intent but absent from the test classpath becomes a test
			// failure.
			throw new AssertionError(e);
		}
	}

	protected <T extends Activity> T launch(Class<T> type) {
		return launch(new Intent(app, type));
	}

	/** starts the activity the app asked for last, which must be of the given class */
	protected <T extends Activity> T next(Class<T> type) {
		// Reading the request removes it from the shadow's record, so the same intent is not
		// returned twice.
		Intent intent = nextIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(intent);
	}

	protected Intent nextIntent() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Fails with a plain message instead of a NullPointerException when nothing was started.
		assertNotNull("no activity was started", intent);
		return intent;
	}

	/** runs the main looper until the condition holds (HTTP answers arrive on it) */
	protected static void waitFor(Callable<Boolean> condition) {
		// Ten seconds of wall-clock time: HTTP answers come over real sockets from another thread,
		// so real time must pass, not only looper time.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				// Each pass first runs queued main-looper work, so callbacks posted from network
				// threads can change state before the check.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				// The short sleep gives the background thread time to post its answer.
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// An exception from the condition, or an interrupt, ends the wait as a test failure.
			throw new AssertionError(e);
		}
		fail("timed out waiting");
	}

	protected static void waitForToast(Activity activity, int resId) {
		waitForToast(activity.getString(resId));
	}

	protected static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the newest toast counts, so a toast with this text left by an earlier step
				// satisfies the wait at once.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** logs in through LoginActivity as a user would */
	protected void login(String username, String password) {
		// Cleared first so the wait below sees this login's outcome and not an earlier one.
		AppConstans.loginStatus = 0;
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.post_title_et, username);
		type(login, R.id.password_et, password);
		click(login, R.id.login_btn);
		// The app sets loginStatus to 1 once the login succeeds; a refused login runs into the
		// ten-second timeout.
		waitFor(() -> AppConstans.loginStatus == 1);
	}

	/** registers a new user on the server and logs in with it; returns the user name */
	protected String signIn() {
		// A fresh name per call, so two sign-ins in one test make two distinct users.
		String username = newUsername();
		// Registration goes straight to the server and its reply is not checked; only the login
		// that follows proves it worked.
		serverPost("/app/register/regMess.jspx", "username", username, "password", "secret", "nickname", "Nick",
				"email", "nick@example.com");
		login(username, "secret");
		return username;
	}

	/** a form POST to the server replacement, as the test's own call */
	protected static String serverPost(String path, String... keyValues) {
		try {
			StringBuilder body = new StringBuilder();
			// keyValues must alternate key and value with an even length; for example ("a", "1",
			// "b", "x y") gives a=1&b=x+y.
			for (int i = 0; i < keyValues.length; i += 2) {
				body.append(i > 0 ? "&" : "").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
			// setDoOutput makes the connection send the form as a POST body.
			conn.setDoOutput(true);
			conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
			// Reading the response completes the request; an error status throws IOException from
			// getInputStream, which becomes a test failure.
			return read(conn);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	protected static String serverGet(String url) {
		try {
			return read((HttpURLConnection) new URL(url).openConnection());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String read(HttpURLConnection conn) throws IOException {
		// The \A delimiter matches only at the start of input, so next returns the whole body as
		// one token; an empty body throws NoSuchElementException.
		return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** a user name no other test has taken */
	protected static String newUsername() {
		// The counter keeps names unique within the JVM and the nanosecond clock spreads them
		// further; the third call gives user3_ followed by the current nanoTime.
		return "user" + (++users) + "_" + System.nanoTime();
	}
}
