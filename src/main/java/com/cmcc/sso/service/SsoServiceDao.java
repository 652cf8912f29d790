/*
 * The worker is started with a context first; after that it takes packets that are answered either
 * over IPC or through a local callback.
 */
package com.cmcc.sso.service;

import android.content.Context;
import android.os.Bundle;

/**
 * What the service's worker thread offers: it is started once, then takes packets.
 */
public interface SsoServiceDao {

	void start(Context context);

	void addPacket(Bundle bundle, IPCCallback callback);

	void addSimplePacket(Bundle bundle, SimpleQuickHttpRequest.Callback callback);

	void cancelThread();
}
