/*
 * Standard Base64 without line breaks in both directions, so encoded output always stays on one
 * line.
 */
package com.cmcc.sso.net;

import android.util.Base64;

public final class Base64Codec {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
