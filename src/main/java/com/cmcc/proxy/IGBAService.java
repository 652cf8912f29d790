/*
 * Declares the three GBA proxy calls. None of them returns a result, so each outcome arrives later
 * through the RemoteCallbackBase it is given.
 */
package com.cmcc.proxy;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The device's GBA proxy service. Each call answers through the callback's onRemoteEvent with
 * operation 1, 2 or 3 and return code 31 on success.
 */
public interface IGBAService extends IInterface {
	void GBAInitialize(boolean isMulti, RemoteCallbackBase callback) throws RemoteException;

	/**
	 * nafId names the application the key is for, such as the value GbaUtil.getNafId supplies.
	 */
	void requestKs_NAF(String nafId, byte[] clientCert, RemoteCallbackBase callback) throws RemoteException;

	void respondChall(String response, RemoteCallbackBase callback) throws RemoteException;
}
