/*
 * Checks the device's subscriber IDs against three fixed prefixes. isCmccSim reads a single ID
 * from TelephonyManager. getSimSlot reads a comma-separated list from SsoHelper.getImsi and
 * encodes which of its first two entries match as a slot code.
 */
package com.cmcc.sso.net;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;

public final class SimHelper
{
  private Context context = null;
  
  public SimHelper(Context context)
  {
    this.context = context;
  }
  
  /**
   * A null or empty ID never matches; a match needs one of the three prefixes at the very start.
   */
  private static boolean isCmccPrefix(String sub)
  {
    return !TextUtils.isEmpty(sub) && (sub.startsWith("46000") || sub.startsWith("46002") || sub.startsWith("46007"));
  }
  
  public final boolean isCmccSim()
  {
    TelephonyManager tm = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
    String sub = null;
    try
    {
      sub = tm.getSubscriberId();
    } catch (Exception e) {
      SsoHelper.logWarn("read phone state privilidge is not granted... "); 
      // When reading the ID throws, API level 23 and above count as a match and older levels count
      // as no match.
      if (Build.VERSION.SDK_INT >= 23) { 
        return true;
      }
      return false;
    }
    SsoHelper.logInfo("imsi : " + sub); 
    if (!TextUtils.isEmpty(sub)) {
      return isCmccPrefix(sub);
    }
    return false;
  }
  
  public final int getSimSlot()
  {
    // -1 means no match or an unreadable ID; 0 means a single matching ID, 1 the first entry only,
    // 2 the second entry only, and 3 both entries.
    int sim = -1;
    String multImsi = null;
    
    try {
      multImsi = SsoHelper.getImsi(this.context);
    }
    catch (Exception e) {
      SsoHelper.logInfo("WARN: read phone state privilidge not granted...");
      
      return sim;
    }
    
    SsoHelper.logInfo("imsi : " + multImsi); 
    if (!TextUtils.isEmpty(multImsi)) {
      if (multImsi.contains(","))
      {
        // Only the first two entries are checked, and any entries beyond the second are ignored.
        String imsis[] = multImsi.split(",");
        if (isCmccPrefix(imsis[0])) {
          if (isCmccPrefix(imsis[1]))
            sim = 3;
          else
            sim = 1;
        }
        else if (isCmccPrefix(imsis[1])) {
          sim = 2;
        }
      } else if (isCmccPrefix(multImsi)) {
        sim = 0;
      }
    }
    
    return sim;
  }
}
