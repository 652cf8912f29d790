/*
 * Downloads a versioned zip for the owning SsoJarUpdater on a worker thread and checks it against
 * the owner's expected hash. It then moves the zip into the cache directory, prunes older cached
 * versions and installs the result. The request URL is a signed query string built from the
 * constructor values and the owner's context, and the owner's version names every file the task
 * writes. SsoJarUpdater.cacheDir must already be set by SsoJarUpdater.start before run executes,
 * because every path here is built from it. A failure at any step is caught and printed, and the
 * partial files are removed.
 */
package com.cmcc.sso.auth;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.net.CryptoUtil;
import com.cmcc.sso.net.FileUtil;
import com.cmcc.sso.common.VersionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

final class JarDownloadTask implements Runnable {
	private SsoJarUpdater owner;
	private String fileDir;
	private String appId;
	private String timestamp;
	private File saveDir;

	JarDownloadTask(SsoJarUpdater owner, String filedir, String appid, String timestamp, File saveDir) {
		this.owner = owner;
		fileDir = filedir;
		appId = appid;
		this.timestamp = timestamp;
		this.saveDir = saveDir;
	}

	@Override
	public final void run() {
		String content = "filedir=" + fileDir + "&";
		content = content + "appid=" + appId + "&";
		content = content + "timestamp=" + timestamp + "&";
		content = content + "clientversion=" + "1.0" + "&";
		// sqn is a random value from 0 to 1999, so two requests with the same timestamp still
		// differ.
		content = content + "sqn=" + new Random().nextInt(2000) + "&";
		content = content + "Phone_ID=" + SsoHelper.getAndroidId(this.owner.context);
		// CryptoUtil must be initialised with the context before signToHex. The signature covers
		// every parameter appended so far and is itself appended last, so it is not part of the
		// signed bytes.
		CryptoUtil.init(this.owner.context);
		content = content + "&" + "signature=" + CryptoUtil.signToHex(content.getBytes());
		String url = this.owner.downloadUrl;
		url = url + "?" + content;
		SsoHelper.logDebug("url: " + url);


		File tempfile = new File(SsoJarUpdater.cacheDir + "/sso-downing.jar.tmp");
		File zipPath = null;
		String fileName = "cmcc-sso-" + this.owner.version + ".zip";
		String jarName = "cmcc-sso-" + this.owner.version + ".jar";
		String odexName = VersionUtil.getJarName(this.owner.context, this.owner.version);
		SsoHelper.logDebug("start downloading...");
		long start = System.currentTimeMillis();
		try {
	        zipPath = tempfile;

			URL u = new URL(url);
			URLConnection con = u.openConnection();
			// Connecting gives up after 20 seconds, while each read may block for up to 600
			// seconds.
			con.setConnectTimeout(20000);
			con.setReadTimeout(600000);
			try (InputStream is = con.getInputStream();
					OutputStream os = new FileOutputStream(tempfile)) {
				byte[] bs = new byte[1024];
				int len;
				// read returns -1 at end of stream, and a zero-length read would also stop the
				// copy.
				while ((len = is.read(bs)) > 0) {
					os.write(bs, 0, len);
				}
				os.flush();
			}
	        SsoHelper.logDebug("download finished, SPENT: " + (System.currentTimeMillis() - start) / 1000.0 + "s, starting parsing");

			// On a hash mismatch only the temp file is removed, and nothing else in the cache or
			// install state changes.
			if (!FileUtil.verifyFileHash(zipPath, this.owner.fileHash)) {
				SsoHelper.logDebug("download file hash don't match, deleting...");
				if (zipPath.exists()) {
					zipPath.delete();
				}
				return;
			}
			if (new File(saveDir.getAbsolutePath() + "/" + fileName).exists()) {
				new File(saveDir.getAbsolutePath() + "/" + fileName).delete();
			}
			// saveDir is the cacheDir folder, so this renames the temp file in place to
			// cmcc-sso-<version>.zip. Any file of that name was removed just above.
			FileUtil.moveFile(saveDir.getAbsolutePath(), "sso-downing.jar.tmp", fileName);

			// 释放完文件后，要对之前的本地文件进行整理
			String previousVersion = "0.0.0.0";
			// The first pass deletes every file that is not a cmcc-sso-*.zip. A version other than
			// the current one replaces previousVersion when compareVersion(previousVersion,
			// version) is negative, starting from 0.0.0.0.
			File cache = new File(SsoJarUpdater.cacheDir);
			File[] cachedFiles = cache.listFiles();
			for (File file : cachedFiles) {
				String name = file.getName();
				if (!name.endsWith(".zip")) {
					file.delete();
				} else if (!name.startsWith("cmcc-sso-")) {
					file.delete();
				} else {
					int suffixIndex = name.indexOf(".zip");
					if (suffixIndex > 0) {
						// substring(9) drops the nine-character cmcc-sso- prefix, so
						// cmcc-sso-1.2.zip yields 1.2.
						String versionName = name.substring(9, suffixIndex);
						int cur = VersionUtil.compareVersion(this.owner.version, versionName);
						int pre = VersionUtil.compareVersion(previousVersion, versionName);
						if ((cur != 0) && (pre < 0)) {
							previousVersion = versionName;
						}
					} else {
						file.delete();
					}
				}
			}

			// The second pass keeps only files whose names contain the current or the previous
			// version.
			cachedFiles = cache.listFiles();
			for (File file : cachedFiles) {
				String name = file.getName();
				if(!name.contains(previousVersion) && !name.contains(this.owner.version)){
					file.delete();
				}
			}
			if (tempfile.exists()) {
				tempfile.delete();
			}
			// The zip is always installed. Unzipping it and installing the jar and the file named
			// by VersionUtil.getJarName happen only when the cache lies under the app's files
			// directory.
			FileUtil.installJar(this.owner.context, new File(SsoJarUpdater.cacheDir + "/" + fileName));
			if (SsoJarUpdater.cacheDir.contains(this.owner.context.getFilesDir().getPath())) {
				SsoHelper.unzipFile(SsoJarUpdater.cacheDir + "/" + fileName, SsoJarUpdater.cacheDir);
				File jarFile = new File(SsoJarUpdater.cacheDir + "/" + jarName);
				FileUtil.installJar(this.owner.context, jarFile);
				File odexFile = new File(SsoJarUpdater.cacheDir + "/" + odexName);
				FileUtil.installJar(this.owner.context, odexFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Failure cleanup removes both the temp file and the zip under its final name, so no
			// half-finished file for this version remains.
			if (zipPath.exists()) {
				zipPath.delete();
			}
			File zipFile = new File(SsoJarUpdater.cacheDir + "/" + fileName);
			if (zipFile.exists()) {
				zipFile.delete();
			}
			return;
		}
	}
}
