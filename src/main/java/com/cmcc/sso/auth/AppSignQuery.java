/*
 * Builds a query to the ckRequest endpoint carrying the app id and, if present, its signature, and
 * turns the reply into a result Bundle. A missing or non-103000 resultCode goes to
 * handleResultCode. On 103000 the Query-Result header is parsed into name-value pairs, and
 * selected fields are copied into the bundle handed to the callback.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.env.ServerUrls;

import java.util.Map;

public final class AppSignQuery extends AuthRequest {
	
	private String appId = null ;
	private String appSign = null ;
	
	public AppSignQuery(Context context , String appId , String appSign) {
		super(context, "", ServerUrls.getCkRequestUrl(context) , "query");
		this.appId = appId ;
		this.appSign = appSign ;
	}

	@Override
	protected final void buildParams() {
		// appsign is left out entirely when null or empty, rather than sent blank.
		params.put("appid", appId );
		if ( !TextUtils.isEmpty(appSign) ) {
			params.put("appsign", appSign );		
		} 
	}
	
	@Override
	protected final boolean verifyResponse(String verifyPassid, String verifySourceId, long sourceSN, String verifyCtid, long verifyTimestamp, String verifyNonce, String verifyCheck) {
		// responses to this query are not verified
		return false;
	}

	@Override
	protected final void onResponse(Map map) {

		if ( !map.containsKey("resultCode") ) {
			handleResultCode(102222);
			return ;
		}

		// parseInt throws NumberFormatException for a non-numeric code.
		int resultCode = Integer.parseInt((String) map.get("resultCode") ) ;
		SsoHelper.logInfo("resultCode="+resultCode);
		
		if ( 103000 != resultCode){
			handleResultCode(resultCode);
			return ;
		}
		
		// appsign query result ...
		String header = (String) map.get("Query-Result");
		Map<String, String> resultMap = parseAuthHeader(header);
		String sourceId = "";
		String issipApp = "";
		String epackage = "";
		String esign = "";
		
		// Unmatched names are only logged, and fields absent from the header stay empty strings.
		for (String currentHeader : resultMap.keySet()) {
			String value = resultMap.get(currentHeader);
			SsoHelper.logInfo("name :"+currentHeader);
			if("sourceId".equals(currentHeader)){
				sourceId = value;
			} else if ("".equals(currentHeader)) {
				issipApp = value;
			} else if ("epackage".equals(currentHeader)) {
				epackage = value;
			} else if ("esign".equals(currentHeader)) {
				esign = value;
			}
		}
		
		// issipapp defaults to "1" when the header supplies no value.
		if ( TextUtils.isEmpty(issipApp)) {
			issipApp = "1";
		}
		
		SsoHelper.logInfo("procAppSignCheck, resultCode = "+resultCode +", sourceId = "+sourceId +""+issipApp +", epackage = " + epackage +", esign = "+ esign);
		// With no callback set, the parsed result is only logged.
		if ( callback != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("resultCode", 103000);
			bundle.putString("sourceid", TextUtils.isEmpty(sourceId)?"":sourceId);
			bundle.putString("issipapp", issipApp);
			bundle.putString("epackage", epackage);
			bundle.putString("esign", esign);
			callback.onResult(bundle);
		}
	}
}
