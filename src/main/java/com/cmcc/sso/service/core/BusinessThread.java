/*
 * Runs one worker thread that takes queued request bundles and dispatches on their "commandid".
 * The commands check the calling app's signature, build login tokens from stored keys or start a
 * network handshake, run account requests, report SIM details, and send text or place calls.
 * Producers enqueue through addPacket or addSimplePacket; run takes one packet at a time and
 * copies its bundle and callbacks into fields, which finishWithResult, reportSuccess and
 * deliverCallback then read to answer. Asynchronous requests get callback objects holding this
 * thread. The static bundleMap keeps a bundle between the two packets of a dual-SIM data-SMS
 * login, and start(Context) must be used so context is set before run.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.auth.AppSignQuery;
import com.cmcc.sso.auth.AuthHelper;
import com.cmcc.sso.auth.ChangePasswordRequest;
import com.cmcc.sso.auth.CheckSmsRequest;
import com.cmcc.sso.auth.HandshakeRequest;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.PasswordLogin;
import com.cmcc.sso.auth.QueryAppPasswordRequest;
import com.cmcc.sso.auth.RegisterUser;
import com.cmcc.sso.auth.ResetPassword;
import com.cmcc.sso.auth.SmsHandshake;
import com.cmcc.sso.auth.TokenQuery;
import com.cmcc.sso.auth.VerificationAuth;
import com.cmcc.sso.auth.VerifyCodeRequest;
import com.cmcc.sso.auth.VersionCheck;
import com.cmcc.sso.auth.WpAuthenticator;
import com.cmcc.sso.dualsim.DualSimBase;
import com.cmcc.sso.dualsim.SingleSim;
import com.cmcc.sso.dualsim.SingleSimProvider;
import com.cmcc.sso.net.AppInfoStore;
import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.net.SimHelper;
import com.cmcc.sso.packet.RequestPacket;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.service.SsoServiceDao;
import com.cmcc.sso.values.ResString;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login, SIM and app-info state is kept through AuthHelper, AppInfoStore and KeyHandlerNative with
 * the given context, not in instance fields, so every instance sees the same stored users and
 * keys.
 */
public class BusinessThread extends Thread implements SsoServiceDao {
	
	/**
	 * Shared by every instance: it holds a request bundle under the System.currentTimeMillis key
	 * set in handleShake until command 16 removes it by its "randomsso" value. Only command 16
	 * removes entries, so a SIM choice that never comes back leaves its bundle here.
	 */
	private static HashMap bundleMap = new HashMap();
	
	/**
	 * Holds at most 30 waiting packets; put blocks the caller while the queue is full, and take in
	 * run blocks the worker while it is empty.
	 */
	private BlockingQueue packetQueue = new LinkedBlockingQueue(30);

	/**
	 * Bundle of the packet now being handled. run replaces it on every take, and finishWithResult
	 * and reportSuccess write their answer into it, so whatever finishes a request answers with
	 * the packet that is current at that moment.
	 */
	Bundle bundle;
	
	Context context;
	
	/**
	 * Set from each packet; when non-null it is used for the answer and simpleCallback is ignored.
	 */
	IPCCallback callback;
	
	/**
	 * Used only when callback is null; answering through it also stops the loop via cancelThread.
	 */
	SimpleQuickHttpRequest.Callback simpleCallback;
	
	boolean active = true;
	
	/**
	 * Checked only before each take, so clearing it ends the loop after the current iteration, or
	 * after one more packet if the worker is already waiting in take.
	 */
	private boolean running = true;
	
	
	/**
	 * Maps a wanted channel onto those listed in the request's "logintype" string, using substring
	 * search. wap falls back to datasms and then mannal, datasms falls back to mannal, and
	 * anything else unlisted becomes "disabled". Example: "wap" with logintype "datasms,mannal" is
	 * not found, so the wap branch finds "datasms" and returns it; with logintype "gba,wap" the
	 * same call returns "wap" unchanged. A null "logintype" throws here, and run turns that into
	 * 102299.
	 */
	String chooseChannel(String loginChannel) {
		String defaultLoginType = bundle.getString("logintype");
		SsoHelper.logInfo("loginChannel is " + defaultLoginType);
		String channel = loginChannel;
		if (defaultLoginType.indexOf(loginChannel) == -1) {
			if ("gba".equals(loginChannel)) {
				if (defaultLoginType.indexOf("gba") != -1) {
					channel = "gba";
				} else {
					channel = "disabled";
				}
			} else if ("wap".equals(loginChannel)) {
				if (defaultLoginType.indexOf("datasms") != -1) {
					channel = "datasms";
				} else if (defaultLoginType.indexOf("mannal") != -1) {
					channel = "mannal";
				} else {
					channel = "disabled";
				}
			} else if ("datasms".equals(loginChannel)) {
				if (defaultLoginType.indexOf("mannal") != -1) {
					channel = "mannal";
				} else {
					channel = "disabled";
				}
			} else {
				channel = "disabled";
			}
		}
		return channel;
	}
	
	/**
	 * Handles command 3. It first compares the current IMSI with the one stored under "IMSI" and
	 * wipes saved users when the SIM changed, then loads the app's info. A normal app goes through
	 * getTokenForUser. An app whose info is marked "2" gets a locally built token that is sent to
	 * QueryAppPasswordRequest, with a handshake as the fallback when no token can be made.
	 */
	@SuppressWarnings("deprecation")
	final void startGetToken() {
		SsoHelper.logInfo("startGetToken start");
		SsoHelper.logInfo("checkSimSame start.");
		
		boolean phoneStateGranted = true;
		String imsi = null;
		// A failing IMSI read is taken as missing phone-state permission: saved users are wiped,
		// and the SIM comparison is skipped for this call.
		try {
			imsi = SsoHelper.getImsi(this.context);
		} catch (Exception e) {
			SsoHelper.logInfo("WARN: read phone state privilidge not granted, clearing cache...");
			clearSimCache();
			phoneStateGranted = false;
		}
		
		if (phoneStateGranted) {
			SsoHelper.logInfo("new imsi: " + imsi);
			// An empty IMSI is stored and compared as "nosimcard", so inserting a card later
			// counts as a change and clears the cache.
			if (TextUtils.isEmpty(imsi)) {
				imsi = "nosimcard";
			}

			// A comma in getImsi's value is treated as two cards; the flag later sends
			// handleShake's data-SMS path to the SIM choice.
			if (imsi.contains(",")) {
				bundle.putBoolean("isDoubleSim", true);
			}
			
			String oldImsi = AppInfoStore.getString(this.context, "IMSI", null);
			// On the first run, or after clearSimCache blanked the key, the current IMSI becomes
			// the reference and nothing is cleared.
			if (TextUtils.isEmpty(oldImsi)) {
				AppInfoStore.putString(this.context, "IMSI", imsi);
			} else {
				// On a change the new IMSI is not stored here. clearSimCache leaves the key empty,
				// so the next call records it through the branch above.
				if (!imsi.equals(oldImsi)) {
					SsoHelper.logInfo("local simcard is changed, imei [" + oldImsi + "] to [ " + imsi + " ].");
					clearSimCache();
				}
			}
		}
		
		String appid = bundle.getString("appid");

		// appinfo[0] is passed on as the source id and appinfo[1] decides the app kind; a null
		// result ends the request with 102299 before any user lookup.
		String[] appinfo = SsoHelper.queryAppInfo(this.context, appid);
		if (appinfo == null) {
			SsoHelper.logInfo("appinfo is null.");
			finishWithResult(102299, null, 0L);
			return;
		}
		
		String username = bundle.getString("username");
		String isSipApp = bundle.getString("issipapp");
		long sqn;
		String token;
		String passId;
		int simId;
		// Any kind other than "2" takes the same path as an app marked "2" whose "issipapp" is
		// "1".
		if (!"2".equals(appinfo[1])) {
			// for noraml app
			getTokenForUser(appinfo, username);
			return;
		}

		/** for sip app **/
		if ("1".equals(isSipApp)) {
			// isSipApp 为1,此时直洗刷新BTID,直接返回token结果
			getTokenForUser(appinfo, username);
			return;
		} else {
			// isSipApp 不为1时,需要从本地查找
			if (TextUtils.isEmpty(isSipApp)) {
				// A missing "issipapp" is written back as "2", so later steps that read the
				// request bundle see an explicit value.
				bundle.putString("issipapp", "2");
			}

			//应用判断是否有手机号默认账号
			if( !TextUtils.isEmpty(username) ){ //有手机默认账号
				//有手机号时，从数据库中查找相关信息
				JSONObject user = AuthHelper.findValidUser(this.context, username);
				sqn = AuthHelper.getBtidTime(this.context, username);
				
				//数据库中存在相关信息
				if( user != null && sqn > 0 ){
					// A positive BTID time means a stored key exists, and the token is built for
					// the next sequence number: a stored 41 gives 42. Unlike getTokenForUser, the
					// new number is not written back here; it is handed to PasswordLoginCallback.
					sqn = sqn + 1;
					token = KeyHandlerNative.getToken(this.context, username, appinfo[0], sqn);
					passId = user.optString("passid");
					simId = 0;
				} else {
					//数据库中不存在相关信息，校验主账号手机号是否相等
					JSONObject master = AuthHelper.getMasterUser(this.context);
					// A master account with a different number refuses auto login: a request
					// allowing "mannal" gets 102201 with no user list, otherwise 102210. No
					// master, or the same number, goes on to a handshake with an empty token.
					if (master != null) {
						if( !username.equals(master.optString("username")) ){
							//主账号不是手机号
							if( bundle.getString("logintype").indexOf("mannal") != -1 ){
								//手动登陆,跳转到手动登陆界面
								failAutoLogin(null);
								return;
							}
							finishWithResult(102210, null, 0);
							return ;
						}
					}
					token = "";
					passId = "";
					simId = 0 ;
				}
			}else{ //应用传入的默认账号是主账号
				//查询主账号存不存在
				JSONObject user = AuthHelper.getMasterUser(this.context);
				// Without a named user the master account is used. Its stored simId is kept only
				// when it is 1 or 2; any other value becomes 0.
				if( null != user ){
					username = user.optString("username");
					passId = user.optString("passid");
					sqn = AuthHelper.getBtidTime(this.context, username);
					if (sqn > 0){
						sqn = sqn + 1;
						token = KeyHandlerNative.getToken(this.context, username, appinfo[0], sqn);
						simId = user.optInt("simId");
						if( simId != 1 && simId != 2 ){
							simId = 0;
						}
					}else{
						token = "";
						simId = 0 ;
					}
				}else{
					sqn = 0;
					token = "";
					passId = "";
					simId = 0 ;
				}
			}
		}

		// 本地已得到token时查询应用密码,否则进行握手
		if (!TextUtils.isEmpty(token)) {
			// A locally built token still needs the app password, so it is queried from the
			// server, with the sequence number, passid, token and simId carried in the callback.
			// An empty token leads to a fresh handshake instead.
			QueryAppPasswordRequest request = new QueryAppPasswordRequest(context, username, bundle.getString("appid"));
			request.execute(new PasswordLoginCallback(this, username, sqn, passId, token, simId));
		} else {
			// When chooseLoginChannel returns "disabled" it has already finished the request, and
			// handleShake has no branch for that value, so nothing more is sent.
			String logintype = chooseLoginChannel();
			handleShake(appinfo[0], appinfo[1], username, logintype);
		}
	}

