/*
 * Streams an HTTP response from native code into the WebView one line at a time, so a JS caller
 * can read the output as it arrives. start checks its arguments and hands the work to a daemon
 * thread running runStream, which sends the request, reads the body line by line and pushes each
 * line, then a done or error event, to the listeners on aiStream:<requestId>. The inflight map
 * ties each requestId to its open connection and is shared by the worker thread and cancel. cancel
 * removes the entry and disconnects, and the worker treats a missing entry as the sign to stop
 * quietly without a done or error event.
 */
package com.welvalia.writer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 流式 AI 代理。
 *
 * 原理：在原生侧用 HttpURLConnection 读取响应，逐行回推给 WebView。
 *
 * 通道方式：推给已注册的监听器 `aiStream:<requestId>`。
 *
 * 请求在后台守护线程中执行。
 */
@CapacitorPlugin(name = "AiStream")
public class AiStreamPlugin extends Plugin {

    // 连接超时与读取超时（毫秒）
    private static final int CONNECT_TIMEOUT_MS = 20000;
    /**
     * This limit applies to each blocking read rather than to the whole stream, so a stream can
     * run longer than 120 s as long as no gap between chunks reaches that length.
     */
    private static final int READ_TIMEOUT_MS = 120000;

    /**
     * A concurrent map because the worker thread adds and removes entries while cancel removes
     * them from the plugin call thread; an entry's presence is the "still wanted" flag that
     * runStream checks.
     */
    private final Map<String, HttpURLConnection> inflight = new ConcurrentHashMap<>();

    /**
     * 启动流式请求。参数：
     *   requestId  (string, required)
     *   method     (string, default POST)
     *   url        (string, required)
     *   headers    (object)
     *   body       (string)
     *
     * 不返回结果；数据、错误与完成通过 `aiStream:<requestId>` 事件推送：
     *   `{line:"..."}`、`{done:true}`、`{error:"msg"}`
     */
    @PluginMethod(returnType = "none")
    public void start(PluginCall call) {
        final String requestId = call.getString("requestId");
        // requestId is needed up front because it names the event channel; with no id there is
        // nowhere to send an error, so the call itself is rejected.
        if (requestId == null || requestId.isEmpty()) {
            call.reject("start 需要 requestId");
            return;
        }
        final String method = call.getString("method", "POST");
        final String url = call.getString("url");
        final String body = call.getString("body", "");
        final JSObject headers = call.getObject("headers");

        // From here on, failures go to the event channel rather than the call, since the JS side
        // listens on aiStream:<requestId>.
        if (url == null || url.isEmpty()) {
            notifyError(requestId, "start 需要 url");
            return;
        }

        // The connect, write and read steps all block, so they run on their own thread and start
        // returns at once; the thread name carries the requestId.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runStream(requestId, method, url, headers, body);
            }
        }, "AiStream-" + requestId);
        // As a daemon thread, a stream that is still open does not keep the process alive.
        t.setDaemon(true);
        t.start();
        // 错误/完成走事件通道。
    }

    private void runStream(String requestId, String method, String url, JSObject headers, String body) {
        HttpURLConnection conn = null;
        boolean registered = false;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoInput(true);
            // GET and HEAD carry no body; with output on, GET would go out as POST.
            conn.setDoOutput(!"GET".equals(method) && !"HEAD".equals(method));
            conn.setUseCaches(false);

            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object v = headers.opt(key);
                    // A null header value is sent as an empty string instead of being dropped.
                    conn.setRequestProperty(key, v == null ? "" : String.valueOf(v));
                }
            }

            // The connection is registered before the body is written, so cancel can already
            // disconnect it while the body is uploading or the server has not yet replied.
            inflight.put(requestId, conn);
            registered = true;

            // 写请求体
            if (conn.getDoOutput()) {
                byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
                // The length is counted in UTF-8 bytes, not chars: a body of "你好" has 2 chars but
                // is sent with Content-Length 6, and nothing is buffered in full.
                conn.setFixedLengthStreamingMode(bodyBytes.length);
                OutputStream os = conn.getOutputStream();
                os.write(bodyBytes);
                os.flush();
                os.close();
            }

            int status = conn.getResponseCode();
            // A 3xx status still reads the normal stream, but the check below sends anything
            // outside 2xx to the error path.
            InputStream is = (status >= 200 && status < 400)
                    ? conn.getInputStream()
                    : conn.getErrorStream();

            // getErrorStream can return null when the server sent no body, so only the status code
            // is reported.
            if (is == null) {
                notifyError(requestId, "HTTP " + status + "（无响应体）");
                return;
            }

            if (status < 200 || status >= 300) {
                // 非 2xx：读取最多 64 行响应体一并带回
                String errBody = drain(is);
                // For example, a 429 with body {"msg":"busy"} becomes "HTTP 429：{"msg":"busy"}".
                notifyError(requestId, "HTTP " + status + (errBody.isEmpty() ? "" : "：" + errBody));
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Checked before each push: after cancel has removed the entry, no further lines
                // are sent, and returning skips the done event while the finally block still
                // cleans up.
                if (!inflight.containsKey(requestId)) {
                    // 已被 cancel
                    return;
                }
                // Blank lines, such as the separators between SSE events, are dropped; all other
                // lines are forwarded unchanged.
                if (line.isEmpty()) continue; // 跳过空行
                JSObject ev = new JSObject();
                ev.put("line", line);
                notifyListeners("aiStream:" + requestId, ev);
            }
            // done is sent only when the body reaches end of stream and the request was not
            // cancelled.
            notifyDone(requestId);
        } catch (IOException ex) {
            // cancel() disconnects the connection, which surfaces here as an IOException. Because
            // its entry is already gone, the exception is swallowed instead of reported. Failures
            // before registration, such as a malformed URL or an unknown method, are reported.
            if (!registered || inflight.containsKey(requestId)) {
                notifyError(requestId, ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            }
        } catch (Exception ex) {
            // Other exceptions are reported even after a cancel.
            notifyError(requestId, ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
        } finally {
            // Runs on every exit path, so finished, failed and cancelled requests all leave the
            // map.
            inflight.remove(requestId);
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignore) {}
            }
        }
    }

    @PluginMethod(returnType = "none")
    public void cancel(PluginCall call) {
        String requestId = call.getString("requestId");
        if (requestId != null) {
            // Removing the entry before disconnecting matters: the worker then sees no entry and
            // does not report the IOException that disconnect causes.
            HttpURLConnection c = inflight.remove(requestId);
            if (c != null) {
                try { c.disconnect(); } catch (Exception ignore) {}
            }
        }
    }

    private void notifyDone(String requestId) {
        JSObject ev = new JSObject();
        ev.put("done", true);
        notifyListeners("aiStream:" + requestId, ev);
    }

    private void notifyError(String requestId, String msg) {
        JSObject ev = new JSObject();
        // Every error event carries a non-null message, using a fixed fallback when none is given.
        ev.put("error", msg == null ? "未知错误" : msg);
        notifyListeners("aiStream:" + requestId, ev);
    }

    /**
     * Collects the error body for the message, joining lines with no separator; any read failure
     * yields an empty string, so the message shows only the status.
     */
    private static String drain(InputStream is) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            int n = 0;
            // The counter is tested after each read, so at most 64 lines are appended.
            while ((line = r.readLine()) != null && n++ < 64) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }
}
