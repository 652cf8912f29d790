/*
 * Pairs a request Bundle with its TokenListener so a queued request keeps its result's
 * destination. Neither can change after construction.
 */
package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

/**
 * A queued request: its bundle and the listener that gets its result.
 */
final class TokenRequest {
	private Bundle bundle;
	private TokenListener listener;

	TokenRequest(Bundle bundle, TokenListener listener) {
		this.bundle = bundle;
		this.listener = listener;
	}

	final Bundle getBundle() {
		return bundle;
	}

	final TokenListener getListener() {
		return listener;
	}
}
