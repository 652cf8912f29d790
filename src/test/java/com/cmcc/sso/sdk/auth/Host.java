/*
 * Test fixture that builds a fresh simulated device and sign-in server for each test and wires the
 * SDK to them. The constructor order matters: process-wide statics are reset first, then the
 * sdcard, network, SIM, package signature and service bindings are set up. Next the server is
 * started and the app registered with it, and only then are init and setConnectUrl called on the
 * AuthnHelperCore. call and next turn each asynchronous command into a blocking one by pumping the
 * main looper while waiting, and close stops the server.
 */
package com.cmcc.sso.sdk.auth;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cmcc.proxy.GbaServiceManager;
import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.service.SsoService;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.SignInServer;

/**
 * The host's part for tests: the device (network, SIM, sdcard), the app's signature and native
 * library folder, the SDK's service bound for its intent, and the stand-in server that the SDK
 * is pointed at with setConnectUrl.
 */
public final class Host implements AutoCloseable {
    /**
     * APP_ID and APP_KEY are registered with the server in the constructor, and the tests pass
     * them to every command.
     */
    static final String APP_ID = "A1B2C3D4";
    static final String APP_KEY = "k5v6e0g8s3k3q5l7";
    /**
     * The server reports PHONE as the device number, so network logins sign in as this user.
     */
    static final String PHONE = "13800138000";
    /**
     * Subscriber id of the single default SIM; getSimInfo is expected to report it.
     */
    static final String IMSI = "460001234567890";
    /**
     * Passed to setConnectUrl as its second argument; data-SMS logins are expected to be sent to
     * it.
     */
    static final String SMS_PORT = "1065840001";
    /**
     * The same array is put on the app's package info and registered with the server, so the app
     * check finds them equal.
     */
    static final byte[] SIGNATURE = { 0x30, 0x0d, 0x06, 0x09, 0x2a, 0x12, 0x48, 0x76 };
    /**
     * Intent action the SDK binds to reach a GBA proxy; the constructor either makes it unbindable
     * or routes it to the given binder.
     */
    static final String GBA_ACTION = "com.cmcc.proxy.action.GBAService";

    public final Application app = RuntimeEnvironment.getApplication();
    final SignInServer server;
    /**
     * One AuthnHelperCore per Host, initialised only at the end of the constructor.
     */
    final AuthnHelperCore core = new AuthnHelperCore();

    public Host() throws Exception {
        // No extra server setup and no GBA proxy.
        this(server -> { }, null);
    }

