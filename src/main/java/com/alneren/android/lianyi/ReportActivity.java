/*
 * Lets the user pick one reason from a radio group and posts it with the current user id and the
 * post id that arrived in the intent extra "contentId". The server receives the chosen button's
 * label text, not its id. Commit is refused until a reason has been picked. A reply with status 0
 * thanks the user and closes the screen; any other reply, or a parse error, shows
 * server_no_response.
 */
package com.alneren.android.lianyi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alneren.android.core.AppManager;
import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.lianyi.core.Globals;
import com.alneren.android.lianyi.util.LogUtil;
import com.alneren.android.util.StringUtil;
import com.alneren.android.util.ToastUtil;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 举报页面
 *
 */
public class ReportActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	
	@ViewInject(id = R.id.back_iv, click = "onClick")
	ImageView backIv;
	@ViewInject(id = R.id.commit_btn, click = "onClick")
	Button commitBtn;
	
	/**
	 * Null when the starting intent lacks the "contentId" extra; it is then sent as it is.
	 */
	private String mPostId = null;
	/**
	 * Set only in onCheckedChanged, so it stays null until the first choice and makes commit show
	 * the choose-a-reason toast.
	 */
	private String mReportContent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPostId = getIntent().getStringExtra("contentId");
		setContentView(R.layout.report_post_layout);
		((RadioGroup)findViewById(R.id.report_group)).setOnCheckedChangeListener(this);
	}
	
	/**
	 * Bound through ViewInject click attributes; the views are matched by reference against the
	 * injected fields.
	 */
	public void onClick(View v) {
		if (v == backIv) {
			AppManager.getAppManager().finishActivity();
		} else if (v == commitBtn) {
			LogUtil.d(TAG, "mReportContent=" + mReportContent);
			if (StringUtil.isNotEmpty(mReportContent)) {
				reportPost();
			} else {
				ToastUtil.show(context, R.string.tips_choose_report_radio);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked button is looked up from the group's current id, and its visible label
		// becomes the report content.
		RadioButton radio = (RadioButton)findViewById(group.getCheckedRadioButtonId());
		mReportContent = radio.getText().toString();
	}
	
	private void reportPost() {
		// A value below 1 stops the request with a toast.
		if (AppConstans.netwaorkState < 1) {
			ToastUtil.show(context, R.string.tips_network_is_not_available);
		} else {
			AjaxParams params = new AjaxParams();
			// AppConstans.userId is sent as its decimal string.
			params.put("userid", String.valueOf(AppConstans.userId));
			params.put("contentId", mPostId);
			params.put("content", mReportContent);
			finalHttp.post(Globals.SERVER + "/app/warn/downCount.jspx", params, new AjaxCallBack<String>() {
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					LogUtil.e(TAG, "reportPost::onFailure()--> json=" + strMsg);
					// A transport failure shows tips_reply_failed and leaves the screen open for
					// another try.
					ToastUtil.show(context, R.string.tips_reply_failed);
				}

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					LogUtil.e(TAG, "reportPost::onSuccess()--> json=" + t);

					if (StringUtil.isNotEmpty(t)) {
						try {
							JSONObject obj = new JSONObject(t);
							// Status is read here with getInt, so a non-numeric status throws and
							// reaches the catch below.
							if (obj.has("status") && 0 == obj.getInt("status")) {
								ToastUtil.show(context, R.string.tips_thanks_for_report);
								AppManager.getAppManager().finishActivity();
							} else {
								ToastUtil.show(context, R.string.server_no_response);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.show(context, R.string.server_no_response);
						}
					} else {
						ToastUtil.show(context, R.string.server_no_response);
					}
				}
			});
		}
	}
}
