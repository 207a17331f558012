/*
 * Tests HA.doHttpsRequest over plain http against a JDK HttpServer on a free loopback port,
 * reached as a proxy, so the made-up host is never resolved. Each context records what arrived in
 * volatile fields, which the test thread reads after the call returns, and answers with a fixed
 * status and body. The hang context holds its exchange open on two latches so a test can call
 * terminateAll while a request is in flight. stopServer releases that latch before stopping the
 * server.
 */
package com.midara.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The endpoint is a bare host, so requests for a made-up one go through a loopback server that
 * the JDK's HttpURLConnection reaches as its HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class HAHttpsRequestTest {

    private static final String HOST = "game.test";
    private static final String[] NONE = {};
    /**
     * The result the tests expect for every failure: a server error, an odd-length parameter
     * array, or an aborted request.
     */
    private static final String[] FAILED = {"404", ""};
    /**
     * 100 copies of "aé", 300 bytes in UTF-8 since é takes two bytes, to check that multibyte text
     * comes back whole.
     */
    private static final String UTF8_BODY = "aé".repeat(100);

    private HttpServer server;
    /**
     * These are written on the server's thread and read by the test thread, hence volatile.
     */
    private volatile String seenQuery, seenHeader, seenBody;
    private final CountDownLatch hangArrived = new CountDownLatch(1);
    private final CountDownLatch hangReleased = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back for the proxy property below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/get", exchange -> {
            seenQuery = exchange.getRequestURI().getRawQuery();
            seenHeader = exchange.getRequestHeaders().getFirst("X-Game");
            respond(exchange, 200, UTF8_BODY);
        });
        server.createContext("/post", exchange -> {
            seenBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            respond(exchange, 201, "");
        });
        server.createContext("/fail", exchange -> respond(exchange, 500, "broken"));
        server.createContext("/hang", exchange -> {
            hangArrived.countDown();
            try {
                // The wait is bounded so a failed test cannot hold the server thread forever; the
                // release in stopServer ends it sooner.
                hangReleased.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) { /* end the exchange */ }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        hangReleased.countDown();
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // -1 tells HttpServer there is no body; 0 would instead mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void getSendsParamsAndHeadersAndReturnsTheWholeBody() {
        String[] result = HA.doHttpsRequest(HOST, "get", "http",
                new String[] {"level", "3 b"}, new String[] {"X-Game", "brink"}, null);

        assertArrayEquals(new String[] {"200", UTF8_BODY}, result);
        // The space in "3 b" must arrive percent-encoded as %20, not as '+'.
        assertEquals("level=3%20b", seenQuery);
        assertEquals("brink", seenHeader);
    }

    @Test
    public void postSendsThePayload() {
        String[] result = HA.doHttpsRequest(HOST, "post", "http", NONE, NONE,
                "{\"score\":7}".getBytes(StandardCharsets.UTF_8));

        assertArrayEquals(new String[] {"201", ""}, result);
        assertEquals("{\"score\":7}", seenBody);
    }

    @Test
    public void errorStatusAndOddParamsReport404() {
        assertArrayEquals(FAILED, HA.doHttpsRequest(HOST, "fail", "http", NONE, NONE, null));
        // A lone "level" makes an odd-length key/value array, which must be reported just like an
        // error status.
        assertArrayEquals(FAILED, HA.doHttpsRequest(HOST, "get", "http", new String[] {"level"}, NONE, null));
    }

    @Test
    public void terminateAllEndsAWaitingRequest() throws Exception {
        AtomicReference<String[]> result = new AtomicReference<>();
        Thread caller = new Thread(() -> result.set(HA.doHttpsRequest(HOST, "hang", "http", NONE, NONE, null)));
        caller.start();
        // Waiting until the server holds the request makes sure terminateAll acts on a request
        // already in flight.
        assertTrue(hangArrived.await(10, TimeUnit.SECONDS));

        HA.terminateAll();
        // Well inside the 10 s read timeout, let alone the 60 s wait.
        caller.join(5000);

        // If the caller is still blocked when the join gives up, result is still null and this
        // fails.
        assertArrayEquals(FAILED, result.get());
    }
}
