/*
 * Abstract callback binder: subclasses implement onRemoteEvent to receive each GBA proxy answer as
 * an operation code, a return code and raw bytes.
 */
package com.cmcc.proxy;

import android.os.Binder;
import android.os.RemoteException;

/**
 * The callback binder that the GBA proxy answers through: an operation, its return code and
 * its content.
 */
public abstract class RemoteCallbackBase extends Binder {
	public abstract void onRemoteEvent(int operationCode, int returnCode, byte[] returnContent)
			throws RemoteException;
}
