package com.cmcc.sso.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.env.AppEnvironment;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.ISsoService;
import com.cmcc.sso.service.SimpleQuickHttpRequest;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Queues SSO service requests and runs them one at a time. Each request binds the service, runs
 * its command, and delivers one JSON result to its listener. Then the next queued request starts.
 */
public class AuthnHelperCore implements IAuthHelper {
	/**
	 * Static, so the queue is shared by every instance. Add and remove only while holding this
	 * list's monitor, as TokenRequestTask and processNextRequest do.
	 */
	static final List pendingRequests = new LinkedList();
	private static final Executor QUEUER = Executors.newSingleThreadExecutor();
	SimpleQuickHttpRequest.Callback httpCallback;
	IPCCallback ipcCallback;
	String packageName;
	ISsoService ssoService;
	SsoServiceConnection serviceConnection;
	public Context context;
	private boolean defaultUi;
	private String appId;
	private boolean ready;
	private boolean processing;
	private boolean appSigned;
	long requestNumber;
	private Timer overdueTimer;
	private TokenListener listener;
	private final Object lock;
	private String passId;

	static long resetRequestNumber(AuthnHelperCore core, long value) {
		core.requestNumber = -1L;
		return -1L;
	}

	private void finishWithResultCode(int resultCode) {
		finishRequest(SsoHelper.buildErrorJson(resultCode));
	}

