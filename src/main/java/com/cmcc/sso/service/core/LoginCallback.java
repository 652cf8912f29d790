/*
 * Handles the result of one login attempt on a BusinessThread. On code 103000 it checks the
 * returned user id against the account hint, saves the user and its aliases with the advanced sqn,
 * derives an app token and reports success. On failure it falls back through the channels gba,
 * wap, datasms and mannal until one is enabled, or finishes with the failing code.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.auth.AuthHelper;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.net.AppInfoStore;

final class LoginCallback implements AuthCallback {

	private BusinessThread thread;
	
	private String appId;
	private String isSipApp;
	private String accountHint;
	private String loginType;
	
	public LoginCallback(BusinessThread thread, String appId, String isSipApp, 
			String accountHint, String loginType) {
		this.thread = thread;
		
		this.appId = appId;
		this.isSipApp = isSipApp;
		this.accountHint = accountHint;
		this.loginType = loginType;
	}

	/**
	 * Picks the next channel after currentLogintype fails: gba goes to gba again or wap, wap to
	 * datasms, and datasms to mannal. Each falls to mannal when chooseChannel returns disabled;
	 * mannal or any unknown type ends with code.
	 */
	private void tryNextChannel(String currentLogintype, int code) {
		if ("gba".equals(currentLogintype)) {
			// thread.active flips on each gba failure. With code 103128, active true becomes false
			// and gba is retried; the next such failure makes it true again and moves on to wap.
			thread.active = (!thread.active);
			AuthHelper.getLoginType(thread.context);
			String nextLogintype;
			if (!thread.active
					&& 103128 == code) {
				nextLogintype = thread.chooseChannel("gba");
			} else {
				nextLogintype = thread.chooseChannel("wap");
				thread.active = true;
			}
			if (!"disabled".equals(nextLogintype)) {
				thread.handleShake(appId, isSipApp, accountHint,
						nextLogintype);
			} else {
				String logintype = thread.chooseChannel("mannal");
				if (!"disabled".equals(logintype)) {
					thread.handleShake(appId, isSipApp, accountHint,
							logintype);
				} else {
					thread.finishWithResult(code, null, 0);
				}
			}
		} else if ("wap".equals(currentLogintype)) {
			String nextLogintype = thread.chooseChannel("datasms");
			if (!"disabled".equals(nextLogintype)) {
				thread.handleShake(appId, isSipApp, accountHint,
						nextLogintype);
			} else {
				String logintype = thread.chooseChannel("mannal");
				if (!"disabled".equals(logintype)) {
					thread.handleShake(appId, isSipApp, accountHint,
							logintype);
				} else {
					thread.finishWithResult(code, null, 0);
				}
			}
		} else if ("datasms".equals(currentLogintype)) {
			String nextLogintype = thread.chooseChannel("mannal");
			if (!"disabled".equals(nextLogintype)) {
				thread.handleShake(appId, isSipApp, accountHint,
						nextLogintype);
			} else {
				thread.finishWithResult(code, null, 0);
			}
		} else if ("mannal".equals(currentLogintype)) {
			thread.finishWithResult(code, null, 0);
		} else {
			thread.finishWithResult(code, null, 0);
		}
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		int code = bundle.getInt("resultCode");
		String issipapp = thread.bundle.getString("issipapp");
		if (103000 == code) {
			String ssoUserId = bundle.getString("username");
			String msisdn = bundle.getString("msisdn");
			String mail = bundle.getString("email");
			// An empty user id despite 103000 counts as a failure of this channel, with code
			// 102223.
			if (TextUtils.isEmpty(ssoUserId)) {
				tryNextChannel(loginType, 102223);
				return;
			}
			// When a hint was given and a different user came back, mannal logins fail auto-login
			// (with no user list for issipapp 2, else the stored list). Other logins end with
			// 102210.
			if (!TextUtils.isEmpty(accountHint)
					&& !ssoUserId.equals(accountHint)) {
				if (thread.bundle.getString("logintype").indexOf("mannal") != -1) {
					if ("2".equals(issipapp)) {
						thread.failAutoLogin(null);
					} else {
						thread.failAutoLogin(AuthHelper.getUserList(thread.context));
					}
				} else {
					thread.finishWithResult(102210, null, 0);
				}
				return;
			}
			String password = "";
			if ("2".equals(issipapp)) {
				password = bundle.getString("password");// 账号密码
			}
			String passid = bundle.getString("passid");
			// The sequence number is advanced before it is saved and used for the token; for
			// example, sqn 41 from the server becomes 42.
			long sqn = bundle.getLong("sqn") + 1;
			boolean isMasterPhone = AuthHelper.isNotManual(loginType);
			int simNo = thread.bundle.getInt("simno");
			int simIndex;
			// When isNotManual holds, the SIM slot is stored: 1 or 2 only on a dual-SIM device,
			// otherwise 0. Dual SIM with simno 2 gives 2; manual logins store -1.
			if (isMasterPhone) {
				simIndex = !thread.bundle.getBoolean("isDoubleSim") 
						|| (simNo != 1 && simNo != 2) ? 0 : simNo;
			} else {
				simIndex = -1;
			}

			AuthHelper.saveUserInfo(thread.context, ssoUserId, passid, isMasterPhone, simIndex, loginType);
			AuthHelper.setLastUsername(thread.context, ssoUserId);
			AuthHelper.refreshBtid(thread.context, ssoUserId, sqn);

			// The msisdn and email are saved as extra accounts with the same passid and sqn,
			// unless empty, the text null, or equal to the user id. The last one saved becomes the
			// last username.
			if (!TextUtils.isEmpty(msisdn)
					&& !msisdn.equalsIgnoreCase("null")
					&& !msisdn.equals(ssoUserId)) {
				AuthHelper.saveUserInfo(thread.context, msisdn, passid, isMasterPhone, simIndex, loginType);
				AuthHelper.setLastUsername(thread.context, msisdn);
				AuthHelper.refreshBtid(thread.context, msisdn, sqn);
			}

			if (!TextUtils.isEmpty(mail)
					&& !mail.equalsIgnoreCase("null")
					&& !mail.equals(ssoUserId)) {
				AuthHelper.saveUserInfo(thread.context, mail, passid, isMasterPhone, simIndex, loginType);
				AuthHelper.setLastUsername(thread.context, mail);
				AuthHelper.refreshBtid(thread.context, mail, sqn);
			}

			String appToken = KeyHandlerNative.getToken(thread.context,
					ssoUserId, appId, sqn);

			// A missing token ends with 102299; otherwise success is reported and the validate
			// failure counter is reset to 0.
			if (TextUtils.isEmpty(appToken)) {
				thread.finishWithResult(102299, null, 0);
			} else {
				thread.reportSuccess(ssoUserId, password, passid, appToken, simIndex);
				AppInfoStore.putLong(thread.context,
						"validate", 0L);
			}
		} else {
			int commandId = thread.bundle.getInt("commandid");
			// Failures of commands 5 and 6 increment the persisted validate counter, for example 2
			// becomes 3.
			if (5 == commandId || 6 == commandId) {
				long failedTimes = AppInfoStore.getLong(thread.context,
						"validate", 0L);
				AppInfoStore.putLong(thread.context,
						"validate", ++failedTimes);
			}
			// Code 102101 ends at once without trying another channel.
			if (102101 == code) {
				thread.finishWithResult(code, null, 0);
			} else {
				tryNextChannel(loginType, code);
			}
		}
	}

}
