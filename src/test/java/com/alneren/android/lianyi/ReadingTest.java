/*
 * Covers reading posts. Each test registers and logs in a fresh user through AppTestCase, creates
 * posts by calling the server directly, then opens MainActivity, PostListActivity or
 * PostDetailsActivity and checks what they show. List rows are read from the adapter wrapped
 * inside the XListView's header adapter, and item clicks use position 1 because the header row
 * comes first. Details are opened from the start request the list records, and their popup menu,
 * reply box, WebView and JavaScript bridge are driven directly. Server answers reach the app on
 * the main looper, so checks after network calls go through waitFor.
 */
package com.alneren.android.lianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.lianyi.view.XListView;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 6 to 15: homepage, channel lists, my posts and favourites, details, collect, reply, share, report. */
public class ReadingTest extends AppTestCase {

	private static void sendPost(String channelId, String title) {
		// Posts as the logged-in user; the server must answer exactly with status 0 or the test
		// fails.
		assertEquals("{\"status\":0}", serverPost("/app/content/sendContent.jspx", "userid", String.valueOf(AppConstans.userId),
				"channelId", channelId, "title", title, "txt", "text of " + title, "shortTitle", "4"));
	}

	private static XListView list(Activity activity) {
		return (XListView) activity.findViewById(R.id.post_lv);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> rows(Activity activity) {
		// The list's adapter is a HeaderViewListAdapter because of the pull header, so the post
		// rows come from the adapter it wraps; each row is a map of strings read by keys such as
		// title, type, url and isFav.
		ListAdapter adapter = ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add((Map<String, String>) adapter.getItem(i));
		}
		return rows;
	}

	/** pulls the list's header down past its height and lets go */
	private static void pull(XListView lv) {
		long t = SystemClock.uptimeMillis();
		// All three events share one down time with 10 ms steps so they form one gesture; they go
		// to the list's onTouchEvent directly, not through its parents.
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	private PostListActivity openList(int type) {
		PostListActivity activity = launch(new Intent(app, PostListActivity.class).putExtra("type", type));
		// A non-null adapter is taken as the sign that the first page has arrived.
		waitFor(() -> list(activity).getAdapter() != null);
		return activity;
	}

	/** opens the first post of the list as the app does, and the details it asks for */
	private PostDetailsActivity openFirst(Activity listActivity) {
		// Position 1 skips the header row, so this is the first post.
		list(listActivity).performItemClick(null, 1, 0);
		return next(PostDetailsActivity.class);
	}

	private void popupItem(int id) {
		// The latest popup is the one that the preceding more-button click opened.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(id).performClick();
	}

	@Test
	public void homepageListsNewestPostsRefreshesAndOpensDetails() {
		signIn();
		sendPost("305", "first on homepage");
		MainActivity main = launch(MainActivity.class);
		// getCount includes the list's added rows, so a count above 2 is taken to mean at least
		// one post has loaded.
		waitFor(() -> list(main).getCount() > 2 && "first on homepage".equals(rows(main).get(0).get("title")));
		// A post sent after the first load can only appear through a refresh, which the pull below
		// triggers.
		sendPost("307", "newer on homepage");
		XListView lv = list(main);
		pull(lv);
		waitFor(() -> "newer on homepage".equals(rows(main).get(0).get("title")));
		// The type column shows the channel's label, here the one for channel 307.
		assertEquals("经验交流", rows(main).get(0).get("type"));
		lv.performItemClick(null, 1, 0);
		// The details request carries the clicked row's url as postUrl.
		assertEquals(rows(main).get(0).get("url"), nextIntent().getStringExtra("postUrl"));
	}

	@Test
	public void channelListsShowOnlyTheirChannel() {
		signIn();
		sendPost("305", "chat post");
		sendPost("306", "private post");
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.share_privacy_tv);
		// The second item of the share-privacy page must open a list of channel 306 only, so the
		// 305 post must not be in it.
		click(main, R.id.share_privacy_item_2_layout);
		PostListActivity privacy = next(PostListActivity.class);
		waitFor(() -> list(privacy).getAdapter() != null);
		assertEquals("private post", rows(privacy).get(0).get("title"));
		for (Map<String, String> row : rows(privacy)) {
			assertEquals("私密经历", row.get("type"));
		}
		click(main, R.id.exchange_experiences_tv);
		click(main, R.id.exchange_experiences_item_1_layout);
		// For the exchange page only the list type each item requests is checked, 2 and 3; those
		// lists are not opened.
		assertEquals(2, nextIntent().getIntExtra("type", -1));
		click(main, R.id.exchange_experiences_item_2_layout);
		assertEquals(3, nextIntent().getIntExtra("type", -1));
	}

	@Test
	public void myPostsListOnlyMine() {
		signIn();
		sendPost("305", "someone else's");
		// The second sign-in switches AppConstans.userId to a new user, so list type 4 must hold
		// only that user's post.
		signIn();
		sendPost("308", "mine");
		PostListActivity mine = openList(4);
		assertEquals(1, rows(mine).size());
		assertEquals("mine", rows(mine).get(0).get("title"));
	}

