/*
 * Tests the AiStream plugin against a local HTTP server on a free port. Each test registers a
 * listener for the aiStream:r1 event under callback L, starts a request through WebLayer, and
 * reads the events the plugin posts back. The server's handler records the method, X-Token header
 * and body of every request, and answers according to the request path. Event data is compared as
 * JSON strings, so exact text and key order matter. The release latch is also counted down in
 * stopServer, so a /hold response never blocks the server after a test ends.
 */
package com.welvalia.writer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AiStreamPluginTest {
    /**
     * One entry per request the server got, as "METHOD token body". The token reads "null" when no
     * X-Token header came, because getFirst gives null and string concatenation prints it.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Keeps the /hold response open between its two lines. It has one count, so once released by a
     * test or by stopServer it stays released.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private WebLayer web;

    @Before
    public void startServer() throws Exception {
        // /fail answers 500; /hold sends its first line, then waits for release before the second.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A length of 0 makes the body chunked with no known size, which lets /hold flush its
            // first line while the second is still to come.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write((path.equals("/fail") ? "boom" : "data: a\n\n").getBytes(UTF_8));
                out.flush();
                // If nobody releases it, await returns false after ten seconds and the handler
                // writes the second line anyway.
                if (path.equals("/hold")) release.await(10, TimeUnit.SECONDS);
                if (!path.equals("/fail")) out.write("data: b\n".getBytes(UTF_8));
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        web = new WebLayer();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    /** Adds a listener for aiStream:r1 as callback "L", then sends start with these options. */
    private void start(String options) throws Exception {
        web.call("L", "AiStream", "addListener", "{\"eventName\":\"aiStream:r1\"}");
        web.call("S", "AiStream", "start", options.replace("URL/", "http://127.0.0.1:" + server.getAddress().getPort() + "/"));
    }

    /** The events the listener got since the last look, waiting until count of them came or the wait ran out. */
    private List<String> events(int count) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject reply : web.replies("L", count, 5000)) {
            out.add(reply.getJSONObject("data").toString());
        }
        return out;
    }

    @Test
    public void startStreamsEachLineThenDone() throws Exception {
        start("{\"requestId\":\"r1\",\"url\":\"URL/ok\",\"headers\":{\"X-Token\":\"t\"},\"body\":\"hi\"}");
        // No event appears for the blank line after data: a, and done comes only after both lines.
        assertEquals(List.of("{\"line\":\"data: a\"}", "{\"line\":\"data: b\"}", "{\"done\":true}"), events(3));
        assertEquals(List.of("POST t hi"), seen);
    }

    @Test
    public void non2xxStatusGivesAnErrorWithTheBody() throws Exception {
        start("{\"requestId\":\"r1\",\"url\":\"URL/fail\"}");
        // events(2) waits the full five seconds, but only the error comes, so no done event
        // follows an HTTP error. The error text joins the status and the body.
        assertEquals(List.of("{\"error\":\"HTTP 500：boom\"}"), events(2));
    }

    @Test
    public void missingOrMalformedUrlAndMissingRequestIdAreReported() throws Exception {
        start("{\"requestId\":\"r1\"}");
        assertEquals(List.of("{\"error\":\"start 需要 url\"}"), events(1));
        web.call("S", "AiStream", "start", "{\"requestId\":\"r1\",\"url\":\"nope\"}");
        // The text is the message of the MalformedURLException that java.net.URL throws for a
        // string with no scheme.
        assertEquals(List.of("{\"error\":\"no protocol: nope\"}"), events(1));
        // Without a requestId the failure does not arrive as an event. It comes back on the call's
        // own callback N, as success false with an error message.
        web.call("N", "AiStream", "start", "{\"url\":\"http://127.0.0.1/\"}");
        JSONObject reply = web.replies("N", 1, 5000).get(0);
        assertFalse(reply.getBoolean("success"));
        assertEquals("start 需要 requestId", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void cancelStopsTheStream() throws Exception {
        start("{\"requestId\":\"r1\",\"url\":\"URL/hold\"}");
        assertEquals(List.of("{\"line\":\"data: a\"}"), events(1));
        web.call("C", "AiStream", "cancel", "{\"requestId\":\"r1\"}");
        // Releasing only after cancel means the server writes data: b after the cancel. The empty
        // result, reached after the full wait, shows that the line is never passed on.
        release.countDown();
        assertEquals(List.of(), events(1));
    }
}
