/*
 * Carries one command Bundle to the worker together with the route for its answer: an IPC binder
 * callback or a quick-HTTP callback.
 */
package com.cmcc.sso.packet;

import android.os.Bundle;

import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;

/**
 * A command for the worker thread and the callback that gets its answer.
 */
public final class RequestPacket {
	private Bundle bundle;
	private IPCCallback callback;
	private SimpleQuickHttpRequest.Callback simpleCallback;

	public RequestPacket(Bundle bundle, IPCCallback callback) {
		this.bundle = bundle;
		// Each constructor sets only one of the two callbacks; the other stays null.
		this.callback = callback;
	}

	public RequestPacket(Bundle bundle, SimpleQuickHttpRequest.Callback simpleCallback) {
		this.bundle = bundle;
		this.simpleCallback = simpleCallback;
	}

	public final Bundle getBundle() {
		return bundle;
	}

	public final IPCCallback getCallback() {
		return callback;
	}

	public final SimpleQuickHttpRequest.Callback getSimpleCallback() {
		return simpleCallback;
	}
}
