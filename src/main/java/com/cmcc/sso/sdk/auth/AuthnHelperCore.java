/*
 * Gives an app one entry point for a set of account operations (tokens, passwords, registration,
 * SMS codes, SIM info, dialing) that are carried out by a separately bound service. Each public
 * method checks its arguments, fills a Bundle with keys and a command id, and passes it to
 * startRequest, which appends it to the shared static queue through a single worker thread.
 * processNextRequest takes one request at a time, guarded by the processing flag, keeps its
 * listener, and starts the service binding. sendRequest arms the overdue timer, stamps a request
 * number and sends the bundle over IPC. Every outcome ends in finishRequest, which tears the
 * request down, reports once and pulls the next request. appId, passId and appSigned outlive
 * single requests and gate the methods that send no app credentials.
 */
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

public class AuthnHelperCore implements IAuthHelper {
	/**
	 * Static, so it is shared by every instance; used as a FIFO (append at the end, remove index
	 * 0) and guarded by synchronizing on the list object itself.
	 */
	static final List pendingRequests = new LinkedList();
	/**
	 * A single thread means bundles reach the queue in the same order startRequest was called.
	 */
	private static final Executor QUEUER = Executors.newSingleThreadExecutor();
	SimpleQuickHttpRequest.Callback httpCallback;
	IPCCallback ipcCallback;
	String packageName;
	ISsoService ssoService;
	SsoServiceConnection serviceConnection;
	public Context context;
	/**
	 * Starts true; while true, startOverdueTimer arms no timeout at all.
	 */
	private boolean defaultUi;
	private String appId;
	private boolean ready;
	/**
	 * Guarded by lock; true from the moment processNextRequest claims the queue until
	 * finishRequest releases it, so at most one request is in flight.
	 */
	private boolean processing;
	/**
	 * Only ever set to true, in handleCallback on result codes 102000 or 102300; changeAccount,
	 * cleanSSO and selectSimLogin refuse with 102202 until then.
	 */
	private boolean appSigned;
	/**
	 * Set per send by sendRequest to the current milliseconds plus 0..999, e.g. 5000 ms plus a
	 * draw of 37 gives 5037.
	 */
	long requestNumber;
	/**
	 * Non-null means a timeout is armed for the current request; startOverdueTimer refuses to arm
	 * a second one.
	 */
	private Timer overdueTimer;
	/**
	 * Listener of the request now in flight; finishRequest calls it once and then sets it to null.
	 */
	private TokenListener listener;
	private final Object lock;
	/**
	 * Taken from the last login-type callback (commands 3-6 and 16) and sent by cleanSSO; null
	 * until such a callback arrives.
	 */
	private String passId;

	/**
	 * Sets the core's request number to -1 and returns -1; the value argument has no effect on
	 * either.
	 */
	static long resetRequestNumber(AuthnHelperCore core, long value) {
		core.requestNumber = -1L;
		return -1L;
	}

	/**
	 * Goes through the full finishRequest teardown, so the listener is told and the queue moves
	 * on.
	 */
	private void finishWithResultCode(int resultCode) {
		finishRequest(SsoHelper.buildErrorJson(resultCode));
	}

