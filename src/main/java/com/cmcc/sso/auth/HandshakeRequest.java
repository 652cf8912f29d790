package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.dualsim.DualSimBase;
import com.cmcc.sso.env.ServerUrls;
import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.net.CryptoUtil;

import java.util.Map;

public final class HandshakeRequest extends AuthRequest
{
    private String rand;
    private String isSipApp;
    private DualSimBase authHandler = null;

    public HandshakeRequest(Context context, String isSipApp, String appId)
    {
        super(context, "HS", appId);

        this.isSipApp = isSipApp;

        this.rand = CodecUtil.hash(Long.toString(System.currentTimeMillis()) + 
                SsoHelper.getAndroidId(context));

        this.authHandler = SsoHelper.getAuthHandler(context);
    }

    // Sends the rand value, prefixed with '0', as a data message over the selected SIM slot.
    private boolean sendRandMessage(int activeSlot, DualSimBase authHandler)
    {
        boolean result = false;
        if (authHandler != null) {
            byte[] randData = this.rand.getBytes();
            int length = randData.length;
            byte[] data = new byte[length + 1];
            data[0] = '0';
            System.arraycopy(randData, 0, data, 1, length);
            try
            {
                String destAddr = ServerUrls.getSecondaryUrl(this.context);
                result = authHandler.sendDataMessage(destAddr, null, 
                        (short)2000, data, null, null, 
                        activeSlot == 2 ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    @Override
    protected final void buildParams()
    {
        CryptoUtil.init(this.context);
        this.params.put("encckek", CryptoUtil.encrypt(this.rand));

        this.params.put("isSipApp", this.isSipApp);
    }

    public final void executeWithKey(AuthCallback callback, int activeSlot)
    {
        boolean valid = sendRandMessage(activeSlot, this.authHandler);
        if (!(valid)) {
            Bundle bundle = new Bundle();
            bundle.putInt("resultCode", 102208);
            callback.onResult(bundle);
            return;
        }

        super.execute(callback);
    }

    @Override
    protected final void onResponse(Map map)
    {
        handleKsResponse(map);
    }

    @Override
    protected final boolean verifyResponse(String passid, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac)
    {
        boolean valid = false;
        if (TextUtils.isEmpty(nonce)) {
            SsoHelper.logInfo("nonce is null");
            valid = false;
        } else {
            valid = KeyHandlerNative.verifyHashed(this.context, 
                    passid, nonce, this.rand, lifetime, btid, sqn, 
                    authHeader, mac);
        }

        return valid;
    }
}
