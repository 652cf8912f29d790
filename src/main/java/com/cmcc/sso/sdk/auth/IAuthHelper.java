/*
 * Declares the SDK's calls: three setup calls, then requests that each answer a TokenListener with
 * one JSONObject. Most requests take appId and appKey first and the listener last.
 */
package com.cmcc.sso.sdk.auth;

import android.content.Context;

/**
 * The calls an app makes on the SDK. Each one answers its listener once with JSON.
 */
public interface IAuthHelper {
	void init(Context context);

	void setDefaultUI(boolean isDefaultUi);

	/**
	 * The example calls this to point requests at its own server and SMS port before it makes any
	 * request.
	 */
	void setConnectUrl(String connectUrl, String smsPort);

	/**
	 * The example passes null for both userName and loginType.
	 */
	void getAccessToken(String appId, String appKey, String userName, String loginType, TokenListener listener);

	/**
	 * Differs from getAccessToken by taking an int authnType and a password in place of loginType.
	 * The example passes 2 with the password set at registration.
	 */
	void getAccessTokenByCondition(String appId, String appKey, int authnType, String userName, String password, TokenListener listener);

	void getAppPassword(String appId, String appKey, String userName, String loginType, TokenListener listener);

	void getAppPasswordByCondition(String appId, String appKey, int authnType, String userName, String password, TokenListener listener);

	void getAccountList(String appId, String appKey, TokenListener listener);

	void changeAccount(String userName, TokenListener listener);

	void cleanSSO(TokenListener listener);

	void registerUser(String appId, String appKey, String userName, String password, String validCode, TokenListener listener);

	/**
	 * Same shape as registerUser, with smsCode in place of validCode. resetPwdForRandom relates to
	 * resetPassword in the same way.
	 */
	void registerForRandom(String appId, String appKey, String userName, String password, String smsCode, TokenListener listener);

	void resetPassword(String appId, String appKey, String userName, String password, String validCode, TokenListener listener);

	void resetPwdForRandom(String appId, String appKey, String userName, String password, String smsCode, TokenListener listener);

	void changePassword(String appId, String appKey, String userName, String oldPassword, String newPassword, TokenListener listener);

	/**
	 * The example passes busiType "1", then reads the code the server issued and passes it to
	 * registerUser.
	 */
	void getSmsCode(String appId, String appKey, String userName, String busiType, TokenListener listener);

	void checkSmsCode(String appId, String appKey, String userName, String smsCode, String busiType, TokenListener listener);

	void selectSimLogin(int simNo, long randomSso, TokenListener listener);

	void sendMessage(String appId, String appKey, String phoneNum, String content, int simId, TokenListener listener);

	void dial(String appId, String appKey, String phoneNum, int simId, TokenListener listener);

	void getSimInfo(String appId, String appKey, TokenListener listener);

	void checkNewVersion(TokenListener listener);
}
