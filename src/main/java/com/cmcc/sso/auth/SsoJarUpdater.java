/*
 * Holds the parameters of one update and starts a JarDownloadTask on a new thread, and the task
 * reads the package-private fields back through its owner. start must run first because it sets
 * the static cacheDir that every task builds its paths from. That directory is shared by all
 * instances.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.env.AppEnvironment;

import java.io.File;

public final class SsoJarUpdater {
	private String fileDir = null;
	private String timestamp = null;
	String downloadUrl = null;
	private String appId = null;
	Context context = null;
	String version = null;
	String fileHash = null;
	public static String cacheDir = null;

	public SsoJarUpdater(Context context, String fileDir, String timestamp, String appId, String downloadUrl, String version, String fileHash) {
		this.fileDir = fileDir;
		this.timestamp = timestamp;
		this.downloadUrl = downloadUrl;
		this.appId = appId;
		this.context = context;
		this.version = version;
		this.fileHash = fileHash;
	}

	public final void start() {
		cacheDir = AppEnvironment.getDirForMode(context.getFilesDir().getPath());
		File file = new File(cacheDir);
		if (!file.exists() || !file.isDirectory()) {
			// mkdir creates only the last folder, so the parent must already exist.
			file.mkdir();
		}
		new Thread(new JarDownloadTask(this, fileDir, appId, timestamp, file)).start();
	}

}
