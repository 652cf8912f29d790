/*
 * One-method callback through which a finished GBA run delivers its Bundle.
 */
package com.cmcc.proxy;

import android.os.Bundle;

/**
 * Receives the result of a GBA run (see SsoHelper.buildResultBundle).
 */
public interface GbaCallback {
	void onResult(Bundle bundle);
}
