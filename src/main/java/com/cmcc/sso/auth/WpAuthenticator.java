/*
 * Runs the WP flavour of AuthRequest. It sends an encrypted client nonce and the sipApp flag, and
 * accepts a response only when the native check agrees. The cnonce made in the constructor is both
 * encrypted into the request and later handed to KeyHandlerNative.verifyKsFormat, so verification
 * needs the same instance that built the request.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.net.CryptoUtil;

import java.security.SecureRandom;
import java.util.Map;

public final class WpAuthenticator extends AuthRequest
{
  private String cnonce;
  private String sipApp;

  public WpAuthenticator(Context context, String sipApp, String appId)
  {
    super(context, "WP", appId);

    this.sipApp = sipApp;
    // cnonce is the CodecUtil hash of a SecureRandom long, fixed for the life of this instance.
    this.cnonce = CodecUtil.hash(Long.toString(new SecureRandom().nextLong()));
  }

  @Override
  protected final void buildParams() {
    CryptoUtil.init(this.context);
    this.params.put("kek", CryptoUtil.encrypt(this.cnonce));
    this.params.put("isSipApp", this.sipApp);
  }

  @Override
  protected final void onResponse(Map map) {
    handleKsResponse(map);
  }

  @Override
  protected final boolean verifyResponse(String passid, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac)
  {
    boolean valid;
    // TextUtils.isEmpty is true for both null and an empty string, and either one makes the
    // response invalid without calling native code.
    if (TextUtils.isEmpty(nonce)) {
      SsoHelper.logInfo("nonce is null");
      valid = false;
    } else {
      SsoHelper.logInfo("result : nonce=" + nonce + ",btid=" + btid + ",mac=" + mac + ",kslifetime=" + lifetime);

      valid = KeyHandlerNative.verifyKsFormat(this.context, passid, nonce, this.cnonce, lifetime, btid, sqn, authHeader, mac);
    }
    return valid;
  }
}
