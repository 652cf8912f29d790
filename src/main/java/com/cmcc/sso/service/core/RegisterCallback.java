/*
 * Ends the worker's current request with the server's code, rewriting only 103000 to 102000, so a
 * code such as 103265 from a repeated registration reaches the caller as is.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;

/**
 * The answer of the user-management commands (register, reset and change password, SMS code):
 * the server's success becomes 102000, any other code is passed on.
 */
final class RegisterCallback implements AuthCallback {

	private BusinessThread thread;

	RegisterCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onResult(Bundle bundle) {
		int code = bundle.getInt("resultCode");
		thread.finishWithResult(103000 == code ? 102000 : code, null, 0);
	}

}
