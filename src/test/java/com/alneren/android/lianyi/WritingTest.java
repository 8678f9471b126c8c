/*
 * Covers writing posts. Tests log in with five stored shares, open the send-post tab, fill its
 * fields and choose classify and expiry values from popup lists. Pictures follow the app's own
 * flow: a grid cell opens a camera-or-gallery chooser, the returned picture goes to a watermark
 * activity, and that activity's OK result is handed back to the main activity by hand. Real JPEG
 * files are written to the cache directory and, with native graphics, decoded for real, so sizes,
 * EXIF rotation and saved output can be checked. The server is then queried directly to confirm
 * what was stored.
 */
package com.alneren.android.lianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.alneren.android.lianyi.core.AppConstans;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Jobs 16 to 19: send a post, add a picture, dynamic watermark, watermark. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WritingTest extends AppTestCase {

	/**
	 * Writes a solid-colour JPEG of the given size into the cache directory; the size matters for
	 * the too-small and rotation checks.
	 */
	private File jpeg(String name, int width, int height) throws IOException {
		File file = new File(app.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.CYAN);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** logged in with five shares, on the send-post tab */
	private MainActivity postTab() {
		signIn();
		// Five shares lift the share requirement that sendPostRules shows blocking a post.
		app.getSharedPreferences("lianyi", 0).edit().putInt("shareCount", 5).commit();
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.send_posts_tv);
		// Lets the tab switch and any work it posted finish before the fields are used.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * Opens the field's popup and clicks its list item at the given position, counted from 0, as a
	 * user would.
	 */
	private void choose(MainActivity main, int field, int position) {
		click(main, field);
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, position, 0);
	}

	private static String firstListed(String channelId) {
		// Asks the server for one row on page 1 of a channel's list and returns the raw JSON.
		return serverGet(SERVER + "/app/Query-getContentInviList.action?page=1&rows=1&bean.params.channelId=" + channelId);
	}

	/** taps the first free grid cell and picks an item of the chooser */
	private static IntentForResult chooseSource(MainActivity main, int item) {
		GridView grid = (GridView) main.findViewById(R.id.post_picture_gv);
		// The last cell is the add-picture cell, after any pictures already chosen.
		grid.performItemClick(null, grid.getCount() - 1, 0);
		// Item 0 of the chooser is the camera and item 1 the gallery, as the tests below check.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The chosen source is started for a result from the main activity.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private static void drag(View view, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		// Coordinates are relative to the view, so moving from (0, 0) to (dx, dy) must shift it by
		// exactly that much.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, dx, dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, dx, dy, 0));
	}

	/** confirms the picture and checks the saved JPEG and both paths */
	private static Intent confirm(Activity activity, String url) {
		// Confirming must finish with RESULT_OK and return the original path unchanged plus a
		// watermarked file that decodes.
		click(activity, R.id.confirm_iv);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals(url, data.getStringExtra("originalImgUrl"));
		assertNotNull(BitmapFactory.decodeFile(data.getStringExtra("watermarkImgUrl")));
		return data;
	}

	@Test
	public void sendPostMapsClassifyAndInvalidTime() {
		MainActivity main = postTab();
		type(main, R.id.post_title_et, "my new post");
		// Position 2 must map to channel 307, checked by the label here and by the server row
		// below.
		choose(main, R.id.classify_pop_tv, 2);
		assertEquals("经验交流", text(main, R.id.classify_pop_tv));
		// Expiry item 2 must be stored as shortTitle 3, as checked at the end.
		choose(main, R.id.invalid_time_pop_tv, 2);
		type(main, R.id.post_content_et, "what I learned");
		click(main, R.id.commit_btn);
		waitForToast(main, R.string.tips_send_success);
		// Success resets the form, clearing the title and the classify choice.
		assertEquals("", text(main, R.id.post_title_et));
		assertEquals("", text(main, R.id.classify_pop_tv));
		String listed = firstListed("307");
		// The listing is the failure message, so a mismatch shows what the server returned.
		assertTrue(listed, listed.contains("\"title\":\"my new post\"") && listed.contains("\"shortTitle\":\"3\""));
	}

	@Test
	public void cameraPictureIsWatermarkedUploadedAndSent() throws IOException {
		MainActivity main = postTab();
		IntentForResult camera = chooseSource(main, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is told where to write its picture; the test puts a JPEG there as a camera
		// app would.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg("camera.jpg", 400, 300).renameTo(new File(output.getPath()));
		// Delivering RESULT_OK must make the main activity start the dynamic watermark screen for
		// a result.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		DynamicWatermarkActivity watermark = launch(edit.intent);
		click(watermark, R.id.watermark_style_3_rb);
		// The watermark result goes back to the main activity, which must then show the picture
		// plus the add cell, hence 2.
		shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, confirm(watermark, output.getPath()));
		GridView grid = (GridView) main.findViewById(R.id.post_picture_gv);
		assertEquals(2, grid.getAdapter().getCount());
		type(main, R.id.post_title_et, "with a picture");
		choose(main, R.id.classify_pop_tv, 3);
		type(main, R.id.post_content_et, "look");
		// The picture is uploaded in the background once added, so the test waits for the upload's
		// success log before sending.
		waitFor(() -> ShadowLog.getLogsForTag("PostFragment").stream()
				.anyMatch(log -> log.msg.startsWith("uploadWatermark()::onSuccess()--> type=1; json=")));
		click(main, R.id.commit_btn);
		waitForToast(main, R.string.tips_send_success);
		// The regex pulls the new post's id out of the JSON, so its rendered page can be checked
		// for an uploaded image.
		String id = firstListed("308").replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
		assertTrue(serverGet(SERVER + "/content/" + id + ".html").contains("<img src=\"/upload/"));
	}

	@Test
	public void galleryPictureGoesToTheWatermarkScreen() throws IOException {
		final File picture = jpeg("gallery.jpg", 300, 300);
		// Registers MediaProvider under the media authority so the gallery URI's query reaches it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		MediaProvider.path = picture.getPath();
		MainActivity main = postTab();
		IntentForResult pick = chooseSource(main, 1);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DynamicWatermarkActivity.class.getName(), edit.intent.getComponent().getClassName());
		// The path read from the provider's row must become the url extra of the watermark screen.
		assertEquals(picture.getPath(), edit.intent.getStringExtra("url"));
		// With path null the cursor is empty, and no watermark screen may be started.
		MediaProvider.path = null;
		pick = chooseSource(main, 1);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void dynamicWatermarkIsAddedDraggedAndSaved() throws IOException {
		String url = jpeg("dynamic.jpg", 400, 300).getPath();
		DynamicWatermarkActivity activity = launch(new Intent(app, DynamicWatermarkActivity.class).putExtra("url", url));
		// Lets the image load and layout finish before styles are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		click(activity, R.id.watermark_style_2_rb);
		ViewGroup layer = (ViewGroup) activity.findViewById(R.id.watermark_layout);
		// Style 2 must add exactly one movable mark view to the layer.
		assertEquals(1, layer.getChildCount());
		// Idles again so the mark has a laid-out position before it is dragged.
		shadowOf(Looper.getMainLooper()).idle();
		View mark = layer.getChildAt(0);
		int top = mark.getTop();
		drag(mark, 30, 20);
		// The mark must begin at left 0; the vertical check is relative to its starting top, since
		// that is not fixed.
		assertEquals(30, mark.getLeft());
		assertEquals(top + 20, mark.getTop());
		click(activity, R.id.watermark_style_1_rb);
		// Going back to style 1 must remove the mark.
		assertEquals(0, layer.getChildCount());
		click(activity, R.id.watermark_style_4_rb);
		confirm(activity, url);
	}

	@Test
	public void watermarkRadioGroupShowsOneStyleAndSaves() throws IOException {
		String url = jpeg("radio.jpg", 400, 300).getPath();
		WatermarkActivity activity = launch(new Intent(app, WatermarkActivity.class).putExtra("url", url));
		shadowOf(Looper.getMainLooper()).idle();
		RadioGroup group = (RadioGroup) activity.findViewById(R.id.watermark_style_rg);
		// Style 3 must show the layer with its second image only.
		group.check(R.id.watermark_style_3_rb);
		View layer = activity.findViewById(R.id.watermark_layout);
		assertEquals(View.VISIBLE, layer.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.watermark_style_1_iv).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.watermark_style_2_iv).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		drag(layer, 25, 15);
		assertEquals(25, layer.getLeft());
		assertEquals(15, layer.getTop());
		group.check(R.id.watermark_style_1_rb);
		// Style 1 hides the whole layer, and saving must still work.
		assertEquals(View.GONE, layer.getVisibility());
		confirm(activity, url);
	}

	@Test
	public void sendPostRules() {
		signIn();
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.send_posts_tv);
		// Without stored shares, committing opens the role dialog, and confirming it must leave
		// the pager on page 0.
		click(main, R.id.commit_btn);
		Dialog role = ShadowDialog.getLatestDialog();
		role.findViewById(R.id.confirm_tv).performClick();
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		app.getSharedPreferences("lianyi", 0).edit().putInt("shareCount", 5).commit();
		click(main, R.id.send_posts_tv);
		// Checks run in a fixed order, title, type, content, then network, so each filled field
		// reveals the next toast.
		click(main, R.id.commit_btn);
		assertEquals(main.getString(R.string.prompt_input_post_title), ShadowToast.getTextOfLatestToast());
		type(main, R.id.post_title_et, "title");
		click(main, R.id.commit_btn);
		assertEquals(main.getString(R.string.prompt_choose_post_type), ShadowToast.getTextOfLatestToast());
		choose(main, R.id.classify_pop_tv, 0);
		click(main, R.id.commit_btn);
		assertEquals(main.getString(R.string.prompt_input_post_content), ShadowToast.getTextOfLatestToast());
		type(main, R.id.post_content_et, "text");
		AppConstans.netwaorkState = 0;
		click(main, R.id.commit_btn);
		assertEquals(main.getString(R.string.tips_network_is_not_available), ShadowToast.getTextOfLatestToast());
		AppConstans.netwaorkState = 1;
		AppConstans.userId = 0; // a user the server does not know: it refuses the post, and the form stays
		click(main, R.id.commit_btn);
		waitForToast(main, R.string.tips_send_failed);
		// A refused send must keep what was typed.
		assertEquals("title", text(main, R.id.post_title_et));
	}

	@Test
	public void watermarkPictureRules() throws IOException {
		// Without a url extra the screen must toast and finish at once.
		DynamicWatermarkActivity noUrl = launch(DynamicWatermarkActivity.class);
		assertEquals(noUrl.getString(R.string.cannot_get_image_soure), ShadowToast.getTextOfLatestToast());
		assertTrue(noUrl.isFinishing());
		String small = jpeg("small.jpg", 50, 50).getPath();
		// A 50 by 50 picture must be refused as too small.
		WatermarkActivity tooSmall = launch(new Intent(app, WatermarkActivity.class).putExtra("url", small));
		assertEquals(tooSmall.getString(R.string.imgIsTooSmall), ShadowToast.getTextOfLatestToast());
		assertTrue(tooSmall.isFinishing());
		File turned = jpeg("turned.jpg", 400, 200);
		ExifInterface exif = new ExifInterface(turned.getPath());
		// A 400 by 200 landscape picture tagged ROTATE_90 must be shown turned, taller than wide.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		DynamicWatermarkActivity rotated = launch(new Intent(app, DynamicWatermarkActivity.class).putExtra("url", turned.getPath()));
		Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) rotated.findViewById(R.id.original_bitmap_iv))
				.getDrawable()).getBitmap();
		// The shown size is the failure message, so a failure reports what was displayed.
		assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getWidth() < shown.getHeight());
	}

	/** stands in for the device's media store: answers the DATA column of any picture, none while path is null */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so the test can set it without reaching the provider instance Robolectric
		 * creates.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Projection, selection and sort order are ignored; every URI gets the same single
			// column.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (path != null) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Writes change nothing: insert returns null and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
