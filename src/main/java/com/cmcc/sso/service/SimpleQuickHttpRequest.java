/*
 * Runs one request outside the bound service: each execute call builds a new BusinessThread,
 * starts it with the caller's context, then queues the bundle together with its local callback.
 */
package com.cmcc.sso.service;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.service.core.BusinessThread;

/**
 * Runs a request on a worker thread of its own when the service can't be bound.
 */
public final class SimpleQuickHttpRequest {

	public interface Callback {
		void callback(Bundle bundle);
	}

	public final void execute(Context context, Bundle bundle, Callback callback) {
		SsoServiceDao dao = new BusinessThread();
		dao.start(context);
		dao.addSimplePacket(bundle, callback);
	}
}
