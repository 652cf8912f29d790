/*
 * Stores the proxy's binder interface in the shared GbaServiceManager.service once binding
 * completes; a disconnect is only logged and leaves that field as it was.
 */
package com.cmcc.proxy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class GbaServiceConnection implements ServiceConnection {

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		Log.e("ServiceConnection", "GBAProxy Service is connected!");
		GbaServiceManager.service = GbaServiceStub.asInterface(binder);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		Log.e("ServiceConnection", "onServiceDisconnected");
	}
	
}
