package com.cmcc.sso.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(102000, host.register("13900000001", "pass1").optInt("resultCode"));
        assertEquals(102000, host.passwordLogin("13900000001", "pass1").optInt("resultCode"));
        host.register("13900000002", "pass2");
        host.passwordLogin("13900000002", "pass2");

        JSONObject list = host.call(l -> host.core.getAccountList(Host.APP_ID, Host.APP_KEY, l));
        assertEquals(102000, list.optInt("resultCode"));
        assertTrue(list.optString("userlist").contains("13900000001"));
        assertTrue(list.optString("userlist").contains("13900000002"));

        JSONObject changed = host.call(l -> host.core.changeAccount("13900000001", l));
        assertEquals(102000, changed.optInt("resultCode"));
        assertFalse(changed.optString("userlist").contains("13900000001"));
        assertTrue(changed.optString("userlist").contains("13900000002"));
    }
}
