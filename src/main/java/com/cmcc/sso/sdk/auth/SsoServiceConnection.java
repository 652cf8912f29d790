/*
 * Tracks the binding to SsoService for AuthnHelperCore. On connect it stores the service interface
 * in core.ssoService and sends the pending bundle; on a disconnect while active it reports result
 * code 102001.
 */
package com.cmcc.sso.sdk.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.service.ISsoService;

final class SsoServiceConnection implements ServiceConnection {

	private AuthnHelperCore core;
	private Bundle bundle = null;
	private boolean active = true;

	public SsoServiceConnection(AuthnHelperCore core, Bundle bundle){
		this.core = core;
		this.bundle = bundle;
	}
	
	public final void deactivate(boolean abort){
		this.active = false;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {

		// Reconnecting reactivates the connection, so a later disconnect is reported again even
		// after deactivate.
		active = true;
		core.ssoService = ISsoService.Stub.asInterface(service);
		if(core.ssoService == null){
			SsoHelper.logInfo("com.cmcc.sso.service.SsoService get token, mIService = null.");
		}else {
			AuthnHelperCore.sendRequest(core, bundle);
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		if(active){
			AuthnHelperCore.notifyResultCode(core, 102001);
		}
	}

}
