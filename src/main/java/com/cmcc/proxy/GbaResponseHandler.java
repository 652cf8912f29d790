/*
 * Drives a three-step exchange with the bound proxy service. Each remote event names a step, and
 * on success this handler makes the next service call, passing itself as the callback. Step 1
 * sends the encoded certificate read from the clientCert.crt resource. Step 2 answers the
 * decrypted challenge with its SsoHelper.sha256 digest. Step 3 splits the returned content into
 * key and BTID for a success bundle. A failed step ends by handing a failure bundle to the
 * callback, and events that arrive while disabled are logged and dropped.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.cmcc.sso.common.VersionUtil;
import com.cmcc.sso.net.CryptoUtil;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public final class GbaResponseHandler extends RemoteCallbackBase {
	/**
	 * While false, onRemoteEvent ignores every event, so a late reply never reaches the callback.
	 */
	private boolean enabled = true;
	private GbaCallback callback = null;
	private Context context = null;
	
	public GbaResponseHandler(Context context , GbaCallback callback) {
		this.context = context ;
		this.callback = callback ;
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return enabled;
	}


	@Override
	public final void onRemoteEvent(int operationCode, int returnCode , byte[] returnContent)
			throws RemoteException {
		Log.d("", GbaUtil.describeEvent(operationCode, returnCode));
		if ( !enabled ) {
			Log.e("", "accept call back is not set, refuse gba proxy callback...");
			return ;
		}

		// GBA认证阶段/callback state 
		switch(operationCode) {
		// 初始化返回结果，返回certificate作为参数
		case 1: 
			// Only return code 31 lets a step continue; any other code reports failure through the
			// callback.
			if ( returnCode == 31 ) {
				try (InputStream fileData = VersionUtil.openResource("clientCert.crt")) {
					CertificateFactory cf = CertificateFactory.getInstance("");
					Certificate client_cert = cf.generateCertificate(fileData);
					// Passing this as the callback makes the service's reply come back through
					// onRemoteEvent.
					GbaServiceManager.service.requestKs_NAF(GbaUtil.getNafId(), client_cert.getEncoded(), this);
				} catch (Exception e) {
					Log.e("", "open public-cert failed, callback...!");
					callback.onResult(SsoHelper.buildResultBundle(false, null, null));
				} 
			} else {
				Log.e("", "gba initialize error, errorCode: " + returnCode );
				callback.onResult(SsoHelper.buildResultBundle(false, null, null));
			}
			break;
			// 计算出resChall code
		case 2: 
			if ( returnCode != 31 || returnContent == null ) {
				Log.e("", "requestKs_Naf error, errorCode: " + returnCode +", callback...");
				callback.onResult(SsoHelper.buildResultBundle(false, null, null));
			} else {// call back respond challege 
				// CryptoUtil is initialized with the context before decrypt, and the reply bytes
				// are read as a string in the platform charset.
				CryptoUtil.init(context);
				String requestCode = CryptoUtil.decrypt(new String(returnContent));
				Log.d("", "chanllege code from gba proxy is: " + requestCode);
				
				if ( requestCode == null || requestCode.length() == 0 ) {
					Log.e("", "requestKs_NAF() return error: challenge code empty, callback...");
					callback.onResult(SsoHelper.buildResultBundle(false, null, null));
				} else {
					requestCode = requestCode + "";
					requestCode = SsoHelper.sha256(requestCode);
					GbaServiceManager.service.respondChall(requestCode, this);
				}	
			}
			break;
			// return NAF_ks and btid
		case 3:
			if ( returnCode != 31 ) {
				Log.d("", "respondChall error, errorCode: " + returnCode + ", callback...");
				callback.onResult(SsoHelper.buildResultBundle(false, null, null));
			} else {
				if(returnContent != null && returnContent.length != 0 ) {
					Log.d("", "respondChall chanllege SUCCEEDED!");
					// The content is split at commas: for "K1,B7", index 0 gives the key "K1" and
					// index 1 gives the BTID "B7", which buildResultBundle receives BTID first.
					String[] ks_naf_and_btid = new String(returnContent).split(",");
					Log.d("", "++++ BTID: " + ks_naf_and_btid[1]);
					
					Log.d("", "get ks_naf and btid succeed");
					callback.onResult(SsoHelper.buildResultBundle(true, ks_naf_and_btid[1], ks_naf_and_btid[0]));
				} else {
					Log.d("", "respondChall NAF_ks is empty, callback...!");
					callback.onResult(SsoHelper.buildResultBundle(false, null, null));
				}
			}
			break;
			
		default:
			break;
		}
	}
	
}
