/*
 * Maps the answer of the SMS-code check onto the worker's current request: 103000 copies validcode
 * into the thread's shared bundle and reports 102000, and any other code passes through unchanged.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;

/**
 * The answer of the SMS code check: on success the server's validcode is handed back.
 */
final class CheckSmsCallback implements AuthCallback {

	private BusinessThread thread;

	CheckSmsCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onResult(Bundle bundle) {
		int code = bundle.getInt("resultCode");
		if (103000 == code) {
			thread.bundle.putString("validcode", bundle.getString("validcode"));
			code = 102000;
		}
		thread.finishWithResult(code, null, 0);
	}

}
