/*
 * Builds the "RG" registration request to the user-management URL. The constructor encrypts the
 * password, and buildParams sends msisdn and the encrypted password, plus validcode and cert when
 * present. The reply goes to handleSimpleResponse, and verifyResponse always returns false, so no
 * ks is derived.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import com.cmcc.sso.env.ServerUrls;
import com.cmcc.sso.net.CryptoUtil;

/**
 * 注册业务流程类
 * 
 */
public final class RegisterUser extends AuthRequest {
    private String msisdn;
    private String encPassword;
    private String validCode;
    
    // 证书
    private String cert;

    public RegisterUser(Context context, String username, String password, 
            String validCode, String cert, String signature) {
        super(context, "RG", ServerUrls.getUserManageUrl(context), "UserManage");
        this.msisdn = username;
        CryptoUtil.init(context);
        this.encPassword = CryptoUtil.encrypt(password);
        this.validCode = validCode;
        this.cert = cert;
    }

    @Override
    protected boolean verifyResponse(String passid, String nonce, 
            long lifetime, String btid, long sqn, String authHeader,
            String mac) {
       return false;
    }

    @Override
    protected void buildParams() {
        this.params.put("msisdn", this.msisdn);
        this.params.put("encpasswd", this.encPassword);
        // A null or empty value leaves the key out of the request entirely instead of sending it
        // blank.
        if (!TextUtils.isEmpty(this.validCode)) {
            this.params.put("validcode", this.validCode);
        }
        if (!TextUtils.isEmpty(this.cert)) {
            this.params.put("cert", this.cert);
        }
    }

    @Override
    protected void onResponse(Map responseData) {
        handleSimpleResponse(responseData);
    }
}