	@Test
	public void postListRules() {
		signIn();
		sendPost("305", "listed");
		// the answer comes after the user has left the list
		ShadowLog.clear();
		// Built directly rather than through launch, so it is not in the teardown list; it is
		// destroyed before its list request can answer.
		Robolectric.buildActivity(PostListActivity.class, new Intent(app, PostListActivity.class)).create().start().resume()
				.pause().stop().destroy();
		// Waiting for the success log makes the late answer get handled inside this test, after
		// the activity is gone.
		waitFor(() -> ShadowLog.getLogsForTag("PostListActivity").stream()
				.anyMatch(log -> log.msg.startsWith("getData()::onSuccess()")));
		// no network at the start: the loading dialog and the pull end, and the next pull loads the list
		AppConstans.netwaorkState = 0;
		// Launched with the flag at 0, the list must toast and close its loading dialog straight
		// away.
		PostListActivity list = launch(new Intent(app, PostListActivity.class).putExtra("type", 0));
		assertEquals(list.getString(R.string.tips_network_is_not_available), ShadowToast.getTextOfLatestToast());
		assertFalse(list.mDialog.isShowing());
		// The pull while offline must end without loading; the second pull, with the flag back at
		// 1, must fetch the list.
		pull(list(list));
		AppConstans.netwaorkState = 1;
		pull(list(list));
		waitFor(() -> list(list).getAdapter() != null && "listed".equals(rows(list).get(0).get("title")));
	}

