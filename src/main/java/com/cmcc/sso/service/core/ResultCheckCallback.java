/*
 * Ends a result check on a BusinessThread. Codes starting with 102 are passed through as they are.
 * Any other code except 103000 switches the current user to account. All non-102 outcomes,
 * including a null bundle, finish with 102000.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.auth.AuthHelper;

final class ResultCheckCallback implements AuthCallback {

	private BusinessThread thread;
	private String account;
	
	ResultCheckCallback(BusinessThread thread, String account) {
		this.thread = thread;
		this.account = account;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		if (bundle != null) {
			int code = bundle.getInt("resultCode");
			if (("" + code).startsWith("102")) {
				thread.finishWithResult(code, null, 0);
				return;
			}
			if (103000 != code) {
				AuthHelper.switchUser(thread.context, account);
			}
		}
		thread.finishWithResult(102000, null, 0);
	}

}
