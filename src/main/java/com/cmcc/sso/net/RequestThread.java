/*
 * Performs the request on its own thread: it opens the connection, applies the timeouts and the
 * caller's headers, then reads the status. A 200 reply yields a map of response headers that is
 * passed to finish. Any other status, or any exception, finishes with null.
 */
package com.cmcc.sso.net;

import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

final class RequestThread extends Thread
{
  private HttpRequest mRequest;

  RequestThread(HttpRequest request)
  {
    this.mRequest = request;
  }

  @Override
  public final void run()
  {
    try
    {
      URL url = new URL(mRequest.url);
      mRequest.connection = (HttpURLConnection) url.openConnection();
      mRequest.connection.setConnectTimeout(15000);
      mRequest.connection.setReadTimeout(19000);
      mRequest.connection.setDoOutput(false);
      mRequest.connection.setRequestMethod("GET");
      
       Object ops[] = mRequest.headers.keySet().toArray();
      
      // The 20-second task is scheduled before the headers are set and the response is awaited, so
      // it is already running during the connect and read phases.
      mRequest.timer.schedule(new RequestTimeoutTask(mRequest), 20000);
      for (Object o : ops)
      {
        mRequest.connection.setRequestProperty(o.toString(), (String) mRequest.headers.get(o));
        
      }
      if (mRequest.connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        SsoHelper.logError("http response code is not 200 ---" + mRequest.connection.getResponseCode()); 
        int i = 0;
        while (true)
        {
          String value = mRequest.connection.getHeaderField(i);
          if (TextUtils.isEmpty(value))
            break;

          SsoHelper.logDebug("[KEY]" + mRequest.connection.getHeaderFieldKey(i) + "："+ value);
          i++;
        }
        
        mRequest.finish(false, null);
      }
      else
      {
        
        Map tm = new HashMap();

        int i = 0;
        // Headers are read by index until the first empty value, so a header whose value is empty
        // ends the scan and any later headers are left out of the map.
        while (true)
        {
          String value = mRequest.connection.getHeaderField(i);

          if (TextUtils.isEmpty(value))
            break;
          
          tm.put(mRequest.connection.getHeaderFieldKey(i), value);
          
          SsoHelper.logDebug("[KEY]" + mRequest.connection.getHeaderFieldKey(i) + "："+ value);
          i++;
        }
        
        mRequest.finish(true, tm);
      }
    } catch (Exception e)
    {
    	e.printStackTrace();
    }
    // This runs on every path. After an earlier finish the listener is already cleared, so this
    // call only cancels the timer again; if nothing was delivered yet, as after an exception, it
    // reports null.
    mRequest.finish(false, null);
  }
  
}
