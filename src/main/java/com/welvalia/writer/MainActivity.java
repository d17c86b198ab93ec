/*
 * Hosts the Capacitor bridge, registers the project's three native plugins, and sends the system
 * Back gesture to a JavaScript handler instead of letting Android close the screen.
 */
package com.welvalia.writer;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 在 super.onCreate() 之前注册本地 plugin
        registerPlugin(SecureStorePlugin.class);
        registerPlugin(AiStreamPlugin.class);
        registerPlugin(AppBackPlugin.class);
        // The bridge is built during super.onCreate and only picks up plugins registered before
        // this call.
        super.onCreate(savedInstanceState);

        // 系统返回键分发：把 Back 转给 WebView 中的 window.NOVEL_APP.onBack（若已注册），由 JS 侧决定。
        // 没有 WebView 时交回系统默认处理。
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Bridge bridge = getBridge();
                WebView wv = (bridge != null) ? bridge.getWebView() : null;
                if (wv == null) {
                    // 没有可交互 WebView：透传系统默认行为
                    setEnabled(false);
                    MainActivity.this.getOnBackPressedDispatcher().onBackPressed();
                    return;
                }
                // Posted to the WebView's own thread. The script checks each level, so if no
                // onBack handler is defined, Back does nothing, and closing the app is left to JS
                // calling AppBack.exitApp.
                wv.post(() -> wv.evaluateJavascript(
                    "window.NOVEL_APP && NOVEL_APP.onBack && NOVEL_APP.onBack();",
                    null));
            }
        });
    }
}
