/*
 * Binder base for a GBA service implementation. It registers itself under its descriptor, so
 * asInterface can return it directly within one process.
 */
package com.cmcc.proxy;

import android.os.Binder;
import android.os.IBinder;

/**
 * The GBA proxy's binder in AIDL's shape; a proxy in this process is handed out as it is.
 */
public abstract class GbaServiceStub extends Binder implements IGBAService {
	private static final String DESCRIPTOR = "com.cmcc.proxy.IGBAService";

	public GbaServiceStub() {
		attachInterface(this, DESCRIPTOR);
	}

	public static IGBAService asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		// queryLocalInterface gives null for a binder from another process, so asInterface then
		// returns null as well.
		return (IGBAService) binder.queryLocalInterface(DESCRIPTOR);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}
}
