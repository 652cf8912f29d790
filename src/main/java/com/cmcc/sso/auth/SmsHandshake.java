/*
 * Performs the "HS" data-SMS handshake. The constructor makes a hashed rand. execute first sends
 * rand by data SMS on port 2000 to the number from ServerUrls.getSecondaryUrl. Only if that send
 * succeeds does it run the inherited HTTP request, with rand encrypted in the params. If the send
 * fails, the callback gets resultCode 102208 and no request is made. verifyResponse passes rand
 * and the server's values to KeyHandlerNative.verifyHashed, and onResponse hands the reply to
 * handleKsResponse.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.Map;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.env.ServerUrls;
import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.net.CryptoUtil;

/**
 * 数据短信鉴权请求
 * 
 */
public final class SmsHandshake extends AuthRequest {
    private static final short SmsPort = 2000; // 短信端口2000
    private static final String SmsPdu = "[示例身份服务]";
    private static final SecureRandom RANDOM = new SecureRandom();
    
    private String rand;
    private String isSipApp;

    public SmsHandshake(Context context, String isSipApp, String signature) {
        super(context, "HS", signature);
        this.isSipApp = isSipApp;
        // rand mixes a SecureRandom long with the Android id and is then hashed. The same value
        // goes out by SMS and, encrypted, in the HTTP request.
        this.rand = Long.toString(RANDOM.nextLong()) + SsoHelper.getAndroidId(context);
        this.rand = CodecUtil.hash(this.rand);
    }

    @Override
    protected boolean verifyResponse(String passid, String nonce, 
            long lifetime, String btid, long sqn, String authHeader,
            String mac) {
        boolean ret = false;
        // An empty nonce fails before verifyHashed is called.
        if (TextUtils.isEmpty(nonce)) {
            SsoHelper.logInfo("nonce is null");
            ret = false;
            return ret;
        }
        
        ret = KeyHandlerNative.verifyHashed(
                    this.context, passid, nonce, this.rand, 
                    lifetime, btid, sqn, authHeader, mac);
        
        return ret;
    }

    private  boolean sendRandSms() {
        boolean ret = true;
        try {
            SsoHelper.logInfo(" smshttp sendDataSMS, " + Thread.currentThread().getName());
            // 通过数据短信发送rand
            SmsManager smg = SmsManager.getDefault();
            // The payload is byte 0x30, then the rand bytes, then the first 20 bytes of SmsPdu.
            // aimContent is used only for its length of 20. For a 40-byte rand, the array holds 61
            // bytes.
            byte[] headContent = this.rand.getBytes();
            byte[] aimContent = new byte[20];
            byte[] randContent = new byte[20 + headContent.length +1];
            randContent[0] = 0x30;
            System.arraycopy(headContent, 0, randContent, 1, headContent.length);
            byte[] smsContent = SmsPdu.getBytes();
            System.arraycopy(smsContent, 0, randContent, headContent.length + 1, aimContent.length);
            
            String aimNumber = ServerUrls.getSecondaryUrl(context);
            smg.sendDataMessage(aimNumber, null, SmsPort, randContent, null, null);
            SsoHelper.logInfo("des address :"+ aimNumber + ", data content:"
                    + new String(randContent));
            
            ret = true;
        } catch (Exception ex) {
            // Any exception above ends here, whether from the array copy or from sendDataMessage
            // (for example, a missing SMS permission), and the method returns false.
            ret = false;
            SsoHelper.logWarn("send data message failed, privilidge is not granted.");
        }
       
        return ret;
    }

    @Override
    protected void buildParams() {
        CryptoUtil.init(context);
        // rand is sent encrypted only.
        this.params.put("encckek", CryptoUtil.encrypt(this.rand));
        this.params.put("isSipApp", this.isSipApp);
    }
    
    @Override
    public void execute(AuthCallback callback) {
        // The SMS must go out before the HTTP request, so that the rand carried by SMS and the
        // encrypted rand in the request refer to one handshake.
        boolean result = sendRandSms();
        if (!result) {
            if (callback != null) {
                Bundle data = new Bundle();
                data.putInt("resultCode", 102208);
                callback.onResult(data);
            }
        } else {
            super.execute(callback);
        }
    }

    @Override
    protected void onResponse(Map responseData) {
        handleKsResponse(responseData);
    }
}
