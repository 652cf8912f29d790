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
        // Each request gets a fresh client nonce, hashed before use.
        this.cnonce = CodecUtil.hash(Long.toString(RANDOM.nextLong()));
    }

    @Override
    protected boolean verifyResponse(String mobile, String hash, 
            long expTime, String tmpId, long sN, String ksLabel,
            String securityPara) {
        boolean ret = false;
        // An empty server nonce fails at once, without calling native code.
        if (TextUtils.isEmpty(hash)) {
            SsoHelper.logInfo("nonce is null");
            ret = false;
            return ret;
        }
        
        // Same ha1 scheme as password login, with the verification code in place of the password.
        String ha1 = this.userName + ":idmp.sso.example:" + this.verificationCode;
        ha1 = CodecUtil.hash(ha1);
        SsoHelper.logInfo("result : " +"nonce="+hash+",cnonce="+cnonce+",btid="+
                tmpId+",mac="+securityPara+",kslifetime="+expTime);
        ret = KeyHandlerNative.verifyHashedAlt(
                    context, mobile, ha1, hash, 
                    cnonce, expTime, tmpId, sN, ksLabel, securityPara);
        
        return ret;
    }

    @Override
    protected void buildParams() { 
        this.params.put("username", this.userName);
        // The verification code itself is sent as is; only the cnonce is encrypted.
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
