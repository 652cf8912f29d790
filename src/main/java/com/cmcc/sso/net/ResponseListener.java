/*
 * One-method listener for HTTP response headers, passed as a raw Map.
 */
package com.cmcc.sso.net;

import java.util.Map;

/**
 * Receives the response headers of an HTTP request, or null when it failed.
 */
public interface ResponseListener {
	void onResponse(Map response);
}
