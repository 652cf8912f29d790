/*
 * End-to-end tests of the account commands of AuthnHelperCore against the SignInServer stub, each
 * with a new Host. They cover caching of the app check, registration and password reset by SMS
 * code or by the validcode that checkSmsCode returns, password change, SSO sign-out and the update
 * download. Every call goes through Host.call, which blocks until the listener's one JSON answer
 * arrives. Steps therefore run strictly in order, and each step sees the server and local state
 * that earlier ones left.
 */
package com.cmcc.sso.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cmcc.sso.net.AppInfoStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountCallsTest {
    private static final String OTHER = "13900000009";
    private Host host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private int code(JSONObject answer) {
        return answer.optInt("resultCode");
    }

    private JSONObject accountList(String appKey) {
        return host.call(l -> host.core.getAccountList(Host.APP_ID, appKey, l));
    }

    /** getSmsCode, then the code the server sent */
    private String smsCode(String phone) {
        host.call(l -> host.core.getSmsCode(Host.APP_ID, Host.APP_KEY, phone, "1", l));
        return host.server.smsCodeFor(phone);
    }

    /**
     * Runs the whole SMS flow for a phone and returns the validcode from checkSmsCode, which
     * registerForRandom and resetPwdForRandom take in place of the raw code.
     */
    private String checkedCert(String phone) {
        String code = smsCode(phone);
        return host.call(l -> host.core.checkSmsCode(Host.APP_ID, Host.APP_KEY, phone, code, "1", l)).optString("validcode");
    }

    @Test
    public void appCheckAsksTheServerOnceThenUsesTheStoredInfo() throws Exception {
        host = new Host();
        assertEquals(102000, code(accountList(Host.APP_KEY)));
        // With the server closed, the second success can come only from the app info stored by the
        // first call.
        host.server.close();
        assertEquals(102000, code(accountList(Host.APP_KEY)));
    }

    @Test
    public void wrongAppKeyFailsTheAppCheck() throws Exception {
        host = new Host();
        // An app key other than the one registered for APP_ID fails the app check with 102202.
        assertEquals(102202, code(accountList("0000000000000000")));
    }

    @Test
    public void registerAndResetPasswordWithTheSmsCodeOrItsCert() throws Exception {
        host = new Host();
        assertEquals(102000, code(host.register(Host.PHONE, "old")));
        // Registering the same phone a second time is refused with 103265.
        assertEquals(103265, code(host.register(Host.PHONE, "again")));
        String cert = checkedCert(OTHER);
        // OTHER is registered with the checked cert instead of an SMS code, and can then log in
        // with its password.
        assertEquals(102000, code(host.call(l -> host.core.registerForRandom(Host.APP_ID, Host.APP_KEY, OTHER, "pw", cert, l))));
        assertEquals(102000, code(host.passwordLogin(OTHER, "pw")));

        String code = smsCode(Host.PHONE);
        assertEquals(102000, code(host.call(l -> host.core.resetPassword(Host.APP_ID, Host.APP_KEY, Host.PHONE, "new", code, l))));
        // After resetPassword the old password gives 103105 and only the new one logs in.
        assertEquals(103105, code(host.passwordLogin(Host.PHONE, "old")));
        assertEquals(102000, code(host.passwordLogin(Host.PHONE, "new")));

        String cert2 = checkedCert(Host.PHONE);
        assertEquals(102000, code(host.call(l -> host.core.resetPwdForRandom(Host.APP_ID, Host.APP_KEY, Host.PHONE, "newer", cert2, l))));
        assertEquals(102000, code(host.passwordLogin(Host.PHONE, "newer")));
        // A code that was never handed out for this request is refused with 103108.
        assertEquals(103108, code(host.call(l -> host.core.resetPassword(Host.APP_ID, Host.APP_KEY, Host.PHONE, "x", "000000", l))));
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        host = new Host();
        host.register(Host.PHONE, "old");
        assertEquals(103105, code(host.call(l -> host.core.changePassword(Host.APP_ID, Host.APP_KEY, Host.PHONE, "wrong", "new", l))));
        assertEquals(102000, code(host.call(l -> host.core.changePassword(Host.APP_ID, Host.APP_KEY, Host.PHONE, "old", "new", l))));
        assertEquals(102000, code(host.passwordLogin(Host.PHONE, "new")));
        // A phone number of only two digits answers 103106.
        assertEquals(103106, code(host.call(l -> host.core.changePassword(Host.APP_ID, Host.APP_KEY, "12", "new", "x", l))));
    }

    @Test
    public void checkSmsCodeAnswersAValidcodeForTheSentCode() throws Exception {
        host = new Host();
        String code = smsCode(Host.PHONE);
        assertEquals(103108, code(host.call(l -> host.core.checkSmsCode(Host.APP_ID, Host.APP_KEY, Host.PHONE, "wrong", "1", l))));
        JSONObject checked = host.call(l -> host.core.checkSmsCode(Host.APP_ID, Host.APP_KEY, Host.PHONE, code, "1", l));
        assertEquals(102000, code(checked));
        assertFalse(checked.optString("validcode").isEmpty());
    }

    @Test
    public void cleanSsoSignsTheSessionOutAtTheServer() throws Exception {
        host = new Host();
        // Before any login, cleanSSO is refused with 102202.
        assertEquals(102202, code(host.call(l -> host.core.cleanSSO(l))));
        assertEquals(102000, code(host.call(l -> host.core.getAccessToken(Host.APP_ID, Host.APP_KEY, null, null, l))));
        assertEquals(102000, code(host.call(l -> host.core.cleanSSO(l))));
        // the server took the btid and sqn: the user stays
        assertTrue(accountList(Host.APP_KEY).optString("userlist").contains(Host.PHONE));

        // A new login yields the passid whose stored value is checked at the end.
        String passid = host.call(l -> host.core.getAccessToken(Host.APP_ID, Host.APP_KEY, null, null, l)).optString("passid");
        try (SignInServer forgetful = new SignInServer(0)) {
            // Only this cleanSSO goes to the server that has no record of the session. The try
            // block closes that server, and the steps after it read stored info only, which works
            // without a server, as the first test shows.
            host.core.setConnectUrl(forgetful.url(), Host.SMS_PORT);
            assertEquals(102000, code(host.call(l -> host.core.cleanSSO(l))));
        }
        // a server that doesn't know the btid: the user is switched out, its session expired
        assertFalse(accountList(Host.APP_KEY).optString("userlist").contains(Host.PHONE));
        // AppInfoStore has an entry under the passid set to 0; the -1 default would mean that no
        // entry exists.
        assertEquals(0, AppInfoStore.getLong(host.app, passid, -1));
    }

    /**
     * Builds an in-memory zip with one entry named cmcc-sso-<version>.jar and a three-byte body,
     * the update package that the tests publish.
     */
    private static byte[] update(String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("cmcc-sso-" + version + ".jar"));
            zip.write("jar".getBytes());
        }
        return bytes.toByteArray();
    }

    @Test
    public void checkNewVersionDownloadsAndUnpacksASignedUpdate() throws Exception {
        byte[] zip = update("2.4.5.0");
        // The update is published before the SDK first reaches the server; true here and false in
        // the next test choose the good or the bad signature.
        host = new Host(server -> server.publishUpdate("2.4.5.0", zip, true), null);
        assertEquals(102000, code(host.call(l -> host.core.checkNewVersion(l))));
        File jar = new File(host.app.getFilesDir(), "cmcc-sso-2.4.5.0.jar");
        // The jar appears after the 102000 answer, so the test polls for up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && !jar.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(jar.exists());
        // The downloaded zip is kept next to the unpacked jar, and the server counts exactly one
        // download.
        assertTrue(new File(host.app.getFilesDir(), "cmcc-sso-2.4.5.0.zip").exists());
        assertEquals(1, host.server.downloads());
    }

    @Test
    public void badlySignedUpdateIsNeitherStoredNorDownloaded() throws Exception {
        byte[] zip = update("2.4.5.0");
        host = new Host(server -> server.publishUpdate("2.4.5.0", zip, false), null);
        assertEquals(102000, code(host.call(l -> host.core.checkNewVersion(l))));
        // Waits up to 10 s for the version query to reach the server, then 500 ms more, so that a
        // download, if one were started, would be counted.
        for (int i = 0; i < 200 && host.server.upgradeQueries() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        assertEquals(1, host.server.upgradeQueries());
        // A badly signed update leaves nothing under upgrade_info and is never downloaded.
        assertNull(AppInfoStore.getString(host.app, "upgrade_info", null));
        assertEquals(0, host.server.downloads());
    }
}
