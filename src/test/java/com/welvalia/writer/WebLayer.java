/*
 * Drives a Robolectric MainActivity the way the page would. call posts a JSON message to the
 * androidBridge JavaScript interface, then waits for the bridge thread. replies and scripts step
 * the main looper and collect what the app evaluated in the WebView. lastScript is state they
 * share: each look returns only scripts that came since the previous look, so a script taken by
 * one method is not seen again by the other. Only the last script evaluated by each task is seen.
 */
package com.welvalia.writer;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Plays the web layer: starts MainActivity, posts calls as native-bridge.js does, reads replies. */
class WebLayer {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ShadowWebView webView;
    /**
     * Starts as whatever setup evaluated, so those scripts are never reported.
     */
    private String lastScript;

    WebLayer() {
        // A device has a current WebView package; Capacitor checks its major version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
        lastScript = webView.getLastEvaluatedJavascript();
    }

    /** Sends what native-bridge.js sends for Capacitor.toNative(pluginId, methodName, options). */
    void call(String callbackId, String pluginId, String methodName, String options) throws Exception {
        JSONObject data = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(options));
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(data.toString());
        // Plugin methods run on the bridge's own thread: wait until this one has run.
        CountDownLatch ran = new CountDownLatch(1);
        // execute queues a task behind the posted message on the bridge thread, so the latch falls
        // once that plugin method has run. On a timeout, await returns without an error.
        activity.getBridge().execute(ran::countDown);
        ran.await(5, TimeUnit.SECONDS);
    }

    /**
     * Replies for callbackId delivered to window.Capacitor.fromNative since the last look. Runs the
     * main looper task by task, as each reply is a post of its own, until count of them came or
     * waitMillis ran out.
     */
    List<JSONObject> replies(String callbackId, int count, long waitMillis) throws Exception {
        long end = System.currentTimeMillis() + waitMillis;
        List<JSONObject> found = new ArrayList<>();
        while (found.size() < count && System.currentTimeMillis() < end) {
            // The pause gives background threads, such as a running stream, time to post further
            // replies.
            Thread.sleep(10);
            for (String script : scripts()) {
                if (!script.startsWith("window.Capacitor.fromNative(")) continue;
                // 28 is the length of "window.Capacitor.fromNative(", and the last character
                // dropped is the closing parenthesis.
                JSONObject reply = new JSONObject(script.substring(28, script.length() - 1));
                // Replies for other callbacks are dropped here, and a later look cannot find them
                // again.
                if (reply.getString("callbackId").equals(callbackId)) found.add(reply);
            }
        }
        return found;
    }

    /** Runs the main looper task by task and returns the scripts the tasks evaluated. */
    List<String> scripts() {
        List<String> out = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            // Reads after every single task, because one task's script would be hidden by the next
            // task's.
            if (script != lastScript) out.add(lastScript = script);
        }
        return out;
    }
}
