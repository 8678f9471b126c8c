/*
 * Collects a username and password and posts them to the server's login endpoint. On a status 0
 * reply it stores the user's profile fields and encoded credentials in the "lianyi" preferences
 * and marks AppConstans as logged in. The portrait saved by an earlier login is shown when the
 * screen opens. After success the screen is closed through AppManager, and when it was started
 * with FormType 1, MainActivity is opened first. A progress dialog is shown while the request
 * runs.
 */
package com.alneren.android.lianyi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alneren.android.core.AppManager;
import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.lianyi.core.Globals;
import com.alneren.android.lianyi.util.LogUtil;
import com.alneren.android.security.TripleDESUtil;
import com.alneren.android.util.PreferencesUtil;
import com.alneren.android.util.StringUtil;
import com.alneren.android.util.ToastUtil;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

	@ViewInject(id=R.id.post_title_et)
	EditText usernameEt;
	@ViewInject(id=R.id.password_et)
	EditText passwordEt;
	@ViewInject(id=R.id.portrait_iv)
	ImageView portraitIv;
	private PreferencesUtil mPreferencesUtil = null;
	private int mFormType = 0;//为1时登录成功后进入MainActivity
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mFormType = getIntent().getIntExtra("FormType", 0);
		
		setContentView(R.layout.login_layout);
		
		findViewById(R.id.back_iv).setOnClickListener(this);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.register_tv).setOnClickListener(this);
		
		// Replaces BaseActivity's cancelable setting, so back cannot dismiss the progress dialog
		// while a request runs.
		mDialog.setCancelable(false);
		
		mPreferencesUtil = PreferencesUtil.getInstance(context, "lianyi");
		// Written by an earlier successful login from the reply's faceImg field.
		String portraitUrl = mPreferencesUtil.getString("portraitUrl");
		if(StringUtil.isNotEmpty(portraitUrl)) {
			finalBitmap.display(portraitIv, portraitUrl);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back_iv) {
			AppManager.getAppManager().finishActivity();
		}else if(v.getId() == R.id.login_btn) {
			// Both fields are trimmed and checked in order, so an empty username is reported
			// before the password is read.
			String username = usernameEt.getText().toString().trim();
			if(StringUtil.isEmpty(username)) {
				ToastUtil.show(context, R.string.prompt_input_account);
			} else {
				String password = passwordEt.getText().toString().trim();
				if(StringUtil.isEmpty(password)) {
					ToastUtil.show(context, R.string.prompt_input_password);
				}else {
					login(username, password);
				}
			}
		}else if(v.getId() == R.id.register_tv) {
			startActivity(new Intent(activity, RegisterActivity.class));
		}
	}
	
	/**
	 * 登陆
	 * @param username
	 * @param password
	 */
	private void login(final String username, final String password) {
		// A state below 1 counts as offline. No request is sent and the dialog never appears.
		if(AppConstans.netwaorkState < 1) {
			ToastUtil.show(this, R.string.tips_network_is_not_available);
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("username", username);
		params.put("password", password);
		
		finalHttp.post(Globals.SERVER + "/app/login/login.jspx", params, new AjaxCallBack<String>() {
			@Override
			public void onStart() {
				super.onStart();
				if(null != mDialog && !mDialog.isShowing()) {
					mDialog.show();
				}
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				LogUtil.e(TAG, "login()::onSuccess()--> json=" + t);
				if(null != mDialog && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				if(StringUtil.isNotEmpty(t)) {
					try {
						JSONObject obj = new JSONObject(t);
						// Success needs status 0. attrs holds a nested JSON object in string form
						// that is parsed a second time; if attrs is missing, a JSONException is
						// thrown and the generic failure toast is shown. Each field below is
						// stored only when present and non-empty, or for userid when positive and
						// for shareCount when non-negative, so values saved earlier survive
						// missing fields.
						if(obj.has("status") && obj.getInt("status") == 0) {
							JSONObject o = new JSONObject(obj.getString("attrs"));
							if(o.has("userid") && o.getLong("userid") > 0) {
								AppConstans.userId = o.getLong("userid");
								PreferencesUtil.getInstance(context, "lianyi").putLong("userId", AppConstans.userId);
							}
							if(o.has("nickname") && StringUtil.isNotEmpty(o.getString("nickname"))) {
								PreferencesUtil.getInstance(context, "lianyi").putString("nickname", o.getString("nickname"));
							}
							if(o.has("email") && StringUtil.isNotEmpty(o.getString("email"))) {
								PreferencesUtil.getInstance(context, "lianyi").putString("email", o.getString("email"));
							}
							if(o.has("faceImg") && StringUtil.isNotEmpty(o.getString("faceImg"))) {
								PreferencesUtil.getInstance(context, "lianyi").putString("portraitUrl", o.getString("faceImg"));
							}
							if(o.has("shareCount") && o.getInt("shareCount") >= 0) {
								PreferencesUtil.getInstance(context, "lianyi").putInt("shareCount", o.getInt("shareCount"));
							}
							// Encoding failures are only printed. The login still completes
							// without the saved credentials.
							try {
								PreferencesUtil.getInstance(context, "lianyi").putString("username", TripleDESUtil.encode(username));
								PreferencesUtil.getInstance(context, "lianyi").putString("password", TripleDESUtil.encode(password));
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							AppConstans.loginStatus = 1;
							
							if(mFormType == 1) {
								startActivity(new Intent(context, MainActivity.class));
							}
							
							AppManager.getAppManager().finishActivity();
						}else if(obj.has("msg") && StringUtil.isNotEmpty(obj.getString("msg"))) {
							ToastUtil.show(context, obj.getString("msg"));
						}else {
							ToastUtil.show(context, R.string.login_failed);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtil.show(context, R.string.login_failed);
					}
				}else {
					ToastUtil.show(context, R.string.login_failed);
				}
			}

			// Network or HTTP errors close the dialog and show the generic failure text.
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				LogUtil.e(TAG, "login()::onFailure()--> strMsg=" + strMsg);
				if(null != mDialog && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				ToastUtil.show(context, R.string.login_failed);
			}
		});
	}
	
	/**
	 * Releases the preferences instance taken in onCreate. The request callback fetches its own
	 * instances through getInstance each time.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mPreferencesUtil.destroy();
	}
}
