/*
 * Binds to the proxy service through one shared connection, trying each candidate package in order
 * and stopping at the first that accepts; unbinding clears both the connection and the service
 * interface.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public final class GbaServiceManager {
	/**
	 * Set later by GbaServiceConnection, so it can still be null right after bindGbaService
	 * returns true.
	 */
	public static IGBAService service = null;
	private static ServiceConnection connection = null;
	private static final String[] proxyPackages = { "" ,  ""  , "" , ""};
	
	public static void unbindGbaService(Context context) {
		SsoHelper.logInfo("clean gba called !");
		if (connection != null) {
			try {
				context.unbindService(connection);
			} catch (Exception e) {
				SsoHelper.logInfo("clean gba failed, trying igore it...!");
			} finally {
				// Cleared even when unbind throws, so the next bind starts from fresh state.
				connection = null;
				service = null;
			}
		}
	}

	public static boolean bindGbaService(Context context) {
		unbindGbaService(context);
		boolean flag = false;
		Intent intent = new Intent("com.cmcc.proxy.action.GBAService");
		connection = new GbaServiceConnection();
		int i = 0 ;
		while (i < proxyPackages.length) {
			String pkg = proxyPackages[i];
			intent.setPackage(pkg);
			try {
				flag = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			} catch (Exception ex) {
				SsoHelper.logDebug("bind to "+pkg+" proxy exception ... ");
			} finally {
				if ( flag ) {
					SsoHelper.logInfo(" CONNECT TO "+pkg + " Service succeed!" );
					return true ;
				} else {
					SsoHelper.logInfo(" CONNECT TO "+pkg + " Service failed!"  );
				} 
			}
			i++ ;
		}
		return false ;
	}
}
