/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): only what PostDetailsActivity
 * uses. The WeChat app itself is a host this machine lacks; see openapi/WXAPIFactory.java.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public interface IMediaObject {
	}
}
