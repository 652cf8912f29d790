/*
 * Adapter that passes each quick-HTTP answer Bundle to handleCallback of the AuthnHelperCore it
 * was built with.
 */
package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

import com.cmcc.sso.service.SimpleQuickHttpRequest;

/**
 * Answers of the quick HTTP path, used when the service can't be bound.
 */
final class HttpResultCallback implements SimpleQuickHttpRequest.Callback {

	private AuthnHelperCore core;

	HttpResultCallback(AuthnHelperCore core) {
		this.core = core;
	}

	@Override
	public final void callback(Bundle bundle) {
		core.handleCallback(bundle);
	}

}
