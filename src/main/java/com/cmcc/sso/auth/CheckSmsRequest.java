package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.env.ServerUrls;
import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.net.CryptoUtil;

import java.security.SecureRandom;
import java.util.Map;

public final class CheckSmsRequest extends AuthRequest
{
    private String msisdn;
    private String validCode;
    private String msgType;
    private String cnonce;

    public CheckSmsRequest(Context context, String msisdn, String validCode, String msgType, String appId)
    {
        super(context, "CV", ServerUrls.getUserManageUrl(context), "UserManage");

        this.msisdn = msisdn;
        this.validCode = validCode;
        this.msgType = msgType;

        this.cnonce = CodecUtil.hash(Long.toString(new SecureRandom().nextLong()));
    }

    @Override
    protected final void buildParams() {
        this.params.put("msisdn", this.msisdn);
        this.params.put("validcode", this.validCode);
        this.params.put("msgtype", this.msgType);

        CryptoUtil.init(this.context);
        this.params.put("enccnonce", CryptoUtil.encrypt(this.cnonce));
    }

    @Override
    protected final void onResponse(Map params)
    {
        if (!(params.containsKey("resultCode"))) {
            handleResultCode(102222);
            return;
        }

        int resultCode = Integer.parseInt((String)params.get("resultCode"));
        SsoHelper.logInfo("CheckSmsHttp, resultCode=" + resultCode);
        if (103000 != resultCode) {
            handleResultCode(resultCode);
            return;
        }

        if (!(params.containsKey("cert"))) {
            handleResultCode(102211);
            return;
        }

        String validCode = (String)params.get("cert");
        SsoHelper.logInfo("CheckSmsHttp, validCode received");

        if (this.callback != null) {
            Bundle result = new Bundle();
            result.putInt("resultCode", resultCode);
            result.putString("validcode", validCode);
            this.callback.onResult(result);
        }
    }

    @Override
    protected final boolean verifyResponse(String passid, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac)
    {
        return false;
    }
}
