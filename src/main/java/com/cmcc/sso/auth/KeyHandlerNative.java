/*
 * Chooses and prepares the directory that holds per-user key store files, loads the native
 * library, and wraps the native key operations with file names derived from a user's passid.
 * loadNativeLibrary sets the shared ksDir, so it must run before any lookup, deletion or token
 * request. Files are named by hashing passid plus the device's Android ID, with a plain passid
 * hash as the fallback name. getToken resolves the file name, gets a token from native code and
 * trims its final character.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.common.VersionUtil;
import com.cmcc.sso.env.AppEnvironment;
import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.net.FileUtil;
import com.cmcc.sso.net.cipher.AesCipher;

import java.io.File;

public class KeyHandlerNative {
	
	/**
	 * Must follow loadNativeLibrary, since a native method called before its library is loaded
	 * throws UnsatisfiedLinkError.
	 */
	public static void initNative(){
		b() ;
	}
	
	/**
	 * Version of the library loaded into this process; null until the first load.
	 */
	private static String loadedVersion = null ;
	/**
	 * Directory of key store files used by the lookup, delete and token methods.
	 */
	private static String ksDir = null ;
	
	public static synchronized void loadNativeLibrary(Context context){
		
		boolean shouldRefresh = false ;
		
		File sdcardDir = Environment.getExternalStorageDirectory();
		
		String ksSubDir = AppEnvironment.getDir( context.getFilesDir().getPath() );
		
		File ksInnerDir = new File(ksSubDir);
		
		// With external storage mounted, each file in the internal directory is copied toward
		// ksDir and then deleted from the internal one.
		if (FileUtil.isSdcardMounted()) {
			
			ksDir = AppEnvironment.getModeSubDir(sdcardDir.getPath());
			File ksOuterDir = new File(ksDir);
			
			if (!ksOuterDir.exists() || !ksOuterDir.isDirectory() ) {
				ksOuterDir.mkdir();
			}
			if (ksInnerDir.exists() && ksInnerDir.isDirectory() ) {
				
				for ( File currentFile : ksInnerDir.listFiles() ){
					FileUtil.copy(currentFile.getAbsolutePath(), ksDir+""+currentFile.getName());
					FileUtil.delete(currentFile.getAbsolutePath() );
				}
			}
			
		} else {
			// sdcard is not mounted  , use innerdir
			ksDir = ksSubDir ;		
		}
		
		String libPath = VersionUtil.getLibraryPath(context);
		
		// The last seven characters of the library path are taken as its version; a path shorter
		// than seven characters throws StringIndexOutOfBoundsException.
		String currentVersion = libPath.substring(libPath.length()-7 , libPath.length() );
		
		// The library is loaded and a(ksDir) is called on the first call, and again only when the
		// path's version compares newer than the loaded one; otherwise ksDir is recomputed but not
		// passed on again.
		if (loadedVersion == null) {
			loadedVersion = currentVersion ;
			shouldRefresh = true ;
		} else if (VersionUtil.compareVersion(loadedVersion , currentVersion ) < 0 ) {
			loadedVersion = currentVersion ;
			shouldRefresh = true ;
		}
		
		if (shouldRefresh) {
			System.load(libPath);
			a(ksDir);
		}
	}
	
	/**
	 * Removes whichever of the new-style and old-style key files exist for the user.
	 */
	public static void deleteKs(Context context , String uname) {
		
		String passid = AuthHelper.getPassid(context, uname) ;
		File ksFile = new File(ksDir+"/"+buildKsName(passid,context));
		if (ksFile.exists()) {
			SsoHelper.logInfo("delete new ks name");
			FileUtil.delete(ksFile.getPath());
		}
		ksFile = new File(ksDir+"/"+CodecUtil.hash(passid));
		if (ksFile.exists()) {
			SsoHelper.logInfo("delete old ks name");
			FileUtil.delete(ksFile.getPath());
		}
		
	}
	
	/**
	 * The verify and generate wrappers use only the new-style name, never the passid-only hash
	 * that findKsName falls back to.
	 */
	public static boolean verifyKsSig(Context context , String passid, String nonce , String cnonce , long lifetime , String btid , long sqn , String authHeader , String mac ){
		return h( buildKsName(passid, context) , nonce , cnonce , lifetime , btid , sqn ,authHeader,  mac);
	}
	
	public static boolean verifyKsFormat(Context context , String passid, String nonce , String cnonce , long lifetime , String btid , long sqn , String authHeader , String mac ){
		return f(buildKsName(passid, context) , nonce , cnonce , lifetime , btid , sqn ,authHeader,  mac);
	}
	
	/**
	 * Password and verification-code generation pass identical arguments to the same native call
	 * e.
	 */
	public static boolean generateKsByPassword(Context context , String passid, String ha1 , String nonce , String cnonce , long lifetime , String btid , long sqn , String authHeader , String mac) {
		return e(buildKsName(passid, context) , ha1 , nonce , cnonce , lifetime , btid , sqn ,authHeader,  mac);
	}
	
	public static boolean verifyHashed(Context context , String passid, String nonce , String rand , long lifetime , String btid , long sqn , String authHeader , String mac ){
		return g(buildKsName(passid, context) , nonce , rand , lifetime , btid , sqn ,authHeader,  mac);
	}
	
	public static boolean generateKsByVerificationCode(Context context , String passid, String ha1 , String nonce , String cnonce , long lifetime , String btid , long sqn , String authHeader , String mac) {
		return e(buildKsName(passid, context) , ha1 , nonce , cnonce , lifetime , btid , sqn ,authHeader,  mac);
	}
	
	public static String getToken(Context context , String uname, String appid , long sourcesn ){
		String token = null ;
		String passid = AuthHelper.getPassid(context, uname) ;
		SsoHelper.logInfo("uname["+uname+"], sourceid["+appid+""+sourcesn+"], passid["+passid+"].");
		
		String genKsName = findKsName(context,passid);
		
		// An empty passid or a missing key file returns null before native code is called.
		if (TextUtils.isEmpty(passid) || TextUtils.isEmpty(genKsName) ){
			return token ;
		}
		
		token = d(genKsName , passid , appid , sourcesn);
		
		SsoHelper.logInfo("token["+(TextUtils.isEmpty(token) ? "" : "***")+"].");
		
		// The native string's last character is dropped, so "T12x" becomes "T12"; an empty result
		// or the literal "null" yields null.
		if ( !TextUtils.isEmpty(token) && !"null".equals(token) ) {
			token = token.substring(0, token.length()-1);
		} else {
			token = null ;
		}
		
		return token ;
	}
	
	/**
	 * Prefers the file named by the hash of passid plus the Android ID, falls back to the hash of
	 * passid alone, and returns null if neither exists in ksDir or passid is empty.
	 */
	public static String findKsName(Context context , String passid ) {
		
		if ( TextUtils.isEmpty(passid)) {
			
			return null ;
		}
		
		String finalKsName = null ;
		String oldKsName = CodecUtil.hash(passid);
		String newKsName = buildKsName(passid,context);
		
		File ksFile = new File(ksDir + "/"+ newKsName );
		if ( ksFile.exists() ) {
			SsoHelper.logInfo("use new ks name");
			finalKsName = newKsName ;
		} else {
			ksFile = new File(ksDir + "/" + oldKsName);
			if ( ksFile.exists() ) {
				SsoHelper.logInfo("use old ks name");
				finalKsName = oldKsName ;
			} else {
				SsoHelper.logInfo("ks not found");
				finalKsName = null ;
			}
		}
		
		return finalKsName ;
		
	}
	
	/**
	 * Indices 1 to 13 each select one native accessor whose output is decrypted with AesCipher;
	 * any other index, or any exception along the way, returns null.
	 */
	public static String getKeyByIndex(int index){
		
		AesCipher aesCipher = new AesCipher() ;
		String plainText = null ;
		
		try {
			switch(index) {
				case 1:
					plainText = new String(aesCipher.decrypt(j()));
					break;
				case 2:
					plainText = new String(aesCipher.decrypt(k()));
					break;
				case 3:
					plainText = new String(aesCipher.decrypt(l()));
					break;
				case 4:
					plainText = new String(aesCipher.decrypt(m()));
					break;
				case 5:
					plainText = new String(aesCipher.decrypt(n()));
					break;
				case 6:
					plainText = new String(aesCipher.decrypt(o()));
					break;
				case 7:
					plainText = new String(aesCipher.decrypt(p()));
					break;
				case 8:
					plainText = new String(aesCipher.decrypt(q()));
					break;
				case 9:
					plainText = new String(aesCipher.decrypt(r()));
					break;
				case 10:
					plainText = new String(aesCipher.decrypt(s()));
					break;
				case 11:
					plainText = new String(aesCipher.decrypt(t()));
					break;
				case 12:
					plainText = new String(aesCipher.decrypt(u()));
					break;
				case 13:
					plainText = new String(aesCipher.decrypt(v()));
					break;			
				default:
					break;		
			} 
		} catch (Exception e) {
		}
		return plainText ;
	}

	
	/**
	 * New-style key file name: the hash of passid with the Android ID appended.
	 */
	private static String buildKsName(String passid,Context context){
		return  CodecUtil.hash(passid + SsoHelper.getAndroidId(context));
	}
	
	private static native void b();
	
	private static native void a(String path);
	
	private static native boolean h(String ksName,String nonce , String cnonce , long lifetime , String btid, long sqn, String authHeader,String mac);
	
	private static native boolean f(String ksName,String nonce ,String cnonce ,long lifetime ,String btid ,long  sqn, String authHeader, String mac);
	
	private static native boolean e(String ksName,String ha1,String nonce,String cnonce ,long lifetime,String btid,long sqn,String authHeader,String mac);
	
	private static native boolean g(String ksName,String nonce,String rand,long lifetime,String btid,long sqn,String authHeader,String mac);
	
	private static native String d(String ksName,String passid,String appid,long sourcesn);
	
	private static native String j();

	private static native String k();

	private static native String l();

	private static native String m();

	private static native String n();

	private static native String o();

	private static native String p();

	private static native String q();

	private static native String r();

	private static native String s();

	private static native String t();

	private static native String u();

	private static native String v();

}
