/*
 * Keeps the logged-in users as one JSON array string under the "username" key in AppInfoStore,
 * with per-passid btid records and expiry times beside it, and answers login-type, passid,
 * master-user and btid queries from that store. Lookups go through findValidUser and isLoginValid.
 * These accept an entry only while KeyHandlerNative still finds a ks for its passid, and they
 * delete the entry otherwise, so a read can shrink the stored list. Btid records are keyed by
 * passid (see btidKey), so a user must still be in the list when its btid is written. switchUser
 * and clearAllUsers therefore reset btids before they drop entries. The static gbaEnabled flag is
 * shared state read by getLoginType and set by disableGba and enableGba.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cmcc.proxy.GbaServiceManager;
import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.net.AppInfoStore;
import com.cmcc.sso.net.SimHelper;

/**
 * 登录管理类，保存登录成功的用户信息列表，提供查询身份信息的接口。
 * 只有本地仍能读到对应ks的用户信息才被认为有效。
 */
public final class AuthHelper {
    //gba接口是否可用的标识
    private static boolean gbaEnabled = true;
    
    // 用户信息结构示例：
    // {
    //     "username": "",
    //     "passid": "",
    //     "isMasterPhone": true/false,
    //     "simId": 0/1/2...,
    //     "logintype": "gba"/"wap"/"datasms"/"mannal"
    // }