    /**
     * Ends a request with a result code. It calls AuthHelper.enableGba, stores "resultCode" and
     * adds a "resultString" for every code except 102000. It adds the user list when non-empty and
     * "randomsso" when positive, then delivers the bundle. Codes missing from the switch keep the
     * unknown-error text, and several codes share one text: 102220 to 102223 all use the
     * network-error string.
     */
    final void finishWithResult(int code, String userList, long randomSso) {
        // Called on every outcome, including those reached after chooseLoginChannel called
        // AuthHelper.disableGba for this request.
        AuthHelper.enableGba(this.context);
        bundle.putInt("resultCode", code);
        
        // 102000 is also the code reportSuccess sends, and it is the only code left without a
        // "resultString".
        if (102000 != code) {
        	String resStr = ResString.str_unknow_error;
        	switch (code) {
			case 102101 :
				resStr = ResString.str_network_disable;
				break;
			case 102102 :
				resStr = ResString.str_network_error;
				break;
			case 102201:
				resStr = ResString.str_autologin_failed;
				break;
			case 102202:
				resStr = ResString.str_check_appsign_failed;
				break;
			case 102203:
				resStr = ResString.str_input_param_error;
				break;
			case 102204:
				resStr = ResString.str_gettoken_running;
				break;
			case 102208:
				resStr = ResString.str_data_sms_failed;
				break;
			case 102206:
				resStr = ResString.str_selected_user_no_exist;
				break;
			case 102220:
				resStr = ResString.str_network_error;
				break;
			case 102221:
				resStr = ResString.str_network_error;
				break;
			case 102222:
				resStr = ResString.str_network_error;
				break;
			case 102223:
				resStr = ResString.str_network_error;
				break;
			case 102205:
				resStr = ResString.str_network_no_support;
				break;
           case 102224:
               resStr = ResString.str_response_not_compat;
               break;
           case 102209:
        	   resStr = ResString.str_app_password_isnull;
               break;
           case 102210:
        	   resStr = ResString.str_not_master_phone;
        	   break;
           case 102207:
				resStr = ResString.str_sipapp_no_support;
				break;	
           case 102300:
        	   resStr = ResString.str_result_double_sim;
        	   break;
           case 102301:
        	   resStr = ResString.str_user_cancellogin;
        	   break;
	           case 103101:
	        	   resStr = ResString.str_result_string_sign_validate_fail;
	               break;
	           case 103102:
	        	   resStr = ResString.str_result_string_sign_auth_fail;
	               break;
	           case 103103:
	        	   resStr = ResString.str_result_string_user_no_exist;
	               break;
	           case 103104:
	        	   resStr = ResString.str_result_string_no_support_auth;
	               break;
	           case 103105:
	        	   resStr = ResString.str_result_string_error_password;
	               break;         
	           case 103106:
	        	   resStr = ResString.str_result_string_error_username;
	               break;         
	           case 103107:
	        	   resStr = ResString.str_result_string_random_exist;
	               break;
	           case 103108:
	        	   resStr = ResString.str_result_string_sms_password_error;
	               break;         
	           case 103109:
	        	   resStr = ResString.str_result_string_sms_password_expire_error;
	               break;            
	           case 103110:
	        	   resStr = ResString.str_result_string_rand_error;
	               break;
	           case 103111:
	        	   resStr = ResString.str_result_string_wapip_error;
	               break;
	           case 103112:
	        	   resStr = ResString.str_result_string_req_error;
	               break;
	           case 103113:
	        	   resStr = ResString.str_result_string_token_validate_error;
	               break;
	           case 103114:
	        	   resStr = ResString.str_result_string_ks_expire_error;
	               break;
	           case 103115:
	        	   resStr = ResString.str_result_string_ks_no_exist;
	               break;                                   
	           case 103116:
	        	   resStr = ResString.str_result_string_tv_sqn_error;
	               break;         
	           case 103117:
	        	   resStr = ResString.str_result_string_mac_error;
	               break;
	           case 103118:
	        	   resStr = ResString.str_result_string_user_no_exist;
	               break;   
	           case 103119:
	        	   resStr = ResString.str_result_string_appid_no_exist;
	               break; 
	           case 103120:
	        	   resStr = ResString.str_result_string_clientauth_not_exist;
	               break; 
	           case 103121:
	        	   resStr = ResString.str_result_string_passid_not_exist;
	               break; 
	           case 103122:
	        	   resStr = ResString.str_result_string_btid_not_exist;
	               break; 
	           case 103123:
	        	   resStr = ResString.str_result_string_redisinfo_noexist_code;
	               break;    
	           case 103124:
	        	   resStr = ResString.str_result_string_ksnaf_calidate_fail;
	        	   break;	   
	           case 103125:
	        	   resStr = ResString.str_result_string_msisdn_format;
	        	   break;		  		            
	           case 103126:
	        	   resStr = ResString.str_result_string_mobilenumber_noexist_code;
	        	   break;  
	           case 103127:
	        	   resStr = ResString.str_result_string_crt_check_timeout;
	        	   break;	 
	           case 103128:
	        	   resStr = ResString.str_result_string_btid_no_exist;
	        	   break;	     
	           case 103129:
	        	   resStr = ResString.str_result_string_msgtype;
	        	   break;
	           case 103130:
	        	   resStr = ResString.str_result_string_oldpwd_cannotbe_newpwd; 
	        	   break;     
	           case 103131:
	        	   resStr = ResString.str_result_string_password_too_simple;
	        	   break;	   
	           case 103132:
	        	   resStr = ResString.str_result_string_register_user;
	        	   break;
	           case 103133:
	        	   resStr = ResString.str_result_string_sourceid_ilegal_code;
	        	   break;	     
	           case 103135:
	        	   resStr = ResString.str_result_string_nickname_ilegal;
	        	   break;	
	           case 103136:
	        	   resStr = ResString.str_result_string_email_ilegal;
	        	   break;
	          case 103201 :
	        	  resStr = ResString.str_result_string_dm_error;
	        	  break;
	          case 103202 :
	        	  resStr = ResString.str_result_string_sbdec_error;
	        	  break;
	          case 103203 :
	        	  resStr = ResString.str_result_string_cache_userno_exist;
	        	  break;
	          case 103204 :
	        	  resStr = ResString.str_result_string_cache_rand_no_exist;
	        	  break;
	          case 103205 :
	        	  resStr = ResString.str_result_string_service_error;
	        	  break;
	          case 103206 :
	        	  resStr = ResString.str_result_string_sec_error;
	        	  break;
	          case 103207 :
	        	  resStr = ResString.str_result_string_sendmsg_error;
	        	  break;
	          case 103208 :
	        	  resStr = ResString.str_result_string_interface_error;
	        	  break;
	          case 103209 :
	        	  resStr = ResString.str_result_string_synpasswd_error;
	        	  break;
	          case 103210 :
	        	  resStr = ResString.str_result_string_changepwd_error;
	        	  break;
	          case 103211 :
	        	  resStr = ResString.str_result_string_other_error;
	        	  break;  
	          case 103212 :
	        	  resStr = ResString.str_result_string_validatauser_error;
	        	  break;
	          case 103213 :
	        	  resStr = ResString.str_result_string_old_password;
	        	  break;
	          case 103265:
	        	  resStr = ResString.str_result_string_user_exist_error;
	        	  break;
	          case 103266:
	        	  resStr = ResString.str_result_string_userpwd_error;
	        	  break;
	          case 103270 :
	        	  resStr = ResString.str_result_check_random_timeout;
	        	  break;
	          case 103271 :
	        	  resStr = ResString.str_result_check_random_error;
	        	  break;
	          case 103272 :
	        	  resStr = ResString.str_result_check_random_noexist;
	        	  break;
	          case 103300:
	        	  resStr = ResString.str_result_string_sip_success_code;
	        	  break;
	          case 103301:
	        	  resStr = ResString.str_result_string_sip_token_check_failed;
	        	  break;
	          case 103302:
	        	  resStr = ResString.str_result_string_sip_user_exist;
	        	  break;
	          case 103303:
	        	  resStr = ResString.str_result_string_sip_getpass_user_not_exist;
	        	  break;
	          case 103304:
	        	  resStr = ResString.str_result_string_sip_off_user_not_exist;
	        	  break;
	          case 103305:
	        	  resStr = ResString.str_result_string_sip_openaccount_username;
	        	  break;
	          case 103306:
	        	  resStr = ResString.str_result_string_sip_getpass_username_notnull;
	        	  break;
	          case 103307:
	        	  resStr = ResString.str_result_string_sip_off_username_notnull;
	        	  break;
	          case 103308:
	        	  resStr = ResString.str_result_string_sip_username;
	        	  break;
	          case 103309:
	        	  resStr = ResString.str_result_string_sip_opertype_null;
	        	  break;
	          case 103310:
	        	  resStr = ResString.str_result_string_sip_sourceid_not_exist;
	        	  break;
	          case 103311:
	        	  resStr = ResString.str_result_string_sourceid_ilegal_code;
	        	  break;
	          case 103312:
	        	  resStr = ResString.str_result_string_sip_btid_not_exist;
	        	  break;
	          case 103313:
	        	  resStr = ResString.str_result_string_sip_ks_not_exist;
	        	  break;
	          case 103399:
	        	  resStr = ResString.str_result_string_sip_sys_error;
	        	  break;
	          case 103400:
	        	  resStr = ResString.str_result_string_authorization_null;
	        	  break;
	          case 103401:
	        	  resStr = ResString.str_result_string_signature_null;
	        	  break;
	          case 103402:
	        	  resStr = ResString.str_result_string_authway_invalid;
	        	  break;
	          case 103403:
	        	  resStr = ResString.str_result_string_default_register_user;
	        	  break;
	          case 103404:
	        	  resStr = ResString.str_result_string_encryption;
	        	  break;
	          case 103405:
	        	  resStr = ResString.str_result_string_msisdn_isnull;
	        	  break;
	          case 103406:
	        	  resStr = ResString.str_result_string_datamsg_isnull;
	        	  break;
	          case 103407:
	        	  resStr = ResString.str_result_string_exist;
	        	  break;
	          case 103408:
	        	  resStr = ResString.str_result_string_sourceid_upper_limit;
	        	  break;
	          case 103409:
	        	  resStr = ResString.str_result_string_query_null;
	        	  break;
	          case 103410:
	        	  resStr = ResString.str_result_string_mac_invalid;
	        	  break;
	          case 103411:
	        	  resStr = ResString.str_result_string_qurey_invalid;
	        	  break;
	          case 103412:
	        	  resStr = ResString.str_result_string_sys_reqest_null;
	        	  break;
	          case 103413:
	        	  resStr = ResString.str_result_string_sys_runtime_exception;
	        	  break;
	          case 103414:
	        	  resStr = ResString.str_result_string_sys_parameter_validate_failed;
	        	  break;
	          case 103500:
	        	  resStr = ResString.str_result_string_sec_register_user_in_blacklist_code;
	        	  break;
	          case 103501:
	        	  resStr = ResString.str_result_string_sec_changepass_user_in_blacklist_code;
	        	  break;
	          case 103502:
	        	  resStr = ResString.str_result_string_sec_resetpass_user_in_blacklist_code;
	        	  break;
	          case 103503:
	        	  resStr = ResString.str_result_string_sec_login_user_in_blacklist_code;
	        	  break;
	          case 103801:
	        	  resStr = ResString.str_result_string_at_mobile_number_error;
	        	  break;
	          case 103802:
	        	  resStr = ResString.str_result_string_at_mobile_number_not_register;
	        	  break;
	          case 103803:
	        	  resStr = ResString.str_result_string_at_request_timeout;
	        	  break;
	          case 103804:
	        	  resStr = ResString.str_result_string_at_user_affirm;
	        	  break;
	          case 103805:
	        	  resStr = ResString.str_result_string_at_user_cancel;
	        	  break;
	          case 103806:
	        	  resStr = ResString.str_result_string_at_sourceid_error;
	        	  break;
	          case 103807:
	        	  resStr = ResString.str_result_string_at_user_no_online;
	        	  break;
	          case 103808:
	        	  resStr = ResString.str_result_string_at_user_no_affirm;
	        	  break;
	          case 103809:
	        	  resStr = ResString.str_result_string_at_msg_send_fail;
	        	  break;
	          case 103899:
	        	  resStr = ResString.str_result_string_at_other_error;
	        	  break;
	          case 104101:
	        	  resStr = ResString.str_result_passid_error;
	        	  break;
	          case 104102:
	        	  resStr = ResString.str_result_msisdn_error;
	        	  break;
	          case 104103:
	        	  resStr = ResString.str_result_email_error;
	        	  break;
	          case 104104:
	        	  resStr = ResString.str_result_nicname_error;
	        	  break;
	          case 104105:
	        	  resStr = ResString.str_result_authtype_error;
	        	  break;
	          case 104106:
	        	  resStr = ResString.str_result_enc_algorithm_idendtify_error;
	        	  break;
	          case 104107:
	        	  resStr = ResString.str_result_sim_authtype_error;
	        	  break;
	          case 104108:
	        	  resStr = ResString.str_result_code_format_error;
	        	  break;
	          case 104109:
	        	  resStr = ResString.str_result_operattion_error;
	        	  break;
	          case 104110:
	        	  resStr = ResString.str_result_transaction_id_error;
	        	  break;
	          case 104111:
	        	  resStr = ResString.str_result_quick_auth_result_error;
	        	  break;
	          case 104112:
	        	  resStr = ResString.str_result_url_error;
	        	  break;
	          case 104113:
	        	  resStr = ResString.str_result_verification_type_error;
	        	  break;
	          case 104114:
	        	  resStr = ResString.str_result_reset_type_error;
	        	  break;
	          case 104115:
	        	  resStr = ResString.str_result_token_format_error;
	        	  break;
	          case 104120:
	        	  resStr = ResString.str_result_header_msg_error;
	        	  break;
	          case 104121:
	        	  resStr = ResString.str_result_sim_sms_length_error;
	        	  break;
	          case 104122:
	        	  resStr = ResString.str_result_sim_auth_unnormal_phonestatus;
	        	  break;
	          case 104199:
	        	  resStr = ResString.str_result_other_format_error;
	        	  break;
	          case 104201:
	        	  resStr = ResString.str_result_token_invalidate_no_exist;
	        	  break;
	          case 104202:
	        	  resStr = ResString.str_result_online_userinfo_no_exist;
	        	  break;
	          case 104203:
	        	  resStr = ResString.str_result_sim_no_ability;
	        	  break;
	          case 104204:
	        	  resStr = ResString.str_result_user_already_exist;
	        	  break;
	          case 104205:
	        	  resStr = ResString.str_result_no_setting_security_question;
	        	  break;
	          case 104206:
	        	  resStr = ResString.str_result_security_question_validate_fail;
	        	  break;
	          case 104207:
	        	  resStr = ResString.str_result_over_three_security_question;
	        	  break;
	          case 104208:
	        	  resStr = ResString.str_result_security_question_no_exist;
	        	  break;
	          case 104209:
	        	  resStr = ResString.str_result_passowrd_validate_fail;
	        	  break;
	          case 104210:
	        	  resStr = ResString.str_result_send_sms_fail;
	        	  break;
	          case 104211:
	        	  resStr = ResString.str_result_send_email_fail;
	        	  break;
	          case 104212:
	        	  resStr = ResString.str_result_auth_code_verification_fail;
	        	  break;
	          case 104213:
	        	  resStr = ResString.str_result_password_illegal;
	        	  break;   
	          case 104214:
	        	  resStr = ResString.str_result_customer_password_validate_fail;
	        	  break;
	          case 104215:
	        	  resStr = ResString.str_result_is_implicit_ua;
	        	  break;
	          case 104216:
	        	  resStr = ResString.str_result_not_is_ua;
	        	  break;
	          case 103901:
	        	  resStr = ResString.str_result_sms_extend_limit_error;
	        	  break;
		}	
           bundle.putString("resultString", resStr);
        }

        // A null or empty list adds nothing, so the bundle keeps whatever "userlist" it already
        // carried.
        if (!TextUtils.isEmpty(userList))
            bundle.putString("userlist", userList);
        
        // Only the dual-SIM data-SMS path passes a positive value: the bundleMap key the caller
        // must send back as "randomsso" with command 16.
        if (randomSso > 0)
        {
            bundle.putLong("randomsso", randomSso);
        }
        
        deliverCallback(bundle);
    }

