/*
 * TimerTask that runs on the Timer's thread and passes false and null to its request's finish.
 */
package com.cmcc.sso.net;

import java.util.TimerTask;

/**
 * Ends a request that has not finished in time.
 */
final class RequestTimeoutTask extends TimerTask {
	private HttpRequest request;

	RequestTimeoutTask(HttpRequest request) {
		this.request = request;
	}

	@Override
	public final void run() {
		request.finish(false, null);
	}
}
