/*
 * Shows one post as a web page loaded from the server, under a reply bar and a drop-down menu for
 * sharing, collecting and reporting the post. onCreate reads the post fields from the launching
 * intent, then builds the WebView, the popup and the WeChat handle that every share path needs.
 * Sharing can start from the menu, the prompt dialog, a special link in the page or a JavaScript
 * call, and every path ends in shareToWechat. shareToWechat also reports the share to the server
 * and, on success, raises a shareCount kept in the "lianyi" preferences; replying opens only once
 * that counter reaches five. mIsCollection holds the collected state and decides whether leaving
 * returns RESULT_OK.
 */
package com.alneren.android.lianyi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alneren.android.core.AppManager;
import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.lianyi.core.Globals;
import com.alneren.android.lianyi.util.LogUtil;
import com.alneren.android.lianyi.util.WechatUtil;
import com.alneren.android.util.PreferencesUtil;
import com.alneren.android.util.StringUtil;
import com.alneren.android.util.ToastUtil;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the injected buttons and the popup items, and IWXAPIEventHandler
 * so that WeChat callbacks arrive through the handleIntent calls in onCreate and onNewIntent.
 */
public class PostDetailsActivity extends BaseActivity implements OnClickListener,IWXAPIEventHandler {

	/**
	 * The click attribute names the handler method: "onClick" for the three image buttons, empty
	 * for views that get no listener.
	 */
	@ViewInject(id=R.id.post_content_wv,click="")
	WebView mWebview;
	@ViewInject(id=R.id.post_title_et,click="")
	EditText replyEt;
	
	@ViewInject(id=R.id.seperate_line,click="")
	View seperateLine;
	@ViewInject(id=R.id.reply_layout,click="")
	RelativeLayout replyLayout;
	
	@ViewInject(id=R.id.back_iv,click="onClick")
	ImageView backIv;
	@ViewInject(id=R.id.more_iv,click="onClick")
	ImageView moreIv;
	@ViewInject(id=R.id.send_ib,click="onClick")
	ImageView sendIv;
	
	/**
	 * A value of 4 hides the reply bar and its separator (see onCreate).
	 */
	private int mPostType  = 0;
	private String mPostId = null;
	/**
	 * 0 means already collected and 1 means not yet; any other value makes the collection menu
	 * item do nothing.
	 */
	private int mIsCollection = 1;
	/**
	 * Relative path appended to Globals.SERVER, both for the page loaded in the WebView and for
	 * the link sent to WeChat.
	 */
	private String mPostUrl = null;
	private String mPostTitle = null;
	private String mPostContent = null;
	/**
	 * Built once in initPopupWindow and toggled by more_iv.
	 */
	private PopupWindow mPopupWindow = null;

	private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mPostType  = intent.getIntExtra("postType", 0);
		mPostId = intent.getStringExtra("postId");
		// The isCollection extra arrives as a string and is parsed into an int here.
		mIsCollection = Integer.valueOf(intent.getStringExtra("isCollection"));
		mPostUrl = intent.getStringExtra("postUrl");
		mPostTitle = intent.getStringExtra("title");
		mPostContent = intent.getStringExtra("shareContent");
		
		// The layout must be set before seperateLine and replyLayout are touched just below.
		setContentView(R.layout.post_details_layout);	
		if(mPostType == 4){
			seperateLine.setVisibility(View.GONE);
			replyLayout.setVisibility(View.GONE);
		}
		
		// mDialog serves as a loading indicator until MyWebViewClient reports that the page
		// finished or failed.
		if(mDialog != null ){
			if(!mDialog.isShowing()){
				mDialog.show();
			}
		}
		
