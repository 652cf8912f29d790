package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.env.ServerUrls;
import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.net.CryptoUtil;

import java.security.SecureRandom;
import java.util.Map;

public final class VerifyCodeRequest extends AuthRequest
{
    private String msisdn;
    private String msgType;
    private String cnonce;

    public VerifyCodeRequest(Context context, String msisdn, String msgType, String appId)
    {
        super(context, "VC", ServerUrls.getUserManageUrl(context), "UserManage");

        this.msisdn = msisdn;
        this.msgType = msgType;

        this.cnonce = CodecUtil.hash(Long.toString(new SecureRandom().nextLong()));
    }

    @Override
    protected final void buildParams() {
        this.params.put("msisdn", this.msisdn);
        this.params.put("msgtype", this.msgType);

        CryptoUtil.init(this.context);
        this.params.put("enccnonce", CryptoUtil.encrypt(this.cnonce));
    }

    @Override
    protected final void onResponse(Map map)
    {
        handleSimpleResponse(map);
    }

    @Override
    protected final boolean verifyResponse(String passid, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac)
    {
        return false;
    }
}