	/**
	 * Sends the bundle to whichever callback the current packet carried, preferring the IPC
	 * callback. Each delivery first starts a ProcessRunnable on a new thread, so that work runs
	 * alongside the answer. A RemoteException, or any failure of the simple callback, is only
	 * printed; the answer is not retried and the other callback is not tried.
	 */
	private void deliverCallback(Bundle bundle) {
		SsoHelper.logInfo("starting callback with bundle");
		
		new Thread(new ProcessRunnable(this)).start();
	  	
		if (this.callback != null) {
          	SsoHelper.logInfo("callback with normal callback");
          	try {
				this.callback.callback(bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (this.simpleCallback != null) {
			SsoHelper.logInfo("callback with simple callback");
			try {
				this.simpleCallback.callback(bundle);
				// Only the simple-callback path stops the worker, and it is skipped if that
				// callback throws.
				cancelThread();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts the network part of a login on the given channel, each time with a callback that
	 * finishes the request. "gba" goes through SsoHelper.startGba, "wap" and single-SIM "datasms"
	 * run a request with LoginCallback, and "mannal" ends auto login. Any other value, such as
	 * "disabled", does nothing.
	 */
	@SuppressWarnings("deprecation")
	final void handleShake(String sourceid, String isSipApp, String username, String loginType) {
		
		SsoHelper.logInfo("key handleShake start, loginChannel is [" + loginType + "].");
		if ("gba".equals(loginType)) {
			Bundle localBundle = new Bundle();
			localBundle.putString("sourceId", sourceid);
			localBundle.putString("isSipApp", isSipApp);
			localBundle.putString("username", username);
			localBundle.putString("loginChannel", loginType);
			// The arguments travel in a separate bundle under "sourceId", "isSipApp", "username"
			// and "loginChannel", not in the request bundle.
			new SsoHelper().startGba(this.context, new GbaCallback(this, localBundle), false);
		} else if ("wap".equals(loginType)) {
			// The authenticator gets the app kind and the request's "appid"; LoginCallback is
			// given the source id, kind, username and channel.
			WpAuthenticator auth = new WpAuthenticator(this.context, isSipApp, bundle.getString("appid"));
			auth.execute(new LoginCallback(this, sourceid, isSipApp, username, loginType));
		} else if ("datasms".equals(loginType)) {			
			// With two cards the request is parked in bundleMap under the current time in
			// milliseconds, after the values command 16 reads back have been written into it.
			if (bundle.getBoolean("isDoubleSim")) {
				bundle.putString("issipapp", isSipApp);
				bundle.putString("sourceid", sourceid);
				bundle.putString("username", username);
				
				long requestNumber = System.currentTimeMillis();
				bundleMap.put(requestNumber, bundle);
				
				int simId = new SimHelper(this.context).getSimSlot();
				// When getSimSlot returns 1 or 2, the same bundle is requeued at once as command
				// 16 with that slot and its own key, so run takes it straight back out of
				// bundleMap. Otherwise the caller gets 102300 with the key as "randomsso", to send
				// back with the chosen "simno".
				if (simId == 1 || simId == 2) {
					SsoHelper.logDebug("simple cmcc card, use this card [" + simId + "] for sms login directly...");
					bundle.putInt("commandid", 16);
					bundle.putInt("simno", simId);
					bundle.putLong("randomsso", requestNumber);
					addPacket(bundle, this.callback);
				} else {
					finishWithResult(102300, null, requestNumber);
				}
			} else {
				SmsHandshake request = new SmsHandshake(this.context, isSipApp, bundle.getString("appid"));
				request.execute(new LoginCallback(this, sourceid, isSipApp, username, loginType));
			}
		} else if ("mannal".equals(loginType)) {
			// Apps marked "2" get 102201 with no user list; others get the stored user list with
			// it.
			if ("2".equals(isSipApp)) {
				//sip app 不能和页面登录进来的交互,统一到页面重新登陆
				failAutoLogin(null);
			} else {
				String userlist = AuthHelper.getUserList(this.context);
				failAutoLogin(userlist);
			}
		}
	}
	
	/**
	 * Answers a successful login with code 102000 and the account fields. It bypasses
	 * finishWithResult, so no "resultString" is set and enableGba is not called. The auto-login
	 * paths here pass a null password.
	 */
	final void reportSuccess(String username, String password, String passid, String token, int simId) {
		bundle.putInt("resultCode", 102000);
		bundle.putString("username", username);
        bundle.putString("passid", passid);
        bundle.putString("token", token);
        bundle.putString("password", password);
        bundle.putInt("simId", simId);
        deliverCallback(bundle);
	}
	
	/**
	 * Tries to answer from stored keys before any network step. A named user with a positive BTID
	 * time gets a token for the next sequence number; on success that number is saved, the user is
	 * recorded as last used, and simId is reported as 0, 1, 2, or -1 for anything else. Without a
	 * name, the master account is tried first, then the last user when "mannal" is allowed. Every
	 * miss falls through to chooseLoginChannel and handleShake with the possibly updated username.
	 */
	private void getTokenForUser(String[] appinfo, String username) {
		if (!TextUtils.isEmpty(username)) {
			JSONObject user = AuthHelper.findValidUser(this.context, username);
			long sqn = AuthHelper.getBtidTime(this.context, username);
			String token = "";
			int simId = 0;
			if (user != null && sqn > 0) {
				sqn = sqn + 1;
				token = KeyHandlerNative.getToken(this.context, username, appinfo[0], sqn);
				// An empty token leaves the stored number unchanged and falls through to a
				// handshake.
				if (!TextUtils.isEmpty(token)) {
					// refresh sqn.
					AuthHelper.refreshBtid(this.context, username, sqn);
					AuthHelper.setLastUsername(this.context, username);
					simId = user.optInt("simId");
					if( simId != 1 && simId != 2 && simId != 0){
						simId = -1;
					}
					reportSuccess(username, null, user.optString("passid"), token, simId);
					return;
				}
			} else {
				// With no usable local key, a master with a different number blocks auto login as
				// in startGetToken; otherwise the handshake below runs.
				JSONObject master = AuthHelper.getMasterUser(this.context);
				
				if( null != master ){
					//有主账号
					if( !username.equals(master.optString("username"))){
						if( bundle.getString("logintype").indexOf("mannal") != -1 ){
							//手动登陆,跳转到手动登陆界面
							failAutoLogin(null);
							return;
						}
						finishWithResult(102210, null, 0);
						return;
					}
				}
			}
		} else {
			JSONObject user = AuthHelper.getMasterUser(this.context);
			String token = "";
			int simId = 0;
			String loginType = bundle.getString("logintype");
			if(user != null){
				username = user.optString("username");
				String passid = user.optString("passid");
				String userLoginType = user.optString("logintype");
				long sqn = AuthHelper.getBtidTime(this.context, username);
				// The master's cached key is skipped only when the request's "logintype" equals
				// "gba" exactly while the master was stored with another login type. For example,
				// a request "gba" with a user stored as "wap" goes straight to the fallbacks.
				if (!"gba".equals(loginType) || "gba".equals(userLoginType)) {
					if (sqn > 0) {
						sqn = sqn + 1;
						token = KeyHandlerNative.getToken(this.context, username, appinfo[0], sqn);
						if (!TextUtils.isEmpty(token)) {
							// refresh sqn.
							AuthHelper.refreshBtid(this.context, username, sqn);
							AuthHelper.setLastUsername(this.context, username);
							simId = user.optInt("simId");
							// The master path maps unknown simId values to 0, while the named-user
							// and last-user paths map them to -1.
							if( simId != 1 && simId != 2 ){
								simId = 0 ;
							}
							reportSuccess(username, null, passid, token, simId);
							return;
						}
					}
				}
			}
			/************** BEGIN 根据loginType 判断是否需要 加载最后一个手机号进行静默 ****************/
			if (loginType.indexOf("mannal") != -1) {
				// The last user is tried only when the request's "logintype" contains "mannal",
				// and its sequence number is refreshed on success like the others.
				JSONObject lastUser = AuthHelper.getLastUser(this.context);
				if (lastUser != null) {
					username = lastUser.optString("username");
					String passid = lastUser.optString("passid");
					long sqn = AuthHelper.getBtidTime(this.context, username);
					if (sqn > 0) {
						sqn = sqn + 1;
						token = KeyHandlerNative.getToken(this.context, username, appinfo[0], sqn);
						if (!TextUtils.isEmpty(token)) {
							// refresh sqn.
							AuthHelper.refreshBtid(this.context, username, sqn);
							simId = lastUser.optInt("simId");
							if ( simId != 1  && simId != 2 && simId != 0) {
								simId = -1;
							}
							reportSuccess(username, null, passid, token, simId);
							return;
						}
					}
				}
			}
            /************** END 判断loginType ****************/
		}
		// username may now hold the master's or last user's name, and that is what the handshake
		// receives.
		String logintype = chooseLoginChannel();
		handleShake(appinfo[0], appinfo[1], username, logintype);
	}
	
    /**
     * Checks the calling package against stored app info. after must AES-decrypt with the
     * request's "appkey" to the request's "packagename". That package's signature digest,
     * AES-encrypted with the same key, must then equal sign, ignoring case. Appids of length 8 use
     * CodecUtil.hexDigest and the full key; other lengths use sha256Hex and only the first 16
     * characters of the key. Null bundle values, or a key shorter than 16 characters in the second
     * case, throw, and run turns that into 102299.
     */
    @SuppressWarnings("deprecation")
	boolean checkAppSign(String after, String sign) {
        String appid = bundle.getString("appid");
        String appKey = bundle.getString("appkey");
        String packName = bundle.getString("packagename");

        if (appid.length() != 8)
            appKey = appKey.substring(0, 16);
        String before = SsoHelper.decryptAes(appKey, after);
        if (!packName.equals(before)) {
            SsoHelper.logInfo("checkAppSign, package is error.");
            return false;
        }

        byte[] signByte = SsoHelper.getAppSignature(this.context, before);
        if (signByte == null) {
            SsoHelper.logInfo("checkAppSign, signByte is null.");
            return false;
        }
        String md5 = CodecUtil.hexDigest(signByte);
        String key = appid.length() != 8 ? SsoHelper.sha256Hex(signByte) : md5;
        key = SsoHelper.encryptAes(appKey, key);

        if (!key.equalsIgnoreCase(sign)) {
            SsoHelper.logInfo("checkAppSign, sign is error.");
            return false;
        }
        SsoHelper.logInfo(" app ckeck ok.");
        return true;
    }
	
	/**
	 * An interrupted put drops the packet and answers 102299 through the fields of the packet
	 * being processed, not through the dropped packet's callback.
	 */
	private void addPacket(RequestPacket packet) {
        try {
			packetQueue.put(packet);
		} catch (InterruptedException e) {
			e.printStackTrace();
			finishWithResult(102299, null, 0);
		}
	}
	
	/**
	 * The callback stored in the packet decides how deliverCallback later answers it.
	 */
	public void addPacket(Bundle bundle, IPCCallback callback) {		
		addPacket(new RequestPacket(bundle, callback));
	}
	
	/**
	 * Packets built here carry only the simple callback, so their answer also stops the worker.
	 */
	public void addSimplePacket(Bundle bundle, SimpleQuickHttpRequest.Callback simpleCallback) {
		addPacket(new RequestPacket(bundle, simpleCallback));
	}
	
	/**
	 * Picks the handshake channel from AuthHelper.getLoginType, narrowed by chooseChannel to what
	 * the request allows. A stored "disabled" ends the request with 102101. A "gba" the request
	 * cannot use triggers AuthHelper.disableGba and one more pass on the newly read type. Any
	 * other mismatch ends with 102205. Example: stored "gba" and request "wap,mannal" give
	 * "disabled" on the first pass; if the type read again is "wap", that passes and "wap" is
	 * returned. Whenever "disabled" is returned, the request has already been answered.
	 */
	private String chooseLoginChannel() {
	    String loginType = AuthHelper.getLoginType(this.context);
	    String channel = loginType;
	    if ("disabled".equals(loginType)) {
	       finishWithResult(102101, null, 0);
	       return "disabled";
	    } else {
	    	channel = chooseChannel(loginType); 
	    	if ("disabled".equals(channel)) {
	    		if ("gba".equals(loginType)) {
	    			AuthHelper.disableGba();
					String loginTypeWithoutGba = AuthHelper.getLoginType(this.context);
			        if ("disabled".equals(loginTypeWithoutGba)) {
			           finishWithResult(102101, null, 0);
			           channel = "disabled";
			        } else {
				       channel = chooseChannel(loginTypeWithoutGba);
				       if ("disabled".equals(channel)) {
				    	   finishWithResult(102205, null, 0);
				    	   channel = "disabled";
				       }
			        }
	    		} else {
	    			finishWithResult(102205, null, 0);
	    			channel = "disabled";
	    		}
	    	} 
	    }
        return channel;
	}
	
	/**
	 * Auto login failed: code 102201, with a user list when one is passed.
	 */
	final void failAutoLogin(String userlist) {
		finishWithResult(102201, userlist, 0);
	}
	
	/**
	 * Users are wiped before the IMSI is blanked. If clearAllUsers throws, the old IMSI stays
	 * stored, so the next startGetToken still sees the change and clears again.
	 */
	private void clearSimCache() {
		AuthHelper.clearAllUsers(this.context);
		// clearing imsi last
		AppInfoStore.putString(this.context, "IMSI", "");
	}
	
	// 每天最多查询一次新版本: every answer starts this on a thread of its own, so the day is
	// claimed before the query, under one lock
	void checkNewVersion() {
		synchronized (BusinessThread.class) {
			String lastCheckTime = AppInfoStore.getString(this.context, "lastCheckTime", "");
			SsoHelper.logDebug("last check time: " + lastCheckTime);
			if (SsoHelper.isSameDay(lastCheckTime)) {
				SsoHelper.logDebug("last new version check time is today, skip this...");
				return;
			}
			// The stamp is the current time in milliseconds as text, which isSameDay reads on the
			// next check.
			AppInfoStore.putString(this.context, "lastCheckTime", System.currentTimeMillis() + "");
		}
		SsoHelper.logDebug("start query...");
		// The query runs outside the lock, so other answers wait only for the read and the stamp,
		// not for the network.
		new VersionCheck(this.context, bundle.getString("appid")).execute(new VersionCheckCallback(this));
	}
	
	/**
	 * Only sets the flag; the field comment describes when the loop actually stops.
	 */
	public void cancelThread() {
		running = false;
	}
	
	/**
	 * Sets the context and loads the native key library before the thread starts; calling
	 * Thread.start() directly would run the loop with a null context.
	 */
	public void start(Context context) {
		this.context = context;
		KeyHandlerNative.loadNativeLibrary(context);
		start();
	}
	
	@Override
	public void run() {
		SsoHelper.logInfo("BusinessThread start.");
		while (this.running) {
			try {
				RequestPacket packet = (RequestPacket) this.packetQueue.take();
				// All three fields are replaced together for every packet, so no callback carries
				// over from the previous one.
				bundle = packet.getBundle();
				callback = packet.getCallback();
                simpleCallback = packet.getSimpleCallback();
                int commandId = bundle.getInt("commandid");
                String appid = null;
                String sign = null;
                SsoHelper.logInfo("commandid = " + commandId);
                
                String sdkVersion = bundle.getString("sdkVersion");
                SsoHelper.logInfo("excuteVersionCheck() sdkVersion: " + sdkVersion);
                // A missing "sdkVersion" marks an old client: "isdefault" is set false, the
                // username is copied to "showuname", and command 8 has its username cleared. As a
                // result removeAccount finds no name and returns the stored list unchanged.
                if (sdkVersion == null || sdkVersion.length() <= 0) {
                	SsoHelper.logInfo("++++++++++OLD VERSION : starting process... ");
                	bundle.putBoolean("isdefault", false);
                	String username = bundle.getString("username");
                	if (!TextUtils.isEmpty(username)) {
                		bundle.putString("showuname", username);
                	}
                	commandId = bundle.getInt("commandid");
                	SsoHelper.logInfo("excuteVersionCheck(), commandid = " + commandId);
                	switch (commandId) {
                	case 8:
                		bundle.putString("username", "");
                		break;
                	default:
                		break;
                	}
                }
                
                switch (commandId) {
                    // App signature check, first against locally stored app info; if that info is
                    // missing or the check fails, the check goes through AppSignQuery over the
                    // network.
                    case 2:
                    {
                        SsoHelper.logInfo("procAppSignCheck start");
                        appid = bundle.getString("appid");
                        String[] signFile = SsoHelper.queryAppInfo(this.context, appid);
                        if (signFile != null) {
                            SsoHelper.logInfo("procAppSignCheck, not first login.");
                            if(checkAppSign(signFile[2], signFile[3])) {
                                String version = bundle.getString("sdkVersion");
                                SsoHelper.logInfo("SSO Local sign check success, sdkVersion: " + version);
                                // Old clients get 102000 here. Newer ones have the same bundle
                                // requeued under "nextcommandid" with the same kind of callback,
                                // so the real request runs right after the check.
                                if (version == null || version.length() <= 0) {  
                                	SsoHelper.logInfo("++++++++App Sign Check OLD VERSION starting callback");                        		
                                    finishWithResult(102000, null, 0);
                                    break;
                                }
                            	SsoHelper.logInfo("++++++++App Sign Check NEW VERSION starting next process");
                                bundle.putInt("commandid", bundle.getInt("nextcommandid"));
                                if (this.callback != null) {
									addPacket(bundle, this.callback);
								} else {
									addSimplePacket(bundle, this.simpleCallback);
								}
                                break;
                            } else {
                                SsoHelper.logInfo("procAppSignCheck, loacl app check sign failed, go network check.");
                            }
                        }
                        SsoHelper.logInfo("procAppSignCheck, first login.");
                        if (!SsoHelper.isNetworkAvailable(this.context)) {
                            SsoHelper.logInfo("procAppSignCheck, network unavailable.");
                            finishWithResult(102101, null, 0);
                            break;
                        }
                        // For appids not of length 8 the query carries sha256Hex of this process's
                        // own package signature, taken from the context's getPackageName and not
                        // from the request's "packagename". For length 8 the sign stays null.
                        if (appid.length() != 8) {
                        	byte signByte[] = SsoHelper.getAppSignature(this.context, this.context.getPackageName());
                        	if (signByte == null) {
                        		SsoHelper.logInfo("checkAppSign, signByte is null.");
                        		finishWithResult(102202, null, 0);
                        		break;
							}
                        	sign = SsoHelper.sha256Hex(signByte);
                        }
                        AppSignQuery appsign = new AppSignQuery(this.context, appid, sign);
                        appsign.execute(new SignCheckCallback(this, appid));
                        break;
                    }

                    case 3:
                    {
                    	startGetToken();
                        break;
                    }

                    case 8:
                    {   
                    	removeAccount();
                        break;
                    }
                        

                    // Password login: appinfo[1] goes to PasswordLogin and appinfo[0] to
                    // LoginCallback as the source id, with "mannal" as the channel.
                    case 5:
                    {
                        SsoHelper.logInfo("procGetTokenByPassword start");
                        appid = bundle.getString("appid");
                        String account = bundle.getString("username");
                        String password = bundle.getString("password");
                        String issipapp = bundle.getString("issipapp");
                        String[] appinfo = SsoHelper.queryAppInfo(this.context, appid);
                        if (appinfo == null) {
                            SsoHelper.logInfo("appinfo is null.");
                            finishWithResult(102299, null, 0);
                            break;
                        }
                        PasswordLogin request = new PasswordLogin(this.context, account, password, appinfo[1], bundle.getString("appid"));
                        request.execute(new LoginCallback(this, appinfo[0], issipapp, account, "mannal"));
                        break;
                    }

                    // Same flow as command 5, but the "password" field carries a code for
                    // VerificationAuth.
                    case 6:
                    {
                        SsoHelper.logInfo("procGetTokenBySmsCode start");
                        appid = bundle.getString("appid");
                        String account = bundle.getString("username");
                        String validcode = bundle.getString("password");
                        String issipapp = bundle.getString("issipapp");
                        String[] appinfo = SsoHelper.queryAppInfo(this.context, appid);
                        if (appinfo == null) {
                            SsoHelper.logInfo("appinfo is null.");
                            finishWithResult(102299, null, 0);
                            break;
                        }
                        VerificationAuth request = new VerificationAuth(this.context, account, validcode, appinfo[1], bundle.getString("appid"));
                        request.execute(new LoginCallback(this, appinfo[0], issipapp, account, "mannal"));
                        break;
                    }

                    // Login as a user picked from the list. It needs app info, a valid stored user
                    // and a non-zero BTID time, otherwise 102299. Apps marked "2" are refused with
                    // 102207.
                    case 4:
                    {
                        SsoHelper.logInfo("procGetTokenBySelected start");
                        appid = bundle.getString("appid");
                        String username = bundle.getString("username");
                        String[] info = SsoHelper.queryAppInfo(this.context, appid);
                        JSONObject user = AuthHelper.findValidUser(this.context, username);
                        long sqn = AuthHelper.getBtidTime(this.context, username);
                        if (info == null || user == null || sqn == 0) {
                            SsoHelper.logInfo("appinfo is null or sqn is 0 or username is no exist.");
                            finishWithResult(102299, null, 0);
                            break;
                        }
                        if ("2".equals(info[1])) {//sip app 不能和页面登录交互,统一到页面重新登陆
                        	SsoHelper.logInfo("sip app not support selected login type.");
                        	finishWithResult(102207, null, 0);
                            break;
                		}
                        // The token is built for the next number, as in getTokenForUser; a stored
                        // 7 gives 8, which is saved only when the token is non-empty, and an empty
                        // token gives 102206.
                        sqn = sqn + 1;
                        String token = KeyHandlerNative.getToken(this.context, username, info[0], sqn);
                        if (!TextUtils.isEmpty(token)) {
                        	// refresh sqn.
                        	AuthHelper.refreshBtid(this.context, username, sqn);
                        	AuthHelper.setLastUsername(this.context, username);
                        	int simId = user.optInt("simId");
                			if ( simId != 1 && simId != 2 && simId != 0) {
                				simId = -1;
                			}
                        	reportSuccess(username, null, user.optString("passid"), token, simId);
                            break;
                        } else {
                            finishWithResult(102206, null, 0);
                            break;
                        }
                    }

                    // Looks up the account by "passid". An empty passid or an unknown account is
                    // answered with 102000 without any query.
                    case 9:
                    {
                        appid = bundle.getString("appid");
                        String passid = bundle.getString("passid");
                        String username = AuthHelper.getUsernameByPassid(this.context, passid);
                        if (TextUtils.isEmpty(passid) || TextUtils.isEmpty(username)) {
                            finishWithResult(102000, null, 0);
                            break;
                        }
                        SsoHelper.logInfo("startCleanSSO, passid = " + passid + ", username = " + username);
                        // For the master account the name is passed to TokenQuery as null.
                        if( AuthHelper.isMasterUser(this.context, username) ){
                        	username = null ;
                        }
                        TokenQuery request = new TokenQuery(this.context, username, appid);
                        request.execute(new ResultCheckCallback(this, passid));
                        break;
                    }
                    // Registration with "validcode" as RegisterUser's fourth argument; command 18
                    // is the same with the code in the fifth. A name failing
                    // CodecUtil.isValidUsername gets 103106 before any request is made.
                    case 10:
                    {   
                        String user = bundle.getString("username");
                        String pwd = bundle.getString("password");
                        String randCode = bundle.getString("validcode");
                    	if (!CodecUtil.isValidUsername( user )) {
                    		finishWithResult(103106, null, 0);
        	    			break;
        	    		}
                    	RegisterUser request = new RegisterUser(this.context, user, pwd, randCode, null, bundle.getString("appid"));                        
                        request.execute(new RegisterCallback(this));
                        break;
                    }

                    // Password reset with "validcode" as ResetPassword's fourth argument; command
                    // 19 passes its code as the fifth instead.
                    case 11:
                    {
                        String user = bundle.getString("username");
                        String pwd = bundle.getString("password");
                        String randCode = bundle.getString("validcode");
                    	if (!CodecUtil.isValidUsername( user )) {
                    		finishWithResult(103106, null, 0);
        	    			break;
        	    		}
                        ResetPassword request = new ResetPassword(this.context, user, pwd, randCode, null, bundle.getString("appid"));                        
                        request.execute(new RegisterCallback(this));
                        break;
                    }
                    
                    // Password change from "password" to "newpassword", after the same username
                    // check.
                    case 12:
                    {
                    	String user = bundle.getString("username");
                        String oldPwd = bundle.getString("password");
                        String newPwd = bundle.getString("newpassword");
                        if (!CodecUtil.isValidUsername( user )) {
                    		finishWithResult(103106, null, 0);
        	    			break;
        	    		}
                        ChangePasswordRequest request = new ChangePasswordRequest(this.context, user, oldPwd, newPwd, bundle.getString("appid"));
                        request.execute(new RegisterCallback(this));
                        break;
                    }
                    
                    // Requests a code for the given "busitype", after the same username check.
                    case 13: 
                    {
                    	String user = bundle.getString("username");
                        String type = bundle.getString("busitype");
                        if (!CodecUtil.isValidUsername( user )) {
                    		finishWithResult(103106, null, 0);
        	    			break;
        	    		}
                    	VerifyCodeRequest request = new VerifyCodeRequest(this.context, user, type, bundle.getString("appid"));
                    	request.execute(new RegisterCallback(this));
                    	break;
                    }
                    
                    case 7:
                    {
                        // Returns the stored user list with 102000.
                        finishWithResult(102000, AuthHelper.getUserList(this.context), 0);
                        break;
                    }

                    case 33:
                    {
                        // Saves the connection URL and SMS port exactly as the caller sent them,
                        // then answers 102000.
                        AppInfoStore.putString(this.context, "connectUrl", bundle.getString("connectUrl"));
                        AppInfoStore.putString(this.context, "connectSmsPort", bundle.getString("connectSmsPort"));
                        finishWithResult(102000, null, 0);
                        break;
                    }

                    case 35:
                    {
                        // Answered at once with 102000 and no other work.
                        finishWithResult(102000, null, 0);
                        break;
                    }

                    case 14: 
                    {
                        // Answered at once with 102301 and no other work.
                        finishWithResult(102301, null, 0);
                        break;
                    }
                    //双卡数据短信登录,使用选中的卡继续握手
                    case 16: {
                    	// The parked bundle is taken out by "randomsso" and given the new
                    	// "reqestNumber" and "simno" before HandshakeRequest runs with the chosen
                    	// SIM. An unknown or already-used key gives 102299.
                    	long key = bundle.getLong("randomsso");
                    	int simId = bundle.getInt("simno");
                    	long requestNumber = bundle.getLong("reqestNumber");
                    	Bundle cacheExtras = (Bundle) bundleMap.remove(key);
                    	if (cacheExtras != null) {
                    		cacheExtras.putLong("reqestNumber", requestNumber);
                    		// From here on the current bundle is the parked one, which still holds
                    		// "sourceid", "issipapp" and "username" from handleShake.
                    		bundle = cacheExtras;
                    		bundle.putInt("simno", simId);
    	        			String isSipApp = bundle.getString("issipapp");
    	        			String sourceId = bundle.getString("sourceid");
    	        			String username = bundle.getString("username");
    	        			HandshakeRequest request = new HandshakeRequest(this.context, isSipApp, bundle.getString("appid"));
    	        			request.executeWithKey(new LoginCallback(this, sourceId, isSipApp, username, "datasms"), simId);
                    	} else {
                    		SsoHelper.logInfo("procDataSmsForSelect, mBundleMap is null for key = " + key);
                            finishWithResult(102299, null, 0);
                    	}
            			break;
                    }
                    
                    // Checks an SMS code for "busitype"; unlike the other account commands, the
                    // username is not validated first.
                    case 17 : {
                    	String user = bundle.getString("username");
            			String validcode = bundle.getString("validcode");
            			String busitype = bundle.getString("busitype");
            			
            			CheckSmsRequest request = new CheckSmsRequest(this.context, user, validcode, busitype, bundle.getString("appid"));
            			request.execute(new CheckSmsCallback(this));
            			break;
            		}
                    
                    case 18: {
                    	String user = bundle.getString("username");
                        String pwd = bundle.getString("password");
                        String smsCode = bundle.getString("validcode");
                    	if (!CodecUtil.isValidUsername( user )) {
                    		finishWithResult(103106, null, 0);
        	    			break;
        	    		}
                    	RegisterUser request = new RegisterUser(this.context, user, pwd, null, smsCode, bundle.getString("appid"));                        
                        request.execute(new RegisterCallback(this));
                        break;
                    }
                    
                    case 19: {
                    	String user = bundle.getString("username");
                        String pwd = bundle.getString("password");
                        String smsCode = bundle.getString("validcode");
                        if (!CodecUtil.isValidUsername( user )) {
                    		finishWithResult(103106, null, 0);
        	    			break;
        	    		}
                        ResetPassword request = new ResetPassword(this.context, user, pwd, null, smsCode, bundle.getString("appid"));                        
                        request.execute(new RegisterCallback(this));
                        break;
                    }
                    case 36: {
                    	reportSimInfo();
                    	break;
                    }
                    case 37: {
                    	// Sends a text from a chosen card and answers in the same bundle with
                    	// "dualsim" 0 (no IMSI), 2 (two cards) or 1 (single card), plus 102000 on
                    	// success or 102299 on failure. simId 1 or 2 becomes card index 0 or 1
                    	// when the IMSI holds a comma, and simId 0 always uses the single-card
                    	// sender. Any other combination, such as simId 2 with one IMSI, fails
                    	// without a "dualsim" value.
                    	boolean ret = true;
                    	Bundle info = bundle;
                    	String imsi;
                    	try {
							imsi = SsoHelper.getImsi(this.context);
						} catch (Exception e) {
							SsoHelper.logInfo("WARN: read phone state privilidge not granted...");
							info.putInt("dualsim", 0);
							info.putInt("resultCode", 102299);
							deliverCallback(info);
							break;
						}
                    	SsoHelper.logInfo("imsi: " + imsi);
            			if (TextUtils.isEmpty(imsi)) {
            				info.putInt("dualsim", 0);
            				info.putInt("resultCode", 102299);
        		    	} else {
        		    		//双卡
        		    		String phoneNum = bundle.getString("phoneNum");
        		    		String content = bundle.getString("content");
        		    		int simId = bundle.getInt("simId");
        		    		if (imsi.contains(",") && simId != 0) {
        		    			SsoHelper.logDebug("dual sim, use sim " + simId + " sending text message");
        		    			info.putInt("dualsim", 2);
        		    			DualSimBase dual = SsoHelper.getAuthHandler(this.context);
        		    			try {
        		    				ret = dual.sendTextMessage(phoneNum, null, content, null, null, simId - 1);
        		    			} catch (Exception e) {
        		    				ret = false;
        		    				SsoHelper.logDebug("send text message failed, privilidge not granted...");
        		    			}
        		    		//单卡
        		    		} else if (simId == 0) {
        		    			SsoHelper.logDebug("single sim, use sim 0 sending text message");
        		    			SingleSim single = SingleSimProvider.get(this.context);
        		    			try {
        		    				ret = single.sendTextMessage(phoneNum, null, content, null, null);
        		    			} catch (Exception e) {
        		    				ret = false;
        		    				SsoHelper.logDebug("send text message failed, privilidge not granted...");
        		    			}
        		    			info.putInt("dualsim", 1);
        		    		} else {
        		    			SsoHelper.logDebug("ERROR simId: " + simId);
        		    			ret = false;
        		    		}
        		    		
        		    		if (ret) {
        		    			info.putInt("resultCode", 102000);
        		    		} else {
        		    			info.putInt("resultCode", 102299);
        		    		}
        		    	}
                    	deliverCallback(info);
                    	break;
                    }
                    case 38: {
                    	// Same card selection and answer keys as command 37, but places a call to
                    	// "phoneNum" instead of sending text.
                    	boolean ret = true;
                    	Bundle info = bundle;
                    	String imsi;
                    	try {
							imsi = SsoHelper.getImsi(this.context);
						} catch (Exception e) {
							SsoHelper.logInfo("WARN: read phone state privilidge not granted...");
							info.putInt("dualsim", 0);
							info.putInt("resultCode", 102299);
							deliverCallback(info);
							break;
						}
                    	SsoHelper.logInfo("imsi: " + imsi);
            			if (TextUtils.isEmpty(imsi)) {
            				info.putInt("dualsim", 0);
            				info.putInt("resultCode", 102299);
        		    	} else {
        		    		//双卡
        		    		String phoneNum = bundle.getString("phoneNum");
        		    		int simId = bundle.getInt("simId");
        		    		if (imsi.contains(",") && simId != 0) {
        		    			SsoHelper.logDebug("dual sim, use sim " + simId + " dialing");
        		    			info.putInt("dualsim", 2);
        		    			DualSimBase dual = SsoHelper.getAuthHandler(this.context);
        		    			try {
        		    				ret = dual.callNumber(this.context, simId - 1, phoneNum);
        		    			} catch (Exception e) {
        		    				ret = false;
        		    				SsoHelper.logDebug("call failed, privilidge not granted...");
        		    			}
        		    		//单卡
        		    		} else if (simId == 0) {
        		    			SsoHelper.logDebug("single sim, use sim 0 dialing");
        		    			SingleSim single = SingleSimProvider.get(this.context);
        		    			try {
        		    				ret = single.callNumber(this.context, phoneNum);
        		    			} catch (Exception e) {
        		    				ret = false;
        		    				SsoHelper.logDebug("call failed, privilidge not granted...");
        		    			}
        		    			info.putInt("dualsim", 1);
        		    		} else {
        		    			ret = false;
        		    			SsoHelper.logDebug("ERROR simId: " + simId);
        		    		}
        		    		
        		    		if (ret) {
        		    			info.putInt("resultCode", 102000);
        		    		} else {
        		    			info.putInt("resultCode", 102299);
        		    		}
        		    	}
                    	deliverCallback(info);
                    	break;
                    }
                }
			} catch (Exception e) {
				e.printStackTrace();
				finishWithResult(102299, null, 0);
			}
		}
	}

	/**
	 * Removes every entry whose "username" equals the requested name from a parsed copy of the
	 * stored list, and returns the rest with 102000; this method writes nothing back to storage.
	 * The indexOf test only screens for the name as a substring, and the equals check does the
	 * real match. If no entry remains, the list becomes empty, so finishWithResult adds no
	 * "userlist"; a parse error returns the original string.
	 */
	private void removeAccount() {
        String userlist = AuthHelper.getUserList(this.context);
        String username = bundle.getString("username");
        if (!TextUtils.isEmpty(userlist) && !TextUtils.isEmpty(username) && userlist.indexOf(username) != -1) {
			try {
				JSONArray remaining = new JSONArray();
				JSONArray array = new JSONArray(userlist);
				for (int i = 0; i < array.length(); i ++) {
					JSONObject obj = array.getJSONObject(i);
					String curUser = obj.optString("username", "");
					if (!curUser.equals(username)) {
						remaining.put(obj);
					}
				}
				userlist = "";
				if (remaining.length() > 0) {
					userlist = remaining.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        finishWithResult(102000, userlist, 0);
	}
	
	/**
	 * Command 36: describes the cards as a JSON array in "dualsimData". With no IMSI it answers
	 * "dualsim" 0 with 102000, unlike commands 37 and 38; a failed IMSI read answers 102299. When
	 * the IMSI holds a comma and isDualSim is true, two entries with simId 1 and 2 read slot
	 * indexes 0 and 1. Otherwise one entry with simId 0 comes from the single-card provider.
	 */
	private void reportSimInfo() {
		Bundle info = bundle;
    	String imsi;
    	try {
			imsi = SsoHelper.getImsi(this.context);
		} catch (Exception e) {
			SsoHelper.logInfo("WARN: read phone state privilidge not granted...");
			info.putInt("dualsim", 0);
			info.putInt("resultCode", 102299);
			deliverCallback(info);
			return;
		}
    	SsoHelper.logInfo("imsi: " + imsi);
        //没卡
        if (TextUtils.isEmpty(imsi)) {
        	info.putInt("dualsim", 0);
            info.putInt("resultCode", 102000);
            deliverCallback(info);
	    } else {
	    	JSONArray array = new JSONArray();
	    	//双卡
	    	if (imsi.contains(",")) {
	    		DualSimBase dual = SsoHelper.getAuthHandler(this.context);
	    		// If the handler does not confirm two cards, the single-card report below is used
	    		// even though the IMSI held a comma.
	    		if (dual.isDualSim()) {
		    		try {
		    			// A failure part-way keeps the entries built so far and still answers
		    			// "dualsim" 2 with 102000.
		    			for (int i = 0; i < 2; i ++) {
		    				JSONObject json = new JSONObject();
		    				json.put("simId", i + 1);
		    				if (i == 0) {
		    					json.put("imsi", dual.getImsi1());
			    				json.put("imei", dual.getImei1());
		    				} else {
		    					json.put("imsi", dual.getImsi2());
			    				json.put("imei", dual.getImei2());
		    				}
		    				json.put("simState", dual.getSimState(i));
			    			json.put("phoneType", dual.getPhoneType(i));
			    			json.put("networkType", dual.getNetworkType(i));
			    			json.put("callState", dual.getCallState(i));
			    			
			    			array.put(json);
			    		}
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    		info.putInt("dualsim", 2);
		            info.putInt("resultCode", 102000);
		            info.putString("dualsimData", array.toString());
		            deliverCallback(info);
		            return;
		    	} 
	    	}
	    	//单卡
	    	JSONObject json = new JSONObject();
    		// A JSONException here still adds the partly filled entry and answers 102000.
    		try {
    			json.put("simId", 0);
    			SingleSim single = SingleSimProvider.get(this.context);
    			json.put("imsi", single.getImsi());
    			json.put("imei", single.getImei());
    			json.put("simState", single.getSimState());
    			json.put("phoneType", single.getPhoneType());
    			json.put("networkType", single.getNetworkType());
    			json.put("callState", single.getCallState());
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		array.put(json);
    		SsoHelper.logDebug(json.toString());
	    	info.putInt("dualsim", 1);
            info.putInt("resultCode", 102000);
            info.putString("dualsimData", array.toString());
            deliverCallback(info);
	    }    
	}
}
