/*
 * Single callback through which every SDK request delivers its JSON answer.
 */
package com.cmcc.sso.sdk.auth;

import org.json.JSONObject;

/**
 * Receives the one JSON result of a request.
 */
public interface TokenListener {
	void onGetTokenComplete(JSONObject json);
}
