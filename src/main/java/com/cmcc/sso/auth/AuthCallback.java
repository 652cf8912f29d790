/*
 * One-method callback through which the sign-in server's answer arrives as a Bundle.
 */
package com.cmcc.sso.auth;

import android.os.Bundle;

/**
 * Receives the result of a request to the sign-in server.
 */
public interface AuthCallback {
	void onResult(Bundle bundle);
}
