/*
 * Robolectric tests of the non-login commands and of the path between AuthnHelperCore and
 * SsoService, each with a new Host. They cover the account list and changeAccount, SIM info,
 * per-SIM SMS and dialling, the connect setting, argument checks answered without the service, the
 * order of answers, and what happens when the bound service answers late, throws or never answers.
 * The last tests swap the bound binder with Host.bindSsoService, so they decide exactly when and
 * how a request is answered.
 */
package com.cmcc.sso.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.cmcc.sso.auth.AuthHelper;
import com.cmcc.sso.dualsim.SimStateListener;
import com.cmcc.sso.env.ServerUrls;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.ISsoService;
import com.cmcc.sso.service.SsoService;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceCallsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void accountListHoldsLoggedInUsersAndChangeAccountLeavesOneOut() {
        // Each user is registered and then logged in by password before the list is read.
        assertEquals(102000, host.register("13900000001", "pass1").optInt("resultCode"));
        assertEquals(102000, host.passwordLogin("13900000001", "pass1").optInt("resultCode"));
        host.register("13900000002", "pass2");
        host.passwordLogin("13900000002", "pass2");

        JSONObject list = host.call(l -> host.core.getAccountList(Host.APP_ID, Host.APP_KEY, l));
        assertEquals(102000, list.optInt("resultCode"));
        assertTrue(list.optString("userlist").contains("13900000001"));
        assertTrue(list.optString("userlist").contains("13900000002"));
        // a user whose name stands inside another's is a new user
        AuthHelper.saveUserInfo(host.app, "1390000000", "p3", false, 0, "mannal");
        assertTrue(AuthHelper.getUserList(host.app).contains("\"username\":\"1390000000\""));

        // changeAccount leaves the given user out of the returned list and keeps the other user.
        JSONObject changed = host.call(l -> host.core.changeAccount("13900000001", l));
        assertEquals(102000, changed.optInt("resultCode"));
        assertFalse(changed.optString("userlist").contains("13900000001"));
        assertTrue(changed.optString("userlist").contains("13900000002"));
    }

    @Test
    public void simInfoReportsOneSimThenBothSubscriptions() throws Exception {
        // The default Host has one SIM: dualsim is 1, and the only entry carries IMSI.
        JSONObject one = host.call(l -> host.core.getSimInfo(Host.APP_ID, Host.APP_KEY, l));
        assertEquals(102000, one.getInt("resultCode"));
        assertEquals(1, one.getInt("dualsim"));
        assertEquals(Host.IMSI, one.getJSONArray("dualsimData").getJSONObject(0).getString("imsi"));

        // After twoSims, dualsim is 2 and the entries follow slot order, the second one with simId
        // 2.
        host.twoSims("460001111111111", "460012222222222");
        JSONObject two = host.call(l -> host.core.getSimInfo(Host.APP_ID, Host.APP_KEY, l));
        assertEquals(2, two.getInt("dualsim"));
        JSONArray sims = two.getJSONArray("dualsimData");
        assertEquals("460001111111111", sims.getJSONObject(0).getString("imsi"));
        assertEquals(2, sims.getJSONObject(1).getInt("simId"));
        assertEquals("460012222222222", sims.getJSONObject(1).getString("imsi"));
    }

    @Test
    public void twoModemsWithoutTheirSimCallsStillAnswer() throws Exception {
        // the slot calls that the phone lacks read as unknown
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        // With a phone count of 2 but the single-SIM setup, getSimInfo must still answer 102000
        // and report the one IMSI.
        JSONObject info = host.call(l -> host.core.getSimInfo(Host.APP_ID, Host.APP_KEY, l));
        assertEquals(102000, info.getInt("resultCode"));
        assertEquals(Host.IMSI, info.getJSONArray("dualsimData").getJSONObject(0).getString("imsi"));

        // a call's number is told to the app alone
        new SimStateListener(host.app, 1).onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "10086");
        // The last broadcast carries the number and is limited to the app's own package.
        List<Intent> heard = shadowOf(host.app).getBroadcastIntents();
        assertEquals("10086", heard.get(heard.size() - 1).getStringExtra("incomingNumber"));
        assertEquals(host.app.getPackageName(), heard.get(heard.size() - 1).getPackage());
    }

    @Test
    public void messageAndCallGoThroughTheOneSim() throws Exception {
        // SIM 0 uses the default SmsManager, from whose shadow the text and destination are read.
        JSONObject sent = host.call(l -> host.core.sendMessage(Host.APP_ID, Host.APP_KEY, "10086", "hello", 0, l));
        assertEquals(102000, sent.getInt("resultCode"));
        assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // dial starts an ACTION_CALL activity with a tel: URI for the number.
        assertEquals(102000, host.call(l -> host.core.dial(Host.APP_ID, Host.APP_KEY, "10086", 0, l)).getInt("resultCode"));
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void messageAndCallOfTwoSimsUseTheChosenOne() throws Exception {
        host.twoSims("460001111111111", "460002222222222");
        // SIM 2 is subscription 12, so only its SmsManager sends, and subscription 11 has no
        // message.
        JSONObject sent = host.call(l -> host.core.sendMessage(Host.APP_ID, Host.APP_KEY, "10086", "hi", 2, l));
        assertEquals(102000, sent.getInt("resultCode"));
        assertEquals("hi", shadowOf(SmsManager.getSmsManagerForSubscriptionId(12)).getLastSentTextMessageParams().getText());
        assertEquals(null, shadowOf(SmsManager.getSmsManagerForSubscriptionId(11)).getLastSentTextMessageParams());

        host.call(l -> host.core.dial(Host.APP_ID, Host.APP_KEY, "10086", 2, l));
        // Dialling with SIM 2 puts slot index 1 into the slot extra.
        assertEquals(1, shadowOf(host.app).getNextStartedActivity().getIntExtra("com.android.phone.extra.slot", -1));
    }

    @Test
    public void setConnectUrlPointsTheRequestsAtTheSetting() {
        // After the first command, ServerUrls builds the auth URL from the server's base URL and
        // returns SMS_PORT as the secondary URL.
        host.call(l -> host.core.getAccountList(Host.APP_ID, Host.APP_KEY, l));
        assertEquals(host.server.url() + "/client/authRequest", ServerUrls.getAuthRequestUrl(host.app));
        assertEquals(Host.SMS_PORT, ServerUrls.getSecondaryUrl(host.app));
    }

    @Test
    public void badArgumentsAnswer102203AtOnce() {
        BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        // An empty appid, login type 4, a number with a letter and SIM 3 are each refused with
        // 102203, and all four answers are already queued when the calls return.
        host.core.getAccessToken("", Host.APP_KEY, null, null, answers::add);
        host.core.getAccessTokenByCondition(Host.APP_ID, Host.APP_KEY, 4, Host.PHONE, "x", answers::add);
        host.core.dial(Host.APP_ID, Host.APP_KEY, "10a86", 0, answers::add);
        host.core.sendMessage(Host.APP_ID, Host.APP_KEY, "10086", "hi", 3, answers::add);
        assertEquals(4, answers.size());
        for (JSONObject answer : answers) {
            assertEquals(102203, answer.optInt("resultCode"));
        }
    }

    @Test
    public void requestsSentTogetherAnswerInOrder() {
        BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        // Two commands sent back to back are answered in the order sent: the SIM info (with
        // dualsim) first, then the account list.
        host.core.getSimInfo(Host.APP_ID, Host.APP_KEY, answers::add);
        host.core.getAccountList(Host.APP_ID, Host.APP_KEY, answers::add);
        assertTrue(Host.next(answers).has("dualsim"));
        assertFalse(Host.next(answers).has("dualsim"));
    }

    @Test
    public void theServiceAnswersEachPacketOnce() throws Exception {
        // One earlier call through the helper stores the settings; then a second SsoService is
        // created and its binder is called directly.
        host.call(l -> host.core.getAccountList(Host.APP_ID, Host.APP_KEY, l));
        ISsoService service = ISsoService.Stub.asInterface(Robolectric.buildService(SsoService.class).create().get().onBind(null));
        BlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
        IPCCallback callback = new IPCCallback.Stub() {
            @Override
            public void callback(Bundle bundle) {
                answers.add(bundle);
            }
        };
        // cleanSSO of a passid that no stored user has, then a login without its login type
        Bundle clean = new Bundle();
        clean.putInt("commandid", 9);
        clean.putString("appid", Host.APP_ID);
        clean.putString("passid", "nobody");
        service.callback(clean, callback);
        Bundle login = new Bundle();
        login.putInt("commandid", 3);
        login.putString("appid", Host.APP_ID);
        service.callback(login, callback);
        // Each packet gets exactly one answer, in order: 102000 for clearing an unknown passid and
        // 102299 for the login with no type. The empty third poll shows that nothing was answered
        // twice.
        assertEquals(102000, answers.poll(10, TimeUnit.SECONDS).getInt("resultCode"));
        assertEquals(102299, answers.poll(10, TimeUnit.SECONDS).getInt("resultCode"));
        assertNull(answers.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void earlyCleanSsoOrAFailedServiceCallLeaveNoRequestUnanswered() throws Exception {
        // the setting is stored; then a helper not signed yet, and a service that holds its request in flight
        host.call(l -> host.core.getAccountList(Host.APP_ID, Host.APP_KEY, l));
        // A second helper on the same app, with no signed answer yet.
        AuthnHelperCore unsigned = new AuthnHelperCore();
        unsigned.init(host.app);
        BlockingQueue<Object[]> held = new LinkedBlockingQueue<>();
        // This service only records each request with its callback and leaves it unanswered until
        // the test replies.
        host.bindSsoService(new ISsoService.Stub() {
            @Override
            public void callback(Bundle bundle, IPCCallback callback) {
                held.add(new Object[] { bundle, callback });
            }
        });
        BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        unsigned.getAccountList(Host.APP_ID, Host.APP_KEY, answers::add);
        // Runs the main looper until the request reaches the service, waiting for at most about 5
        // s (500 × 10 ms).
        for (int i = 0; i < 500 && held.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // cleanSSO before any signed answer is refused, and the request in flight keeps its listener
        assertEquals(102202, host.call(l -> unsigned.cleanSSO(l)).optInt("resultCode"));
        // The test answers the held request itself, reusing its bundle with 102000 and commandid
        // 7; the listener of the original request must receive it.
        Object[] request = held.take();
        Bundle answer = (Bundle) request[0];
        answer.putInt("resultCode", 102000);
        answer.putInt("commandid", 7);
        ((IPCCallback) request[1]).callback(answer);
        assertEquals(102000, Host.next(answers).optInt("resultCode"));

        // without the overdue timer, a service call that throws ends its request
        host.core.setDefaultUI(true);
        host.bindSsoService(new ISsoService.Stub() {
            @Override
            public void callback(Bundle bundle, IPCCallback callback) throws RemoteException {
                throw new RemoteException();
            }
        });
        // The RemoteException thrown by the service ends the request with 102001.
        assertEquals(102001, host.call(l -> host.core.getAccountList(Host.APP_ID, Host.APP_KEY, l)).optInt("resultCode"));
    }

    @Test
    public void overdueTimerEndsAnUnansweredRequest() {
        // A first call against the real service stores the settings before the binder is swapped.
        host.call(l -> host.core.getAccountList(Host.APP_ID, Host.APP_KEY, l));
        // now a service that takes requests and never answers
        host.bindSsoService(new ISsoService.Stub() {
            @Override
            public void callback(Bundle bundle, IPCCallback callback) {
            }
        });
        // With setDefaultUI(false), the silent service's request must end with 102302, and only
        // after at least 50 s.
        host.core.setDefaultUI(false);
        long start = System.currentTimeMillis();
        JSONObject answer = host.call(l -> host.core.getAccountList(Host.APP_ID, Host.APP_KEY, l));
        assertEquals(102302, answer.optInt("resultCode"));
        assertTrue(System.currentTimeMillis() - start >= 50000);
    }
}
