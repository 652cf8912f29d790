package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.auth.AuthHelper;

final class PasswordLoginCallback implements AuthCallback {

	private BusinessThread thread;
	
	private String key;
	private long timestamp;
	private String clientId; 
	private String clientKey;
	private int mode;
	
	PasswordLoginCallback(BusinessThread thread, String key, long timestamp, 
			String clientId, String clientKey, int mode) {
		this.thread = thread;
		
		this.key = key;
		this.timestamp = timestamp;
		this.clientId = clientId; 
		this.clientKey = clientKey;
		this.mode = mode;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		int code = bundle.getInt("resultCode");
		if (103000 != code) {
			thread.finishWithResult(code, null, 0);
		} else {
			AuthHelper.refreshBtid(thread.context, key, timestamp);
			AuthHelper.setLastUsername(thread.context, key);
			
			String password = bundle.getString("password");
			thread.reportSuccess(key, password, clientId, clientKey, mode);
		}
	}

}
