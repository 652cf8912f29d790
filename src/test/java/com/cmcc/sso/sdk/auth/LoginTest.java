/*
 * Robolectric tests of the login paths of AuthnHelperCore, each with a new Host: WAP and data-SMS
 * network logins, SIM choice on dual-SIM devices, logins by stored account, password or SMS code,
 * the path taken when the service cannot be bound, and GBA. A login counts as done when resultCode
 * is 102000 and the token is not empty. Several tests then change the device or the server and
 * check what the SDK does next.
 */
package com.cmcc.sso.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GbaProxyService;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Host host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private JSONObject getAccessToken() {
        // Network login with no user and no password, so the SDK picks its channel from the device
        // state.
        return host.call(l -> host.core.getAccessToken(Host.APP_ID, Host.APP_KEY, null, null, l));
    }

    private JSONObject byCondition(int authnType, String user, String password) {
        return host.call(l -> host.core.getAccessTokenByCondition(Host.APP_ID, Host.APP_KEY, authnType, user, password, l));
    }

    private static void assertToken(JSONObject answer) {
        // The whole answer goes into the failure message.
        assertEquals(answer.toString(), 102000, answer.optInt("resultCode"));
        assertFalse(answer.optString("token").isEmpty());
    }

    @Test
    public void wapLoginThenTheStoredKeyGivesTheNextToken() throws Exception {
        host = new Host();
        // Mobile network whose extra info (the APN) is cmwap.
        host.network(ConnectivityManager.TYPE_MOBILE, "cmwap");
        JSONObject first = getAccessToken();
        assertToken(first);
        // With the server closed, the second token can come only from the key stored by the first
        // login: the passid is the same and the token differs.
        host.server.close();
        JSONObject second = getAccessToken();
        assertToken(second);
        assertEquals(first.getString("passid"), second.getString("passid"));
        assertFalse(first.getString("token").equals(second.getString("token")));
    }

    @Test
    public void dataSmsLoginSendsTheRandToTheSetSmsPort() throws Exception {
        host = new Host();
        // The default Host is on Wi-Fi with one SIM, and this login sends a data SMS to SMS_PORT.
        assertToken(getAccessToken());
        assertEquals(Host.SMS_PORT, shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams().getDestinationAddress());
        // the rand (after the message's first byte) goes to the server encrypted only
        String rand = new String(shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams().getData(), 1, 32);
        assertTrue(host.server.lastAuthRequest().startsWith("HS "));
        assertFalse(host.server.lastAuthRequest().contains(rand));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void twoOperatorSimsAskWhichOneThenLogInWithIt() throws Exception {
        host = new Host();
        host.twoSims("460001111111111", "460022222222222");
        // With these two IMSIs the SDK answers 102300 and a randomsso value in place of a token;
        // selectSimLogin with that value and SIM 1 completes the login.
        JSONObject ask = getAccessToken();
        assertEquals(102300, ask.getInt("resultCode"));
        long random = ask.getLong("randomsso");
        JSONObject login = host.call(l -> host.core.selectSimLogin(1, random, l));
        assertToken(login);
        assertEquals(1, login.getInt("simId"));
        // SIM 1 is subscription 11 in slot 0, so the data SMS goes out through that subscription's
        // SmsManager.
        assertEquals(Host.SMS_PORT, shadowOf(SmsManager.getSmsManagerForSubscriptionId(11)).getLastSentDataMessageParams().getDestinationAddress());
    }

    @Test
    public void oneOperatorSimOfTwoLogsInStraightThroughIt() throws Exception {
        host = new Host();
        host.twoSims("460111111111111", "460072222222222");
        // With this pair of IMSIs the login goes through the second SIM without asking and reports
        // simId 2.
        JSONObject login = getAccessToken();
        assertToken(login);
        assertEquals(2, login.getInt("simId"));
    }

    @Test
    public void withoutAnOperatorSimTheUserIsAskedToLogIn() throws Exception {
        host = new Host();
        // Replaces the single SIM's IMSI; the login then answers 102201.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setSubscriberId("460110000000000");
        assertEquals(102201, getAccessToken().getInt("resultCode"));
    }

    @Test
    public void loginByStoredAccountPasswordOrSmsCode() throws Exception {
        host = new Host();
        host.register(Host.PHONE, "pw");
        // After registration a wrong password gives 103105, while the right one and then type 1
        // with no password both log in.
        assertEquals(103105, byCondition(2, Host.PHONE, "wrong").getInt("resultCode"));
        assertToken(byCondition(2, Host.PHONE, "pw"));
        assertToken(byCondition(1, Host.PHONE, null));

        host.call(l -> host.core.getSmsCode(Host.APP_ID, Host.APP_KEY, "13900000005", "1", l));
        String code = host.server.smsCodeFor("13900000005");
        // Type 3 logs in with the code the server sent to a phone that this test never registered.
        assertToken(byCondition(3, "13900000005", code));
        // Type 1 for a phone with no stored account answers 102299.
        assertEquals(102299, byCondition(1, "13900000006", null).getInt("resultCode"));
    }

    @Test
    public void aLoginAnswerWithoutItsKeyHeaderFails() throws Exception {
        host = new Host();
        host.register(Host.PHONE, "pw");
        // a server that answers success and a mac, but no WWW-Authenticate
        try (ServerSocket bare = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Reads each request's headers up to the blank line and sends the same reply every
            // time; closing the socket at the end of the try makes accept throw, which ends the
            // thread.
            Thread answering = new Thread(() -> {
                while (true) {
                    try (Socket client = bare.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        }
                        client.getOutputStream().write(("HTTP/1.1 200 OK\r\nresultCode: 103000\r\nmac: 00\r\n"
                                + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // Daemon thread, so a thread still blocked in accept cannot keep the JVM running.
            answering.setDaemon(true);
            answering.start();
            host.core.setConnectUrl("http://127.0.0.1:" + bare.getLocalPort(), Host.SMS_PORT);
            // A login through this server must answer 103117.
            assertEquals(103117, byCondition(2, Host.PHONE, "pw").getInt("resultCode"));
        }
    }

    @Test
    public void appPasswordCallsLogInTheSameWay() throws Exception {
        host = new Host();
        host.register(Host.PHONE, "pw");
        // The app-password calls take the same arguments and must also return a token.
        assertToken(host.call(l -> host.core.getAppPasswordByCondition(Host.APP_ID, Host.APP_KEY, 2, Host.PHONE, "pw", l)));
        assertToken(host.call(l -> host.core.getAppPassword(Host.APP_ID, Host.APP_KEY, null, null, l)));
    }

    @Test
    public void passwordLoginTakesTheQuickHttpPathWhenTheServiceCantBeBound() throws Exception {
        host = new Host();
        host.register(Host.PHONE, "pw");
        // With the SsoService component unbindable, password login still returns a token, while
        // getAccountList answers 102001.
        shadowOf(host.app).declareComponentUnbindable(
                new ComponentName(host.app.getPackageName(), "com.cmcc.sso.service.SsoService"));
        assertToken(host.passwordLogin(Host.PHONE, "pw"));
        assertEquals(102001, host.call(l -> host.core.getAccountList(Host.APP_ID, Host.APP_KEY, l)).getInt("resultCode"));
    }

    @Test
    public void gbaStopsAtTheCertificateStepAndTheNextChannelLogsIn() throws Exception {
        // Stub GBA proxy bound for the GBA action; the test only needs it initialised at least
        // once, and a token still coming back.
        GbaProxyService proxy = new GbaProxyService();
        host = new Host(server -> { }, proxy);
        assertToken(getAccessToken());
        assertTrue(proxy.initializations() > 0);
    }
}
