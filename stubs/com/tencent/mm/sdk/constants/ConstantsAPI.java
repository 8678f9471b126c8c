/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): only what PostDetailsActivity
 * uses. The WeChat app itself is a host this machine lacks; see openapi/WXAPIFactory.java.
 */
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {
	public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
	public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
	public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;
}
