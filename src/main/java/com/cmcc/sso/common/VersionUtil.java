/*
 * Finds the newest key library by comparing the dotted version suffixes of files in two folders,
 * opens class-path resources and names update jars.
 */
package com.cmcc.sso.common;

import android.content.Context;

import com.cmcc.sso.env.AppEnvironment;

import java.io.File;
import java.io.InputStream;

public final class VersionUtil {
	/** The key library's file name: this prefix, then its seven-character version. */
	private static final String LIBRARY_PREFIX = "libssokey.so.";

	public static InputStream openResource(String name) {
		// getResourceAsStream returns null when the resource is not on the class path, so callers
		// must handle null.
		return VersionUtil.class.getClassLoader().getResourceAsStream(name);
	}

	/**
	 * The newest key library among the app's native libraries and the update folder, or null
	 * when there is none.
	 */
	public static String getLibraryPath(Context context) {
		String[] dirs = { context.getApplicationInfo().nativeLibraryDir,
				AppEnvironment.getDirForMode(context.getFilesDir().getPath()) };
		String path = null;
		String version = null;
		for (String dir : dirs) {
			// A null folder, or one that listFiles can't read, is skipped rather than ending the
			// search.
			File[] files = dir == null ? null : new File(dir).listFiles();
			if (files == null) {
				continue;
			}
			for (File file : files) {
				String name = file.getName();
				if (name.startsWith(LIBRARY_PREFIX)) {
					String current = name.substring(LIBRARY_PREFIX.length());
					// Only a strictly newer version replaces the current one, so on equal versions
					// the copy found first, in nativeLibraryDir, is kept.
					if (version == null || compareVersion(version, current) < 0) {
						version = current;
						path = file.getAbsolutePath();
					}
				}
			}
		}
		return path;
	}

	/** Compares dotted versions part by part: negative when v1 is older than v2. */
	public static int compareVersion(String v1, String v2) {
		String[] parts1 = v1.split("\\.");
		String[] parts2 = v2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			// Missing parts count as 0, so "1.2" equals "1.2.0". Parts compare as numbers, so
			// "1.0.10" is newer than "1.0.2". A part that isn't a number throws
			// NumberFormatException, which getLibraryPath does not catch.
			int p1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
			int p2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
			if (p1 != p2) {
				return p1 < p2 ? -1 : 1;
			}
		}
		return 0;
	}

	/** The name of the optimized jar of an update version. */
	public static String getJarName(Context context, String version) {
		// The context is unused; the name depends only on the version.
		return "cmcc-sso-" + version + ".dex";
	}
}
