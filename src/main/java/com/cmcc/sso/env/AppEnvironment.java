/*
 * Holds the fixed build mode and version strings, and creates working directories under a given
 * path. Each directory helper returns null for an empty path, appends a trailing slash, and
 * creates the parent and, where used, a subdirectory named by CodecUtil.encode of the mode label.
 * The helpers differ only in which path they return.
 */
package com.cmcc.sso.env;

import android.text.TextUtils;

import com.cmcc.sso.net.CodecUtil;

import java.io.File;

public final class AppEnvironment {
	
	public static final BuildMode mode = BuildMode.RELEASE ;
	public static final String versionName = "ANDIDMP-ANDROIDV2.4.4.2_"+mode;  
	
	public static String getVersion(){
		return "2.4.4.2" ;
	}

	/**
	 * Returns File.getPath, which drops a trailing slash: "/x" gives "/x/" followed by the encoded
	 * label, with no final slash.
	 */
	public static String getModeSubDir(String workDir){
		String dirPath = null ;
		if (TextUtils.isEmpty(workDir)){
			return null ;
		}
		
		// for robust append '/' to workdir
		if (!workDir.endsWith("/")){
			workDir = workDir +"/" ;
		}
		
		File parentDir = new File(workDir+"");
		if (!parentDir.exists()){
			parentDir.mkdir();
		}
		
		File modeDir = new File(workDir+""+CodecUtil.encode(mode.toString()));
		if (!modeDir.exists()){
			modeDir.mkdir();
		}
		dirPath = modeDir.getPath();
		return dirPath ;
	}
	
	public static String getDir(String subDir){
		String dirPath = null ;
		if (TextUtils.isEmpty(subDir)){
			return null ;
		}
		
		// for robust append '/' to workdir
		if (!subDir.endsWith("/")){
			subDir = subDir + "/" ;
		}
		
		File subDirFile = new File(subDir+"");
		if (!subDirFile.exists()){
			subDirFile.mkdir() ;
		}
		dirPath = subDirFile.getPath() ;
		return dirPath ;
	}
	
	/**
	 * Creates the same directories as getModeSubDir but returns the concatenated string instead of
	 * a File path.
	 */
	public static String getModeSubPath(String workDir){
		String dirPath = null ;
		if (TextUtils.isEmpty(workDir)){
			return null ;
		}
		
		//for robust
		if (!workDir.endsWith("/")){
			workDir = workDir +"/" ;
		}
		
		File parentDir = new File(workDir+"");
		if (!parentDir.exists()){
			parentDir.mkdir();
		}
		
		File modeDir = new File(workDir+""+CodecUtil.encode(mode.toString()));
		if (!modeDir.exists()){
			modeDir.mkdir();
		}
		
		dirPath = workDir + "" + CodecUtil.encode(mode.toString()) + "" ;
		return dirPath ;
	}
	
	/**
	 * In RELEASE mode no mode subdirectory is created and the returned path is built from workDir
	 * alone; other modes get the encoded-mode subdirectory.
	 */
	public static String getDirForMode(String workDir){
		String dirPath = null ;
		if (TextUtils.isEmpty(workDir)){
			return null ;
		}
		
		//for robust 
		if (!workDir.endsWith("/")){
			workDir = workDir +"/" ;
		}
		
		File parentDir;
		File modeDir;
		String modeStr = mode.toString();
		
		parentDir = new File(workDir+"");
		
		if (!parentDir.exists()){
			parentDir.mkdir();
		}
		if ("RELEASE".equalsIgnoreCase(modeStr)) {			
			dirPath = workDir+"";
			
		}else {
			modeDir = new File(workDir+""+CodecUtil.encode(modeStr));
			
			if (!modeDir.exists()){
				modeDir.mkdir();
			}
			dirPath = modeDir.getPath();
		}
		return dirPath ;
	}
	
}