    /**
     * A host whose server is set up before the SDK first reaches it, and whose device has the
     * given GBA proxy (none when null).
     */
    Host(Consumer<SignInServer> serverSetup, IBinder gbaProxy) throws Exception {
        // the SIM handlers and the GBA proxy binding are kept for the process; a new device resets them
        ReflectionHelpers.setStaticField(SsoHelper.class, "sharedAuth", null);
        GbaServiceManager.service = null;
        // the key library keeps its folder for the process: the sdcard is one folder for the run
        File sdcard = new File("target/sdcard").getAbsoluteFile();
        // Clears whatever the previous test left in the folder, so no stored key or file carries
        // over.
        delete(sdcard);
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The default network is Wi-Fi with no extra info; tests switch to mobile with network().
        network(ConnectivityManager.TYPE_WIFI, null);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSubscriberId(IMSI);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // Replaces the package's signatures, so the SDK reads SIGNATURE when it checks the app.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] { new Signature(SIGNATURE) };
        // Folder taken from the sso.native.dir system property; when the property is not set, the
        // folder is null.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("sso.native.dir");
        // bindService calls onServiceConnected at once, and unbinding never calls
        // onServiceDisconnected, so the SDK's connection stays bound for the whole test.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        if (gbaProxy == null) {
            // With no proxy, binding the GBA action fails.
            shadowOf(app).declareActionUnbindable(GBA_ACTION);
        } else {
            // With a proxy, binding the GBA action hands out the given binder.
            Intent intent = new Intent(GBA_ACTION).setPackage("");
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName("gba.proxy", "gba.proxy.GbaService"), gbaProxy);
        }
        // A real SsoService is created and its binder registered for the SDK's service intent;
        // bindSsoService can later put another binder in its place.
        bindSsoService(Robolectric.buildService(SsoService.class).create().get().onBind(null));
        // Port 0 lets the server take a free port, whose address url() returns.
        server = new SignInServer(0);
        server.addApp(APP_ID, APP_KEY, app.getPackageName(), SIGNATURE);
        server.setDeviceNumber(PHONE);
        // Test-specific setup runs after the app and device number are registered and before the
        // SDK first reaches the server.
        serverSetup.accept(server);
        // init comes first; setConnectUrl then points all requests at this server and SMS_PORT.
        core.init(app);
        core.setConnectUrl(server.url(), SMS_PORT);
    }

    /**
     * Deletes a tree depth first; listFiles returns null for a missing path or a plain file, which
     * ends the recursion at that node.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    void bindSsoService(IBinder binder) {
        // Explicit intent for the SDK's service class; each call replaces the binder that a later
        // bind with this intent receives.
        Intent intent = new Intent().setClassName(app.getPackageName(), "com.cmcc.sso.service.SsoService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** The active network: its type and, for a mobile one, the extra info (the APN). */
    void network(int type, String extraInfo) {
        // Connected network info of the given type, with the other fields fixed.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(extraInfo);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Two SIMs, as Android's subscriptions 11 and 12 in slots 0 and 1. */
    TelephonyManager[] twoSims(String imsi1, String imsi2) {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        String[] imsis = { imsi1, imsi2 };
        TelephonyManager[] sims = new TelephonyManager[2];
        SubscriptionInfo[] infos = new SubscriptionInfo[2];
        // Slot s gets subscription id 11 + s (slot 1 gives 12), its own TelephonyManager that
        // carries the slot's IMSI, and a ready SIM state.
        for (int slot = 0; slot < 2; slot++) {
            infos[slot] = SubscriptionInfoBuilder.newBuilder().setId(11 + slot).setSimSlotIndex(slot)
                    .buildSubscriptionInfo();
            sims[slot] = ReflectionHelpers.callConstructor(TelephonyManager.class,
                    ClassParameter.from(Context.class, app), ClassParameter.from(int.class, 11 + slot));
            shadowOf(sims[slot]).setSubscriberId(imsis[slot]);
            shadowOf(telephony).setTelephonyManagerForSubscriptionId(11 + slot, sims[slot]);
            shadowOf(telephony).setSimState(slot, TelephonyManager.SIM_STATE_READY);
        }
        // Both subscriptions are made active so the SDK sees two SIMs; the returned array is
        // indexed by slot.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
        return sims;
    }

    /** Makes a call and waits for its one answer. */
    JSONObject call(Consumer<TokenListener> request) {
        // The listener only adds to a queue, so the answer can come from any thread.
        BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        // The request runs on this thread; its answer may arrive during this call or later.
        request.accept(answers::add);
        return next(answers);
    }

    static JSONObject next(BlockingQueue<JSONObject> answers) {
        // Waits for at most 75 s.
        long deadline = System.currentTimeMillis() + 75000;
        try {
            while (System.currentTimeMillis() < deadline) {
                // Polls every 20 ms and runs pending main-looper tasks in between, because
                // Robolectric's main looper only advances when idled, so callbacks posted to it
                // would otherwise never run.
                JSONObject answer = answers.poll(20, TimeUnit.MILLISECONDS);
                if (answer != null) {
                    return answer;
                }
                ShadowLooper.idleMainLooper();
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set and falls through to the failure.
            Thread.currentThread().interrupt();
        }
        // Fails the test with "no answer" after a timeout or an interrupt.
        assertNotNull("no answer", null);
        return null;
    }

    /** A user registered with the SMS code the server sent. */
    JSONObject register(String phone, String password) {
        // The first call only makes the server issue a code; its answer is dropped, and the code
        // is read back from the server.
        call(l -> core.getSmsCode(APP_ID, APP_KEY, phone, "1", l));
        String code = server.smsCodeFor(phone);
        return call(l -> core.registerUser(APP_ID, APP_KEY, phone, password, code, l));
    }

    JSONObject passwordLogin(String phone, String password) {
        // Login type 2 is the password login.
        return call(l -> core.getAccessTokenByCondition(APP_ID, APP_KEY, 2, phone, password, l));
    }

    @Override
    public void close() throws Exception {
        // Stops the server; the static resets happen in the next Host's constructor.
        server.close();
    }
}
