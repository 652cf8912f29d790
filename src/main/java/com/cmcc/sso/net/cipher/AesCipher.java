/*
 * Returns a new empty array for any input, including null, without reading the input.
 */
package com.cmcc.sso.net.cipher;

/**
 * Placeholder for the cipher of KeyHandlerNative.getKeyByIndex: it decodes nothing and gives no
 * bytes. Nothing in the SDK calls getKeyByIndex.
 */
public final class AesCipher {
	public byte[] decrypt(String data) {
		return new byte[0];
	}
}
