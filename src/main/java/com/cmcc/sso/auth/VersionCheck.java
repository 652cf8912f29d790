/*
 * Builds the "NV" upgrade check, which sends the current version, CPU ABI and "android". Only
 * resultCode 103000 goes on. upgrade_info is then checked against upgrade_signature with
 * CryptoUtil.verify, stored under "upgrade_info", parsed, and delivered through deliverResult with
 * resultCode 102000. A missing resultCode maps to 102222, and any other code is handed to
 * handleResultCode as-is. A failed signature check, an empty filedir or unparseable JSON each give
 * 102299.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.env.AppEnvironment;
import com.cmcc.sso.env.ServerUrls;
import com.cmcc.sso.net.AppInfoStore;
import com.cmcc.sso.net.CryptoUtil;

public final class VersionCheck extends AuthRequest {
    
    public VersionCheck(Context context, String signature) {
        super(context, "NV", ServerUrls.getUpgradeUrl(context), "query");
    }

    @Override
    protected boolean verifyResponse(String passid, String nonce, 
            long lifetime, String btid, long sqn, String authHeader,
            String mac) {
       return false;
    }

    @Override
    protected void buildParams() {
        this.params.put("curVersion", AppEnvironment.getVersion());
        this.params.put("devArch", SsoHelper.getCpuAbi());
        this.params.put("os", "android");
    }

    @Override
    protected void onResponse(Map responseData) {
        int resultCode;
        if (!responseData.containsKey("resultCode")) {
            resultCode = 102222;
            handleResultCode(resultCode);  
        } else {           
            resultCode = Integer.parseInt((String) responseData.get("resultCode"));
            SsoHelper.logInfo("resultCode=" + resultCode);
            
            if (103000 != resultCode) {
                handleResultCode(resultCode);
                return;
            }
            
            String signResponse = (String) responseData.get("upgrade_info");
            String upgradeSignature = (String) responseData.get("upgrade_signature");
            
            // Verify data
            CryptoUtil.init(context);
            // The signature covers the raw upgrade_info text, checked before anything is stored or
            // parsed.
            boolean verifyResult = CryptoUtil.verify(signResponse.getBytes(), upgradeSignature);
            if (!verifyResult) {
                resultCode = 102299;
                handleResultCode(resultCode);
                return;
            }
            
            // Stored before the JSON is parsed, so the verified text is kept even when the later
            // steps fail with 102299.
            AppInfoStore.putString(this.context, "upgrade_info", signResponse);
            
            Bundle data = new Bundle();
            try {
                JSONObject json = new JSONObject(signResponse);
                // filedir is decrypted and then encrypted again, so the delivered path is in
                // encrypted form. An empty result is rejected.
                String path = CryptoUtil.encrypt(CryptoUtil.decrypt(json.optString("filedir")));
                if (TextUtils.isEmpty(path)) {
                    resultCode = 102299;
                    handleResultCode(resultCode);
                    return;
                }
                resultCode = 102000;
            
                data.putInt("resultCode", resultCode);
                data.putString("new_version", json.optString("new_version"));
                // new_url is delivered decrypted, while new_version, new_hash and timestamp pass
                // through unchanged.
                data.putString("new_url", CryptoUtil.decrypt(json.optString("new_url")));
                data.putString("new_hash", json.optString("new_hash"));
                data.putString("timestamp", json.optString("timestamp"));
                data.putString("filedir", path);
                
                deliverResult(data);
            } catch (JSONException e) {
                resultCode = 102299;
                handleResultCode(resultCode);
                return;
            }
        }
    }
}
