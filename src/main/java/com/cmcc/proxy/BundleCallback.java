/*
 * Adapts the GBA callback by forwarding each result Bundle unchanged to the owning SsoHelper's
 * onGbaResult.
 */
package com.cmcc.proxy;

import android.os.Bundle;

final class BundleCallback implements GbaCallback {
	private SsoHelper owner = null;

	BundleCallback(SsoHelper owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onResult(Bundle resultBundle) {
		owner.onGbaResult(resultBundle);
	}

}
