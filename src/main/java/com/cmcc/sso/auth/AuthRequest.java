package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.env.AppEnvironment;
import com.cmcc.sso.env.ServerUrls;
import com.cmcc.sso.net.AppInfoStore;
import com.cmcc.sso.net.Base64Codec;
import com.cmcc.sso.net.CryptoUtil;
import com.cmcc.sso.net.HttpRequest;
import com.cmcc.sso.net.ResponseListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class AuthRequest
{
    protected Context context = null;
    private String authType = null;
    protected String userName = null;
    protected Map params = new HashMap();
    protected AuthCallback callback = null;
    private String url = null;
    private String authHeaderName = "Authorization";
    private String requestHeader = null;
    private String appId = null;
    private boolean triedDomain = false;
    private boolean triedIp = false;
    private ResponseListener responseHandler = new AuthResponseHandler(this);

    public AuthRequest(Context context, String authType, String url, String authHeaderName) {
        this.url = ServerUrls.getAuthRequestUrl(context);
        this.context = context;
        this.authType = authType;
        this.url = url;
        this.authHeaderName = authHeaderName;
    }

    public AuthRequest(Context context, String authType, String appId) {
        this.url = ServerUrls.getAuthRequestUrl(context);
        this.context = context;
        this.authType = authType;
        this.appId = appId;
    }

    protected abstract void buildParams();

    protected abstract void onResponse(Map params);

    protected abstract boolean verifyResponse(String passid, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac);

    // Parses a header of the form: <scheme> key1="value1",key2="value2",...
    protected static Map parseAuthHeader(String header)
    {
        if (TextUtils.isEmpty(header)) return null;
        Map map = null;
        String sHeader = header.substring(header.indexOf(" ") + 1);
        if (!(TextUtils.isEmpty(sHeader))) {
            String spliter = ",";
            if ((!(TextUtils.isEmpty(sHeader))) && (!(TextUtils.isEmpty(spliter)))) {
                map = new HashMap();
                String[] pair = sHeader.split(spliter);
                for (String field : pair)
                {
                    if (!field.contains("=")) {
                        continue;
                    }
                    int idx = field.indexOf("=\"");
                    if (idx > 0) {
                        String key = field.substring(0, idx);
                        String value = field.substring(idx + 2);
                        if (!(TextUtils.isEmpty(value))) {
                            value = value.replace("\"", "");
                        }
                        map.put(key, value);
                    }
                }
            }
        }
        return map;
    }

    private JSONObject buildDeviceInfo() {
        JSONObject object = new JSONObject();
        try {
            object.put("os", "AndroidV" + Build.VERSION.SDK_INT);
            object.put("dev_model", "" + Build.MODEL);
            object.put("cpuid", "" + SsoHelper.readCpuSerial());
            object.put("imei", "" + SsoHelper.getImei(this.context));
            object.put("dev_mac", "" + SsoHelper.readWlanMac());
            object.put("sim_num", "" + SsoHelper.getIccid(this.context));
            object.put("cell_id", "" + SsoHelper.getCellId(this.context));
            object.put("lac", "" + SsoHelper.getLac(this.context));
            object.put("mnc", "" + SsoHelper.getMnc(this.context));
            object.put("wifi_mac", "" + SsoHelper.getWifiBssid(this.context));

            object.put("wifi_ssid", Base64Codec.encode(("" + SsoHelper.getWifiSsid(this.context)).getBytes()));
            object.put("loc_info", "" + SsoHelper.getLocationJson(this.context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    // On network failures, retries once with the alternate server address before reporting the result.
    protected final void handleResultCode(int resultCode) {
        if ((resultCode == 102102) || (resultCode == 102221) || 
                (resultCode == 102222)) {
            SsoHelper.logWarn("access " + this.url + " failed, 102102");
            if ((this.authType.equals("WP")) && 
                    (!(this.url.contains(":8080")))) {
                SsoHelper.logWarn("contoso wp request failed, trying to use 8080");
                ServerUrls.disableCaixun(this.context);
                this.url = ServerUrls.getAuthRequestUrl(this.context);
                execute(this.callback);
                return;
            }
            boolean useIp = 
                    AppInfoStore.getBoolean(this.context, "SP_USE_IP", false);
            if ((useIp) || (this.triedIp) || 
                    (this.authType.equals("WP"))) {
                if ((useIp) && (!(this.triedDomain))) {
                    SsoHelper.logDebug("trying to use domain address");
                    this.triedDomain = true;
                    AppInfoStore.putBoolean(this.context, "SP_USE_IP", 
                            false);
                    this.url = this.url.replace("203.0.113.10", "wap.sso.example");
                    execute(this.callback);
                    return;
                }
                if ((this.triedDomain) && (this.triedIp)) {
                    SsoHelper.logDebug(
                            "reset to domain address");

                    AppInfoStore.putBoolean(this.context, 
                            "SP_USE_IP", false);
                }
            } else {
                SsoHelper.logDebug("trying to use ip address");
                this.triedIp = true;

                AppInfoStore.putBoolean(this.context, "SP_USE_IP", true);

                this.url = this.url.replace("wap.sso.example", "203.0.113.10");
                execute(this.callback);
                return;
            }
        }
        if (this.callback != null) {
            Bundle result = new Bundle();
            result.putInt("resultCode", resultCode);
            this.callback.onResult(result);
        }
    }

    protected final void deliverResult(Bundle result) {
        if (this.callback != null)
            this.callback.onResult(result);
    }

    public void execute(AuthCallback callback)
    {
        String btid = null;
        this.callback = callback;
        if (!(SsoHelper.isNetworkAvailable(this.context))) {
            handleResultCode(102101);
            return;
        }
        boolean useIp = 
                AppInfoStore.getBoolean(this.context, "SP_USE_IP", false);
        if (!(useIp))
            this.triedDomain = true;
        else {
            this.triedIp = true;
        }
        buildParams();
        if ((this.authType == null) || (this.params == null) || 
                (this.params.isEmpty())) {
            throw new RuntimeException(
                    "mUrl or mParams must not be null or empty");
        }

        StringBuilder sb = new StringBuilder();
        if (!(this.authType.equals("NV"))) {
            sb.append(this.authType + " ");
        }
        if (!(this.params.containsKey("appid"))) {
            this.params.put("appid", this.appId);
        }

        if ((this.authType.equals("WP")) || (this.authType.equals("HS")) || 
                (this.authType.equals("UP")) || 
                (this.authType.equals("DUP")) || 
                (this.authType.equals("GBA")) || 
                (this.authType.equals("QAP"))) {
            this.params.put("sipPwdEncFlag", "1");
        }

        if (("HS".equals(this.authType)) || 
                ("WP".equals(this.authType))) {
            btid = AuthHelper.getBtid(this.context, null);
        }
        else if (this.authType != null) {
            btid = AuthHelper.getBtid(this.context, this.userName);
        }
        if (btid != null) {
            this.params.put("btid", btid);
        }

        this.params.put("apptype", "3");
        this.params.put("Phone_ID", SsoHelper.getAndroidId(this.context));
        this.params.put("clientversion", "1.0");

        this.params.put("sdkversion", 
                AppEnvironment.versionName);

        for (Map.Entry entry : (Set<Map.Entry>) this.params.entrySet()) {
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            sb.append(key).append("=\"").append(value)
                    .append("\",");
        }

        this.requestHeader = sb.substring(0, sb.length() - 1);

        CryptoUtil.init(this.context);
        String signature = CryptoUtil.sign(this.requestHeader.getBytes());

        if (("WP".equals(this.authType)) && 
                (ServerUrls.shouldUseCaixun(this.context)))
            if (this.url.contains("wap.sso.example"))
                this.url = "http://www.sso.example/openapi/NorthForwardServlet";
            else if (this.url.contains("203.0.113.10")) {
                SsoHelper.logInfo("stoping trying ip request for WP...");
                handleResultCode(102221);
                return;
            }
        String rcData = "";
        Map extra = new HashMap();
        SsoHelper.logInfo("mUrl : " + this.url);
        if ((this.authType.equals("WP")) || 
                (this.authType.equals("HS")) || 
                (this.authType.equals("UP")) || 
                (this.authType.equals("DUP")) || 
                (this.authType.equals("GBA"))) {
            rcData = buildDeviceInfo().toString();
        }
        extra.put(this.authHeaderName, this.requestHeader);
        extra.put("signature", signature);
        extra.put("rcData", rcData);
        SsoHelper.logInfo(this.authHeaderName + " header built");
        SsoHelper.logInfo("signature : " + signature);
        new HttpRequest(this.url, extra, this.responseHandler).connect();
    }

    protected final void handleKsResponse(Map params) {
        if (!(params.containsKey("resultCode"))) {
            handleResultCode(102222);
            return;
        }
        int resultCode = Integer.parseInt((String)params.get("resultCode"));
        SsoHelper.logInfo("resultCode=" + resultCode);

        if (103000 != resultCode) {
            if (103203 == resultCode) {
                handleResultCode(103108);
            } else {
                handleResultCode(resultCode);
            }
            return;
        }
        String mac = (String)params.get("mac");
        if (TextUtils.isEmpty(mac)) {
            SsoHelper.logInfo("ks http response no mac info.");

            handleResultCode(103117);
            return;
        }
        String authHeader = (String)params.get("WWW-Authenticate");
        Map m = parseAuthHeader(authHeader);
        if (m == null) {
            handleResultCode(103117);
            return;
        }
        String nonce = null;
        String btid = null;
        long lifetime = 0L;
        long sqn = 0L;
        String spsw = null;
        String passid = null;
        String msisdn = null;
        String email = null;
        for (String key : (Set<String>) m.keySet()) {
            String val = (String)m.get(key);
            SsoHelper.logInfo("name :" + key);
            if ("Nonce".equals(key))
                nonce = val;
            else if ("BTID".equals(key))
                btid = val;
            else if ("lifetime".equals(key))
                lifetime = Long.parseLong(val);
            else if ("expiretime".equals(key))
                ;
            else if ("sqn".equals(key))
                sqn = Long.parseLong(val);
            else if ("username".equals(key))
                this.userName = val;
            else if ("spassword".equals(key)) {
                if (!(TextUtils.isEmpty(val))) {
                    CryptoUtil.init(this.context);
                    String decVal = CryptoUtil.decrypt(val);
                    if (TextUtils.isEmpty(decVal)) {
                        SsoHelper.logError(
                                "decrypt sip password failed");
                    } else {
                        spsw = decVal;
                        continue;
                    }
                    spsw = val;
                }
            } else if ("passid".equals(key))
                passid = val;
            else if ("msisdn".equals(key))
                msisdn = val;
            else if ("email".equals(key))
                email = val;
        }
        boolean verified = verifyResponse(passid, nonce, lifetime, btid, sqn, 
                authHeader, mac);
        if (!(verified)) {
            handleResultCode(103117);
            return;
        }

        if (("HS".equals(this.authType)) || 
                ("WP".equals(this.authType))) {
            AuthHelper.storeBtid(this.context, null, btid, sqn);
        }
        else {
            AuthHelper.storeBtid(this.context, this.userName, btid, sqn);
        }

        SsoHelper.logInfo("make ks successfully, sqn = " + sqn);
        SsoHelper.logInfo("resultCode = " + resultCode + ", uname = " + 
                this.userName + ", passid = " + passid + ", sqn = " + 
                sqn);

        if (this.callback != null) {
            Bundle result = new Bundle();
            result.putInt("resultCode", 103000);
            result.putString("username", this.userName);
            result.putLong("sqn", sqn);
            result.putString("passid", passid);
            result.putString("password", spsw);

            result.putString("msisdn", msisdn);
            result.putString("email", email);
            this.callback.onResult(result);
        }
    }

    protected final void handleSimpleResponse(Map params) {
        if (!(params.containsKey("resultCode"))) {
            handleResultCode(102222);
            return;
        }

        int resultCode = Integer.parseInt((String)params.get("resultCode"));
        SsoHelper.logInfo("resultCode=" + resultCode);
        if (103203 == resultCode)
            handleResultCode(103108);
        else
            handleResultCode(resultCode);
    }
}