	@Test
	public void collectReturnsOkMarksTheListAndShowsInFavourites() {
		signIn();
		sendPost("308", "to collect");
		PostListActivity list = openList(3);
		// Clicked from the list, details are started for a result, so the request is taken from
		// the list activity's record rather than the application's.
		list(list).performItemClick(null, 1, 0);
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		PostDetailsActivity details = launch(request);
		// The row reads 1 before collecting and must read 0 only after the OK result below comes
		// back.
		assertEquals("1", rows(list).get(0).get("isFav"));
		click(details, R.id.more_iv);
		popupItem(R.id.collection_tv);
		waitForToast(details, R.string.tips_success_collection);
		click(details, R.id.back_iv);
		assertTrue(details.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		// Robolectric does not route the result back by itself, so it is handed to the list by
		// hand.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("0", rows(list).get(0).get("isFav"));
		// List type 5 holds the user's collected posts.
		PostListActivity favourites = openList(5);
		assertEquals("to collect", rows(favourites).get(0).get("title"));
	}

	@Test
	public void longPressDeletesMyPostAndFavourite() {
		signIn();
		sendPost("305", "to delete");
		// Adds the favourite straight on the server; the content id is computed from the user's id
		// rather than read back from the server.
		serverPost("/app/AppBatch-addFavorite.action", "bean.params.userid", String.valueOf(AppConstans.userId),
				"bean.params.contentId", String.valueOf(AppConstans.userId + 1), "bean.params.ftype", "3");
		// Favourites are handled first, then the user's own posts, so the second pass deletes the
		// post itself.
		for (int type : new int[] { 5, 4 }) {
			PostListActivity list = openList(type);
			assertEquals("to delete", rows(list).get(0).get("title"));
			// the long press is consumed, so no item click follows it
			assertTrue(list(list).getOnItemLongClickListener().onItemLongClick(list(list), null, 1, 0));
			// The long press opens a dialog whose delete item performs the delete.
			ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
			// the first pass leaves the same toast behind, so wait for the row itself
			waitFor(() -> rows(list).isEmpty());
			assertEquals(list.getString(R.string.tips_delete_post_success), ShadowToast.getTextOfLatestToast());
			// A fresh list of the same type shows that the server dropped the row, not only the
			// adapter.
			assertTrue(rows(openList(type)).isEmpty());
		}
	}

	@Test
	public void detailsLoadTheServersPageAndReplyIsStored() {
		signIn();
		sendPost("306", "to reply");
		PostDetailsActivity details = openFirst(openList(1));
		// Details pages are served at /content/ followed by the post id and .html.
		String url = SERVER + "/content/" + details.getIntent().getStringExtra("postId") + ".html";
		assertEquals(url, shadowOf((WebView) details.findViewById(R.id.post_content_wv)).getLastLoadedUrl());
		// Five stored shares lift the share requirement that detailsRules shows blocking a reply.
		app.getSharedPreferences("lianyi", 0).edit().putInt("shareCount", 5).commit();
		type(details, R.id.post_title_et, "a kind reply");
		click(details, R.id.send_ib);
		waitForToast(details, R.string.tips_reply_success);
		// A successful reply clears the input box.
		assertEquals("", text(details, R.id.post_title_et));
		// The reply must appear in the page the server now renders for that post.
		assertTrue(serverGet(url).contains("a kind reply"));
	}

	@Test
	public void shareSendsTheWebpageToWechatAndCountsIt() {
		signIn();
		sendPost("305", "to share");
		// Registers a package under the WeChat SDK's package name so sharing finds it installed;
		// without it sharing only toasts, as detailsRules shows.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = WXAPIFactory.WECHAT_PACKAGE;
		wechat.versionCode = 1;
		shadowOf(app.getPackageManager()).installPackage(wechat);
		PostDetailsActivity details = openFirst(openList(0));
		click(details, R.id.more_iv);
		popupItem(R.id.share_tv);
		// The share request is an intent aimed at that package, carrying the page's full URL, the
		// title and the post text as extras.
		Intent sent = nextIntent();
		assertEquals(WXAPIFactory.WECHAT_PACKAGE, sent.getPackage());
		assertEquals(SERVER + details.getIntent().getStringExtra("postUrl"), sent.getStringExtra("webpageUrl"));
		assertEquals("to share", sent.getStringExtra("title"));
		assertEquals("text of to share", sent.getStringExtra("description"));
		// The share count in the lianyi preferences is updated asynchronously, hence the wait.
		waitFor(() -> app.getSharedPreferences("lianyi", 0).getInt("shareCount", 0) == 1);
		// Feeds a reply back through onNewIntent in the shape the SDK delivers it, carrying the
		// user-cancel error code.
		details.onNewIntent(new Intent().putExtra(WXAPIFactory.EXTRA_COMMAND_TYPE, 2)
				.putExtra(WXAPIFactory.EXTRA_ERRCODE, BaseResp.ErrCode.ERR_USER_CANCEL));
		assertEquals(details.getString(R.string.errcode_cancel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportWithAReasonThanksAndFinishes() {
		signIn();
		sendPost("307", "to report");
		PostDetailsActivity details = openFirst(openList(2));
		click(details, R.id.more_iv);
		popupItem(R.id.report_tv);
		ReportActivity report = next(ReportActivity.class);
		// Committing with no reason chosen only toasts and leaves the screen open.
		click(report, R.id.commit_btn);
		assertEquals(report.getString(R.string.tips_choose_report_radio), ShadowToast.getTextOfLatestToast());
		RadioGroup group = (RadioGroup) report.findViewById(R.id.report_group);
		// Checks the second radio button through its view id.
		group.check(group.getChildAt(1).getId());
		click(report, R.id.commit_btn);
		waitForToast(report, R.string.tips_thanks_for_report);
		assertTrue(report.isFinishing());
	}

	@Test
	public void detailsRules() throws InterruptedException {
		// No signIn here, so the user stays logged out and the click must send them to login.
		PostListActivity list = openList(0);
		list(list).performItemClick(null, 1, 0);
		assertEquals(list.getString(R.string.tips_please_login), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());

		// Built by hand so details open without a list or a server post.
		Intent intent = new Intent(app, PostDetailsActivity.class).putExtra("postId", "1").putExtra("isCollection", "0")
				.putExtra("postUrl", "/content/1.html").putExtra("postType", 4);
		PostDetailsActivity mine = launch(intent);
		// postType 4, the type used for a user's own posts, must hide the reply bar and report the
		// post as already collected.
		assertEquals(View.GONE, mine.findViewById(R.id.reply_layout).getVisibility());
		click(mine, R.id.more_iv);
		popupItem(R.id.collection_tv);
		assertEquals(mine.getString(R.string.already_collection_post), ShadowToast.getTextOfLatestToast());

		// Reuses the same intent with the post type and collection flag changed.
		PostDetailsActivity details = launch(intent.putExtra("postType", 0).putExtra("isCollection", "1"));
		click(details, R.id.send_ib);
		// Without five stored shares a reply opens a role dialog; confirming it tries to share,
		// which toasts because no WeChat package is installed in this test.
		Dialog role = ShadowDialog.getLatestDialog();
		assertEquals(details.getString(R.string.user_role_description_reply),
				((TextView) role.findViewById(R.id.dialog_content_tv)).getText().toString());
		role.findViewById(R.id.confirm_tv).performClick();
		assertEquals(details.getString(R.string.tips_not_install_wechat), ShadowToast.getTextOfLatestToast());
		app.getSharedPreferences("lianyi", 0).edit().putInt("shareCount", 5).commit();
		click(details, R.id.send_ib);
		assertEquals(details.getString(R.string.tips_input_reply_content), ShadowToast.getTextOfLatestToast());

		WebView web = (WebView) details.findViewById(R.id.post_content_wv);
		// A load error must replace the page with the bundled error page.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", SERVER + "/content/1.html");
		assertEquals("file:///android_asset/html/error/default.html", shadowOf(web).getLastLoadedUrl());
		// The custom-scheme URL must be taken over, returning true so the WebView does not load
		// it, and open the look-role dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lianyi://share.to.weixin"));
		assertEquals(details.getString(R.string.user_role_description_look),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_tv)).getText().toString());
		assertFalse(details.isFinishing());
		// the page's script calls the bridge on a thread of its own
		Thread script = new Thread(((PostDetailsActivity.WebviewObject) shadowOf(web).getJavascriptInterface("lianyipost"))::shareToWeixin);
		script.start();
		script.join();
		// The bridge was called off the main thread, so its toast is waited for instead of read at
		// once.
		waitForToast(details, R.string.tips_not_install_wechat);
	}
}
