package com.cmcc.sso.sdk.common;

/**
 * A compile-time constant, so other classes get its value inlined when they are compiled.
 */
public final class Config {
	/** The SDK version that every request carries as "sdkVersion". */
	public static final String CMCC_SSO_SDK_VERION = "2.4.4.2";
}
