/*
 * Handles an update check on a BusinessThread. It records the check time, then, if the result
 * gives a download URL, file dir and timestamp, looks for cmcc-sso-<version>.zip in the mode
 * directory. That directory is on external storage or in the app's files. An SsoJarUpdater
 * download starts unless a valid copy is already there.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.auth.SsoJarUpdater;
import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.env.AppEnvironment;
import com.cmcc.sso.net.AppInfoStore;
import com.cmcc.sso.net.FileUtil;

import java.io.File;

final class VersionCheckCallback implements AuthCallback {

	private BusinessThread thread;
	
	VersionCheckCallback(BusinessThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		String downloadUrl = bundle.getString("new_url");
		String newVersion = bundle.getString("new_version");
		String filedir = bundle.getString("filedir");
		String timestamp = bundle.getString("timestamp");
		String newHash = bundle.getString("new_hash");
		// The check time is stored before the parameters are validated, so it is recorded even
		// when no update is offered.
		AppInfoStore.putString(thread.context, "lastCheckTime",
			System.currentTimeMillis() + "");
		if(TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(filedir) || 
			TextUtils.isEmpty(timestamp)){
			SsoHelper.logDebug("new version or download url param is empty, skip...");
		}else{
			File sdPath = Environment.getExternalStorageDirectory();
			String storagePath = "";
			// External storage is used only when it is mounted.
			if(FileUtil.isSdcardMounted()){
				storagePath = AppEnvironment.getDirForMode(sdPath.getPath());
			}else{
				storagePath = AppEnvironment.getDirForMode(thread.context.getFilesDir().getPath());
			}
			File file = new File(storagePath + "/cmcc-sso-" + newVersion + ".zip");
			// An existing file that fails isFileValid is deleted so the download starts afresh.
			if(file.exists() && 
				FileUtil.isFileValid(thread.context, file)){
				SsoHelper.logDebug("version " + newVersion + "already exists");
			}else{
				if(file.exists()){
					file.delete();
				}
				SsoHelper.logDebug("start download...");
				SsoJarUpdater updater = new SsoJarUpdater(thread.context, 
					filedir, timestamp, thread.bundle.getString("appid"), downloadUrl, newVersion, newHash);
				updater.start();
			}
		}
	
	}

}
