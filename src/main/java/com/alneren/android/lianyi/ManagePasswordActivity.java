/*
 * Lets a logged-in user change their password. modifyPassword checks the three inputs and network
 * availability, then POSTs the old password, new password and AppConstans.userId to the server.
 * The anonymous callback shows mDialog while the request runs. It reads the JSON "status" field: 0
 * stores the encoded new password locally and closes the screen, -999 sends the user to log in,
 * and anything else, or unparsable output, reports failure.
 */
package com.alneren.android.lianyi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

/**
 * ============================================================================
 * Description: 密码管理页面
 * ============================================================================
 */
public class ManagePasswordActivity extends BaseActivity {

	/**
	 * The three inputs are read trimmed, so leading and trailing spaces are never part of a
	 * password.
	 */
	@ViewInject(id = R.id.current_password_et)
	EditText currPswEt;
	@ViewInject(id = R.id.new_password_et)
	EditText newPswEt;
	@ViewInject(id = R.id.password_again_et)
	EditText confirmPswEt;
	
	@ViewInject(id = R.id.back_iv, click = "onClick")
	ImageView backIv;
	/**
	 * The confirm button starts modifyPassword; the back icon just finishes the activity.
	 */
	@ViewInject(id = R.id.comfirm_btn, click = "onClick")
	Button confirmBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_password_layout);
		
	}

	public void onClick(View v) {
		if(v == backIv){
			finish();
		}else if(v == confirmBtn){  //确定按钮
			modifyPassword();
		}
	}
	
	/**
	 * Checks run in a fixed order and stop at the first problem: current password empty, new
	 * password empty, confirmation empty, mismatch, then no network. Only one toast is shown per
	 * attempt.
	 */
	private void modifyPassword(){
		String currentPsw = currPswEt.getText().toString().trim();
		if(StringUtil.isEmpty(currentPsw)){
			ToastUtil.show(context, R.string.prompt_input_current_password);
			return;
		}
		
		// Declared final because the success callback stores it after the request returns.
		final String newPsw = newPswEt.getText().toString().trim();
		if(StringUtil.isEmpty(newPsw)){
			ToastUtil.show(context, R.string.prompt_input_password);
			return;
		}
		
		String confirmPsw = confirmPswEt.getText().toString().trim();
		if(StringUtil.isEmpty(confirmPsw)){
			ToastUtil.show(context, R.string.prompt_input_password_again);
			return;
		}
		
		//密码不一致
		if(!newPsw.equals(confirmPsw)){
			// On a mismatch both new-password fields are cleared, but the current password is
			// kept.
			newPswEt.setText("");
			confirmPswEt.setText("");
			ToastUtil.show(context, R.string.prompt_password_do_not_match);
			return;
		}
		
		//网络是否可用
		if(AppConstans.netwaorkState < 1){
			// A network state below 1 counts as offline, so no request is sent.
			ToastUtil.show(this, R.string.tips_network_is_not_available);
			return;
		}
		
		AjaxParams params = new AjaxParams();
		params.put("oldPwd", currentPsw);
		params.put("newPwd", newPsw);
		// The user id is sent as its decimal string form.
		params.put("userid", String.valueOf(AppConstans.userId));
		finalHttp.post(Globals.SERVER + "/app/login/updatePwd.jspx", params, new AjaxCallBack<String>(){

			@Override
			public void onStart() {
				super.onStart();
				// The dialog is shown only if it exists and is not already visible.
				if(mDialog != null && !mDialog.isShowing()){
					mDialog.show();
				}
			}
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				LogUtil.e(TAG, "onItemLongClick()::onSuccess()--> json=" + t);
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				
				// An empty body gets a server-no-response message rather than the failure message.
				if(StringUtil.isNotEmpty(t)){  //网络请求结果字符串为非空时
					try {
						JSONObject obj = new JSONObject(t);  //将结果字符串转换成JSONObject
						// A body without a "status" field is treated as a failed change.
						if(obj != null && obj.has("status")){
							if(obj.getInt("status") == 0){
								//修改密码成功
								ToastUtil.show(context, R.string.tips_modify_password_success);
								try{
									// The new password is stored TripleDES-encoded under
									// "password" in the "lianyi" preferences. If encoding or
									// saving throws, the error is only printed and the screen
									// still closes.
									PreferencesUtil.getInstance(context, "lianyi")
									.putString("password", TripleDESUtil.encode(newPsw));
								} catch (Exception e) {
									e.printStackTrace();
								}
								finish();
							} else if(obj.getInt("status") == -999){  //登录失效
								ToastUtil.show(context, R.string.tips_login_timeout);
								startActivity(new Intent(context, LoginActivity.class));
							} else{  //修改密码失败
								ToastUtil.show(context, R.string.tips_modify_password_failed);
							}
						} else{
							ToastUtil.show(context, R.string.tips_modify_password_failed);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtil.show(context, R.string.tips_modify_password_failed);
					}
				} else {  //网络返回结果为 “”时
					ToastUtil.show(getBaseContext(), R.string.server_no_response);  //提示服务器无反应
				}
				
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				LogUtil.e(TAG,  "onItemLongClick()::onFailure()--> strMsg=" + strMsg);
				// A transport failure also dismisses the dialog, so it never stays on screen after
				// the request ends.
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				ToastUtil.show(getBaseContext(), R.string.tips_modify_password_failed);
			}

		});
	}

}
