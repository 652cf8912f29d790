package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.env.ServerUrls;
import com.cmcc.sso.net.CryptoUtil;

import java.util.Map;

public final class ChangePasswordRequest extends AuthRequest
{
    private String msisdn;
    private String encOldPassword;
    private String encPassword;

    public ChangePasswordRequest(Context context, String msisdn, String oldPassword, String password, String sipUsername)
    {
        super(context, "CP", ServerUrls.getUserManageUrl(context), "UserManage");

        this.msisdn = msisdn;

        CryptoUtil.init(context);
        this.encOldPassword = CryptoUtil.encrypt(oldPassword);

        CryptoUtil.init(context);
        this.encPassword = CryptoUtil.encrypt(password);
    }

    @Override
    protected final void buildParams() {
        this.params.put("msisdn", this.msisdn);

        this.params.put("encoldpasswd", this.encOldPassword);

        this.params.put("encpasswd", this.encPassword);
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
