/*
 * Runs on the single queue thread: stamps the SDK version into the bundle, appends the request to
 * the shared queue and, if no request is in flight, starts processing.
 */
package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.sdk.common.Config;

final class TokenRequestTask implements Runnable {
	private Bundle bundle;
	private TokenListener listener;
	private AuthnHelperCore core;

	TokenRequestTask(AuthnHelperCore core,
			Bundle bundle, TokenListener listener) {
		this.core = core;
		this.bundle = bundle;
		this.listener = listener;
	}

	public final void run() {
		this.bundle.putString("sdkVersion", Config.CMCC_SSO_SDK_VERION);

		final TokenRequest tokenRequest  = new TokenRequest(this.bundle, this.listener);
		synchronized (AuthnHelperCore.pendingRequests) {
			if (tokenRequest != null) {
				AuthnHelperCore.pendingRequests.add(tokenRequest);
				SsoHelper.logInfo("request received, insert to list, current size: "
								+ AuthnHelperCore.pendingRequests.size());

				// Called while still holding the list lock, so no other append can slip in between
				// the check and the call.
				if (!this.core.isProcessing()) {
					this.core.processNextRequest();
				}
			}
		}
	}
}
