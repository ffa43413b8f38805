package com.ixnodor.agent.app.mobile.http.httpclient;

import static com.ixnodor.agent.app.mobile.http.Loopback.record;
import static com.ixnodor.agent.app.mobile.http.Loopback.records;
import static org.junit.Assert.*;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.mobile.http.HttpUtil;
import com.ixnodor.agent.app.mobile.http.Loopback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.client.*;
import org.apache.http.client.methods.*;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.socket.*;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.*;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientProcessorTest {
    // http only: the default TLS factory does not load beside android-all's org.apache.http.conn.ssl.
    private final CloseableHttpClient client = HttpClients.custom().setConnectionManager(
            new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
    /**
     * Replaced in setUp for each test; its headers list is indexed by request order within that
     * test.
     */
    private Loopback server;

    @Before
    public void setUp() throws IOException {
        server = new Loopback("127.0.0.1");
    }

    @After
    public void tearDown() throws IOException {
        // The client field is built per test instance, since JUnit creates a new instance for each
        // test method, so closing it here is enough.
        client.close();
        server.server.stop(0);
        ConfigModel c = ConfigModel.getInstance();
        c.setOpenPostParams(false);
        c.setOpenHttp(true);
        c.setAddHttpHeader(false);
        c.getHttpDomainMap().clear();
        c.setHttpAssignDomainMap(new HashMap<>());
    }

    /**
     * Runs a GET through the wrapper and returns the body text, which also releases the single
     * pooled connection.
     */
    private String get(String path) throws IOException {
        return EntityUtils.toString(HttpClientProcessor.execute(client, new HttpGet(server.base + path)).getEntity());
    }

    @Test
    public void executeFormsAreRecorded() throws Exception {
        // POST params on, so http_body is recorded.
        ConfigModel.getInstance().setOpenPostParams(true);
        HttpPost post = new HttpPost(server.base + "/p");
        post.setEntity(new StringEntity("k=v"));
        assertEquals("got 3", EntityUtils.toString(HttpClientProcessor.execute(client, post).getEntity()));
        JSONObject r = record(1);
        assertEquals("POST", r.getString("http_method"));
        assertEquals(200, r.getInt("http_code"));
        assertEquals(3, r.getLong("send_bytes"));
        // Five received bytes are the reply "got 3".
        assertEquals(5, r.getLong("receive_bytes"));
        // The body k=v is stored URL-encoded, with "=" as %3D.
        assertEquals("k%3Dv", r.getString("http_body"));
        assertEquals("127.0.0.1", r.getString("server_ip"));

        // A handler form: the wrapped handler sees the response, its exception reaches the caller.
        try {
            // BasicResponseHandler throws HttpResponseException for status 300 and above; the
            // record still gets the 404 as its error_code.
            HttpClientProcessor.execute(client, new HttpGet(server.base + "/missing"), new BasicResponseHandler());
            fail();
        } catch (HttpResponseException expected) {
            assertEquals(404, expected.getStatusCode());
        }
        assertEquals(404, record(2).getInt("error_code"));

        HttpHost target = new HttpHost("127.0.0.1", server.server.getAddress().getPort());
        // With the HttpHost form the record's url joins host and relative URI into the full
        // address. consume releases the connection, which BasicHttpClientConnectionManager needs
        // before it can serve another request.
        EntityUtils.consume(HttpClientProcessor.execute(client, target, new HttpGet("/h?q=1")).getEntity());
        assertEquals(server.base + "/h?q=1", record(3).getString("url"));

        // A body that can be read once is still sent whole after it is recorded.
        HttpPost once = new HttpPost(server.base + "/once");
        // InputStreamEntity can be read only once; the reply "got 3" shows all three bytes still
        // reached the server after the wrapper read them for the record.
        once.setEntity(new InputStreamEntity(new ByteArrayInputStream("a=b".getBytes())));
        assertEquals("got 3", EntityUtils.toString(HttpClientProcessor.execute(client, once).getEntity()));
        assertEquals("a%3Db", record(4).getString("http_body"));
    }

    @Test
    public void errorCodesFromClientExceptions() throws Exception {
        // Stopping the server makes its port refuse connections.
        server.server.stop(0);
        fails(new HttpGet(server.base + "/"), HttpHostConnectException.class);
        // records are stored off the caller's thread: each is read before the next request
        assertEquals(HttpUtil.ERROR_CONNECT_REFUSED, record(1).getInt("error_code"));
        // A relative URI with no target host fails inside the client before any connection and is
        // expected to map to ERROR_OTHER.
        fails(new HttpGet("/no-host"), ClientProtocolException.class);
        assertEquals(HttpUtil.ERROR_OTHER, record(2).getInt("error_code"));

        SchemeRegistry http = new SchemeRegistry();
        http.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        // The legacy DefaultHttpClient covers the overload that takes an HttpContext; catching
        // ConnectException also covers HttpHostConnectException, its subclass.
        AbstractHttpClient legacy = new DefaultHttpClient(new BasicClientConnectionManager(http));
        try {
            HttpClientProcessor.execute(legacy, new HttpGet(server.base + "/"), new BasicHttpContext());
            fail();
        } catch (ConnectException expected) {
        }
        assertEquals(HttpUtil.ERROR_CONNECT_REFUSED, record(3).getInt("error_code"));
    }

    /**
     * The AssertionError thrown by fail() is an Error, not an Exception, so it escapes the catch
     * and fails the test when nothing was thrown.
     */
    private void fails(HttpGet get, Class<? extends Exception> kind) {
        try {
            HttpClientProcessor.execute(client, get);
            fail();
        } catch (Exception e) {
            assertTrue(e.toString(), kind.isInstance(e));
        }
    }

    @Test
    public void assignDomainAndCollectionOffPassThrough() throws Exception {
        ConfigModel c = ConfigModel.getInstance();
        // Header adding is on and the host is whitelisted, so tracing headers would go out.
        // Putting it in the assign map as well is expected to send the request straight through,
        // unrecorded and without headers.
        c.setAddHttpHeader(true);
        c.getHttpDomainMap().put("127.0.0.1", "");
        c.getHttpAssignDomainMap().put("127.0.0.1", "");
        assertEquals("got 0", get("/assigned"));
        c.getHttpAssignDomainMap().clear();
        // Collection off: /off must also pass straight through.
        c.setOpenHttp(false);
        assertEquals("got 0", get("/off"));
        c.setOpenHttp(true);
        get("/on");
        // Only /on is recorded, so exactly one record exists.
        List<JSONObject> r = records(1);
        assertEquals(1, r.size());
        assertTrue(r.get(0).getString("url").endsWith("/on"));
        // Straight through: no tracing headers either.
        assertEquals(0, server.tracing(0) + server.tracing(1));
        assertEquals(2, server.tracing(2));
    }
}
