/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served). The WeChat app is a host this
 * machine lacks: the API answers from the PackageManager (package com.tencent.mm, versionCode 1 or
 * more supports it), hands a request to that package in an Intent, and turns an Intent that carries
 * WeChat's answer (extras EXTRA_COMMAND_TYPE and EXTRA_ERRCODE) into onResp or onReq.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {

	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String ACTION_SEND = "com.tencent.mm.sdk.SEND_REQ";
	public static final String EXTRA_COMMAND_TYPE = "wechat_command_type";
	public static final String EXTRA_ERRCODE = "wechat_errcode";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInApi(context.getApplicationContext());
	}

	private static class StandInApi implements IWXAPI {
		private final Context mContext;
		private String mAppId;

		StandInApi(Context context) {
			mContext = context;
		}

		@Override
		public boolean registerApp(String appId) {
			mAppId = appId;
			return isWXAppInstalled();
		}

		private PackageInfo wechat() {
			try {
				return mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}

		@Override
		public boolean isWXAppInstalled() {
			return wechat() != null;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			PackageInfo info = wechat();
			return info != null && info.versionCode >= 1;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!isWXAppInstalled()) {
				return false;
			}
			Intent intent = new Intent(ACTION_SEND).setPackage(WECHAT_PACKAGE)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("appId", mAppId)
					.putExtra(EXTRA_COMMAND_TYPE, req.getType())
					.putExtra("transaction", req.transaction);
			if (req instanceof SendMessageToWX.Req) {
				SendMessageToWX.Req send = (SendMessageToWX.Req) req;
				intent.putExtra("scene", send.scene)
						.putExtra("title", send.message.title)
						.putExtra("description", send.message.description)
						.putExtra("thumbData", send.message.thumbData);
				if (send.message.mediaObject instanceof WXWebpageObject) {
					intent.putExtra("webpageUrl", ((WXWebpageObject) send.message.mediaObject).webpageUrl);
				}
			}
			mContext.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_COMMAND_TYPE)) {
				return false;
			}
			final int type = intent.getIntExtra(EXTRA_COMMAND_TYPE, 0);
			if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
				handler.onResp(resp);
			} else {
				handler.onReq(new BaseReq() {
					@Override
					public int getType() {
						return type;
					}
				});
			}
			return true;
		}
	}
}
