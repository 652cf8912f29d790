/*
 * File helpers for handling updates: copy, delete, rename, hash checks and permission setting.
 * Failures are reported as false rather than thrown, except in delete and moveFile, which return
 * the File results directly.
 */
package com.cmcc.sso.net;

import android.content.Context;
import android.os.Environment;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public final class FileUtil {

	public static boolean copy(String from, String to) {
		// The destination is created or overwritten. A failure partway through leaves the bytes
		// written up to that point.
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean delete(String path) {
		return new File(path).delete();
	}

	public static boolean isSdcardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean moveFile(String dir, String from, String to) {
		// Renames within one folder. renameTo gives false when the source is missing or the rename
		// fails.
		return new File(dir, from).renameTo(new File(dir, to));
	}

	/** Whether the file's MD5, in hex, is the given one. */
	public static boolean verifyFileHash(File file, String md5hex) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				md.update(buffer, 0, length);
			}
			// Case is ignored, so upper-case and lower-case hex both match.
			return CodecUtil.toHex(md.digest()).equalsIgnoreCase(md5hex);
		} catch (Exception e) {
			return false;
		}
	}

	/** Checks a downloaded update against the hash of the last verified upgrade_info. */
	public static boolean isFileValid(Context context, File file) {
		try {
			String info = AppInfoStore.getString(context, "upgrade_info", null);
			// optString gives an empty string when new_hash is absent. No digest matches an empty
			// string, so such a file is rejected.
			return info != null && verifyFileHash(file, new JSONObject(info).optString("new_hash"));
		} catch (Exception e) {
			return false;
		}
	}

	/** Makes an installed update file readable and executable. */
	public static boolean installJar(Context context, File file) {
		// Passing false for ownerOnly opens reading and execution to all users. The && chain stops
		// at the first step that fails.
		return file.exists() && file.setReadable(true, false) && file.setExecutable(true, false);
	}
}
