/*
 * Fires when the SSO service has not answered in time. It clears the overdue timer, resets the
 * request number to -1, then reports result code 102302 to AuthnHelperCore.
 */
package com.cmcc.sso.sdk.auth;

import com.cmcc.proxy.SsoHelper;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {

	private AuthnHelperCore core;
	
	TimeoutTask(AuthnHelperCore core) {
		this.core = core;
	}
	
	@Override
	public final void run() {
		SsoHelper.logError("call sso service overdued!");
		core.clearOverdueTimer();
		AuthnHelperCore.resetRequestNumber(core, -1L);
		AuthnHelperCore.notifyResultCode(core, 102302);
	}

}
