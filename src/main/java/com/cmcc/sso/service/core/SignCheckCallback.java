/*
 * Handles an online app signature check on a BusinessThread. When the check returns 103000 and
 * checkAppSign accepts the encrypted package and sign, the app info is cached. For callers that
 * sent an sdkVersion, the pending request is then requeued as its nextcommandid. Otherwise the
 * thread finishes with 102000, with 102202 for a rejected sign, or with the server's own code.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.net.AppInfoStore;

final class SignCheckCallback implements AuthCallback {

	private BusinessThread thread;
	private String packageName;
	
	SignCheckCallback(BusinessThread thread, String packageName) {
		this.thread = thread;
		this.packageName = packageName;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		int code = bundle.getInt("resultCode");
		if (103000 == code) {
			String encryptedPackage = bundle.getString("epackage");
			String encryptedSign = bundle.getString("esign");
			if (thread.checkAppSign(encryptedPackage, encryptedSign)) {
				String appId = bundle.getString("sourceid");
				String issipapp = bundle.getString("issipapp");
				// The comma-joined appId, issipapp, package and sign are stored under the package
				// name only when no entry exists, so an existing entry is never overwritten.
				if(AppInfoStore.getString(thread.context, packageName, null) == null){
					StringBuffer info = new StringBuffer();
					info.append(appId).append(",").append(issipapp).append(",").append(encryptedPackage).append(",").append(encryptedSign);
					SsoHelper.logInfo("appinfo save, " + info.toString());
					AppInfoStore.putString(thread.context, packageName, info.toString());
				}
				
				String sdkVersion = thread.bundle.getString("sdkVersion");
				SsoHelper.logInfo("SSO online sign check success, sdkVersion: " + sdkVersion);
				
				if(!TextUtils.isEmpty(sdkVersion)){
					SsoHelper.logInfo("++++++++App Sign Check NEW VERSION starting next process");
					// The same bundle is reused with commandid replaced. It goes back through
					// addPacket when a full callback exists, otherwise through addSimplePacket.
					thread.bundle.putInt("commandid",thread.bundle.getInt("nextcommandid"));
					
					if(thread.callback != null){
						
						thread.addPacket(thread.bundle, thread.callback);
						
					}else {
						
						thread.addSimplePacket(thread.bundle, thread.simpleCallback);
					}
					
				}else {
					SsoHelper.logInfo("++++++++App Sign Check OLD VERSION starting callback");
					thread.finishWithResult(102000, null, 0);
				}

			} else {
				thread.finishWithResult(102202, null, 0);
			}
		} else {
			thread.finishWithResult(code, null, 0);
		}
	}

}
