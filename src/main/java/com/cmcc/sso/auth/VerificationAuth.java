/*
 * Builds the "DUP" verification-code login. It follows the same pattern as the password login, but
 * the code is sent as-is in the params. The code also serves as the secret in ha1, which is passed
 * with a hashed random client nonce to KeyHandlerNative.generateKsByVerificationCode. onResponse
 * hands the reply to handleKsResponse.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.Map;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.net.CryptoUtil;

/**
 * 验证码鉴权
 * 
 */
public final class VerificationAuth extends AuthRequest {
    private static final SecureRandom RANDOM = new SecureRandom();
    private String verificationCode;
    private String cnonce;
    private String isSipApp;

    public VerificationAuth(Context context, String username, String verificationCode, 
            String isSipApp, String signature) {
        super(context, "DUP", signature);
        this.userName = username;
        this.verificationCode = verificationCode;
        this.isSipApp = isSipApp;
        // The nonce is fixed per instance, so the encrypted copy sent in buildParams matches the
        // one used in verifyResponse.
        this.cnonce = CodecUtil.hash(Long.toString(RANDOM.nextLong()));
    }

    @Override
    protected boolean verifyResponse(String passid, String nonce, 
            long lifetime, String btid, long sqn, String authHeader,
            String mac) {
        boolean ret = false;
        // An empty nonce fails before any ks derivation.
        if (TextUtils.isEmpty(nonce)) {
            SsoHelper.logInfo("nonce is null");
            ret = false;
            return ret;
        }
        
        // For user "a" and code "123456", the hashed text is "a:idmp.sso.example:123456".
        String ha1 = this.userName + ":idmp.sso.example:" + this.verificationCode;
        ha1 = CodecUtil.hash(ha1);
        SsoHelper.logInfo("result : " +"nonce="+nonce+",cnonce="+cnonce+",btid="+
                btid+",mac="+mac+",kslifetime="+lifetime);
        ret = KeyHandlerNative.generateKsByVerificationCode(
                    context, passid, ha1, nonce, 
                    cnonce, lifetime, btid, sqn, authHeader, mac);
        
        return ret;
    }

    @Override
    protected void buildParams() { 
        this.params.put("username", this.userName);
        // Unlike the client nonce, the verification code is put in the params without CryptoUtil
        // encryption.
        this.params.put("verificationcode", this.verificationCode);
        CryptoUtil.init(context);
        this.params.put("enccnonce", CryptoUtil.encrypt(this.cnonce));
        this.params.put("isSipApp", this.isSipApp);
    }

    @Override
    protected void onResponse(Map responseData) {
        handleKsResponse(responseData);
    }
}
