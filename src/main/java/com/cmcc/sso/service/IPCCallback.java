/*
 * Binder callback that the service answers through. Its Stub returns itself as its binder and,
 * unlike ISsoService.Stub, attaches no descriptor.
 */
package com.cmcc.sso.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder through which the service answers the SDK, in AIDL's shape.
 */
public interface IPCCallback extends IInterface {

	void callback(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IPCCallback {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
