/*
 * Collects account, nickname, password (entered twice) and email, checks them in order and posts
 * them to the server's registration endpoint. The first failing check shows a toast and returns,
 * so one tap never produces more than one prompt or request. On a reply whose status is "0", the
 * username and password are stored in the "lianyi" preferences through TripleDESUtil.encode, the
 * same keys SplashActivity decodes for automatic login, and the screen closes. A CustomDialog
 * stays up for the length of the request and is dismissed on success or failure.
 */
package com.alneren.android.lianyi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alneren.android.core.AppManager;
import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.lianyi.core.Globals;
import com.alneren.android.lianyi.util.LogUtil;
import com.alneren.android.lianyi.view.CustomDialog;
import com.alneren.android.security.TripleDESUtil;
import com.alneren.android.util.NetworkUtil;
import com.alneren.android.util.PreferencesUtil;
import com.alneren.android.util.StringUtil;
import com.alneren.android.util.ToastUtil;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 *
 */
public class RegisterActivity extends BaseActivity implements
        View.OnClickListener {

	/**
	 * Account input; its trimmed text is sent as the "username" parameter.
	 */
	@ViewInject(id = R.id.post_title_et)
	EditText accountEt;
	@ViewInject(id = R.id.nickname_et)
	EditText nicknameEt;
	@ViewInject(id = R.id.password_et)
	EditText passwordEt;
	@ViewInject(id = R.id.password_again_et)
	EditText passwordAgainEt;
	@ViewInject(id = R.id.email_et)
	EditText emailEt;
	/**
	 * commit_btn is bound here with click = "onClick" and also gets setOnClickListener in
	 * onCreate; both paths lead to onClick and then register().
	 */
	@ViewInject(id = R.id.commit_btn, click = "onClick")
	Button registerBtn;

	/**
	 * Shown in the request's onStart and dismissed in onSuccess or onFailure; the null and
	 * isShowing checks keep show and dismiss from being repeated.
	 */
	private CustomDialog mDialog = null;
	
    /**
     * Obtained in onCreate and released in onDestroy; the success callback writes through its own
     * getInstance calls rather than through this field.
     */
    private PreferencesUtil mPreferencesUtil = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		
		findViewById(R.id.back_iv).setOnClickListener(this);
		findViewById(R.id.commit_btn).setOnClickListener(this);
		mDialog = new CustomDialog(activity);
		// The request dialog can be dismissed with the back key but not by touching outside it.
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		
		 mPreferencesUtil = PreferencesUtil.getInstance(context, "lianyi");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_iv) {
			AppManager.getAppManager().finishActivity();
		} else if (v.getId() == R.id.commit_btn) {
			register();
		}
	}

	/**
	 * Checks run in a fixed order: account, nickname, password, repeated password, then
	 * connectivity. For example, password "abc" with repeat "abd" clears both fields, shows the
	 * mismatch toast and sends nothing.
	 */
	private void register() {

		// Values are trimmed before the check, so surrounding spaces never reach the server.
		String username = accountEt.getText().toString().trim();
		if (StringUtil.isEmpty(username)) {
			ToastUtil.show(getBaseContext(), R.string.prompt_input_account);
			return;
		}

		String nickname = nicknameEt.getText().toString().trim();
		if (StringUtil.isEmpty(nickname)) {
			ToastUtil.show(getBaseContext(), R.string.prompt_input_nickname);
			return;
		}

		String password = passwordEt.getText().toString().trim();
		if (StringUtil.isEmpty(password)) {
			ToastUtil.show(getBaseContext(), R.string.prompt_input_password);
			return;
		}

		String passwordAgain = passwordAgainEt.getText().toString().trim();
		if (StringUtil.isEmpty(passwordAgain)) {
			ToastUtil.show(getBaseContext(),
					R.string.prompt_input_password_again);
			return;
		} else if (!password.equals(passwordAgain)) {
			// Both fields are cleared so that the user has to type the pair again.
			passwordEt.setText("");
			passwordAgainEt.setText("");
			ToastUtil.show(getBaseContext(),
					R.string.prompt_password_do_not_match);
			return;
		}

		// Email is not validated; an empty string is sent as it is.
		String email = emailEt.getText().toString().trim();
		
		if (!NetworkUtil.isNetworkConnected(context)) {
			ToastUtil.show(context, R.string.network_not_connect);
			return;
		}
		
		if (!NetworkUtil.isNetworkValid(context)) {
			ToastUtil.show(context, R.string.network_invalid);
			return;
		}

		// Even after both NetworkUtil checks pass, a value below 1 here shows a toast and no
		// request is made.
		if (AppConstans.netwaorkState < 1) {
			ToastUtil.show(this, R.string.tips_network_is_not_available);
		} else {
			AjaxParams params = new AjaxParams();
			params.put("username", username);
			params.put("nickname", nickname);
			params.put("password", password);
			params.put("email", email);
			finalHttp.post(Globals.SERVER + "/app/register/regMess.jspx", params,
					new AjaxCallBack<String>() {

						@Override
						public void onStart() {
							super.onStart();
							if (mDialog != null && !mDialog.isShowing()) {
								mDialog.show();
							}
						};

						@Override
						public void onSuccess(String response) {
							super.onSuccess(response);
							LogUtil.e(TAG, "registerCallBack()::onSuccess()--> json="
										+ response);

							if (mDialog != null && mDialog.isShowing()) {
								mDialog.dismiss();
							}

							if (StringUtil.isNotEmpty(response)) {
								try {
									JSONObject obj = new JSONObject(response);
									// Status is compared as the string "0" through getString.
									if (obj.has("status")
											&& obj.getString("status").equals(
													"0")) {
										try {
											// These are the values SplashActivity decodes to log
											// in on the next launch. An exception here is only
											// printed, and the registration still counts as
											// successful.
											PreferencesUtil.getInstance(context, "lianyi").putString("username", TripleDESUtil.encode(username));
											PreferencesUtil.getInstance(context, "lianyi").putString("password", TripleDESUtil.encode(password));
										} catch (Exception e) {
											e.printStackTrace();
										}
										AppManager.getAppManager().finishActivity();
										ToastUtil.show(context, R.string.register_success);
									} else {
										// The server's "msg" text is shown. If the key is absent,
										// getString throws a JSONException, and the catch below
										// shows register_failed instead.
										ToastUtil.show(context, obj.getString("msg"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									ToastUtil.show(context, R.string.register_failed);
								}
							} else {
								// An empty body is treated as a failed registration.
								ToastUtil.show(context, R.string.register_failed);
							}
						};

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							LogUtil.e(TAG,
									"registerCallBack()::onFailure()--> msg="
											+ strMsg);
							if (mDialog != null && mDialog.isShowing()) {
								mDialog.dismiss();
							}
							// Every transport failure shows the same generic message; strMsg only
							// goes to the log.
							ToastUtil.show(context, R.string.register_failed);
						}
					});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the preferences helper that was obtained in onCreate.
		mPreferencesUtil.destroy();
	}
}
