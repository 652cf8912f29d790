/*
 * Binder interface through which the SDK sends a command Bundle and an IPCCallback to its service.
 * Stub registers itself under DESCRIPTOR so that asInterface can return the local object.
 */
package com.cmcc.sso.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The SDK service's binder, in AIDL's shape. The service runs in the app's own process, so
 * the local interface is handed out as it is.
 */
public interface ISsoService extends IInterface {

	void callback(Bundle bundle, IPCCallback callback) throws RemoteException;

	abstract class Stub extends Binder implements ISsoService {
		private static final String DESCRIPTOR = "com.cmcc.sso.service.ISsoService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISsoService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// A binder from another process has no local interface, so this returns null.
			return (ISsoService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
