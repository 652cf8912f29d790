/*
 * Finishes a password login on a BusinessThread. Any code other than 103000 ends the thread with
 * that code. Success refreshes the stored sqn for the username and marks it as last used, then
 * reports the returned password together with the passid, token and simId captured at
 * construction.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.auth.AuthHelper;

final class PasswordLoginCallback implements AuthCallback {

	private BusinessThread thread;
	
	private String username;
	private long sqn;
	private String passid; 
	private String token;
	private int simId;
	
	PasswordLoginCallback(BusinessThread thread, String username, long sqn, 
			String passid, String token, int simId) {
		this.thread = thread;
		
		this.username = username;
		this.sqn = sqn;
		this.passid = passid; 
		this.token = token;
		this.simId = simId;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		int code = bundle.getInt("resultCode");
		if (103000 != code) {
			thread.finishWithResult(code, null, 0);
		} else {
			AuthHelper.refreshBtid(thread.context, username, sqn);
			AuthHelper.setLastUsername(thread.context, username);
			
			String password = bundle.getString("password");
			thread.reportSuccess(username, password, passid, token, simId);
		}
	}

}
