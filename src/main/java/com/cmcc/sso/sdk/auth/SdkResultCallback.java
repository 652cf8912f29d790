/*
 * Receives results sent back over IPC from the SSO service and hands them to AuthnHelperCore, but
 * only for the request currently outstanding.
 */
package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.service.IPCCallback;

final class SdkResultCallback extends IPCCallback.Stub {

	private AuthnHelperCore core;
	
	SdkResultCallback(AuthnHelperCore core) {
		this.core = core;
	}
	
	@Override
	public final void callback(Bundle bundle) {
		long serialNumber = bundle.getLong("reqestNumber");
		// A reply whose number differs from core.requestNumber is logged and dropped.
		if (serialNumber != core.requestNumber) {
			SsoHelper.logWarn("SDK CALLBACK: invalid request number[" + serialNumber + "], ignored ");
			return;
		}
		core.handleCallback(bundle);
	}

}
