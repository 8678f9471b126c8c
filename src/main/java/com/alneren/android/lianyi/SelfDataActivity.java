/*
 * Shows the signed-in user's profile from the "lianyi" preferences and signs the user out on
 * request. The username is stored through TripleDESUtil and decoded here, while nickname, email
 * and portraitUrl are plain strings written by SplashActivity's login. Sign-out removes the stored
 * credential and profile keys, resets AppConstans.loginStatus, opens LoginActivity with FormType 1
 * and finishes all activities through AppManager.
 */
package com.alneren.android.lianyi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alneren.android.core.AppManager;
import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.security.TripleDESUtil;
import com.alneren.android.util.PreferencesUtil;
import com.alneren.android.util.StringUtil;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 个人信息界面
 *
 */
public class SelfDataActivity extends BaseActivity {
	
	@ViewInject(id = R.id.back_iv, click = "onClick")
	ImageView backIv;
	@ViewInject(id = R.id.portrait_iv)
	ImageView portraitIv;
	@ViewInject(id = R.id.exit_btn, click = "onClick")
	Button exitBtn;
	@ViewInject(id = R.id.username_tv)
	TextView usernameTv;
	@ViewInject(id = R.id.nickname_tv)
	TextView nicknameTv;
	@ViewInject(id = R.id.email_tv)
	TextView emailTv;
	
	private PreferencesUtil mPreferencesUtil = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_data_layout);
		
		mPreferencesUtil = PreferencesUtil.getInstance(context, "lianyi");
		
		// If decoding throws, username stays null and the field keeps its layout text.
		String username = null;
		try {
			username = TripleDESUtil.decode(mPreferencesUtil.getString("username"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String nickname = mPreferencesUtil.getString("nickname");
		String email = mPreferencesUtil.getString("email");
		String portraitUrl = mPreferencesUtil.getString("portraitUrl");
		
		// Empty or missing values leave the layout's default text in place, so no field is
		// cleared.
		if (StringUtil.isNotEmpty(username)) {
			usernameTv.setText(username);
		}
		if (StringUtil.isNotEmpty(nickname)) {
			nicknameTv.setText(nickname);
		}
		if (StringUtil.isNotEmpty(email)) {
			emailTv.setText(email);
		}
		if (StringUtil.isNotEmpty(portraitUrl)) {
			// finalBitmap loads the stored URL into the portrait view.
			finalBitmap.display(portraitIv, portraitUrl);
		}
	}
	
	public void onClick(View v) {
		if (v == backIv) {
			finish();
		} else if (v == exitBtn) {
			// These are the keys written by registration and login; removing them stops
			// SplashActivity from attempting an automatic login on the next launch.
			PreferencesUtil.getInstance(context, "lianyi").remove("username");
			PreferencesUtil.getInstance(context, "lianyi").remove("password");
			PreferencesUtil.getInstance(context, "lianyi").remove("userId");
			PreferencesUtil.getInstance(context, "lianyi").remove("nickname");
			PreferencesUtil.getInstance(context, "lianyi").remove("email");
			PreferencesUtil.getInstance(context, "lianyi").remove("portraitUrl");
			PreferencesUtil.getInstance(context, "lianyi").remove("shareCount");
			// Only the login flag is reset here; AppConstans.userId keeps its value.
			AppConstans.loginStatus = 0;
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("FormType", 1);
			startActivity(intent);
			AppManager.getAppManager().finishAllActivity();
		}
	}
	
}
