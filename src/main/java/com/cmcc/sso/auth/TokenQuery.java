/*
 * Builds the "LT" query to the sync-lifetime URL. It sends the btid and sqn stored for userName,
 * which AuthHelper reads from its "btid______value" record. verifyResponse always returns false.
 * onResponse passes the server's resultCode to handleResultCode, or 102222 when the reply has
 * none.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import java.util.Map;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.env.ServerUrls;

/**
 * LT 查询请求
 */
public final class TokenQuery extends AuthRequest {
    public TokenQuery(Context context, String username, String signature) {
        super(context, "LT", ServerUrls.getSynLifeTimeUrl(context), "query");
        this.userName = username;
    }

    @Override
    protected boolean verifyResponse(String passid, String nonce, 
            long lifetime, String btid, long sqn, String authHeader,
            String mac) {
       return false;
    }

    @Override
    protected void buildParams() {
        // Either value is null when no record exists for the user's passid key.
        this.params.put("btid", AuthHelper.getBtid(context, userName));
        this.params.put("sqn", AuthHelper.getSqn(context, userName));
    }

    @Override
    protected void onResponse(Map responseData) {
        int resultCode;
        if (!responseData.containsKey("resultCode")) {
            resultCode = 102222;
            handleResultCode(resultCode);  
        } else {    
            // resultCode must be a String holding an integer. Any other value throws out of
            // onResponse, from the cast or from parseInt.
            resultCode = Integer.parseInt((String) responseData.get("resultCode"));
            SsoHelper.logInfo("resultCode=" + resultCode);
            handleResultCode(resultCode);
        }
    }
}
