/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): only what PostDetailsActivity
 * uses. The WeChat app itself is a host this machine lacks; see openapi/WXAPIFactory.java.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;

	public static final class ErrCode {
		public static final int ERR_OK = 0;
		public static final int ERR_USER_CANCEL = -2;
		public static final int ERR_AUTH_DENIED = -4;
	}
}
