/*
 * Runnable that runs the BusinessThread's new-version check on whatever thread executes it.
 */
package com.cmcc.sso.service.core;

final class ProcessRunnable implements Runnable {

	private BusinessThread thread;
	
	ProcessRunnable(BusinessThread thread) {
		this.thread = thread;
	}
	
	@Override
	public void run() {
		thread.checkNewVersion();
	}

}