	/**
	 * Used for argument errors before anything is queued: it does not touch the queue, the timer
	 * or the stored listener. Exceptions thrown by the listener are printed and swallowed, so the
	 * public method still returns normally.
	 */
	private void returnErrorCode(int errorCode, TokenListener listener) {
		JSONObject json = SsoHelper.buildErrorJson(errorCode);
		if (listener != null) {
			SsoHelper.logDebug(json.toString());

			try {
				listener.onGetTokenComplete(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The three nulls are only the arguments ServiceBindTask.execute takes; the bundle travels
	 * through the constructor.
	 */
	private synchronized void startLoginTask(Bundle bundle) {
		new ServiceBindTask(this, bundle)
				.execute(new String[] { null, null, null });
	}

	/**
	 * Requests are queued from one worker thread, in the order they are made, so the public methods
	 * return before the queue is touched.
	 */
	private synchronized void startRequest(Bundle bundle, TokenListener listener) {
		// Every call makes its own task; listener may be null, as with setConnectUrl.
		QUEUER.execute(new TokenRequestTask(this, bundle, listener));
	}

	// the app check (command 2) runs first, then the requested command
	private void putAppInfo(Bundle bundle, String appId, String appKey,
			int nextCommandId) {
		// This value is replaced two lines below, so the bundle always leaves with commandid 2,
		// and the requested command travels as nextcommandid.
		bundle.putInt("commandid", nextCommandId);
		// Kept on the core beyond this request, because changeAccount and cleanSSO send the stored
		// appId instead of taking one. startGetToken stores it trimmed; every other caller stores
		// it as given.
		this.appId = appId;
		bundle.putInt("commandid", 2);
		bundle.putInt("nextcommandid", nextCommandId);
		bundle.putString("appkey", appKey);
		// Reads context, so init must have been called first or this throws a
		// NullPointerException.
		bundle.putString("packagename", this.context.getPackageName());
		bundle.putBoolean("istest", false);
		SsoHelper.logInfo("procCheckApp, the app packagename is "
				+ this.context.getPackageName());
		bundle.putString("appid", this.appId);
	}

	/**
	 * Package-level entry that finishes the current request with a bare result code.
	 */
	static void notifyResultCode(AuthnHelperCore core, int resultCode) {
		core.finishWithResultCode(resultCode);
	}

	/**
	 * Order matters: the timer is armed first, so a second send while one is armed fails with
	 * 102204 and goes through finishRequest, which also cancels the armed timer. A RemoteException
	 * from the IPC call also ends the request, with 102001, so the queue is not left blocked.
	 */
	static void sendRequest(AuthnHelperCore core, Bundle bundle) {
		if (!core.startOverdueTimer(bundle)) {
			core.finishWithResultCode(102204);
		} else {
			long currentTimeMillis = System.currentTimeMillis();
			// The Random is seeded with the same milliseconds it is added to, so the offset
			// depends only on the send time.
			core.requestNumber = currentTimeMillis
					+ new Random(currentTimeMillis).nextInt(1000);
			bundle.putLong("reqestNumber", core.requestNumber);
			try {
				core.ssoService.callback(bundle, core.ipcCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
				core.finishWithResultCode(102001);
			}
		}
	}

	/**
	 * Shared by both ByCondition entry points; isSipApp is "1" or "2" from the caller. A null
	 * listener only logs and queues nothing. appId, appKey and userName must be non-empty, not all
	 * whitespace, and userName must not contain a comma; password is not checked.
	 */
	private void startGetTokenByCondition(String appId,
			String appKey, int authnType, String userName,
			String password, String isSipApp, TokenListener listener) {
		SsoHelper.logInfo("startGetTokenByCondition start.");
		if (listener == null) {
			SsoHelper
					.logError("startGetTokenByCondition, listener is null.");
		} else if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))
				|| (TextUtils.isEmpty(userName))) {
			SsoHelper.logError(
					"startGetTokenByCondition, input param is null.");
			returnErrorCode(102203, listener);
		} else if ((TextUtils.isEmpty(appId.trim()))
				|| (TextUtils.isEmpty(appKey.trim()))
				|| (TextUtils.isEmpty(userName.trim()))
				|| (userName.contains(","))) {
			SsoHelper
					.logError("startGetTokenByCondition, input param contains only white space char.");
			returnErrorCode(102203,
					listener);
		} else {
			// authnType 1, 2 and 3 map to commands 4, 5 and 6; e.g. authnType 2 gives commandid 2
			// and nextcommandid 5. Any other value is rejected with 102203 before a bundle is
			// built.
			int commandId = -1;
			switch (authnType) {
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
						"startGetTokenByCondition, authnType is [" + authnType
								+ "].");
				returnErrorCode(102203, listener);
				return;
			}
			Bundle bundle = new Bundle();
			// Copied into the bundle at call time; the timeout decision in startOverdueTimer reads
			// the field again at send time.
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("username", userName);
			bundle.putString("showuname", userName);
			bundle.putString("issipapp", isSipApp);
			bundle.putString("password", password);
			putAppInfo(bundle, appId,
					appKey, commandId);
			startRequest(bundle, listener);
		}
	}

	/**
	 * Shared by getAccessToken ("1") and getAppPassword ("2"). Only appId and appKey are checked;
	 * userName may be empty or null. The request always becomes the app check followed by command
	 * 3.
	 */
	private void startGetToken(String appId, String appKey,
			String userName, String loginType, String isSipApp,
			TokenListener listener) {
		SsoHelper.logInfo("startGetToken start.");
		if (listener == null) {
			SsoHelper.logError("startGetToken, listener is null.");
		} else if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))) {
			SsoHelper.logError("startGetToken, appid or appkey is null.");
			returnErrorCode(102203, listener);
		} else if ((TextUtils.isEmpty(appId.trim()))
				|| (TextUtils.isEmpty(appKey.trim()))) {
			SsoHelper.logError("startGetToken, appid or appkey contains only space.");
			returnErrorCode(102203, listener);
		} else {
			// An empty login type, or one that mentions "default" anywhere, becomes the full list;
			// e.g. "wap,default" turns into "gba,wap,datasms,mannal". Because that list contains
			// datasms, startOverdueTimer gives it the longer 60000 ms timeout.
			if ((TextUtils.isEmpty(loginType))	|| (loginType.indexOf("default") != -1)) {
				loginType = "gba,wap,datasms,mannal";
			}
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("logintype", loginType);
			bundle.putBoolean("istest", false);
			bundle.putString("issipapp", isSipApp);
			bundle.putString("username", userName);
			bundle.putString("showuname", userName);

			putAppInfo(bundle, appId.trim(),
					appKey.trim(),
					3);

			startRequest(bundle, listener);
		}
	}

	// 完成request
	private void finishRequest(JSONObject json) {
		// Teardown order: cancel the timeout, unbind (failures such as not being bound are
		// ignored), drop the service reference, report, then release the queue. The listener is
		// nulled after its single call, so a second finish for the same request reports nothing.
		clearOverdueTimer();
		if (serviceConnection != null) {
			try {
				this.context.getApplicationContext().unbindService(
						this.serviceConnection);
			} catch (Exception e) {
			}
		}
		this.ssoService = null;
		if (listener != null) {
			SsoHelper.logDebug(json.toString());
			try {
				listener.onGetTokenComplete(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			listener = null;
		}
		// Must come before processNextRequest, whose tryStartProcessing would otherwise see the
		// flag still set and stop.
		setProcessing(false);
		SsoHelper.logDebug("request process finished, starting process next request...");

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
	 * Checks and sets the flag under one lock, so two callers cannot both claim the queue.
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
	 * Returns false only when a timer is already armed. With defaultUi on it returns true with no
	 * timer. Otherwise the delay is 50000 ms, or 60000 ms when command or next command is 3 and
	 * logintype contains "datasms". Reading logintype relies on startGetToken always setting it
	 * for command 3.
	 */
	final synchronized boolean startOverdueTimer(Bundle bundle) {
		if (this.overdueTimer != null) {
			return false;
		}
		long delay = 50000L;
		if (this.defaultUi) {
			SsoHelper.logDebug("default ui disable overdue timer!");
			return true;
		}
		int commandId = bundle.getInt("commandid");
		int nextCommandId = bundle.getInt("nextcommandid");
		if ((commandId == 3)
				|| (nextCommandId == 3)) {
			if (bundle.getString("logintype").indexOf("datasms") >= 0) {
				delay = 60000L;
			}
		}
		this.overdueTimer = new Timer();
		this.overdueTimer.schedule(new TimeoutTask(this), delay);
		SsoHelper.logDebug("overdue timer prepared: " + delay + " ms!");
		return true;
	}

	/**
	 * Reached both from the queue thread after an append and from finishRequest after a request
	 * ends. Takes the head request, makes it current by storing its listener and a new connection
	 * holding its bundle, then starts binding. An empty queue or a null entry releases the flag
	 * and stops until the next append.
	 */
	final synchronized void processNextRequest() {
		if (!tryStartProcessing()) {
			SsoHelper.logInfo("processing is running, pause to process next request...");
			return;
		}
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
		serviceConnection = new SsoServiceConnection(this,
				request.getBundle());

		startLoginTask(request.getBundle());
	}

	/**
	 * Turns the service's reply into the JSON given to the listener. On 102000 the JSON shape
	 * depends on the command, and login commands also store passid. On 102300 the reply's
	 * randomsso, the key selectSimLogin later sends back, is carried into the result. For command
	 * 9 with any code other than 102000, the listener gets only the error JSON built from the
	 * code, and the richer JSON is just logged.
	 */
	final synchronized void handleCallback(Bundle bundle) {
		int returnCode = bundle.getInt("resultCode");
		int commandId = bundle.getInt("commandid");
		SsoHelper.logInfo("SDK CALLBACK: commandid = " + commandId);
		JSONObject resultJson = null;
		if (102000 == returnCode) {
			this.appSigned = true;
			switch (commandId) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 16:
				resultJson = SsoHelper.buildLoginJson(bundle);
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
				long randomSso = bundle.getLong("randomsso");
				resultJson = SsoHelper.buildResultJson(returnCode,
						bundle.getString("resultString"), randomSso);
			} else {
				resultJson = SsoHelper.buildResultJson(returnCode,
						bundle.getString("resultString"), -1L);
			}

			if (commandId == 9) {
				SsoHelper.logInfo(resultJson.toString());
				finishWithResultCode(returnCode);
				return;
			}
		}
		SsoHelper.logInfo(resultJson.toString());
		finishRequest(resultJson);
	}

	/**
	 * The timer is null when defaultUi skipped it or none was armed; the try swallows the
	 * resulting NullPointerException, so this is callable in every state.
	 */
	final synchronized void clearOverdueTimer() {
		SsoHelper.logDebug("clearOverdueTimer called!");
		try {
			this.overdueTimer.cancel();
		} catch (Exception e) {
		}
		this.overdueTimer = null;
	}

	/**
	 * Sends command 8 straight to the service with no app check, relying on appSigned and the
	 * appId stored by an earlier putAppInfo.
	 */
	public void changeAccount(String userName, TokenListener listener) {
		SsoHelper.logInfo("changAccount start.");
		if (listener == null) {
			SsoHelper.logInfo("changAccount, listener is null.");
		} else if (!this.appSigned) {
			SsoHelper.logInfo("changAccount, checkappsign failed.");
			returnErrorCode(102202, listener);
		} else if ((TextUtils.isEmpty(userName))
				|| (userName.contains(","))) {
			SsoHelper.logInfo("changAccount, appid or username is null.");
			returnErrorCode(102203, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("username", userName);
			bundle.putInt("commandid", 8);
			bundle.putString("appid", this.appId);
			startRequest(bundle, listener);
		}
	}

	/**
	 * Unlike the token paths, these values are not checked for whitespace only; the request
	 * becomes the app check then command 12.
	 */
	public void changePassword(String appId, String appKey,
			String userName, String oldPassword, String newPassword,
			TokenListener listener) {
		SsoHelper.logInfo("changePassword start.");
		if (listener == null) {
			SsoHelper.logInfo("changePassword, listener is null.");
		} else if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))
				|| (TextUtils.isEmpty(userName))
				|| (TextUtils.isEmpty(oldPassword))
				|| (TextUtils.isEmpty(newPassword))) {
			SsoHelper.logInfo("changePassword, input param is null.");
			returnErrorCode(102203, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("username", userName);
			bundle.putString("password", oldPassword);
			bundle.putString("newpassword", newPassword);
			putAppInfo(bundle, appId, appKey,
					12);
			startRequest(bundle, listener);
		}
	}

	/**
	 * Skips all checks and the app check; the listener may be null.
	 */
	public void checkNewVersion(TokenListener listener) {
		Bundle bundle = new Bundle();
		bundle.putInt("commandid",
				35);
		startRequest(bundle, listener);
	}

	/**
	 * userName and busiType are not checked and may be null; next command 17.
	 */
	public void checkSmsCode(String appId, String appKey,
			String userName, String smsCode, String busiType,
			TokenListener listener) {
		SsoHelper.logInfo("checkSmsCode start.");

		if (listener == null) {
			SsoHelper.logInfo("checkSmsCode, listener is null.");
		} else if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))
				|| (TextUtils.isEmpty(smsCode))) {
			SsoHelper.logInfo("checkSmsCode, input param is null.");
			returnErrorCode(102203, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("username", userName);
			bundle.putString("busitype", busiType);
			bundle.putString("validcode", smsCode);
			putAppInfo(bundle, appId, appKey,
					17);
			startRequest(bundle, listener);
		}
	}

	/**
	 * A null listener is only logged here and does not stop the flow. Command 9 is sent with the
	 * stored appId and passId, where passId is null if no login callback has arrived yet.
	 */
	public void cleanSSO(TokenListener listener) {
		SsoHelper.logInfo("cleanSSO start.");
		if (listener == null) {
			SsoHelper.logInfo("changAccount, listener is null.");
		}
		if (!this.appSigned) {
			SsoHelper.logInfo("cleanSSO, check app sign first please.");
			returnErrorCode(102202,
					listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putInt("commandid",
					9);
			bundle.putString("appid", this.appId);
			bundle.putString("passid", this.passId);
			startRequest(bundle, listener);
		}
	}

	/**
	 * simId must lie in 0..2 and phoneNum must be digits only, e.g. "12345" passes and "+12345"
	 * fails; next command 38.
	 */
	public void dial(String appId, String appKey,
			String phoneNum, int simId, TokenListener listener) {
		SsoHelper.logInfo("dial start.");

		if (listener == null) {
			SsoHelper.logInfo("dial, listener is null.");
		} else if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))
				|| (TextUtils.isEmpty(phoneNum))
				|| (simId < 0) || (simId > 2)) {
			SsoHelper.logInfo("dial, input param is null.");
			returnErrorCode(102203, listener);
		} else if (!phoneNum.matches("^\\d{1,}$")) {
			SsoHelper.logInfo("sendMessage, input phoneNum is invalid.");
			returnErrorCode(102203, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("phoneNum", phoneNum);
			bundle.putInt("simId", simId);
			putAppInfo(bundle, appId, appKey,
					38);

			startRequest(bundle, listener);
		}
	}

	public void getAccessToken(String appId, String appKey,
			String userName, String loginType,
			TokenListener listener) {
		SsoHelper.logInfo("getAccessToken start.");
		// saved to AuthnHelperCore.listener
		startGetToken(appId, appKey, userName, loginType,
				"1", listener);
	}

	/**
	 * Same path as getAccessToken's condition variant, with issipapp "1".
	 */
	public void getAccessTokenByCondition(String appId,
			String appKey, int authnType, String userName,
			String password, TokenListener listener) {
		SsoHelper.logInfo("getAccessTokenByCondition start.");
		startGetTokenByCondition(appId, appKey, authnType,
				userName, password, "1", listener);
	}

	/**
	 * The result is built by SsoHelper.buildUserListJson when the reply code is 102000; next
	 * command 7.
	 */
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

	public void getAppPassword(String appId, String appKey,
			String userName, String loginType,
			TokenListener listener) {
		SsoHelper.logInfo("getAppPassword start.");
		startGetToken(appId, appKey, userName, loginType,
				"2", listener);
	}

	/**
	 * Differs from getAccessTokenByCondition only by issipapp "2".
	 */
	public void getAppPasswordByCondition(String appId,
			String appKey, int authnType, String userName,
			String password, TokenListener listener) {
		SsoHelper.logInfo("getAppPasswordByCondition start.");
		startGetTokenByCondition(appId, appKey, authnType,
				userName, password, "2", listener);
	}

	/**
	 * The 102000 result is built by SsoHelper.buildDualSimJson; next command 36.
	 */
	public void getSimInfo(String appId, String appKey,
			TokenListener listener) {
		SsoHelper.logInfo("getSimInfo start.");

		if (listener == null) {
			SsoHelper.logInfo("getSimInfo, listener is null.");
		} else if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))) {
			SsoHelper.logInfo("getSimInfo, input param is null.");
			returnErrorCode(102203, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			putAppInfo(bundle, appId, appKey,
					36);
			startRequest(bundle, listener);
		}
	}

	/**
	 * A null listener is only logged; the request is still queued, and its result is then dropped
	 * because finishRequest calls only a non-null listener. Next command 13.
	 */
	public void getSmsCode(String appId ,String appKey ,String userName ,String busiType ,TokenListener listener){
		SsoHelper.logInfo("getSmsCode start.");
		if (listener == null) {
			SsoHelper.logInfo("getSmsCode, listener is null.");
		}
		if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))
				|| (TextUtils.isEmpty(userName))
				|| (userName.contains(","))) {
			SsoHelper.logInfo("getSmsCode, input param is null.");
			returnErrorCode(102203, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("username", userName);
			bundle.putString("busitype", busiType);
			putAppInfo(bundle, appId, appKey,
					13);
			startRequest(bundle, listener);
		}
	}

	/**
	 * Must run before any method that reaches putAppInfo or finishRequest, since both read
	 * context.
	 */
	public void init(Context context) {
		this.context = context;
		this.packageName = this.context.getPackageName();
	}

	/**
	 * Same checks as registerUser; next command 18.
	 */
	public void registerForRandom(String appId, String appKey,
			String userName, String password, String smsCode,
			TokenListener listener) {
		SsoHelper.logInfo("registerUser start.");
		if (listener == null) {
			SsoHelper.logInfo("registerUser, listener is null.");
		} else if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))
				|| (TextUtils.isEmpty(userName))
				|| (TextUtils.isEmpty(password))
				|| (TextUtils.isEmpty(smsCode))) {
			SsoHelper.logInfo("registerUser, input param is null.");
			returnErrorCode(102203, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("username", userName);
			bundle.putString("password", password);
			bundle.putString("validcode", smsCode);
			putAppInfo(bundle, appId, appKey,
					18);
			startRequest(bundle, listener);
		}
	}

	/**
	 * All five strings must be non-empty; next command 10.
	 */
	public void registerUser(String appId, String appKey,
			String userName, String password, String validCode,
			TokenListener listener) {
		SsoHelper.logInfo("registerUser start.");
		if (listener == null) {
			SsoHelper.logInfo("registerUser, listener is null.");
		} else if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))
				|| (TextUtils.isEmpty(userName))
				|| (TextUtils.isEmpty(password))
				|| (TextUtils.isEmpty(validCode))) {
			SsoHelper.logInfo("registerUser, input param is null.");
			returnErrorCode(102203, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("username", userName);
			bundle.putString("password", password);
			bundle.putString("validcode", validCode);
			putAppInfo(bundle, appId, appKey,
					10);
			startRequest(bundle, listener);
		}
	}

	/**
	 * Next command 11 after the app check.
	 */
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

	/**
	 * Next command 19 after the app check.
	 */
	public void resetPwdForRandom(String appId, String appKey,
			String userName, String password, String smsCode,
			TokenListener listener) {
		SsoHelper.logInfo("resetPwdForRandom start.");

		if (listener == null) {
			SsoHelper.logInfo("resetPwdForRandom, listener is null.");
		} else if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))
				|| (TextUtils.isEmpty(userName))
				|| (TextUtils.isEmpty(password))
				|| (TextUtils.isEmpty(smsCode))) {
			SsoHelper.logInfo("resetPwdForRandom, input param is null.");

			returnErrorCode(102203, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("username", userName);
			bundle.putString("password", password);
			bundle.putString("validcode", smsCode);

			putAppInfo(bundle, appId, appKey,
					19);
			startRequest(bundle, listener);
		}
	}

	/**
	 * simNo must be 1 or 2 and randomSso non-zero, checked before appSigned. Command 16 is sent
	 * directly, and its 102000 reply is built as a login result that also updates passId.
	 */
	public void selectSimLogin(int simNo, long randomSso,
			TokenListener listener) {
		SsoHelper.logInfo("selectSimLogin start.");
		if (listener == null) {
			SsoHelper.logInfo("selectSimLogin, listener is null.");
		} else if ((1 != simNo && 2 != simNo) || randomSso == 0L) {
			SsoHelper.logInfo("selectSimLogin, simno is " + simNo + ".");

			returnErrorCode(102203, listener);
		} else if (!this.appSigned) {
			SsoHelper.logInfo("selectSimLogin, check app sign first please.");
			returnErrorCode(102202, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putInt("commandid", 16);
			bundle.putInt("simno", simNo);
			bundle.putLong("randomsso", randomSso);
			startRequest(bundle, listener);
		}
	}

	/**
	 * Same checks as dial plus a non-empty content; next command 37.
	 */
	public void sendMessage(String appId, String appKey,
			String phoneNum, String content, int simId,
			TokenListener listener) {
		SsoHelper.logInfo("sendMessage start.");
		if (listener == null) {
			SsoHelper.logInfo("sendMessage, listener is null.");
		} else if ((TextUtils.isEmpty(appId))
				|| (TextUtils.isEmpty(appKey))
				|| (TextUtils.isEmpty(phoneNum))
				|| (TextUtils.isEmpty(content)) || (simId < 0)
				|| (simId > 2)) {
			SsoHelper.logInfo("sendMessage, input param is null.");
			returnErrorCode(102203, listener);
		} else if (!phoneNum.matches("^\\d{1,}$")) {
			SsoHelper.logInfo("sendMessage, input phoneNum is invalid.");
			returnErrorCode(102203, listener);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdefault", this.defaultUi);
			bundle.putString("phoneNum", phoneNum);
			bundle.putString("content", content);
			bundle.putInt("simId", simId);
			putAppInfo(bundle, appId, appKey,
					37);
			startRequest(bundle, listener);
		}
	}

	/**
	 * Queued with no listener, so its outcome is not reported, yet it still occupies the queue and
	 * binds the service like any request.
	 */
	public void setConnectUrl(String connectUrl, String smsPort) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isdefault", this.defaultUi);
		bundle.putString("connectUrl", connectUrl);
		bundle.putString("connectSmsPort", smsPort);
		bundle.putInt("commandid",
				33);
		startRequest(bundle, null);
	}

	/**
	 * Applies to bundles built after this call and to the timeout decision of any later send.
	 */
	public void setDefaultUI(boolean isDefaultUi) {
		SsoHelper.logInfo("isDefaultUI = " + isDefaultUi);

		this.defaultUi = isDefaultUi;
	}

	/**
	 * defaultUi starts true, so no timeout is armed until setDefaultUI(false). The two callbacks
	 * are built with this core, so replies reach the same instance.
	 */
	public AuthnHelperCore() {
		this.packageName = null;

		this.ssoService = null;

		this.serviceConnection = null;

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
