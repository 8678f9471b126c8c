/*
 * Shows the splash layout for at least three seconds while attempting a silent login with the
 * credentials saved by RegisterActivity. When both decoded values are non-empty, it posts them to
 * the login endpoint. A reply with status 0 sets AppConstans.userId and loginStatus and caches the
 * profile keys that SelfDataActivity displays. Every outcome (no credentials, success, bad reply
 * or network failure) ends in delayToHome, which opens MainActivity and closes this screen.
 */
package com.alneren.android.lianyi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.alneren.android.core.AppManager;
import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.lianyi.core.Globals;
import com.alneren.android.lianyi.util.LogUtil;
import com.alneren.android.security.TripleDESUtil;
import com.alneren.android.util.PreferencesUtil;
import com.alneren.android.util.StringUtil;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闪屏页面
 *
 */
public class SplashActivity extends BaseActivity {

    /**
     * Minimum display time in milliseconds, measured from mStartTime.
     */
    private final long mDurTime = 3000L;
    private long mStartTime = 0L;
    
	private PreferencesUtil mPreferencesUtil = null;
	private String username;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
					
		// Recorded before the login request, so network time counts toward the 3000 ms.
		mStartTime = System.currentTimeMillis();
		
		mPreferencesUtil = PreferencesUtil.getInstance(context, "lianyi");
		
		// If decoding username throws, password is never decoded and stays null, and the flow goes
		// straight to delayToHome.
		try {
			username = TripleDESUtil.decode(mPreferencesUtil
					.getString("username"));
			password = TripleDESUtil.decode(mPreferencesUtil
					.getString("password"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtil.e(TAG, "username=" + username);
		if (StringUtil.isNotEmpty(username) && StringUtil.isNotEmpty(password)) {
			login();
		} else {
			delayToHome();
		}
	}
	
	private void login() {
		AjaxParams params = new AjaxParams();
		params.put("username", username);
		params.put("password", password);
		finalHttp.post(Globals.SERVER + "/app/login/login.jspx", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				LogUtil.e(TAG, "login()::onSuccess()--> json=" + t);
				if (StringUtil.isNotEmpty(t)) {
					try {
						JSONObject obj = new JSONObject(t);
						if (obj.has("status") && 0 == obj.getInt("status")) {
							JSONObject attrs = new JSONObject(obj.getString("attrs"));
							// The user id is only stored when it is positive; the other fields are
							// still cached.
							if (attrs.has("userid") && attrs.getLong("userid") > 0) {
								AppConstans.userId = attrs.getLong("userid");
								PreferencesUtil.getInstance(context, "lianyi").putLong("userId", attrs.getLong("userid"));
							}
							if (attrs.has("nickname")) {
								// Empty values are skipped, so any previously cached value is
								// kept.
								if (StringUtil.isNotEmpty(attrs.getString("nickname"))) {
									PreferencesUtil.getInstance(context, "lianyi").putString("nickname", attrs.getString("nickname"));
								}
							}
							if (attrs.has("email")) {
								if (StringUtil.isNotEmpty(attrs.getString("email"))) {
									PreferencesUtil.getInstance(context, "lianyi").putString("email", attrs.getString("email"));
								}
							}
							if (attrs.has("faceImg")) {
								if (StringUtil.isNotEmpty(attrs.getString("faceImg"))) {
									PreferencesUtil.getInstance(context, "lianyi").putString("portraitUrl", attrs.getString("faceImg"));
								}
							}
							if (attrs.has("shareCount")) {
								// A zero shareCount is stored; only negative values are ignored.
								if (attrs.getInt("shareCount") >= 0) {
									PreferencesUtil.getInstance(context, "lianyi").putInt("shareCount", attrs.getInt("shareCount"));
								}
							}
							// Reached only for status 0. A JSONException part way through can
							// leave some keys written while loginStatus stays unchanged.
							AppConstans.loginStatus = 1;
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs after any reply, including a failed login, so the app always moves on to
				// MainActivity.
				delayToHome();
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				LogUtil.e(TAG, "login()::onFailure()--> strMsg=" + strMsg);
				delayToHome();
			}
		});
	}

	/**
	 * The delay is whatever remains of mDurTime. For example, a reply after 1200 ms waits 1800 ms,
	 * and a reply after 4500 ms gives -1500, which is clamped to 0 so MainActivity opens at once.
	 */
	private void delayToHome() {
		long endTime = System.currentTimeMillis();
		long duration = endTime - mStartTime;
		long delay = mDurTime - duration;
		Handler handler = new Handler();
		Runnable recomTask = new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(context, MainActivity.class));
				AppManager.getAppManager().finishActivity();
			}
		};
		delay = delay < 0L ? 0L : delay;
		handler.postDelayed(recomTask, delay);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers an onCreate that returned before the helper was assigned.
		if (mPreferencesUtil != null) {
			mPreferencesUtil.destroy();
		}
	}
}
