/*
 * Exercises AndroidHttpConnectionAdapter against an in-process com.sun HttpServer on the loopback
 * address, which is rebuilt before each test and stopped after it. Each route gives a fixed
 * answer. /echo reflects the method, two request headers and the body. /file serves CONTENT from a
 * Range offset, /missing returns a 404 JSON error, /login sets a cookie and /whoami echoes the
 * Cookie header back. Tests follow the adapter's call order: optional headers or method, open(url,
 * null), execute(body, length), then the response code, headers and stream, then close. tearDown
 * calls release on a fresh adapter, which the cookie test shows clears session state shared by
 * every instance.
 */
package com.gallavio.platform.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavio.platform.HttpConnectionForbiddenWhileRoamingException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AndroidHttpConnectionAdapterTest {

    /**
     * Ten one-byte characters, so a byte offset equals a character index: "bytes=4-" leaves the
     * six bytes "456789".
     */
    private static final byte[] CONTENT = "0123456789".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // starts; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers with the method, the headers read and the body received
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A header that was not sent comes through as the text "null" through
                // concatenation. A GET has an empty body, so the getKeepsHeadersSetBeforeOpen test
                // expects "GET agent/1 dev-1 " with a trailing space.
                String body = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("User-Agent") + " "
                        + ex.getRequestHeaders().getFirst("X-deviceid") + " "
                        + new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("X-reply", "yes");
                send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
            }
        });
        // Serves CONTENT, honouring "Range: bytes=<from>-"
        server.createContext("/file", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String range = ex.getRequestHeaders().getFirst("Range");
                // Handles only the open-ended form: for "bytes=4-", substring(6, length - 1) is
                // "4". Without the header it serves from 0 with 200; with it, the answer is 206.
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                byte[] part = new byte[CONTENT.length - from];
                System.arraycopy(CONTENT, from, part, 0, part.length);
                send(ex, range == null ? 200 : 206, part);
            }
        });
        server.createContext("/missing", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 404, "{\"error\":{\"code\":\"NOT_FOUND\"}}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/login", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().add("Set-Cookie", "session=42; Path=/");
                send(ex, 200, new byte[0]);
            }
        });
        server.createContext("/whoami", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                // String.valueOf turns a missing cookie into "null", which is what the test after
                // release compares against.
                send(ex, 200, String.valueOf(cookie).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the cookie state the adapters share, so a session from /login cannot carry into
        // the next test.
        new AndroidHttpConnectionAdapter(null).release();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
        return os.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        // In this API, -1 declares that no body follows, while 0 would select chunked encoding; an
        // empty body therefore needs -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * Runs one full GET cycle and returns the body; close comes only after the stream has been
     * read to its end.
     */
    private String request(AndroidHttpConnectionAdapter conn, String path) throws IOException {
        conn.open(base + path, null);
        conn.execute(null, -1);
        String body = new String(readAll(conn.openInputStream()), StandardCharsets.UTF_8);
        conn.close();
        return body;
    }

    @Test
    public void getKeepsHeadersSetBeforeOpen() throws IOException {
        AndroidHttpConnectionAdapter conn = new AndroidHttpConnectionAdapter(null);
        conn.setUserAgent("agent/1");
        conn.setRequestProperty("X-deviceid", "dev-1");
        conn.open(base + "/echo", null);
        conn.execute(null, -1);
        assertEquals(200, conn.getResponseCode());
        assertEquals("yes", conn.getHeaderField("X-reply"));
        assertEquals("GET agent/1 dev-1 ", new String(readAll(conn.openInputStream()), StandardCharsets.UTF_8));
        conn.close();
    }

    @Test
    public void postSendsTheBody() throws IOException {
        AndroidHttpConnectionAdapter conn = new AndroidHttpConnectionAdapter(null);
        conn.open(base + "/echo", null);
        conn.setRequestMethod("POST");
        byte[] body = "a=1&b=2".getBytes(StandardCharsets.UTF_8);
        // The length is the byte count of the stream. The GET tests pass a null stream with -1 for
        // no body.
        conn.execute(new ByteArrayInputStream(body), body.length);
        assertEquals(200, conn.getResponseCode());
        String echo = new String(readAll(conn.openInputStream()), StandardCharsets.UTF_8);
        assertTrue(echo, echo.startsWith("POST ") && echo.endsWith(" a=1&b=2"));
        conn.close();
    }

    @Test
    public void rangeRequestResumes() throws IOException {
        AndroidHttpConnectionAdapter conn = new AndroidHttpConnectionAdapter(null);
        conn.open(base + "/file", null);
        conn.setRequestProperty("Range", "bytes=4-");
        conn.execute(null, -1);
        assertEquals(206, conn.getResponseCode());
        // getLength reports the partial body's length, 6, not the full 10 of CONTENT.
        assertEquals(6, conn.getLength());
        assertEquals("456789", new String(readAll(conn.openInputStream()), StandardCharsets.UTF_8));
        conn.close();
    }

    @Test
    public void errorBodyIsReadable() throws IOException {
        AndroidHttpConnectionAdapter conn = new AndroidHttpConnectionAdapter(null);
        conn.open(base + "/missing", null);
        // A 404 raises no exception here; openInputStream still returns the server's error body.
        conn.execute(null, -1);
        assertEquals(404, conn.getResponseCode());
        assertEquals("{\"error\":{\"code\":\"NOT_FOUND\"}}",
                new String(readAll(conn.openInputStream()), StandardCharsets.UTF_8));
        conn.close();
    }

    @Test
    public void sessionCookieIsSharedUntilRelease() throws IOException {
        // Each call uses a new adapter, so the cookie set by /login reaches /whoami only through
        // state kept outside the instance.
        request(new AndroidHttpConnectionAdapter(null), "/login");
        assertEquals("session=42", request(new AndroidHttpConnectionAdapter(null), "/whoami"));
        new AndroidHttpConnectionAdapter(null).release();
        assertEquals("null", request(new AndroidHttpConnectionAdapter(null), "/whoami"));
    }

    @Test
    public void forbiddenConnectionIsRefused() throws IOException {
        AndroidHttpConnectionAdapter conn = new AndroidHttpConnectionAdapter(null);
        // With the flag set, open itself throws, before any request is sent; fail() runs only if
        // open returns normally.
        conn.setConnectionForbidden(true);
        try {
            conn.open(base + "/echo", null);
            fail();
        } catch (HttpConnectionForbiddenWhileRoamingException expected) {
        }
    }
}