	/**
	 * Reports an input error straight to the caller's listener. The queue, timer and processing
	 * flag are left untouched, and exceptions from the listener are only printed.
	 */
	private void returnErrorCode(int errorCode, TokenListener listener) {
		JSONObject json = SsoHelper.buildErrorJson(errorCode);
		if (listener != null) {
			SsoHelper.logDebug(json.toString());

			try {
				listener.onGetTokenComplete(json);
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
	}

	private synchronized void startLoginTask(Bundle bundle) {
		new ServiceBindTask(this, bundle)
				.execute(new String[] { null, null, null });
	}

	/**
	 * Requests are queued from one worker thread, in the order they are made, so the public methods
	 * return before the queue is touched.
	 */
	private synchronized void startRequest(Bundle bundle, TokenListener listener) {
		QUEUER.execute(new TokenRequestTask(this, bundle, listener));
	}

	// the app check (command 2) runs first, then the requested command
	private void putAppInfo(Bundle bundle, String appId, String appKey,
			int nextCommondId) {
		bundle.putInt("commandid", nextCommondId);
		// The appId is kept in a field because changeAccount and cleanSSO send it later without
		// taking it as a parameter.
		this.appId = appId;
		bundle.putInt("commandid", 2);
		bundle.putInt("nextcommandid", nextCommondId);
		bundle.putString("appkey", appKey);
		bundle.putString("packagename", this.context.getPackageName());
		bundle.putBoolean("istest", false);
		SsoHelper.logInfo("procCheckApp, the app packagename is "
				+ this.context.getPackageName());
		bundle.putString("appid", this.appId);
	}

	static void notifyResultCode(AuthnHelperCore core, int resultCode) {
		core.finishWithResultCode(resultCode);
	}

	static void sendRequest(AuthnHelperCore core, Bundle bundle) {
		// The timer has to be in place before the service call. If a timer from another request
		// still exists, this request is finished with 102204 and the service is not called.
		if (!core.startOverdueTimer(bundle)) {
			core.finishWithResultCode(102204);
		} else {
			long currentTimeMillis = System.currentTimeMillis();
			// The request number is the current time plus 0 to 999 from a time-seeded Random. For
			// example, at 5,000 ms it falls between 5,000 and 5,999.
			core.requestNumber = currentTimeMillis
					+ new Random(currentTimeMillis).nextInt(1000);
			bundle.putLong("reqestNumber", core.requestNumber);
			try {
				core.ssoService.callback(bundle, core.ipcCallback);
			} catch (RemoteException localRemoteException) {
				localRemoteException.printStackTrace();
				core.finishWithResultCode(102001);
			}
		}
	}

	private void startGetTokenByCondition(String paramString1,
			String paramString2, int paramInt, String paramString3,
			String paramString4, String paramString5, TokenListener paramTokenListener) {
		SsoHelper.logInfo("startGetTokenByCondition start.");
		if (paramTokenListener == null) {
			SsoHelper
					.logError("startGetTokenByCondition, listener is null.");
		} else if ((TextUtils.isEmpty(paramString1))
				|| (TextUtils.isEmpty(paramString2))
				|| (TextUtils.isEmpty(paramString3))) {
			SsoHelper.logError(
					"startGetTokenByCondition, input param is null.");
			returnErrorCode(102203, paramTokenListener);
		} else if ((TextUtils.isEmpty(paramString1.trim()))
				|| (TextUtils.isEmpty(paramString2.trim()))
				|| (TextUtils.isEmpty(paramString3.trim()))
				|| (paramString3.contains(","))) {
			SsoHelper
					.logError("startGetTokenByCondition, input param contains only white space char.");
			returnErrorCode(102203,
					paramTokenListener);
		} else {
			int commandId = -1;
			// authnType maps to commands: 1 to 4, 2 to 5, 3 to 6. Any other value is rejected with
			// 102203 before anything is queued.
			switch (paramInt) {
			case 1:
				commandId = 4;
				break;
			case 2:
				commandId = 5;
				break;
			case 3:
				commandId = 6;
				break;
			default:
				SsoHelper.logInfo(
						"startGetTokenByCondition, authnType is [" + paramInt
								+ "].");
				returnErrorCode(102203, paramTokenListener);
				return;
			}
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putString("username", paramString3);
			localBundle.putString("showuname", paramString3);
			localBundle.putString("issipapp", paramString5);
			localBundle.putString("password", paramString4);
			putAppInfo(localBundle, paramString1,
					paramString2, commandId);
			startRequest(localBundle, paramTokenListener);
		}
	}

	private void startGetToken(String paramString1, String paramString2,
			String paramString3, String paramString4, String paramString5,
			TokenListener paramTokenListener) {
		SsoHelper.logInfo("startGetToken start.");
		if (paramTokenListener == null) {
			SsoHelper.logError("startGetToken, listener is null.");
		} else if ((TextUtils.isEmpty(paramString1))
				|| (TextUtils.isEmpty(paramString2))) {
			SsoHelper.logError("startGetToken, appid or appkey is null.");
			returnErrorCode(102203, paramTokenListener);
		} else if ((TextUtils.isEmpty(paramString1.trim()))
				|| (TextUtils.isEmpty(paramString2.trim()))) {
			SsoHelper.logError("startGetToken, appid or appkey contains only space.");
			returnErrorCode(102203, paramTokenListener);
		} else {
			// An empty login type, or one containing "default", is replaced by the full list. That
			// list includes datasms, so the login timeout becomes 60 s.
			if ((TextUtils.isEmpty(paramString4))	|| (paramString4.indexOf("default") != -1)) {
				paramString4 = "gba,wap,datasms,mannal";
			}
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putString("logintype", paramString4);
			localBundle.putBoolean("istest", false);
			localBundle.putString("issipapp", paramString5);
			localBundle.putString("username", paramString3);
			localBundle.putString("showuname", paramString3);

			// Only this path trims appid and appkey before they are stored and sent.
			putAppInfo(localBundle, paramString1.trim(),
					paramString2.trim(),
					3);

			startRequest(localBundle, paramTokenListener);
		}
	}

	// 完成request
	private void finishRequest(JSONObject json) {
		// The request's timer is cancelled first, so it cannot fire and finish the request a
		// second time.
		clearOverdueTimer();
		clearOverdueTimer();
		if (serviceConnection != null) {
			try {
				// Unbinding can throw if the connection was never bound; that is ignored so the
				// listener is still notified.
				this.context.getApplicationContext().unbindService(
						this.serviceConnection);
			} catch (Exception localException) {
			}
		}
		this.ssoService = null;
		if (listener != null) {
			SsoHelper.logDebug(json.toString());
			try {
				listener.onGetTokenComplete(json);
			} catch (Exception localException1) {
				localException1.printStackTrace();
			}
			// The listener is cleared once it has been called, so a later result for the same
			// request, such as from the timer, reaches no listener.
			listener = null;
		}
		setProcessing(false);
		SsoHelper.logDebug("request process finished, starting process next request...");

		// This must come after setProcessing(false). Otherwise tryStartProcessing refuses and the
		// queued requests stall until some later request arrives.
		processNextRequest();
	}

	private void setProcessing(boolean isProcessing) {
		synchronized (this.lock) {
			this.processing = isProcessing;
			return;
		}
	}

	final boolean isProcessing() {
		synchronized (this.lock) {
			return this.processing;
		}
	}

	/**
	 * Check-and-set under one lock, so two callers cannot both see processing as false.
	 */
	private boolean tryStartProcessing() {
		synchronized (this.lock) {
			if (this.processing) {
				return false;
			}
			this.processing = true;
			return true;
		}
	}

	/**
	 * Returns false only when a timer is already running. With the default UI no timer is created,
	 * yet true is returned.
	 */
	final synchronized boolean startOverdueTimer(Bundle bundle) {
		if (this.overdueTimer != null) {
			return false;
		}
		long l = 50000L;
		if (this.defaultUi) {
			SsoHelper.logDebug("default ui disable overdue timer!");
			return true;
		}
		int commandId = bundle.getInt("commandid");
		int nextCommandId = bundle.getInt("nextcommandid");
		// A login (command 3) counts here whether it is the current command or the one queued
		// after the app check. Such a bundle must carry "logintype", since it is read without a
		// null check.
		if ((commandId == 3)
				|| (nextCommandId == 3)) {
			if (bundle.getString("logintype").indexOf("datasms") >= 0) {
				// A login that may use datasms waits 60 s instead of 50 s.
				l = 60000L;
			}
		}
		this.overdueTimer = new Timer();
		this.overdueTimer.schedule(new TimeoutTask(this), l);
		SsoHelper.logDebug("overdue timer prepared: " + l + " ms!");
		return true;
	}

	final synchronized void processNextRequest() {
		// Claims the processing flag in one step, so only one caller proceeds even if several
		// threads get here at once.
		if (!tryStartProcessing()) {
			SsoHelper.logInfo("processing is running, pause to process next request...");
			return;
		}
		// An empty queue releases the flag again, so the next enqueued request can start
		// processing.
		if (pendingRequests.size() <= 0) {
			SsoHelper.logInfo("request size is empty, stoping process...");
			setProcessing(false);
			return;
		}
		SsoHelper.logInfo("processing request, current size: "
				+ pendingRequests.size());
		TokenRequest request = null;
		synchronized (pendingRequests) {
			request = (TokenRequest) pendingRequests.remove(0);
		}
		if (request == null) {
			SsoHelper.logWarn("request readed from list is null, stoping process...");
			setProcessing(false);
			return;
		}
		setProcessing(true);
		listener = request.getListener();
		SsoHelper.logInfo("ServiceConnection, SSO version["
				+ AppEnvironment.versionName + "].");
		// The connection and the bind task both get the request's bundle. The service call happens
		// later, through sendRequest.
		serviceConnection = new SsoServiceConnection(this,
				request.getBundle());

		startLoginTask(request.getBundle());
	}

	final synchronized void handleCallback(Bundle bundle) {
		int returnCode = bundle.getInt("resultCode");
		int commandId = bundle.getInt("commandid");
		SsoHelper.logInfo("SDK CALLBACK: commandid = " + commandId);
		JSONObject resultJson = null;
		// Either 102000 or 102300 marks the app as signed. That unlocks changeAccount, cleanSSO
		// and selectSimLogin.
		if (102000 == returnCode) {
			this.appSigned = true;
			switch (commandId) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 16:
				resultJson = SsoHelper.buildLoginJson(bundle);
				// Kept for cleanSSO, which sends the passid of the last successful login.
				this.passId = bundle.getString("passid");
				break;
			case 7:
			case 8:
				resultJson = SsoHelper.buildUserListJson(bundle);
				break;
			case 9:
				resultJson = SsoHelper.buildResultJson(returnCode, null, -1L);
				break;
			case 17:
				resultJson = SsoHelper.buildValidCodeJson(returnCode, bundle.getString("validcode"));
				break;
			case 35:
				resultJson = SsoHelper.buildResultJson(returnCode, null, -1L);
				break;
			case 36:
				resultJson = SsoHelper.buildDualSimJson(bundle);
				break;
			default:
				resultJson = SsoHelper.buildResultJson(returnCode, null, -1L);
			}
		} else {
			if (102300 == returnCode) {
				this.appSigned = true;
				// The randomsso value returned here is what selectSimLogin expects back, and that
				// method rejects 0.
				long randomSso = bundle.getLong("randomsso");
				resultJson = SsoHelper.buildResultJson(returnCode,
						bundle.getString("resultString"), randomSso);
			} else {
				resultJson = SsoHelper.buildResultJson(returnCode,
						bundle.getString("resultString"), -1L);
			}

			// A failed command 9 reports only the result code; resultString is not passed on.
			if (commandId == 9) {
				SsoHelper.logInfo(resultJson.toString());
				finishWithResultCode(returnCode);
				return;
			}
		}
		SsoHelper.logInfo(resultJson.toString());
		finishRequest(resultJson);
	}

	final synchronized void clearOverdueTimer() {
		SsoHelper.logDebug("clearOverdueTimer called!");
		// The catch also covers a null timer, so this may be called when no timer exists.
		try {
			this.overdueTimer.cancel();
		} catch (Exception localException) {
		}
		this.overdueTimer = null;
	}

	public void changeAccount(String paramString, TokenListener paramTokenListener) {
		SsoHelper.logInfo("changAccount start.");
		if (paramTokenListener == null) {
			SsoHelper.logInfo("changAccount, listener is null.");
		} else if (!this.appSigned) {
			SsoHelper.logInfo("changAccount, checkappsign failed.");
			returnErrorCode(102202, paramTokenListener);
		} else if ((TextUtils.isEmpty(paramString))
				|| (paramString.contains(","))) {
			SsoHelper.logInfo("changAccount, appid or username is null.");
			returnErrorCode(102203, paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putString("username", paramString);
			localBundle.putInt("commandid", 8);
			localBundle.putString("appid", this.appId);
			startRequest(localBundle, paramTokenListener);
		}
	}

	public void changePassword(String paramString1, String paramString2,
			String paramString3, String paramString4, String paramString5,
			TokenListener paramTokenListener) {
		SsoHelper.logInfo("changePassword start.");
		if (paramTokenListener == null) {
			SsoHelper.logInfo("changePassword, listener is null.");
		} else if ((TextUtils.isEmpty(paramString1))
				|| (TextUtils.isEmpty(paramString2))
				|| (TextUtils.isEmpty(paramString3))
				|| (TextUtils.isEmpty(paramString4))
				|| (TextUtils.isEmpty(paramString5))) {
			SsoHelper.logInfo("changePassword, input param is null.");
			returnErrorCode(102203, paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putString("username", paramString3);
			localBundle.putString("password", paramString4);
			localBundle.putString("newpassword", paramString5);
			putAppInfo(localBundle, paramString1, paramString2,
					12);
			startRequest(localBundle, paramTokenListener);
		}
	}

	public void checkNewVersion(TokenListener paramTokenListener) {
		Bundle localBundle = new Bundle();
		localBundle.putInt("commandid",
				35);
		startRequest(localBundle, paramTokenListener);
	}

	public void checkSmsCode(String paramString1, String paramString2,
			String paramString3, String paramString4, String paramString5,
			TokenListener paramTokenListener) {
		SsoHelper.logInfo("checkSmsCode start.");

		if (paramTokenListener == null) {
			SsoHelper.logInfo("checkSmsCode, listener is null.");
		} else if ((TextUtils.isEmpty(paramString1))
				|| (TextUtils.isEmpty(paramString2))
				|| (TextUtils.isEmpty(paramString4))) {
			SsoHelper.logInfo("checkSmsCode, input param is null.");
			returnErrorCode(102203, paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putString("username", paramString3);
			localBundle.putString("busitype", paramString5);
			localBundle.putString("validcode", paramString4);
			putAppInfo(localBundle, paramString1, paramString2,
					17);
			startRequest(localBundle, paramTokenListener);
		}
	}

	public void cleanSSO(TokenListener paramTokenListener) {
		SsoHelper.logInfo("cleanSSO start.");
		if (paramTokenListener == null) {
			SsoHelper.logInfo("changAccount, listener is null.");
		}
		// Without a prior signed result this fails with 102202. Otherwise the stored appId and
		// passId are sent as command 9.
		if (!this.appSigned) {
			SsoHelper.logInfo("cleanSSO, check app sign first please.");
			returnErrorCode(102202,
					paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putInt("commandid",
					9);
			localBundle.putString("appid", this.appId);
			localBundle.putString("passid", this.passId);
			startRequest(localBundle, paramTokenListener);
		}
	}

	public void dial(String paramString1, String paramString2,
			String paramString3, int paramInt, TokenListener paramTokenListener) {
		SsoHelper.logInfo("dial start.");

		if (paramTokenListener == null) {
			SsoHelper.logInfo("dial, listener is null.");
		} else if ((TextUtils.isEmpty(paramString1))
				|| (TextUtils.isEmpty(paramString2))
				|| (TextUtils.isEmpty(paramString3))
				|| (paramInt < 0) || (paramInt > 2)) {
			SsoHelper.logInfo("dial, input param is null.");
			returnErrorCode(102203, paramTokenListener);
		} else if (!paramString3.matches("^\\d{1,}$")) {
			SsoHelper.logInfo("sendMessage, input phoneNum is invalid.");
			returnErrorCode(102203, paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putString("phoneNum", paramString3);
			localBundle.putInt("simId", paramInt);
			putAppInfo(localBundle, paramString1, paramString2,
					38);

			startRequest(localBundle, paramTokenListener);
		}
	}

	public void getAccessToken(String paramString1, String paramString2,
			String paramString3, String paramString4,
			TokenListener paramTokenListener) {
		SsoHelper.logInfo("getAccessToken start.");
		// saved to AuthnHelperCore.listener
		startGetToken(paramString1, paramString2, paramString3, paramString4,
				"1", paramTokenListener);
	}

	public void getAccessTokenByCondition(String paramString1,
			String paramString2, int paramInt, String paramString3,
			String paramString4, TokenListener paramTokenListener) {
		SsoHelper.logInfo("getAccessTokenByCondition start.");
		startGetTokenByCondition(paramString1, paramString2, paramInt,
				paramString3, paramString4, "1", paramTokenListener);
	}

	public void getAccountList(String appId, String appKey,
			TokenListener listener) {
		SsoHelper.logInfo("getAccountList start.");
		if (listener == null) {
			SsoHelper.logInfo("getAccountList, listener is null.");
		} else if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))) {
			SsoHelper.logInfo("getAccountList, appid or appkey is null.");
			returnErrorCode(102203, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			putAppInfo(bundle, appId, appKey,
					7);
			startRequest(bundle, listener);
		}
	}

	public void getAppPassword(String paramString1, String paramString2,
			String paramString3, String paramString4,
			TokenListener paramTokenListener) {
		SsoHelper.logInfo("getAppPassword start.");
		startGetToken(paramString1, paramString2, paramString3, paramString4,
				"2", paramTokenListener);
	}

	public void getAppPasswordByCondition(String paramString1,
			String paramString2, int paramInt, String paramString3,
			String paramString4, TokenListener paramTokenListener) {
		SsoHelper.logInfo("getAppPasswordByCondition start.");
		startGetTokenByCondition(paramString1, paramString2, paramInt,
				paramString3, paramString4, "2", paramTokenListener);
	}

	public void getSimInfo(String paramString1, String paramString2,
			TokenListener paramTokenListener) {
		SsoHelper.logInfo("getSimInfo start.");

		if (paramTokenListener == null) {
			SsoHelper.logInfo("getSimInfo, listener is null.");
		} else if ((TextUtils.isEmpty(paramString1))
				|| (TextUtils.isEmpty(paramString2))) {
			SsoHelper.logInfo("getSimInfo, input param is null.");
			returnErrorCode(102203, paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			putAppInfo(localBundle, paramString1, paramString2,
					36);
			startRequest(localBundle, paramTokenListener);
		}
	}

	public void getSmsCode(String paramString1 ,String paramString2 ,String paramString3 ,String paramString4 ,TokenListener paramTokenListener){
		SsoHelper.logInfo("getSmsCode start.");
		if (paramTokenListener == null) {
			SsoHelper.logInfo("getSmsCode, listener is null.");
		}
		if ((TextUtils.isEmpty(paramString1))
				|| (TextUtils.isEmpty(paramString2))
				|| (TextUtils.isEmpty(paramString3))
				|| (paramString3.contains(","))) {
			SsoHelper.logInfo("getSmsCode, input param is null.");
			returnErrorCode(102203, paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putString("username", paramString3);
			localBundle.putString("busitype", paramString4);
			putAppInfo(localBundle, paramString1, paramString2,
					13);
			startRequest(localBundle, paramTokenListener);
		}
	}

	/**
	 * Must be called before any request, because putAppInfo reads the package name from this
	 * context.
	 */
	public void init(Context context) {
		this.context = context;
		this.packageName = this.context.getPackageName();
	}

	public void registerForRandom(String paramString1, String paramString2,
			String paramString3, String paramString4, String paramString5,
			TokenListener paramTokenListener) {
		SsoHelper.logInfo("registerUser start.");
		if (paramTokenListener == null) {
			SsoHelper.logInfo("registerUser, listener is null.");
		} else if ((TextUtils.isEmpty(paramString1))
				|| (TextUtils.isEmpty(paramString2))
				|| (TextUtils.isEmpty(paramString3))
				|| (TextUtils.isEmpty(paramString4))
				|| (TextUtils.isEmpty(paramString5))) {
			SsoHelper.logInfo("registerUser, input param is null.");
			returnErrorCode(102203, paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putString("username", paramString3);
			localBundle.putString("password", paramString4);
			localBundle.putString("validcode", paramString5);
			putAppInfo(localBundle, paramString1, paramString2,
					18);
			startRequest(localBundle, paramTokenListener);
		}
	}

	public void registerUser(String paramString1, String paramString2,
			String paramString3, String paramString4, String paramString5,
			TokenListener paramTokenListener) {
		SsoHelper.logInfo("registerUser start.");
		if (paramTokenListener == null) {
			SsoHelper.logInfo("registerUser, listener is null.");
		} else if ((TextUtils.isEmpty(paramString1))
				|| (TextUtils.isEmpty(paramString2))
				|| (TextUtils.isEmpty(paramString3))
				|| (TextUtils.isEmpty(paramString4))
				|| (TextUtils.isEmpty(paramString5))) {
			SsoHelper.logInfo("registerUser, input param is null.");
			returnErrorCode(102203, paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putString("username", paramString3);
			localBundle.putString("password", paramString4);
			localBundle.putString("validcode", paramString5);
			putAppInfo(localBundle, paramString1, paramString2,
					10);
			startRequest(localBundle, paramTokenListener);
		}
	}

	public void resetPassword(String appId, String appKey, String userName,
			String password, String code, TokenListener listener) {
		SsoHelper.logInfo("resetPassword start.");
		if (listener == null) {
			SsoHelper.logInfo("resetPassword, listener is null.");
		} else if ((TextUtils.isEmpty(appId)) || (TextUtils.isEmpty(appKey))
				|| (TextUtils.isEmpty(userName))
				|| (TextUtils.isEmpty(password)) || (TextUtils.isEmpty(code))) {
			SsoHelper.logInfo("resetPassword, input param is null.");
			returnErrorCode(102203, listener);

		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("username", userName);
			bundle.putString("password", password);
			bundle.putString("validcode", code);
			putAppInfo(bundle, appId, appKey,
					11);
			startRequest(bundle, listener);
		}
	}

	public void resetPwdForRandom(String paramString1, String paramString2,
			String paramString3, String paramString4, String paramString5,
			TokenListener paramTokenListener) {
		SsoHelper.logInfo("resetPwdForRandom start.");

		if (paramTokenListener == null) {
			SsoHelper.logInfo("resetPwdForRandom, listener is null.");
		} else if ((TextUtils.isEmpty(paramString1))
				|| (TextUtils.isEmpty(paramString2))
				|| (TextUtils.isEmpty(paramString3))
				|| (TextUtils.isEmpty(paramString4))
				|| (TextUtils.isEmpty(paramString5))) {
			SsoHelper.logInfo("resetPwdForRandom, input param is null.");

			returnErrorCode(102203, paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putString("username", paramString3);
			localBundle.putString("password", paramString4);
			localBundle.putString("validcode", paramString5);

			putAppInfo(localBundle, paramString1, paramString2,
					19);
			startRequest(localBundle, paramTokenListener);
		}
	}

	public void selectSimLogin(int paramInt, long paramLong,
			TokenListener paramTokenListener) {
		SsoHelper.logInfo("selectSimLogin start.");
		if (paramTokenListener == null) {
			SsoHelper.logInfo("selectSimLogin, listener is null.");
		} else if ((1 != paramInt && 2 != paramInt) || paramLong == 0L) {
			SsoHelper.logInfo("selectSimLogin, simno is " + paramInt + ".");

			returnErrorCode(102203, paramTokenListener);
		} else if (!this.appSigned) {
			SsoHelper.logInfo("selectSimLogin, check app sign first please.");
			returnErrorCode(102202, paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putInt("commandid", 16);
			localBundle.putInt("simno", paramInt);
			localBundle.putLong("randomsso", paramLong);
			startRequest(localBundle, paramTokenListener);
		}
	}

	public void sendMessage(String paramString1, String paramString2,
			String paramString3, String paramString4, int paramInt,
			TokenListener paramTokenListener) {
		SsoHelper.logInfo("sendMessage start.");
		if (paramTokenListener == null) {
			SsoHelper.logInfo("sendMessage, listener is null.");
		} else if ((TextUtils.isEmpty(paramString1))
				|| (TextUtils.isEmpty(paramString2))
				|| (TextUtils.isEmpty(paramString3))
				|| (TextUtils.isEmpty(paramString4)) || (paramInt < 0)
				|| (paramInt > 2)) {
			SsoHelper.logInfo("sendMessage, input param is null.");
			returnErrorCode(102203, paramTokenListener);
		} else if (!paramString3.matches("^\\d{1,}$")) {
			SsoHelper.logInfo("sendMessage, input phoneNum is invalid.");
			returnErrorCode(102203, paramTokenListener);
		} else {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("isdefault", this.defaultUi);
			localBundle.putString("phoneNum", paramString3);
			localBundle.putString("content", paramString4);
			localBundle.putInt("simId", paramInt);
			putAppInfo(localBundle, paramString1, paramString2,
					37);
			startRequest(localBundle, paramTokenListener);
		}
	}

	public void setConnectUrl(String paramString1, String paramString2) {
		Bundle localBundle = new Bundle();
		localBundle.putBoolean("isdefault", this.defaultUi);
		localBundle.putString("connectUrl", paramString1);
		localBundle.putString("connectSmsPort", paramString2);
		localBundle.putInt("commandid",
				33);
		startRequest(localBundle, null);
	}

	public void setDefaultUI(boolean paramBoolean) {
		SsoHelper.logInfo("isDefaultUI = " + paramBoolean);

		this.defaultUi = paramBoolean;
	}

	public AuthnHelperCore() {
		this.packageName = null;

		this.ssoService = null;

		this.serviceConnection = null;

		// The default UI is on by default, so no overdue timer is used until setDefaultUI(false)
		// is called.
		this.defaultUi = true;

		this.ready = false;

		this.processing = false;

		this.appSigned = false;

		this.requestNumber = 0L;

		this.overdueTimer = null;

		this.lock = new Object();

		this.httpCallback = new HttpResultCallback(this);

		this.ipcCallback = new SdkResultCallback(this);
	}
}
