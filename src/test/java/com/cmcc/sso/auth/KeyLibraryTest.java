/*
 * Robolectric tests of KeyHandlerNative with a new Host per test. They check that a key (ks) is
 * stored only when the given mac equals hash(ks:AUTH), that tokens are derived from the stored ks,
 * and that deleteKs and initNative remove stored keys. AuthHelper.saveUserInfo links phone numbers
 * to passids, which is how getToken and deleteKs, both called with a phone number, reach a key.
 */
package com.cmcc.sso.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.sdk.auth.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native key library, as the request classes and AuthHelper call it. */
@RunWith(RobolectricTestRunner.class)
public class KeyLibraryTest {
    /**
     * Authentication header passed to every key call and also hashed into each expected mac, so a
     * mac built over any other text fails.
     */
    private static final String AUTH = "Digest Nonce=\"n1\",BTID=\"b1\"";
    private Host host;
    private Context context;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        context = host.app;
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private static String hash(String text) {
        return CodecUtil.hash(text);
    }

    /** stores a two-part ks = hash(nonce:rand) for passid, as the handshake does */
    private boolean handshake(String passid, String nonce, String rand, String mac) {
        return KeyHandlerNative.verifyHashed(context, passid, nonce, rand, 86400, "b1", 7, AUTH, mac);
    }

    @Test
    public void ksIsKeptOnlyWhenTheMacMatches() {
        // Password path: ks = hash(ha1:n1:c1). A mac over "other:" + AUTH must be refused and
        // leave no key for p1, and only hash(ks:AUTH) is accepted.
        String ha1 = hash("13900000001:idmp.sso.example:pw");
        String ks = hash(ha1 + ":n1:c1");
        assertFalse(KeyHandlerNative.generateKsByPassword(context, "p1", ha1, "n1", "c1", 86400, "b1", 7, AUTH, hash("other:" + AUTH)));
        assertNull(KeyHandlerNative.findKsName(context, "p1"));
        assertTrue(KeyHandlerNative.generateKsByPassword(context, "p1", ha1, "n1", "c1", 86400, "b1", 7, AUTH, hash(ks + ":" + AUTH)));
        assertNotNull(KeyHandlerNative.findKsName(context, "p1"));

        // The rand given is r1 but the mac is built from r2, so the check must fail: the mac is
        // compared against the rand actually passed.
        assertFalse(handshake("p2", "n1", "r1", hash(hash("n1:r2") + ":" + AUTH)));
        assertNull(KeyHandlerNative.findKsName(context, "p2"));
        assertTrue(handshake("p2", "n1", "r1", hash(hash("n1:r1") + ":" + AUTH)));
        assertNotNull(KeyHandlerNative.findKsName(context, "p2"));
    }

    @Test
    public void tokenComesFromTheStoredKsOnly() {
        AuthHelper.saveUserInfo(context, "13900000001", "p1", false, 0, "mannal");
        AuthHelper.saveUserInfo(context, "13900000002", "p2", false, 0, "mannal");
        // p2 has a user entry but no stored ks yet, so no token can be made.
        assertNull(KeyHandlerNative.getToken(context, "13900000002", "app1", 8));
        String ks = hash("n1:r1");
        handshake("p1", "n1", "r1", hash(ks + ":" + AUTH));
        // Token worked through for p1: hash(ks + ":p1:app1:8"), where ks is the stored
        // hash("n1:r1").
        assertEquals(hash(ks + ":p1:app1:8"), KeyHandlerNative.getToken(context, "13900000001", "app1", 8));
    }

    @Test
    public void deleteKsAndInitNativeRemoveKeys() {
        AuthHelper.saveUserInfo(context, "13900000001", "p1", false, 0, "mannal");
        AuthHelper.saveUserInfo(context, "13900000002", "p2", false, 0, "mannal");
        handshake("p1", "n1", "r1", hash(hash("n1:r1") + ":" + AUTH));
        handshake("p2", "n1", "r1", hash(hash("n1:r1") + ":" + AUTH));

        // deleteKs takes the phone number and removes only the key of that user's passid p1.
        KeyHandlerNative.deleteKs(context, "13900000001");
        assertNull(KeyHandlerNative.findKsName(context, "p1"));
        assertNotNull(KeyHandlerNative.findKsName(context, "p2"));

        // initNative clears every stored key, including the p2 key that deleteKs left.
        KeyHandlerNative.initNative();
        assertNull(KeyHandlerNative.findKsName(context, "p2"));
    }
}
