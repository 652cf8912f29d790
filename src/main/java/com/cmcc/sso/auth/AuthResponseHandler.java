package com.cmcc.sso.auth;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.net.ResponseListener;

import java.util.Map;

final class AuthResponseHandler
        implements ResponseListener
{
    private AuthRequest authRequest;

    AuthResponseHandler(AuthRequest request)
    {
        this.authRequest = request;
    }

    @Override
    public final void onResponse(Map response)
    {
        if (response == null) {
            SsoHelper.logInfo("response is null");
            this.authRequest.handleResultCode(102221);
        }
        else
            this.authRequest.onResponse(response);
    }
}
