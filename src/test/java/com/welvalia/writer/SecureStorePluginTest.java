/*
 * Exercises SecureStore.getKey with the in-memory keystore provider installed. Each reply must
 * succeed and decode to a 32-byte key. One test shows the same key comes back on a second call and
 * from a new activity. The other overwrites the stored wrapped key and expects a fresh key.
 */
package com.welvalia.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.util.Base64;

import com.welvalia.stubs.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class SecureStorePluginTest {
    @Before
    public void installKeystore() {
        // addProvider does nothing and returns -1 when a provider of that name is already
        // installed, so running this before every test is harmless.
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static String getKey(WebLayer web, String callbackId) throws Exception {
        web.call(callbackId, "SecureStore", "getKey", "{}");
        JSONObject reply = web.replies(callbackId, 1, 5000).get(0);
        assertEquals(reply.toString(), true, reply.getBoolean("success"));
        String value = reply.getJSONObject("data").getString("value");
        assertEquals(32, Base64.decode(value, Base64.DEFAULT).length);
        return value;
    }

    @Test
    public void getKeyIsStableAcrossCallsAndActivities() throws Exception {
        WebLayer web = new WebLayer();
        String first = getKey(web, "1");
        assertEquals(first, getKey(web, "2"));
        // Tears the first activity down so the third call comes from a new one. The shared
        // preferences and the stub's static key map outlive it.
        web.controller.pause().stop().destroy();
        assertEquals(first, getKey(new WebLayer(), "3"));
    }

    @Test
    public void keyThatNoLongerUnwrapsIsReplaced() throws Exception {
        WebLayer web = new WebLayer();
        String first = getKey(web, "1");
        // Replaces the stored mk_ct with 48 bytes that the keystore key does not unwrap, so getKey
        // must make and store a new key.
        web.activity.getSharedPreferences("novel_secure", Context.MODE_PRIVATE).edit()
                .putString("mk_ct", Base64.encodeToString(new byte[48], Base64.NO_WRAP)).commit();
        assertNotEquals(first, getKey(web, "2"));
    }
}
