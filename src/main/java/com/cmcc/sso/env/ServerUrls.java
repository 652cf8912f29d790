/*
 * Works out the server base address for each client endpoint, refreshing it on every getter call
 * from the build mode and stored preferences. In RELEASE mode a same-day check on the stored
 * last-network time decides whether a stored flag may pick the alternate address, and every
 * refresh rewrites that time. Stored connectUrl and connectSmsPort values override whatever the
 * mode chose.
 */
package com.cmcc.sso.env;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.net.AppInfoStore;

public final class ServerUrls {
	
	/**
	 * Rewritten by refreshUrls inside each synchronized getter before it returns.
	 */
	private static String baseUrl = null,
			secondaryUrl = null ;
	
	/**
	 * On a new day the stored flag is reset to true; on the same day the stored value is returned,
	 * or true if unset. The day is judged against the time refreshUrls last wrote.
	 */
	public static boolean shouldUseCaixun(Context context) {
		
		boolean flag = true ;
		if ( SsoHelper.isSameDay(AppInfoStore.getString(context, "SP_LAST_USE_NETWORK_TIME", null)) ) {
			// last use network time is today...
			flag = AppInfoStore.getBoolean(context, "USE_CAIXUN", true ) ;
		} else {
			// reset caixun flag ...
			AppInfoStore.putBoolean(context, "USE_CAIXUN", true ) ;
		}
		return flag ;
	}
	
	public static void disableCaixun(Context context){
		AppInfoStore.putBoolean(context, "USE_CAIXUN", false ) ;
	}
	
	public static synchronized String getAuthRequestUrl(Context context){
		refreshUrls(context);
		return baseUrl + "/client/authRequest" ;
	}
	
	public static synchronized String getCkRequestUrl(Context context){
		refreshUrls(context);
		return baseUrl + "/client/ckRequest" ;
	}
	
	public static synchronized String getUserManageUrl(Context context){
		refreshUrls(context);
		return baseUrl + "/client/userManage" ;
	}
	
	public static synchronized String getQueryAppPsdUrl(Context context) {
		refreshUrls(context);
		return baseUrl + "/client/queryAppPsd" ;
	}
	
	public static synchronized String getSynLifeTimeUrl(Context context){
		refreshUrls(context);
		return baseUrl + "/client/synLifeTime" ;
	}
	
	public static synchronized String getUpgradeUrl(Context context){
		refreshUrls(context);
		return baseUrl + "/client/queryUpgrade" ;
	}
	
	public static synchronized String getSecondaryUrl(Context context){
		refreshUrls(context);
		return secondaryUrl ;
	}	
	
	private static synchronized void refreshUrls(Context context){
		
		if (AppEnvironment.mode == BuildMode.RELEASE){
			
			// A new day resets the flag, so the alternate address lasts only until the day
			// changes.
			if ( SsoHelper.isSameDay(AppInfoStore.getString(context, "SP_LAST_USE_NETWORK_TIME", null)) ){
				SsoHelper.logDebug("last network time is today, skip this...");
				if (!AppInfoStore.getBoolean(context, "", false)) {					
					baseUrl = "http://auth.example:8080";
				} else {
					baseUrl = "http://203.0.113.10:8080";
				}
			} else {
				AppInfoStore.putBoolean(context, "", false);
				baseUrl = "http://auth.example:8080";
			}
			secondaryUrl = ""; 
			// Recording the current time makes later calls today take the same-day branch.
			AppInfoStore.putString(context, "SP_LAST_USE_NETWORK_TIME", ""+System.currentTimeMillis() );
		} else if (AppEnvironment.mode == BuildMode.DEBUG) {
			
			baseUrl =  "http://203.0.113.14:8082" ;
			secondaryUrl = "" ; 
			
		} else if (AppEnvironment.mode == BuildMode.DEVELOP) {
			
			baseUrl = "http://203.0.113.15:8082" ;
			secondaryUrl = "" ;
		}
		// the server address and SMS port that setConnectUrl stored replace the built-in ones
		String connectUrl = AppInfoStore.getString(context, "connectUrl", null);
		if (!TextUtils.isEmpty(connectUrl)) {
			baseUrl = connectUrl;
		}
		String connectSmsPort = AppInfoStore.getString(context, "connectSmsPort", null);
		if (!TextUtils.isEmpty(connectSmsPort)) {
			secondaryUrl = connectSmsPort;
		}
	}
	
}
