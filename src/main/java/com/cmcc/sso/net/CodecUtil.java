/*
 * Turns text or bytes into lower-case MD5 hex through toHex, and checks that a user name has the
 * form of a mobile number.
 */
package com.cmcc.sso.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests and checks of text.
 */
public final class CodecUtil {

	/** MD5 of the text's UTF-8 bytes, as lower-case hex; null for no text. */
	public static String hash(String text) {
		return text == null ? null : hexDigest(text.getBytes(StandardCharsets.UTF_8));
	}

	/** MD5 of the bytes, as lower-case hex. */
	public static String hexDigest(byte[] data) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this exception is not expected. It is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** The name of a build mode's folder. */
	public static String encode(String text) {
		return hash(text);
	}

	/** A user name is a mobile number: 11 digits starting with 1. */
	public static boolean isValidUsername(String username) {
		// For example, "13912345678" passes, while a 12-digit number or one starting with 2 fails.
		return username != null && username.matches("^1\\d{10}$");
	}

	static String toHex(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking with 0xF removes sign extension, so the byte -1 becomes "ff".
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
