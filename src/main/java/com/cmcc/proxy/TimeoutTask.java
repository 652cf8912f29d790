/*
 * When the timer fires, reports a failed result through the same onGbaResult path that a real GBA
 * reply uses.
 */
package com.cmcc.proxy;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {
	private SsoHelper owner = null;

	TimeoutTask(SsoHelper owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		SsoHelper.logDebug("gba response overdued, starting other ks type... ");
		owner.onGbaResult(SsoHelper.buildResultBundle(false, null, null));
	}

}