    /**
     * 获取auth登录方式
     * 
     * 不触发认证协议，仅根据连接信息计算登录方式；
     * 如果判断返回“disabled”,说明网络可能不可用，需要您判断是否需要去开启网络连接。
     * 
     * @param context application context
     * @return "gba"登录方式说明可以尝试gba登录；
     *         "wap"登录方式说明可以尝试wap网关登录；
     *         "datasms"登录方式说明可以尝试数据短信登录；
     *         "mannal"登录方式说明需要手工输入帐号；
     *         "disabled"登录方式说明网络可能不可用，需要您判断是否需要去开启网络连接。
     */
    public static String getLoginType(Context context) {
        String loginType = null;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // 1：无网络；3：移动网络、带extrainfo且判断为wap；2：其他网络
        int networkType = 1;
        // A mobile connection counts as wap (3) only when it has non-empty extra info and
        // SimHelper reports a CMCC SIM. Any other available connection of any type is 2.
        if (info != null && info.isAvailable()) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE
                    && !TextUtils.isEmpty(info.getExtraInfo())
                    && new SimHelper(context).isCmccSim()) {
                networkType = 3;
            } else {
                networkType = 2;
            }
        }
        
        // The order of checks decides ties. No network always gives "disabled". Next, gba wins
        // whenever the flag is set and bindGbaService returns true, so a wap connection with a
        // bound gba service yields "gba", not "wap". Only after that are wap, datasms and finally
        // "mannal" tried.
        if (1 == networkType) {
            SsoHelper.logInfo("network disabled.");
            loginType = "disabled";
        } else if (gbaEnabled && GbaServiceManager.bindGbaService(context)) {
            SsoHelper.logInfo("gba type.");
            loginType = "gba";
        } else if (3 == networkType) {
            SsoHelper.logInfo("wap type.");
            loginType = "wap";
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
            
            // datasms needs both a ready SIM and a SimHelper slot other than -1. If either check
            // fails, control falls through to "mannal".
            boolean dataSmsEnabled = (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
            if (dataSmsEnabled) {
                SimHelper simHelper = new SimHelper(context);
                if (simHelper.getSimSlot() != -1) {
                    SsoHelper.logInfo("smshttp type.");
                    loginType = "datasms";
                    return loginType;
                }
            }
            SsoHelper.logInfo("UP type.");
            loginType = "mannal";
        }
        return loginType;
    }
    
    /**
     * True for every value except "mannal", including null and "disabled".
     */
    public static boolean isNotManual(String loginType) {
        return (!"mannal".equals(loginType));
    }

    /**
     * 根据用户名获取passid
     * @param context 调用组件的context，如application 或者 activity 等
     * @param username 用户登录的帐号
     * @return passid，登录用户的唯一识别id
     */
    public static String getPassid(Context context, String username) {
        // Returns null when no valid entry has this username. An entry without a passid field
        // gives "" through optString. The lookup may also delete a matching entry whose ks is
        // gone.
        String passid = null;
        JSONObject userInfo = findValidUser(context, username);
        if (userInfo != null) {
            SsoHelper.logDebug("USER INFO: " + userInfo.toString());
            passid = userInfo.optString("passid");
        }
        return passid;
    }

    /**
     * 禁用gba接口，之后的登录方式判断不再返回gba。
     */
    public static void disableGba() {
        SsoHelper.logInfo("disable gba!");
        // Only the static flag changes, and nothing here stores it. Later getLoginType calls skip
        // gba until enableGba sets the flag again.
        gbaEnabled = false;
    }

    /**
     * 启用gba接口
     * @param context 调用组件的context，如application 或者 activity 等
     */
    public static void enableGba(Context context) {
        SsoHelper.logInfo("enable gba!");
        gbaEnabled = true;
        // Besides setting the flag, binds the gba service at once instead of waiting for the next
        // getLoginType call.
        GbaServiceManager.bindGbaService(context);
    }
    
    /**
     * 更新btid信息；慎重使用，可能会造成认证的混乱。
     */
    public static void refreshBtid(Context context, String username, long expTime) {
        //master用户的btid以null用户名保存
        if (AuthHelper.isMasterUser(context, username)) {
            // A null username has no list entry, so getPassid returns null and btidKey falls back
            // to its fixed key. The master btid therefore always lives under
            // "BTID_auto______login______accout______btid______key". The btid text is kept, and
            // only the part after the separator is replaced by expTime.
            storeBtid(context, null, getBtid(context, null), expTime);
        } else {
            storeBtid(context, username, getBtid(context, username), expTime);
        }
        
        //以passid为key保存过期时间
        AppInfoStore.putLong(context, getPassid(context, username), expTime);
    }

    /**
     * 更新btid,调用者需要防止空指针异常，仅在特殊场景调用！！！有导致认证混乱
     * @param context 调用组件的context，如application 或者 activity 等
     * @param username 用户名；如果刷新的是master的btid，可传null。
     * @param btid 临时id，btid是鉴权协议确定通信方的唯一id。
     * @param expTime 本次会话过期的时间
     */
    public static void storeBtid(Context context, String username, String btid, long expTime) {
        // Stored as "btid______expTime". getBtid returns the part before the last separator and
        // getSqn the part after it. For btid "abc" and expTime 3600 the value is "abc______3600",
        // so getBtid gives "abc" and getSqn gives "3600".
        String key = btidKey(getPassid(context, username));
        AppInfoStore.putString(context, key, btid + "______" + expTime);
    }

    /**
     * 保存登录成功的用户信息
     * @param context 调用组件的context，如application 或者 activity 等
     * @param username 用户登录的帐号
     * @param passid 登录用户的唯一识别id
     * @param isMasterPhone 是否主机用户
     * @param simId sim卡标识
     * @param loginType 登录方式：gba、wap、datasms、mannal
     */
    public static void saveUserInfo(Context context, String username, String passid,
            boolean isMasterPhone, int simId, String loginType) {
        // There are three paths. An empty store becomes a one-element array. A username missing
        // from the raw text is appended. A username already present updates every entry with that
        // exact username in place, keeping the array order. A JSONException is printed and the
        // write that failed is skipped.
        try {
            String userStore = AppInfoStore.getString(context, "username", null);
            if (TextUtils.isEmpty(userStore)) {
                // create the user info
                JSONObject userInfo = new JSONObject();
                userInfo.put("username", username);
                userInfo.put("passid", passid);
                userInfo.put("isMasterPhone", isMasterPhone);
                userInfo.put("simId", simId);
                userInfo.put("logintype", loginType);
                JSONArray userArray = new JSONArray();
                userArray.put(userInfo);
                SsoHelper.logDebug("AFTER UPDATE USER INFO: " + userArray.toString());
                AppInfoStore.putString(context, "username", userArray.toString());
            } else {
                // The presence test searches the raw stored text for the whole username field.
                if (userStore.indexOf("\"username\":" + JSONObject.quote(username)) == -1) {
                    JSONArray oldUserArray = new JSONArray(userStore);
                    // add the user info
                    JSONObject userInfo = new JSONObject();
                    userInfo.put("username", username);
                    userInfo.put("passid", passid);
                    userInfo.put("isMasterPhone", isMasterPhone);
                    userInfo.put("simId", simId);
                    userInfo.put("logintype", loginType);
                    oldUserArray.put(userInfo);
                    SsoHelper.logDebug("AFTER UPDATE USER INFO: " + oldUserArray.toString());
                    AppInfoStore.putString(context, "username", oldUserArray.toString());
                } else {
                    // All five fields are overwritten for each match, so a later save fully
                    // replaces the earlier values, master flag included.
                    JSONArray oldUserArray = new JSONArray(userStore);
                    SsoHelper.logDebug("BEFORE UPDATE USER INFO: " + oldUserArray.toString());
                    for (int i = 0; i < oldUserArray.length(); i++) {
                        JSONObject userInfo = oldUserArray.getJSONObject(i);
                        if (username.equals(userInfo.optString("username"))) {
                            //update the user info
                            userInfo.put("username", username);
                            userInfo.put("passid", passid);
                            userInfo.put("isMasterPhone", isMasterPhone);
                            userInfo.put("simId", simId);
                            userInfo.put("logintype", loginType);
                        }
                    }
                    SsoHelper.logDebug("AFTER UPDATE USER INFO: " + oldUserArray.toString());
                    AppInfoStore.putString(context, "username", oldUserArray.toString());
                }
            }
            
            //处理master标志
            if (isMasterPhone) {
                // Re-reads the list just written so that the master pass also covers the entry
                // added or updated above. Every entry with a different username loses
                // isMasterPhone.
                String userStr = AppInfoStore.getString(context, "username", null);
                JSONArray userArray = null;
                if (!TextUtils.isEmpty(userStr)) {
                    userArray = new JSONArray(userStr);
                }
                if (userArray != null && userArray.length() > 0) {
                    for (int i = 0; i < userArray.length(); i++) {
                        JSONObject userInfo = userArray.getJSONObject(i);
                        if (!username.equals(userInfo.optString("username"))) {
                            //update the user info
                            userInfo.put("isMasterPhone", false);
                        }
                    }
                }
                //保存更新后的master标志
                AppInfoStore.putString(context, "username", userArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Valid only when findKsName returns non-null for the passid. Otherwise every stored entry
     * with that passid is removed as a side effect. A null userInfo returns false and leaves
     * storage alone.
     */
    private static boolean isLoginValid(Context context, JSONObject userInfo) {
        boolean isValid = false;
        if (userInfo != null) {
            String passid = userInfo.optString("passid");
            String protectedKs = KeyHandlerNative.findKsName(context, passid);
            if (protectedKs != null) {
                isValid = true;
            } else {
                removeUserByPassid(context, userInfo.optString("passid"));
            }
        }
        return isValid;
    }
    
    /**
     * 获取用户列表
     * @return 格式：[{  "username": "",  "passid": "", ...}, {  "username": "",  "passid": "", ...}]
     */
    public static String getUserList(Context context) {
        // Returns the raw stored string without validity checks. It can be null, or "" after
        // removals or clearAllUsers.
        return AppInfoStore.getString(context, "username", null);
    }

    /**
     * 根据passid获取用户名
     * @param context 调用组件的context，如application 或者 activity 等
     * @return 该用户passid对应的用户名
     */
    public static String getUsernameByPassid(Context context, String passid) {
        String username = null;
        try {
            String userStore = AppInfoStore.getString(context, "username", null);
            if (!TextUtils.isEmpty(userStore)) {
                JSONArray userArray = new JSONArray(userStore);
                for (int i = 0; i < userArray.length(); i++) {
                    JSONObject userInfo = userArray.getJSONObject(i);
                    // Picks the first entry with this passid that still has a ks. The loop walks
                    // the array parsed before any removal, so the index stays stable even if
                    // isLoginValid deletes entries from storage.
                    if (userInfo.optString("passid").equals(passid) && isLoginValid(context, userInfo)) {
                        username = userInfo.optString("username");
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return username;
    }
    
    /**
     * 获取Master手机用户
     * @param context 调用组件的context，如application 或者 activity 等
     * @return 返回主机用户，没有则返回null
     */
    public static JSONObject getMasterUser(Context context) {
        JSONObject masterUser = null;
        try {
            String userStore = AppInfoStore.getString(context, "username", null);
            if (TextUtils.isEmpty(userStore)) {
                // no user info
                return masterUser;
            } else {
                JSONArray userArray = new JSONArray(userStore);
                for (int i = 0; i < userArray.length(); i++) {
                    JSONObject userInfo = userArray.getJSONObject(i);
                    // Picks the first entry flagged as master that is still valid. A flagged entry
                    // without a ks is removed from storage, and the scan moves on.
                    if (userInfo.optBoolean("isMasterPhone", false) && isLoginValid(context, userInfo)) {
                        masterUser = userInfo;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return masterUser;
    }

    /**
     * 设置最后处理成功的用户名
     * @param context 调用组件的context，如application 或者 activity 等
     * @param username 用户登录的帐号
     */
    public static void setLastUsername(Context context, String username) {
        // Read back by getLastUser and switchUser. The empty string is used elsewhere to mean no
        // last user.
        AppInfoStore.putString(context, "lastusername", username);
    }
    
    /**
     * 获取BTID过期时间
     * @param context 调用组件的context，如application 或者 activity 等
     * @param username 用户登录的帐号
     * @return BTID过期时间
     */
    public static long getBtidTime(Context context, String username) {
        // Reads the expiry written by refreshBtid under the passid key. Returns 0 when nothing is
        // stored.
        return AppInfoStore.getLong(context, getPassid(context, username), 0L);
    }

    /**
     * 获取最后处理成功的用户（当前）
     * @param context 调用组件的context，如application 或者 activity 等
     * @return  用户信息
     */
    public static JSONObject getLastUser(Context context) {
        JSONObject userInfo = null;
        try {
            String usernames = AppInfoStore.getString(context, "username", null);
            // With no users stored, a leftover lastusername is cleared so it cannot point at a
            // removed account.
            if (TextUtils.isEmpty(usernames)) {
                // clear the lastusername
                AppInfoStore.putString(context, "lastusername", "");
                return userInfo;
            } else {
                String lastUsername = AppInfoStore.getString(context, "lastusername", null);
                if (!TextUtils.isEmpty(lastUsername)) {
                    userInfo = findValidUser(context, lastUsername);
                }
                // Falls back to the first entry of the array read above when lastusername is unset
                // or no longer valid.
                if (userInfo == null) {
                    userInfo = new JSONArray(usernames).getJSONObject(0);
                }
            }
            // The fallback entry is checked too. If it has no ks, it is removed and null is
            // returned.
            if (!isLoginValid(context, userInfo)) {
                userInfo = null;
            }           
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    /**
     * 清空用户信息
     * @param context 调用组件的context，如application 或者 activity 等
     */
    public static void clearAllUsers(Context context) {
        try {
            String usernames = AppInfoStore.getString(context, "username", null);
            if (TextUtils.isEmpty(usernames)) {
                return;
            } else {
                JSONArray usernamesArray = new JSONArray(usernames);
                // Btid expiries are reset to 0 while the list still exists, because each btid key
                // needs the passid from that list. Emptying the list first would send every reset
                // to the fixed no-passid key.
                for (int i = 0; i < usernamesArray.length(); i++) {
                    JSONObject username = usernamesArray.getJSONObject(i);                   
                    refreshBtid(context, username.optString("username"), 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        AppInfoStore.putString(context, "lastusername", "");
        AppInfoStore.putString(context, "username", "");

        // Runs only after both stored keys are emptied.
        KeyHandlerNative.initNative();
    }
    
    public static boolean isMasterUser(Context context, String username) {
        JSONObject master = getMasterUser(context);
        // False when there is no valid master entry or username is null.
        return master != null && username != null && username.equals(master.optString("username"));
    }

    /**
     * 切换用户
     * @param context 调用组件的context，如application 或者 activity 等
     * @param username 要移除的用户的passid
     */
    public static void switchUser(Context context, String username) {
        // As documented, username holds a passid here. If a logged-in entry matches, its username
        // is the target. If nothing matched, or the matched user was the last user, lastusername
        // is used and cleared. An empty argument removes nothing and targets lastusername.
        String passid = username;
        String lastUsername = AppInfoStore.getString(context, "lastusername", "");
        if (!TextUtils.isEmpty(username)) {
            username = getUsernameByPassid(context, passid);
            if (TextUtils.isEmpty(username) || username.equals(lastUsername)) {
                username = lastUsername;
                AppInfoStore.putString(context, "lastusername", "");
            }
        } else {
            username = lastUsername;
        }
        
        // The chosen user's btid gets expiry 0 and its ks is deleted while its entry still
        // gives the passid; then the entry is removed.
        if (!TextUtils.isEmpty(username)) {
            refreshBtid(context, username, 0);
            KeyHandlerNative.deleteKs(context, username);
        }
        if (!TextUtils.isEmpty(passid)) {
            // remove the user info;
            removeUserByPassid(context, passid);
        }
    }
    
    /**
     * 获取btid，调用者需要防止空指针异常
     * @param context 调用组件的context，如application 或者 activity 等
     * @param username 用户登录的帐号
     * @return 填充请求参数需要的btid
     */
    public static String getBtid(Context context, String username) {
        String btid = null;
        String btidAndExp = getRawBtid(context, username);
        SsoHelper.logDebug("read btid， uname " + username + " " + btidAndExp);
            
        // The separator must sit after index 0 (> 0), so a value that starts with it yields null.
        // Splitting at the last separator keeps any "______" inside the btid.
        if (btidAndExp != null && btidAndExp.lastIndexOf("______") > 0) {
            btid = btidAndExp.substring(0, btidAndExp.lastIndexOf("______"));
        }
    
        return btid;
    }
    
    /**
     * 获取sqn，调用者需要防止空指针异常
     * @param context 调用组件的context，如application 或者 activity 等
     * @param username 用户登录的帐号
     * @return 填充请求参数需要的sqn
     */
    public static String getSqn(Context context, String username) {
        String sqn = null;
        String btidAndExp = getRawBtid(context, username);
        SsoHelper.logDebug("read sqn, uname " + username + " " + btidAndExp);
            
        if (btidAndExp != null && btidAndExp.lastIndexOf("______") > 0) {
            // The 6 skips the separator's own length. For "abc______3600", lastIndexOf gives 3,
            // and the substring starts at 9, giving "3600".
            sqn = btidAndExp.substring(btidAndExp.lastIndexOf("______") + 6);
        }

        return sqn;
    }
    
    private static String btidKey(String passid) {
        // Every null or empty passid maps to the one fixed key. The master btid and any user
        // without a passid share it.
        return TextUtils.isEmpty(passid) ?
                "BTID_" + "auto______login______accout______btid______key" : "BTID_" + passid;
    }
    
    /*
     * 读取保存的“btid______附加值”组合串，调用者需要防止空指针异常
     */
    private static String getRawBtid(Context context, String username) {
        // Returns null when no record exists under the derived key.
        String key = btidKey(getPassid(context, username));
        return AppInfoStore.getString(context, key, null);
    }

    public static JSONObject findValidUser(Context context, String username) {
        try {
            String usernames = AppInfoStore.getString(context, "username", null);
            if (!TextUtils.isEmpty(usernames)) {
                JSONArray usernamesArray = new JSONArray(usernames);
                for (int i = 0; i < usernamesArray.length(); i++) {
                    JSONObject userInfo = usernamesArray.getJSONObject(i);
                    // An exact username match is required, so null never matches. A match without
                    // a ks is removed, and the search continues to later entries.
                    if (userInfo.optString("username").equals(username) && 
                            isLoginValid(context, userInfo)) {
                        return userInfo;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static String removeUserByPassid(Context context, String passid) {
        String username = null;
        try {
            String usernames = AppInfoStore.getString(context, "username", null);
            // A raw substring test skips parsing when the passid text does not occur at all. The
            // loop then drops every entry whose passid equals it exactly.
            if (!TextUtils.isEmpty(usernames) && usernames.indexOf(passid) != -1) {
                JSONArray newUsernames = new JSONArray();
                JSONArray oldUsernames =  new JSONArray(usernames);
                for (int i = 0; i < oldUsernames.length(); i++) {
                    JSONObject userInfo = oldUsernames.getJSONObject(i);
                    if (passid.equals(userInfo.optString("passid"))) {
                        username = userInfo.optString("username");
                    } else {
                        newUsernames.put(userInfo);
                    }
                }
                // An empty result is stored as "" rather than "[]", so the TextUtils.isEmpty
                // checks elsewhere read it as no users.
                String newUsernamesStr = "";
                if (newUsernames.length() > 0) {
                    newUsernamesStr = newUsernames.toString();
                }
                AppInfoStore.putString(context, "username", newUsernamesStr);
                SsoHelper.logInfo(newUsernamesStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return username;
    }
}
