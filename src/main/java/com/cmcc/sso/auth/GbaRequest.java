package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cmcc.proxy.GbaUtil;
import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.net.CryptoUtil;

import java.security.SecureRandom;
import java.util.Map;

public final class GbaRequest extends AuthRequest
{
    private String bTid = null;
    private String ksnaf = null;
    private String cnonce = null;
    private String isSipApp = null;

    public GbaRequest(Context context, String bTid, String ksnaf, String appId, String isSipApp)
    {
        super(context, "GBA", appId);

        this.bTid = bTid;
        this.ksnaf = ksnaf;
        this.isSipApp = isSipApp;

        this.cnonce = CodecUtil.hash(Long.toString(new SecureRandom().nextLong()));
    }

    @Override
    protected final void buildParams() {
        this.params.put("NAF_id", GbaUtil.getNafId());
        this.params.put("B-TID", this.bTid);

        CryptoUtil.init(this.context);
        this.params.put("enccnonce", CryptoUtil.encrypt(this.cnonce));

        CryptoUtil.init(this.context);
        this.params.put("encKsnaf", CryptoUtil.encrypt(this.ksnaf));

        this.params.put("isSipApp", this.isSipApp);
    }

    @Override
    protected final void onResponse(Map params)
    {
        handleKsResponse(params);
    }

    @Override
    protected final boolean verifyResponse(String passid, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac)
    {
        boolean valid = false;
        if (TextUtils.isEmpty(nonce)) {
            Log.w("GBAHttp", "nonce is null");
            valid = false;
        } else {
            valid = KeyHandlerNative.verifyKsSig(this.context, passid, 
                    nonce, this.cnonce, lifetime, btid, sqn, 
                    authHeader, mac);
        }

        return valid;
    }
}
