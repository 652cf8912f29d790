/*
 * Continues a login after the GBA proxy answers, reading sourceId, isSipApp and username from the
 * login bundle it was given. Both branches end in one LoginCallback tagged "gba". On success a
 * GbaRequest is run with the worker's context and appid. On failure the callback is fed a bundle
 * carrying 102299, as if the server had answered.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.GbaRequest;

/**
 * The GBA proxy's answer: with a btid and ks_naf the sign-in server is asked for a key,
 * otherwise the login goes on to the next channel.
 */
final class GbaCallback implements com.cmcc.proxy.GbaCallback {

	private BusinessThread thread;
	private Bundle loginInfo;

	GbaCallback(BusinessThread thread, Bundle loginInfo) {
		this.thread = thread;
		this.loginInfo = loginInfo;
	}

	@Override
	public final void onResult(Bundle bundle) {
		String sourceId = loginInfo.getString("sourceId");
		String isSipApp = loginInfo.getString("isSipApp");
		LoginCallback login = new LoginCallback(thread, sourceId, isSipApp,
				loginInfo.getString("username"), "gba");
		if (bundle.getBoolean("success")) {
			new GbaRequest(thread.context, bundle.getString("btid"), bundle.getString(""),
					thread.bundle.getString("appid"), isSipApp).execute(login);
		} else {
			Bundle failure = new Bundle();
			failure.putInt("resultCode", 102299);
			login.onResult(failure);
		}
	}

}
