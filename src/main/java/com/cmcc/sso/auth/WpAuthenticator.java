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
    this.cnonce = CodecUtil.hash(Long.toString(new SecureRandom().nextLong()));
  }

  @Override
  protected final void buildParams() {
    Map params = this.params;
    CryptoUtil.init(this.context);
    params.put("kek", CryptoUtil.encrypt(this.cnonce));
    this.params.put("isSipApp", this.sipApp);
  }

  @Override
  protected final void onResponse(Map map) {
    handleKsResponse(map);
  }

  @Override
  protected final boolean verifyResponse(String ksnaf, String nonce, long ksLifetime, String bTid, long btidLifetime, String rand, String mac)
  {
    boolean bool;
    if (TextUtils.isEmpty(nonce)) {
      SsoHelper.logInfo("nonce is null");
      bool = false;
    } else {
      SsoHelper.logInfo("result : nonce=" + nonce + ",btid=" + bTid + ",mac=" + mac + ",kslifetime=" + ksLifetime);

      bool = KeyHandlerNative.verifyKsFormat(this.context, ksnaf, nonce, this.cnonce, ksLifetime, bTid, btidLifetime, rand, mac);
    }
    return bool;
  }
}
