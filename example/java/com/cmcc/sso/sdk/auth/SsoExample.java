/*
 * Runs the SDK end to end under Robolectric: Host supplies the core, the app id and key, and the
 * server, and each call's JSON answer is printed. The order matters: registration needs the SMS
 * code the server issued after getSmsCode, and the password sign-in needs the user that
 * registration created.
 */
package com.cmcc.sso.sdk.auth;

import com.cmcc.sso.env.ServerUrls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example app: Robolectric plays the phone. The host starts the stand-in sign-in server,
 * sets up the device (network, SIM, sdcard), binds SsoService and points the SDK at the server
 * with setConnectUrl; then the app makes a few calls and prints each JSON answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoExample {
    /**
     * Eleven digits starting with 1, which is the form CodecUtil.isValidUsername accepts.
     */
    private static final String USER = "13912345678";

    private static void print(String call, Object answer) {
        System.out.println(call + " -> " + answer);
    }

    @Test
    public void run() throws Exception {
        // Host is closed when the block ends, even if one of the calls throws.
        try (Host host = new Host()) {
            AuthnHelperCore sdk = host.core;
            // Asked before any registration, so the first printed list shows the empty starting
            // state.
            JSONObject list = host.call(l -> sdk.getAccountList(Host.APP_ID, Host.APP_KEY, l));
            print("setConnectUrl(" + host.server.url() + ", " + Host.SMS_PORT + ")",
                    "no listener; requests now go to " + ServerUrls.getAuthRequestUrl(host.app)
                            + ", data SMS to " + ServerUrls.getSecondaryUrl(host.app));
            print("getAccountList (nobody signed in)", list);

            print("getSmsCode(" + USER + ")", host.call(l -> sdk.getSmsCode(Host.APP_ID, Host.APP_KEY, USER, "1", l)));
            // Read only after getSmsCode, because that call is what makes the server issue a code
            // for USER.
            String code = host.server.smsCodeFor(USER); // what the user reads in the SMS
            print("registerUser(" + USER + ", code " + code + ")",
                    host.call(l -> sdk.registerUser(Host.APP_ID, Host.APP_KEY, USER, "secret", code, l)));
            // Uses the same password that registerUser has just set.
            print("getAccessTokenByCondition(password)",
                    host.call(l -> sdk.getAccessTokenByCondition(Host.APP_ID, Host.APP_KEY, 2, USER, "secret", l)));
            print("getAccessToken (no user named: the last one, from its stored key)",
                    host.call(l -> sdk.getAccessToken(Host.APP_ID, Host.APP_KEY, null, null, l)));
            print("getAccountList", host.call(l -> sdk.getAccountList(Host.APP_ID, Host.APP_KEY, l)));
            print("cleanSSO", host.call(l -> sdk.cleanSSO(l)));
        }
    }
}
