/*
 * Gives static, typed get and put access to one SharedPreferences file holding the SDK's settings
 * and records, such as the stored upgrade_info.
 */
package com.cmcc.sso.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and records: one SharedPreferences file.
 */
public final class AppInfoStore {
	private static final String FILE_NAME = "cmcc_sso_appinfo";

	private static SharedPreferences prefs(Context context) {
		// MODE_PRIVATE limits access to the file to this app.
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		// commit writes to disk before returning, so the value is in the file once the call ends.
		// Its boolean result is not passed on to the caller.
		prefs(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}
}
