/*
 * STAND-IN: a plain replacement for the device's GBA proxy app, which can't be had here. It is
 * the IGBAService binder that the SDK binds for "com.cmcc.proxy.action.GBAService", answering
 * each call through the callback's onRemoteEvent (operation 1, 2 or 3; 31 for success).
 */
package stubs;

import android.os.RemoteException;

import com.cmcc.proxy.GbaServiceStub;
import com.cmcc.proxy.RemoteCallbackBase;
import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.net.CryptoUtil;

import java.security.SecureRandom;

public final class GbaProxyService extends GbaServiceStub {
    private static final int SUCCESS = 31;
    private static final int FAILURE = 1;
    private final SecureRandom random = new SecureRandom();
    private String challenge;
    private int initializations;

    public synchronized int initializations() {
        return initializations;
    }

    @Override
    public synchronized void GBAInitialize(boolean isMulti, RemoteCallbackBase callback) throws RemoteException {
        initializations++;
        callback.onRemoteEvent(1, SUCCESS, null);
    }

    @Override
    public synchronized void requestKs_NAF(String nafId, byte[] clientCert, RemoteCallbackBase callback)
            throws RemoteException {
        if (clientCert == null || clientCert.length == 0) {
            callback.onRemoteEvent(2, FAILURE, null);
            return;
        }
        CryptoUtil.init(null);
        challenge = CodecUtil.hash(nafId + ":" + random.nextLong());
        callback.onRemoteEvent(2, SUCCESS, CryptoUtil.encrypt(challenge).getBytes());
    }

    @Override
    public synchronized void respondChall(String response, RemoteCallbackBase callback) throws RemoteException {
        if (challenge == null || !SsoHelper.sha256(challenge).equals(response)) {
            callback.onRemoteEvent(3, FAILURE, null);
            return;
        }
        String ksNaf = CodecUtil.hash("ks_naf:" + challenge);
        String btid = CodecUtil.hash("btid:" + challenge);
        challenge = null;
        callback.onRemoteEvent(3, SUCCESS, (ksNaf + "," + btid).getBytes());
    }
}
