/*
 * Runs one HTTP GET on a background RequestThread and hands the response headers to a
 * ResponseListener. The thread fills in connection and schedules a timeout task on timer. finish
 * is the shared exit point: it cancels the timer, delivers the result and disconnects.
 */
package com.cmcc.sso.net;

import com.cmcc.proxy.SsoHelper;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Timer;

public final class HttpRequest
{
  private ResponseListener callback = null;
  String                        url         = null;
  Map                           headers     = null;
  Timer                         timer       = new Timer();
  HttpURLConnection             connection  = null;




  public HttpRequest(String url, Map headers, ResponseListener callback)
  {
    this.callback = callback;
    this.url = url;
    this.headers = headers;
  }

  final synchronized void finish(boolean hasData, Map rc)
  {
    
    try
    {
      timer.cancel();
    } catch (Exception e) { }
    
    if (callback != null)
    {
      callback.onResponse(rc);
      // Clearing the listener makes any later finish skip delivery and disconnect, so onResponse
      // runs at most once even when finish is called several times.
      callback = null;
      if (connection != null) {
        SsoHelper.logDebug("request " + hasData + ", disconnecting"); 
        connection.disconnect();
      }
    }
  }

  public final void connect() {
    new RequestThread(this).start();
  }


}
