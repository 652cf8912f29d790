/*
 * Builds the "UP" password login. The constructor encrypts the password and makes a hashed random
 * client nonce. buildParams sends the username, the encrypted nonce and the encrypted password.
 * verifyResponse hashes username, realm string and plain password into ha1 and passes it, with the
 * server's values, to KeyHandlerNative.generateKsByPassword. onResponse hands the reply to the
 * inherited handleKsResponse.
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
 * 密码认证类
 * 
 */
public final class PasswordLogin extends AuthRequest {
    private static final SecureRandom RANDOM = new SecureRandom();
    private String password;
    private String encPassword;
    //客户端随机数
    private String cnonce;  
    private String isSipApp;

    public PasswordLogin(
            Context context, String username, String password, String isSipApp, String signature) {
        super(context, "UP", signature);
        this.userName = username;
        this.password = password;
        CryptoUtil.init(context);
        this.encPassword = CryptoUtil.encrypt(password);
        // cnonce is fixed for the life of the instance, so the value encrypted in buildParams is
        // the same one later fed to generateKsByPassword.
        this.cnonce = CodecUtil.hash(Long.toString(RANDOM.nextLong()));
        this.isSipApp = isSipApp;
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
        
        // For user "a" and password "p", the hashed text is "a:idmp.sso.example:p".
        String ha1 = this.userName + ":idmp.sso.example:" + this.password;
        ha1 = CodecUtil.hash(ha1);
        SsoHelper.logInfo("result : " +"nonce="+nonce+",cnonce="+cnonce+",btid="+
                btid+",mac="+mac+",kslifetime="+lifetime+",sqn="+sqn);
        ret = KeyHandlerNative.generateKsByPassword(
                    context, passid, ha1, nonce, 
                    cnonce, lifetime, btid, sqn, authHeader, mac);
        
        return ret;
    }

    @Override
    protected void buildParams() { 
        this.params.put("username", this.userName);
        CryptoUtil.init(context);
        this.params.put("enccnonce", CryptoUtil.encrypt(this.cnonce));
        this.params.put("encpasswd", this.encPassword);
        this.params.put("isSipApp", this.isSipApp);
    }

    @Override
    protected void onResponse(Map responseData) {
        handleKsResponse(responseData);
    }
}
