/*
 * Gives the web layer one native call, exitApp, which finishes the hosting Activity so JavaScript
 * can close the app.
 */
package com.welvalia.writer;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 暴露给 WebView JS 层的原生退出通道：exitApp() 结束当前 Activity。
 */
@CapacitorPlugin(name = "AppBack")
public class AppBackPlugin extends Plugin {
    @PluginMethod
    public void exitApp(PluginCall call) {
        getActivity().finish();
    }
}
