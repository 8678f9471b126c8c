/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): only what PostDetailsActivity
 * uses. The WeChat app itself is a host this machine lacks; see openapi/WXAPIFactory.java.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();
}
