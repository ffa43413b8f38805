package com.ixnodor.agent.app.mobile.http.urlconnection;

import static com.ixnodor.agent.app.mobile.http.Loopback.get;
import static com.ixnodor.agent.app.mobile.http.Loopback.open;
import static com.ixnodor.agent.app.mobile.http.Loopback.record;
import static org.junit.Assert.*;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.mobile.http.HttpUtil;
import com.ixnodor.agent.app.mobile.http.Loopback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlConnectionDelegateTest {
    private Loopback server;

    @Before
    public void setUp() throws IOException {
        server = new Loopback("127.0.0.1");
    }

    @After
    public void tearDown() {
        server.server.stop(0);
        ConfigModel.getInstance().setOpenPostParams(false);
        ConfigModel.getInstance().setAddHttpHeader(false);
        ConfigModel.getInstance().getHttpDomainMap().clear();
    }

    /**
     * The output stream is closed before the response is read, so the whole body is sent; the
     * result is the server's "got N".
     */
    private String post(String body) throws IOException {
        HttpURLConnection conn = open(server.base + "/p");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes());
        }
        return new String(conn.getInputStream().readAllBytes());
    }

    @Test
    public void getAndPostAreRecorded() throws Exception {
        // Taken before the request so start_time can be bounded from below.
        long before = System.currentTimeMillis();
        HttpURLConnection conn = open(server.base + "/a?x=1");
        assertEquals(200, conn.getResponseCode());
        assertEquals("got 0", new String(conn.getInputStream().readAllBytes()));
        JSONObject r = record(1);
        assertEquals(server.base + "/a?x=1", r.getString("url"));
        assertEquals("GET", r.getString("http_method"));
        assertEquals(200, r.getInt("http_code"));
        // Five bytes are the reply "got 0".
        assertEquals(5, r.getLong("receive_bytes"));
        assertEquals("127.0.0.1", r.getString("server_ip"));
        assertTrue(r.getLong("start_time") >= before && r.getLong("end_time") >= r.getLong("start_time"));
        assertEquals(0, r.getInt("error_code"));

        // The POST body is kept only with switch 10 on.
        assertEquals("got 5", post("a b=c"));
        // With POST params off, http_body is the empty string, not a missing key.
        assertEquals("", record(2).getString("http_body"));
        ConfigModel.getInstance().setOpenPostParams(true);
        assertEquals("got 5", post("a b=c"));
        r = record(3);
        assertEquals("POST", r.getString("http_method"));
        assertEquals(5, r.getLong("send_bytes"));
        // Form encoding: the space becomes "+" and "=" becomes %3D.
        assertEquals("a+b%3Dc", r.getString("http_body"));
    }

    @Test
    public void errorsAreRecordedWithTheirCodes() throws Exception {
        try {
            // HttpURLConnection throws FileNotFoundException for a 404 from getInputStream; the
            // record keeps the 404.
            open(server.base + "/missing").getInputStream();
            fail();
        } catch (FileNotFoundException expected) {
        }
        assertEquals(404, record(1).getInt("error_code"));

        // A socket that never answers: a read timeout, then a refused connection once it is closed.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpURLConnection conn = open("http://127.0.0.1:" + silent.getLocalPort() + "/");
            conn.setReadTimeout(300);
            fails(conn, SocketTimeoutException.class);
            assertEquals(HttpUtil.ERROR_TIMED_OUT, record(2).getInt("error_code"));
            // Once closed, the same port refuses the next connection.
            silent.close();
            fails(open("http://127.0.0.1:" + silent.getLocalPort() + "/"), ConnectException.class);
        }
        assertEquals(HttpUtil.ERROR_CONNECT_REFUSED, record(3).getInt("error_code"));
        // Speaking https to a plain HTTP server fails the TLS handshake and is expected to map to
        // ERROR_SSL.
        fails(open(server.base.replace("http:", "https:")), SSLException.class);
        assertEquals(HttpUtil.ERROR_SSL, record(4).getInt("error_code"));

        // Not in the test's hosts file: unknown without asking DNS.
        try {
            open("http://nohost.invalid/").connect();
            fail();
        } catch (UnknownHostException expected) {
        }
        JSONObject r = record(5);
        assertEquals(HttpUtil.ERROR_UNKNOWN_HOST, r.getInt("error_code"));
        // The message must name the host that failed to resolve.
        assertTrue(r.getString("error_msg").contains("nohost.invalid"));

        // A full backlog: the connect times out once, and is not tried again to ask for a response.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket a = new Socket(full.getInetAddress(), full.getLocalPort());
             Socket b = new Socket(full.getInetAddress(), full.getLocalPort())) {
            HttpURLConnection conn = open("http://127.0.0.1:" + full.getLocalPort() + "/");
            conn.setConnectTimeout(500);
            conn.setReadTimeout(500);
            long start = System.currentTimeMillis();
            try {
                conn.connect();
                fail();
            } catch (SocketTimeoutException expected) {
            }
            // Under 800 ms shows one attempt; a second 500 ms attempt would push the time past
            // 1000 ms.
            assertTrue(System.currentTimeMillis() - start < 800);
        }
        assertEquals(HttpUtil.ERROR_TIMED_OUT, record(6).getInt("error_code"));
    }

    @Test
    public void tracingHeadersOnlyForWhitelistedHosts() throws Exception {
        ConfigModel.getInstance().setAddHttpHeader(true);
        get(server.base + "/h");
        assertFalse(record(1).getBoolean("add_header"));
        ConfigModel.getInstance().getHttpDomainMap().put("127.0.0.1", "");
        get(server.base + "/h");
        String info = record(2).getString("request_info");
        // The request_info value starts with "request_id=" followed by that record's request_id.
        assertTrue(info.startsWith("request_id=" + record(2).getString("request_id")));
        assertEquals(0, server.tracing(0));
        assertEquals(1, server.tracing(1));
        // The value the server received is exactly the one stored in the record.
        assertEquals(info, server.headers.get(1).getFirst("Ixnodor_request_info"));
    }

    /**
     * getResponseCode forces the connection; fail()'s AssertionError is not an Exception, so it is
     * not swallowed.
     */
    private static void fails(HttpURLConnection conn, Class<? extends Exception> kind) {
        try {
            conn.getResponseCode();
            fail();
        } catch (Exception e) {
            assertTrue(e.toString(), kind.isInstance(e));
        }
    }
}
