/*
 * Loads the SDK key once from a class-path resource into a static field. The key is then used for
 * AES through SsoHelper and for HMAC-SHA256 signatures in Base64 or hex, so init must run before
 * any other call.
 */
package com.cmcc.sso.net;

import android.content.Context;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.common.VersionUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and signs what the SDK sends, with the SDK's 16-character key from the key file it
 * ships.
 */
public final class CryptoUtil {
	private static final String KEY_FILE = "cmcc_sso.key";
	/**
	 * Shared by every call, and null until init succeeds.
	 */
	private static String key;

	public static synchronized void init(Context context) {
		if (key != null) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				VersionUtil.openResource(KEY_FILE), StandardCharsets.UTF_8))) {
			// Only the first line counts, trimmed. A missing resource or an empty file throws
			// inside the try and becomes an IllegalStateException.
			key = reader.readLine().trim();
		} catch (Exception e) {
			throw new IllegalStateException("key file " + KEY_FILE + " unreadable", e);
		}
	}

	public static String encrypt(String text) {
		return SsoHelper.encryptAes(key, text);
	}

	public static String decrypt(String text) {
		return SsoHelper.decryptAes(key, text);
	}

	public static String sign(byte[] data) {
		// The 32-byte MAC gives 44 Base64 characters here and 64 hex characters in signToHex.
		return Base64Codec.encode(hmac(data));
	}

	public static String signToHex(byte[] data) {
		return CodecUtil.toHex(hmac(data));
	}

	public static boolean verify(byte[] data, String signature) {
		// Recomputes the signature and compares the two Base64 strings exactly.
		return sign(data).equals(signature);
	}

	private static byte[] hmac(byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
