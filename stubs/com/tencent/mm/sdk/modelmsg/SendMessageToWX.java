/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): only what PostDetailsActivity
 * uses. The WeChat app itself is a host this machine lacks; see openapi/WXAPIFactory.java.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
		}
	}
}
