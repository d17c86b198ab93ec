/*
 * Checks MainActivity through WebLayer. It asserts that setup builds a Capacitor bridge whose
 * WebView has Capacitor's webview id and that SecureStore, AiStream and AppBack are registered. It
 * also asserts that AppBack.exitApp finishes the activity, and that the back key is handed to the
 * page as a script rather than closing the activity.
 */
package com.welvalia.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithTheThreePlugins() {
        Bridge bridge = new WebLayer().activity.getBridge();
        assertNotNull(bridge);
        assertEquals(com.getcapacitor.android.R.id.webview, bridge.getWebView().getId());
        for (String name : new String[] {"SecureStore", "AiStream", "AppBack"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
    }

    @Test
    public void exitAppFinishesTheActivity() throws Exception {
        WebLayer web = new WebLayer();
        web.call("1", "AppBack", "exitApp", "{}");
        assertTrue(web.activity.isFinishing());
    }

    @Test
    public void backIsHandedToThePage() {
        WebLayer web = new WebLayer();
        web.activity.getOnBackPressedDispatcher().onBackPressed();
        // get(0) is the first script evaluated since WebLayer was built, because the scripts from
        // setup were already marked as seen.
        assertEquals("window.NOVEL_APP && NOVEL_APP.onBack && NOVEL_APP.onBack();", web.scripts().get(0));
        assertFalse(web.activity.isFinishing());
    }
}