		setWebviewParams();
		initPopupWindow();
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		
		// Passing the launch intent lets WeChat dispatch onReq/onResp to this activity if WeChat
		// started it.
		api.handleIntent(getIntent(), this);
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebviewParams(){
		WebSettings webSettings = mWebview.getSettings();
		// JavaScript and DOM storage are enabled so page script can call the "lianyipost" bridge
		// registered below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true); 
		webSettings.setBuiltInZoomControls(true); 
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// MyWebViewClient intercepts the share link, dismisses the loading dialog and swaps in a
		// local error page.
		mWebview.setWebViewClient(new MyWebViewClient());
		mWebview.addJavascriptInterface(new WebviewObject(),"lianyipost");
		mWebview.loadUrl(Globals.SERVER + mPostUrl);	
	}
	
	private void initPopupWindow(){
		View content = getLayoutInflater().inflate(R.layout.popup_more_item_layout, null, true);
		mPopupWindow = new PopupWindow(content,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		content.findViewById(R.id.share_tv).setOnClickListener(this);
		content.findViewById(R.id.collection_tv).setOnClickListener(this);
		content.findViewById(R.id.report_tv).setOnClickListener(this);
		
		// Giving the popup a background together with setOutsideTouchable lets a touch outside the
		// popup close it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
	}
	
	private void collectionPost(){
		// A netwaorkState below 1 counts as offline, and nothing is sent.
		if(AppConstans.netwaorkState < 1){
			ToastUtil.show(context, R.string.tips_network_is_not_available);
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("bean.params.userid", String.valueOf(AppConstans.userId));
		params.put("bean.params.contentId", mPostId);
		params.put("bean.params.ftype", "3");
		finalHttp.post(Globals.SERVER + "/app/AppBatch-addFavorite.action", params, new AjaxCallBack<String>(){
			@Override
			public void onStart() {
				super.onStart();
				// onStart shows the dialog; both the success and failure paths dismiss it again.
				if(mDialog != null && !mDialog.isShowing()){
					mDialog.show();
				}
			}
			
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				LogUtil.e(TAG,"collectionPost()::onSuccess()--> json=" + json);
				if(StringUtil.isNotEmpty(json)){
					try {
						JSONObject obj = new JSONObject(json);
						// Success needs "status" equal to 0; a missing status, any other value, a
						// parse error or an empty body all show the failure toast.
						if(obj == null || !obj.has("status")){
							ToastUtil.show(context, R.string.tips_failed_collection);
						}else{
							if(obj.getInt("status") == 0){
								// From here on the menu shows "already collected", and leaving
								// returns RESULT_OK.
								mIsCollection = 0;
								ToastUtil.show(context, R.string.tips_success_collection);
							}else{
								ToastUtil.show(context, R.string.tips_failed_collection);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtil.show(context, R.string.tips_failed_collection);
					}
				}else {
					ToastUtil.show(context, R.string.tips_failed_collection);
				}
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				LogUtil.e(TAG,"collectionPost()::onFailure()--> strMsg=" + strMsg);
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				ToastUtil.show(context, R.string.tips_failed_collection);
			}
		});
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_iv:
			// RESULT_OK is set whenever mIsCollection is 0, whether the post was collected before
			// this screen opened or during it.
			if(mIsCollection == 0){
				setResult(Activity.RESULT_OK);
			}
			AppManager.getAppManager().finishActivity();
			break;
		case R.id.more_iv:
			// The same button toggles the popup: it shows it below moreIv, or dismisses it if it
			// is already open.
			if(mPopupWindow != null ){
				if(!mPopupWindow.isShowing()){
					mPopupWindow.showAsDropDown(moreIv);
				}else {
					mPopupWindow.dismiss();
				}
			}
			break;
		case R.id.share_tv:
			// Each menu item closes the popup before acting.
			if(mPopupWindow != null && mPopupWindow.isShowing()){
				mPopupWindow.dismiss();
			}
			shareToWechat();
			break;
		case R.id.collection_tv:
			if(mPopupWindow != null && mPopupWindow.isShowing()){
				mPopupWindow.dismiss();
			}
			if(mIsCollection == 0){
				ToastUtil.show(context, R.string.already_collection_post);
			}else if(mIsCollection == 1){
				collectionPost();
			}
			break;
		case R.id.report_tv:
			if(mPopupWindow != null && mPopupWindow.isShowing()){
				mPopupWindow.dismiss();
			}
			// The report screen receives the post id under "contentId".
			Intent it = new Intent(context,ReportActivity.class);
			it.putExtra("contentId", mPostId);
			startActivity(it);
			break;
		case R.id.send_ib:
			// The counter is read fresh on every tap. Only shareToWechat raises it, and only when
			// the server answers status 0, so four confirmed shares still open the prompt and the
			// fifth lets the reply go out.
			int shareCount = PreferencesUtil.getInstance(context,"lianyi").getInt("shareCount", 0);
			// replying requires at least 5 shares
			if(shareCount < 5){
				showPromptDialog(0);
			}else{
				replyPost();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Type 0 shows the reply-gate text and type 1 the text for the page's share link; other values
	 * keep the layout's own text. In every case the confirm button is relabelled "share", closes
	 * the dialog and starts shareToWechat.
	 */
	private void showPromptDialog(int type){
		final Dialog dialog = new Dialog(this, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.user_role_description_dialog_layout);		
		if(type == 0){
			((TextView)dialog.findViewById(R.id.dialog_content_tv)).setText(R.string.user_role_description_reply);
		}else if (type == 1) {
			((TextView)dialog.findViewById(R.id.dialog_content_tv)).setText(R.string.user_role_description_look);
		}
		((TextView)dialog.findViewById(R.id.confirm_tv)).setText(R.string.share);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.findViewById(R.id.confirm_tv).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				shareToWechat();
			}
		});
		
		dialog.show();
	}
	
	private void shareToWechat(){
		// Both checks return before anything is sent, so no share is reported or counted without a
		// usable WeChat.
		if(!api.isWXAppInstalled()){
			ToastUtil.show(context, R.string.tips_not_install_wechat);
			return;
		}else if(!api.isWXAppSupportAPI()){
			ToastUtil.show(context, R.string.tips_wechat_low_version);
			return;
		}
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Globals.SERVER + mPostUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = mPostTitle;
		msg.description = mPostContent;
		Bitmap thum = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		msg.thumbData = WechatUtil.bmpToByteArray(thum, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The tag is "webpage" followed by the millisecond clock, so each request gets a distinct
		// tag unless two are built in the same millisecond.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// WXSceneSession sends the link to a chat rather than to the timeline.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
		
		// The share is reported to the server as soon as sendReq returns, whatever onResp reports
		// later.
		AjaxParams params = new AjaxParams();
		params.put("userid", String.valueOf(AppConstans.userId));
		finalHttp.post(Globals.SERVER + "/app/personal/share.jspx", params, new AjaxCallBack<String>(){
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				LogUtil.e(TAG,"shareToWechat::onFailure()--> json=" + strMsg);
			}
			
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				LogUtil.e(TAG, "shareToWechat::onSuccess()--> json=" + json);
				if(StringUtil.isNotEmpty(json)){
					try {
						JSONObject obj = new JSONObject(json);
						if(obj.has("status") && obj.getInt("status") == 0){
							// Read, increment, write on "shareCount" in the "lianyi" preferences;
							// a parse error or a non-zero status leaves the count unchanged.
							int shareCount = PreferencesUtil.getInstance(context,"lianyi").getInt("shareCount", 0);
							shareCount += 1;
							PreferencesUtil.getInstance(context,"lianyi").putInt("shareCount", shareCount);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key mirrors back_iv: it sets RESULT_OK when the post is collected,
		// then the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && mIsCollection == 0){
			setResult(Activity.RESULT_OK);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.e(TAG, "onActivityResult()--> requestCode=" + requestCode
				+ "; resultCode=" + resultCode + "; data=" + data);
	}
	
	/**
	 * Sends the reply only when online and when the trimmed text is non-empty, so input made only
	 * of spaces is rejected with a toast.
	 */
	private void replyPost(){
		if(AppConstans.netwaorkState < 1){
			ToastUtil.show(context, R.string.tips_network_is_not_available);
			return;
		}
		String replyContent = replyEt.getText().toString().trim();
		if(StringUtil.isEmpty(replyContent)){
			ToastUtil.show(context, R.string.tips_input_reply_content);
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("userid", String.valueOf(AppConstans.userId));
		params.put("contentId", mPostId);
		params.put("text", replyContent);
		finalHttp.post(Globals.SERVER + "/app/comment/send.jspx" , params, new AjaxCallBack<String>(){
			@Override
			public void onStart() {
				super.onStart();
				if(mDialog != null && !mDialog.isShowing()){
					mDialog.show();
				}
			}
			
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				LogUtil.d(TAG,"replyPost()::onSuccess()--> json=" + json);
				// Unlike collectionPost, the dialog is dismissed before the body is parsed.
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				if(StringUtil.isNotEmpty(json)){
					try {
						JSONObject obj = new JSONObject(json);
						if(obj == null || !obj.has("status")){
							ToastUtil.show(context, R.string.server_no_response);
						}else{
							if(obj.getInt("status") == 0){
								// The reply box is cleared only on status 0, so the text stays in
								// place after any failure.
								replyEt.setText("");
								ToastUtil.show(context, R.string.tips_reply_success);
							}else{
								ToastUtil.show(context, R.string.server_no_response);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtil.show(context, R.string.server_no_response);
					}
				}else {
					ToastUtil.show(context, R.string.server_no_response);
				}
				
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				LogUtil.d(TAG,"replyPost()::onFailure()--> strMsg=" + strMsg);
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				ToastUtil.show(context, R.string.tips_reply_failed);
			}
		});
	}
	
	private String buildTransaction(final String type) {
		// A null type yields only the millisecond value.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	

	@Override
	public void onReq(BaseReq req) {
		// Requests coming from WeChat are only logged.
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			LogUtil.e(TAG, "onReq()--> COMMAND_GETMESSAGE_FROM_WX");
			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			LogUtil.e(TAG, "onReq()--> COMMAND_SHOWMESSAGE_FROM_WX");
			break;
			
		default:
			break;
	}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Maps errCode to a toast string and to a ShareResult code: 1 ok, 2 cancelled, 3 denied, 4
		// anything else.
		int result = 0;
		Intent data = new Intent();
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			data.putExtra("ShareResult", 1);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			data.putExtra("ShareResult", 2);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			data.putExtra("ShareResult", 3);
			break;
		default:
			result = R.string.errcode_unknown;
			data.putExtra("ShareResult", 4);
			break;
		}
		LogUtil.e(TAG, "onResp()--> result=" + getString(result));
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new intent, and handleIntent lets WeChat
		// deliver onReq/onResp to this instance.
		setIntent(intent);
		api.handleIntent(intent, this);
	}
	
	class MyWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean shouldOverride = true;
			LogUtil.e(TAG, "shouldOverrideUrlLoading()--> url=" + url);
			if(url.equals("lianyi://share.to.weixin")){
				showPromptDialog(1);
			}else{
				shouldOverride = super.shouldOverrideUrlLoading(view, url);
			}
			return shouldOverride;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LogUtil.e(TAG, "onPageFinished()--> url=" + url);
			// A finished load ends the loading indicator shown in onCreate.
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			// On error the page is stopped and cleared, the bundled error page is shown in its
			// place, and the history is cleared.
			view.stopLoading();
	        view.clearView();
	        view.loadUrl("file:///android_asset/html/error/default.html");
	        view.clearHistory();
		}
		
	}
	/**
	 * Exposed to page script as "lianyipost". WebView calls these methods off the main thread, so
	 * runOnUiThread moves shareToWechat onto the main thread, where its toasts, bitmap work and
	 * requests start.
	 */
	class WebviewObject{
		@JavascriptInterface
		public void shareToWeixin(){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					shareToWechat();
				}
			});
		}

	}
}
