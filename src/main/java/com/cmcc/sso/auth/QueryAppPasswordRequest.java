package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.env.ServerUrls;
import com.cmcc.sso.net.CryptoUtil;

import java.util.Map;
import java.util.Set;

public final class QueryAppPasswordRequest extends AuthRequest
{
    private String username;

    public QueryAppPasswordRequest(Context context, String username, String appId)
    {
        super(context, "QAP", ServerUrls.getQueryAppPsdUrl(context), "query");

        this.username = username;
    }

    @Override
    protected final void buildParams() {
        this.params.put("username", this.username);
    }

    @Override
    protected final void onResponse(Map params)
    {
        String spsw = null;
        if (!(params.containsKey("resultCode"))) {
            handleResultCode(102222);
            return;
        }

        int resultCode = Integer.parseInt((String)params.get("resultCode"));
        SsoHelper.logInfo("resultCode=" + resultCode);
        if (103000 != resultCode) {
            handleResultCode(resultCode);
            return;
        }

        String authHeader = (String)params.get("Query-Result");
        Map m = parseAuthHeader(authHeader);

        for (String key : (Set<String>) m.keySet()) {
            String val = (String)m.get(key);
            SsoHelper.logInfo("name :" + key);

            if ("appPassword".equals(key))
                if (!(TextUtils.isEmpty(val))) {
                    CryptoUtil.init(this.context);
                    String decVal = CryptoUtil.decrypt(val);
                    if (TextUtils.isEmpty(decVal)) {
                        SsoHelper.logError(
                                "decrypt sip password failed");
                        spsw = val;
                    } else {
                        spsw = decVal;
                        break;
                    }

                    break;
                }
                else {
                    spsw = "";
                    break;
                }
        }
        if (TextUtils.isEmpty(spsw)) {
            handleResultCode(102209);
            return;
        }
        if (this.callback != null) {
            Bundle result = new Bundle();
            result.putInt("resultCode", 103000);
            result.putString("password", spsw);
            this.callback.onResult(result);
        }
    }

    @Override
    protected final boolean verifyResponse(String passid, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac)
    {
        return false;
    }
}
