/*
 * Rebinds the caller-side connection to the SsoService component inside core.packageName on a
 * background thread. Any previous binding is deactivated and unbound first. If the new bind is
 * refused, requests whose nextcommandid is 5 or 6 fall back to a direct HTTP request answered
 * through core.httpCallback. All other refused requests report result code 102001 through
 * AuthnHelperCore.
 */
package com.cmcc.sso.sdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.service.SimpleQuickHttpRequest;

final class ServiceBindTask extends AsyncTask<Object, Object, Object> {

	private AuthnHelperCore core;
	private Bundle bundle;
	
	ServiceBindTask(AuthnHelperCore core, Bundle bundle) {
		this.core = core;
		this.bundle = bundle;
	}
	
	private String bindSsoService() {
		// Deactivating before unbinding stops this connection's onServiceDisconnected from
		// reporting 102001. Unbind errors are swallowed so the rebind still goes ahead.
		if (core.serviceConnection != null) {
			core.serviceConnection.deactivate(false);
			try {
				core.context.getApplicationContext().unbindService(core.serviceConnection);
			} catch (Exception e) {
				//ignore exception here for unbindService
			}
			core.ssoService = null;
		}
		Intent intent = new Intent();
		intent.setClassName(core.packageName, "com.cmcc.sso.service.SsoService");
		if (!core.context.getApplicationContext().bindService(intent, core.serviceConnection, Context.BIND_AUTO_CREATE)) {
			SsoHelper.logError("bind current app service[" + core.packageName + "] failed.");
			int nextCommandId = -1;
			try {
				// If reading the bundle throws, the HTTP fallback is skipped and 102001 is
				// reported below.
				nextCommandId = bundle.getInt("nextcommandid");
				if (nextCommandId == 5 || nextCommandId == 6) {
					SsoHelper.logDebug("trying to use simple quick http request.");
					SimpleQuickHttpRequest request = new SimpleQuickHttpRequest();
					request.execute(core.context, bundle, core.httpCallback);
					return null;
				}
			} catch (Exception e1) {
				SsoHelper.logWarn("no next command");
			}
			AuthnHelperCore.notifyResultCode(core, 102001);
		} else {
			SsoHelper.logDebug("bind service[" + core.packageName + "] SUCCESS.");
		}
		return null;
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		return bindSsoService();
	}

}
