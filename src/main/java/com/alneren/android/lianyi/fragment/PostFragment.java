/*
 * Builds the screen for writing a post: a title, content, a category and an expiry chosen from
 * drop-down popups, plus pictures attached through a grid. Tapping the grid's add cell opens a
 * chooser that starts the camera or the gallery. The picked file goes to DynamicWatermarkActivity,
 * and the two files it returns are uploaded, with the server paths collected in two lists.
 * Submitting checks the fields and sends the form with those paths joined by commas. On success it
 * resets the fields, the grid and both lists.
 */
package com.alneren.android.lianyi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alneren.android.lianyi.DynamicWatermarkActivity;
import com.alneren.android.lianyi.MainActivity;
import com.alneren.android.lianyi.R;
import com.alneren.android.lianyi.adapter.PostPictureAdapter;
import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.lianyi.core.Globals;
import com.alneren.android.lianyi.util.LogUtil;
import com.alneren.android.lianyi.view.CustomDialog;
import com.alneren.android.lianyi.view.FullDisplayGridView;
import com.alneren.android.util.ImageUtil;
import com.alneren.android.util.PreferencesUtil;
import com.alneren.android.util.ScreenUtil;
import com.alneren.android.util.StringUtil;
import com.alneren.android.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private final static String TAG = "PostFragment";

	/**
	 * Shared instance handed out by getInstance; onDestroy nulls it so the next call builds a
	 * fresh fragment.
	 */
	private static PostFragment instance = null;

	private FullDisplayGridView mGridView = null;

	/**
	 * Grid model: each map holds "bitmap" (the image drawn in the cell) and "show" (true once the
	 * cell holds a chosen picture, false for the add cell). onItemClick reads "show" to decide
	 * whether a tap opens the chooser.
	 */
	private List<HashMap<String, Object>> mList = null;

	private PostPictureAdapter mAdapter = null;

	/**
	 * Server paths from successful uploads, appended in the order responses arrive; sendPost pairs
	 * the two lists by index.
	 */
	private List<String> mOriginalImgList = null;
	private List<String> mWatermarkImgList = null;
	/**
	 * Fixed camera output file; each capture overwrites it, and its path is then handed to the
	 * watermark screen.
	 */
	private File mWatermarkFile = null;

	private AlertDialog dialog = null;

	/**
	 * Grid index tapped last; the watermark result is written into this row.
	 */
	private int currentPosition = 0;

	private EditText titleEt, contentEt, mClassifyEt, mInvalidTimeEt;

	private Bitmap defaultBitmap = null;

	private CustomDialog mDialog = null;

	private PopupWindow mClassifyPopupWindow, mInvalidTimePopupWindow;
	private ArrayAdapter<String> mClassifyAdapter, mInvalidTimeAdapter;
	private String[] mClassifyAry = null;
	private String[] mInvalidTimeAry = null;

	/**
	 * Creates the shared fragment on first call and returns the same one until onDestroy clears
	 * it; there is no locking.
	 */
	public static PostFragment getInstance() {
		if (instance == null) {
			instance = new PostFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The folder must exist before the camera is told to write temp.jpg into it.
		File file = new File(Globals.getPicturesPath(getActivity()));// 图片存放的路径

		if (!file.exists()) {
			file.mkdirs();
		}
		mWatermarkFile = new File(file.getAbsolutePath() + "/temp.jpg");
		mWatermarkImgList = new ArrayList<String>();
		mOriginalImgList = new ArrayList<String>();
		mList = new ArrayList<HashMap<String, Object>>();
		defaultBitmap = ImageUtil.drawableToBitmap(getResources().getDrawable(
				R.drawable.icon_default_add_picture));
		// Seeds the grid with one add cell. If the drawable can't be turned into a bitmap, the
		// grid starts empty and no picture can be chosen.
		if (defaultBitmap != null) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("bitmap", defaultBitmap);
			map.put("show", false);
			mList.add(map);
		}

		mAdapter = new PostPictureAdapter(getActivity(), mList);
		initDialog();
		mDialog = new CustomDialog(getActivity());
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		initPopupWindow();
	}

	private void initPopupWindow() {
		int margin = getResources().getDimensionPixelSize(
				R.dimen.send_post_margin);
		// Each popup is half the screen width left after three margins, e.g. a 720 px screen with
		// a 20 px margin gives (720 - 60) / 2 = 330 px.
		int popupWindowWidth = (ScreenUtil.getScreenWidth(getActivity()) - margin * 3) / 2;
		Drawable drawable = new ColorDrawable(getResources().getColor(
				R.color.bg_experiences_item_stroke));
		mClassifyAry = getResources().getStringArray(
				R.array.choose_classify_ary);
		mClassifyAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.popup_item_txt_layout, mClassifyAry);
		ListView classifyLv = new ListView(getActivity());
		classifyLv.setAdapter(mClassifyAdapter);
		classifyLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Copies the tapped label into the field and closes the popup; sendPost later maps
				// these labels to request values.
				mClassifyEt.setText(mClassifyAry[position]);
				if (mClassifyPopupWindow != null
						&& mClassifyPopupWindow.isShowing()) {
					mClassifyPopupWindow.dismiss();
				}
			}
		});
		mClassifyPopupWindow = new PopupWindow(classifyLv, popupWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		mClassifyPopupWindow.setBackgroundDrawable(drawable);
		mClassifyPopupWindow.setOutsideTouchable(true);
		// A background drawable plus outside-touchable and focusable settings let a tap outside
		// the popup close it.
		mClassifyPopupWindow.setFocusable(true);
		mClassifyPopupWindow.update();
		
		mInvalidTimeAry = getResources().getStringArray(
				R.array.choose_invalid_time_ary);
		mInvalidTimeAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.popup_item_txt_layout, mInvalidTimeAry);
		ListView invalidTimeLv = new ListView(getActivity());
		invalidTimeLv.setAdapter(mInvalidTimeAdapter);
		invalidTimeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mInvalidTimeEt.setText(mInvalidTimeAry[position]);
				if (mInvalidTimePopupWindow != null
						&& mInvalidTimePopupWindow.isShowing()) {
					mInvalidTimePopupWindow.dismiss();
				}
			}
		});
		// Same setup for the expiry list, sharing the width and background of the category popup.
		mInvalidTimePopupWindow = new PopupWindow(invalidTimeLv, popupWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		mInvalidTimePopupWindow.setBackgroundDrawable(drawable);
		mInvalidTimePopupWindow.setOutsideTouchable(true);
		mInvalidTimePopupWindow.setFocusable(true);
		mInvalidTimePopupWindow.update();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.i_want_post_layout,
				container, false);
		mClassifyEt = (EditText) rootView
				.findViewById(R.id.classify_pop_tv);
		mInvalidTimeEt = (EditText) rootView
				.findViewById(R.id.invalid_time_pop_tv);
		mGridView = (FullDisplayGridView) rootView
				.findViewById(R.id.post_picture_gv);
		titleEt = (EditText) rootView.findViewById(R.id.post_title_et);
		contentEt = (EditText) rootView.findViewById(R.id.post_content_et);

		mClassifyEt.setOnClickListener(this);
		mInvalidTimeEt.setOnClickListener(this);
		rootView.findViewById(R.id.commit_btn).setOnClickListener(this);
		mGridView.setOnItemClickListener(this);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		// These two fields act as tap-only selectors: the keyboard is hidden and the input type is
		// cleared, so a tap opens the popup instead of typing.
		imm.hideSoftInputFromWindow(mClassifyEt.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mInvalidTimeEt.getWindowToken(), 0);
		mClassifyEt.setInputType(InputType.TYPE_NULL);
		mInvalidTimeEt.setInputType(InputType.TYPE_NULL);
		mGridView.setAdapter(mAdapter);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mList != null) {
			// Only a cell whose "show" is false, the add cell, opens the chooser; cells that
			// already hold a picture ignore taps.
			if (!(Boolean) mList.get(position).get("show")) {
				currentPosition = position;
				showChooseDialog();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Shows the picture-source chooser, building it first if it is missing.
	 */
	private void showChooseDialog() {
		if (dialog == null) {
			initDialog();
		} else {
			if (dialog != null && !dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		dialog.show();
	}

	private void initDialog() {
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.please_choose)
				.setItems(new String[] { "拍照", "本地图库" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Item 0 starts the camera with request code 1, writing to
								// mWatermarkFile; item 1 picks from the gallery with code 2.
								// onActivityResult forwards either one to the watermark screen
								// with code 3.
								if (which == 0) {
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra(
											MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(mWatermarkFile));
									startActivityForResult(intent, 1);
								} else if (which == 1) {
									Intent intent = new Intent(
											Intent.ACTION_PICK);
									intent.setDataAndType(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											"image/*");
									startActivityForResult(intent, 2);
								}
							}
						}).create();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.e(TAG, "onActivityResult()--> requestCode=" + requestCode
				+ "; resultCode=" + resultCode + "; data=" + data);
		// Camera result: the photo is already in mWatermarkFile, so only its path is passed on,
		// with type 1.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent(getActivity(),
					DynamicWatermarkActivity.class);
			intent.putExtra("url", mWatermarkFile.getAbsolutePath());
			intent.putExtra("type", 1);
			startActivityForResult(intent, 3);
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getData() != null) {
				Uri uri = data.getData();
				ContentResolver cr = getActivity().getContentResolver();
				String[] projection = { MediaStore.Images.Media.DATA };
				// Turns the picked content Uri into a file path through the DATA column. If there
				// is no cursor, no row or an empty path, nothing further happens.
				Cursor cursor = cr.query(uri, projection, null, null, null);
				if (cursor == null) {
					return;
				}
				String path = null;
				if (cursor.moveToFirst()) {
					int columnIndex = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					path = cursor.getString(columnIndex);
				}
				cursor.close();

				if (StringUtil.isNotEmpty(path)) {
					Intent intent = new Intent(getActivity(),
							DynamicWatermarkActivity.class);
					intent.putExtra("url", path);
					startActivityForResult(intent, 3);
				}

			}

		} else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			// Reads the original and watermarked file paths returned by the watermark screen; only
			// a non-empty watermark path goes on.
			String originalImgUrl = data.getStringExtra("originalImgUrl");
			String watermarkImgUrl = data.getStringExtra("watermarkImgUrl");
			LogUtil.e(TAG, "onActivityResult()0x03--> originalImgUrl="
					+ originalImgUrl + "; watermarkImgUrl="
					+ watermarkImgUrl);
			if (StringUtil.isNotEmpty(watermarkImgUrl)) {
				// Both uploads run independently, and each one appends to its own list only when
				// its response arrives.
				uploadWatermark(watermarkImgUrl, 1);
				uploadWatermark(originalImgUrl, 2);

				Bitmap bitmap = BitmapFactory.decodeFile(watermarkImgUrl);
				// Fills the tapped row with the decoded watermarked image and marks it as used.
				HashMap<String, Object> map = mList.get(currentPosition);
				map.put("bitmap", bitmap);
				map.put("show", true);
				// Adds a fresh add cell while the grid has fewer than five rows. The first picture
				// takes it from 1 to 2 rows, and the fourth from 4 to 5. The fifth picture fills
				// the last slot and no add cell follows, so five is the cap.
				if (mList.size() < 5) {
					HashMap<String, Object> defaultMap = new HashMap<String, Object>();
					defaultMap.put("bitmap", defaultBitmap);
					defaultMap.put("show", false);
					mList.add(defaultMap);
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 上传图片至服务器
	 * 
	 * @param imgPath
	 *            图片的路径:原图/水印图
	 * @param type
	 *            1为水印图/2为原图
	 */
	private void uploadWatermark(String imgPath, final int type) {
		LogUtil.e(TAG, "uploadWatermark()::onSuccess()--> type=" + type
				+ "; imgPath=" + imgPath);
		// Sends the file together with its local path as form fields.
		AjaxParams params = new AjaxParams();
		try {
			params.put("attachmentFile", new File(imgPath));
			params.put("attachmentNum", imgPath);
			finalHttp.post(Globals.SERVER + "/upload_attachment_json.jspx", params,
					new AjaxCallBack<String>() {

						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							LogUtil.e(TAG,
									"uploadWatermark()::onSuccess()--> type="
											+ type + "; json=" + t);
							if (StringUtil.isNotEmpty(t)) {
								try {
									JSONObject obj = new JSONObject(t);
									// The path is kept only when status is 0 and attrs holds a
									// non-empty attachmentPath. Type 1 adds it to the watermark
									// list and type 2 to the original list. Other replies and
									// parse errors are only logged, so that image is left out of
									// the post.
									if (obj != null && obj.has("status")
											&& obj.getInt("status") == 0
											&& obj.has("attrs")
											&& StringUtil.isNotEmpty(obj
													.getString("attrs"))) {
										JSONObject o = obj
												.getJSONObject("attrs");
										if (o.has("attachmentPath")
												&& StringUtil.isNotEmpty(o
														.getString("attachmentPath"))) {
											if (type == 1) {
												mWatermarkImgList.add(o
														.getString("attachmentPath"));
											} else if (type == 2) {
												mOriginalImgList.add(o
														.getString("attachmentPath"));
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							LogUtil.e(TAG,
									"uploadWatermark()::onFailure()--> strMsg="
											+ strMsg);
						}

					});
		} catch (FileNotFoundException e) {
			// A missing local file means no upload and no list entry.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.commit_btn) {// 发送帖子
			// Reads "shareCount" from the "lianyi" preferences, defaulting to 0. Below 5, a
			// description dialog shows instead of posting, and its confirm button switches
			// MainActivity to tab 0.
			int role = PreferencesUtil.getInstance(getActivity(),
					"lianyi").getInt("shareCount", 0);
			if (role < 5) {
				@SuppressWarnings("deprecation")
				final Dialog dialog = new Dialog(getActivity(),
						R.style.CustomProgressDialog);
				dialog.setContentView(R.layout.user_role_description_dialog_layout);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.findViewById(R.id.confirm_tv).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								((MainActivity) getActivity())
										.setTabItem(0);
							}
						});
				dialog.show();
			} else {
				sendPost();
			}
		} else if (v.getId() == R.id.classify_pop_tv) {
			// Opens the matching popup under its field unless it is already showing.
			if(mClassifyPopupWindow != null && !mClassifyPopupWindow.isShowing()) {
				mClassifyPopupWindow.showAsDropDown(mClassifyEt);
			}
		} else if (v.getId() == R.id.invalid_time_pop_tv) {
			if(mInvalidTimePopupWindow != null && !mInvalidTimePopupWindow.isShowing()) {
				mInvalidTimePopupWindow.showAsDropDown(mInvalidTimeEt);
			}
		} 
	}

	/**
	 * 发送帖子
	 * */
	private void sendPost() {
		// Checks run in order: title, category, content, network. The first failure shows its
		// prompt and returns without sending.
		String title = titleEt.getText().toString().trim();
		if (StringUtil.isEmpty(title)) {// 标题
			ToastUtil.show(getActivity(), R.string.prompt_input_post_title);
			return;
		}
		String classify = mClassifyEt.getText().toString();
		// The category counts as unset when it is empty or still shows the choose-category
		// placeholder text.
		if (StringUtil.isEmpty(classify) || classify.equals(getString(R.string.choose_classify))) {// 分类
			ToastUtil.show(getActivity(), R.string.prompt_choose_post_type);
			return;
		}
		String content = contentEt.getText().toString().trim();
		if (StringUtil.isEmpty(content)) {// 内容
			ToastUtil.show(getActivity(), R.string.prompt_input_post_content);
			return;
		}
		if (AppConstans.netwaorkState < 1) {
			ToastUtil.show(getActivity(), R.string.tips_network_is_not_available);
			return;
		}
		AjaxParams params = new AjaxParams();
		// Maps each of the four category labels to a channelId; any other label sends no
		// channelId.
		if(classify.equals("闲聊乱侃")){
			params.put("channelId", "305");
		}else if(classify.equals("私密经历")){
			params.put("channelId", "306");
		}else if(classify.equals("经验交流")){
			params.put("channelId", "307");
		}else if(classify.equals("互助问答")){
			params.put("channelId", "308");
		}
		String invalidTime = mInvalidTimeEt.getText().toString();
		// The three listed expiry labels send shortTitle 1 to 3; anything else, including an empty
		// field, sends 4.
		if("一小时".equals(invalidTime)) {
			params.put("shortTitle", "1");
		}else if("一天".equals(invalidTime)) {
			params.put("shortTitle", "2");
		}else if("七天".equals(invalidTime)) {
			params.put("shortTitle", "3");
		}else {
			params.put("shortTitle", "4");
		}
		params.put("userid", String.valueOf(AppConstans.userId));
		params.put("title", title);
		params.put("txt", content);
		params.put("author", "");
		LogUtil.e(TAG, "sendPost()--> mWatermarkImgList="
				+ mWatermarkImgList.toString());
		if (mWatermarkImgList != null && mWatermarkImgList.size() > 0) {
			StringBuffer watermarkSb = new StringBuffer();// 水印路径
			StringBuffer originalSb = new StringBuffer();// 原图图路径
			// Joins the paths with commas, pairing original i with watermark i; a missing original
			// becomes an empty slot. For example, watermarks [a, b] and originals [x] give "a,b"
			// and "x,".
			for (int i = 0; i < mWatermarkImgList.size(); i++) {
				watermarkSb.append(mWatermarkImgList.get(i)).append(",");
				originalSb
						.append(
								(mOriginalImgList.size() > i ? mOriginalImgList
										.get(i) : "")).append(",");
			}
			// Strips the trailing comma; the loop ran at least once, so each buffer ends in one.
			params.put(
					"picPaths",
					watermarkSb.toString().substring(0,
							watermarkSb.toString().length() - 1));
			params.put(
					"attachmentPaths",
					originalSb.toString().substring(0,
							originalSb.toString().length() - 1));
		}

		finalHttp.post(Globals.SERVER + "/app/content/sendContent.jspx", params,
				new AjaxCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						if (mDialog != null && !mDialog.isShowing()) {
							mDialog.show();
						}
					}

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						LogUtil.e(TAG, "sendPost()::onSuccess()--> json=" + t);
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						if (StringUtil.isNotEmpty(t)) {
							try {
								JSONObject obj = new JSONObject(t);
								// Status 0 means success. Any other status shows the failure toast
								// and returns early, keeping the form so the user can retry.
								if (obj.has("status")
										&& obj.getInt("status") == 0) {
									ToastUtil.show(getActivity(),
											R.string.tips_send_success);
								} else {
									ToastUtil.show(getActivity(),
											R.string.tips_send_failed);
									return;
								}

								// 清空发布内容
								titleEt.setText("");
								contentEt.setText("");
								mClassifyEt.setText("");
								mInvalidTimeEt.setText("");
								// Resets the grid to a single add cell and empties both path
								// lists, so the next post starts with no attachments.
								if (mList != null) {
									mList.clear();
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("bitmap", defaultBitmap);
									map.put("show", false);
									mList.add(map);
									mAdapter.notifyDataSetChanged();
								}
								if (mWatermarkImgList != null) {
									mWatermarkImgList.clear();
								}
								if (mOriginalImgList != null) {
									mOriginalImgList.clear();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtil.show(getActivity(),
										R.string.tips_send_failed);
							}
						} else {
							ToastUtil.show(getActivity(),
									R.string.server_no_response);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						LogUtil.e(TAG,
								"sendPost()::onFailure()--> strMsg=" + strMsg);
						// Dismisses the progress dialog, and the form stays filled after a failed
						// request.
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						ToastUtil.show(getActivity(),
								R.string.tips_send_failed);
					}
				});
	}
}
