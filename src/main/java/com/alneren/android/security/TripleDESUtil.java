/*
 * Encrypts text with Triple DES in ECB mode under a key fixed in the class, and returns Base64
 * without line breaks; decode reverses this. A new Cipher is built for every call.
 */
package com.alneren.android.security;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 保存账号、密码时使用的 3DES 加解密，结果为 Base64 文本
 */
public class TripleDESUtil {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final byte[] KEY = "alneren.lianyi.3des.key!".getBytes(UTF_8);
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// DESedeKeySpec requires at least 24 key bytes and throws InvalidKeyException if there are
		// fewer.
		cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KEY)));
		return cipher;
	}

	public static String encode(String plainText) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(UTF_8));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** 空串或 null 返回 null */
	public static String decode(String encodedText) throws Exception {
		if (encodedText == null || encodedText.length() == 0) {
			return null;
		}
		// Text that is not Base64, or was not produced by encode, makes Base64.decode or doFinal
		// throw.
		byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encodedText, Base64.NO_WRAP));
		return new String(data, UTF_8);
	}
}
