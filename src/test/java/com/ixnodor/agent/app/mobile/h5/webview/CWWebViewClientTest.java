/*
 * Tests the web view client's script injection under Robolectric by calling its page and request
 * callbacks by hand on a web view that logs every URL given to loadUrl. Injected scripts can then
 * be checked in the order they were loaded. The shared ConfigModel switches collection, inject
 * mode and inject position for each case, and tearDown puts all three back so the next test starts
 * from collection on, mode "code" and position "head". The "auto" case also starts a local JDK
 * HTTP server, so intercepted script requests fetch a real body.
 */
package com.ixnodor.agent.app.mobile.h5.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.mobile.h5.H5Util;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CWWebViewClientTest {
    /**
     * ConfigModel is a process-wide singleton, so a setting changed here outlives the test unless
     * tearDown resets it.
     */
    private final ConfigModel config = ConfigModel.getInstance();
    private final CWWebViewClient client = new CWWebViewClient();
    /**
     * Each string the client passes to loadUrl, in call order; index 0 is the probe and indexes 1
     * and 2 are the monitors when a page is injected.
     */
    private final List<String> loaded = new ArrayList<>();
    private WebView webView;

    @Before
    public void setUp() {
        // The override logs the URL and still calls super, so the Robolectric shadow's last-loaded
        // URL stays current for the check on the event monitor.
        webView = new WebView(RuntimeEnvironment.getApplication()) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
                super.loadUrl(url);
            }
        };
        webView.setWebViewClient(client);
    }

    @After
    public void tearDown() {
        config.setOpenH5(true);
        config.setJsInjectMode("code");
        config.setJsInjectPosition("head");
    }

    /**
     * Simulates one page load with no favicon: start before finish, the order a real load has,
     * because the "auto" path relies on state set in onPageStarted.
     */
    private void page(String url) {
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /**
     * The expected monitor order: the page monitor first, then the event monitor.
     */
    private List<String> monitors() {
        return Arrays.asList(H5Util.getJSPageMonitor(), H5Util.getJSEventMonitor());
    }

    /** A finished page gets the probe's own text at the configured position, then both monitors. */
    @Test
    public void finishedPageGetsProbeThenMonitors() {
        // Position "body" should make the probe append itself to document.body, as checked two
        // lines below.
        config.setJsInjectPosition("body");
        page("http://127.0.0.1:9/a.html");
        assertEquals("http://127.0.0.1:9/a.html", H5Util.web_url);
        assertEquals(H5Util.getJSCodeString("body", config.getJsString()), loaded.get(0));
        assertTrue(loaded.get(0).contains("document.body.appendChild"));
        assertTrue(loaded.get(0).contains("window.ixnodorPageMonitor = function"));
        // Mode "code" inlines the probe text, so no asset path may appear in it.
        assertFalse(loaded.get(0).contains("android_asset"));
        assertEquals(monitors(), loaded.subList(1, 3));
        // The event monitor is the last loadUrl call, so the shadow must report it.
        assertEquals(H5Util.getJSEventMonitor(), shadowOf(webView).getLastLoadedUrl());

        // inject mode "link": a loader script that points at the assets
        loaded.clear();
        // Mode "link" injects a loader that names the asset file; in the expected text the slash
        // before the file name is escaped as backslash-slash.
        config.setJsInjectMode("link");
        page("http://127.0.0.1:9/b.html");
        assertTrue(loaded.get(0).contains("android_asset\\/Event4Android.js"));
        assertEquals(3, loaded.size());
    }

    @Test
    public void noInjectionWhenCollectionOffOrHostFiltered() {
        // With collection off, the first page must load nothing; the second host is expected to be
        // filtered.
        config.setOpenH5(false);
        page("http://127.0.0.1:9/a.html");
        config.setOpenH5(true);
        page("http://www.filtered-site.example/a.html");
        assertEquals(0, loaded.size());
        // the next page of another host is injected again
        page("http://127.0.0.1:9/b.html");
        // Three loads (probe plus two monitors) show that a filtered page leaves nothing behind
        // that blocks the next host.
        assertEquals(3, loaded.size());
    }

    /** In mode "auto" the first script of the page comes back with the probe in front. */
    @Test
    public void autoModePrependsProbeToFirstScript() throws Exception {
        // Port 0 lets the OS pick a free port; every path gets the same one-line script with a
        // charset in its Content-Type.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "var app = 1;".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/javascript; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            config.setJsInjectMode("auto");
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            client.onPageStarted(webView, base + "/index.html", null);
            // The probe's own file is not intercepted: null leaves the load to the web view.
            assertNull(client.shouldInterceptRequest(webView, base + "/Event4Android.js"));
            // The first other script is fetched from the server and handed back with the probe
            // text in front of its body.
            WebResourceResponse response = client.shouldInterceptRequest(webView, base + "/app.js");
            String js = new String(H5Util.inputStream2byte(response.getData()), "UTF-8");
            assertTrue(js.startsWith("// Event4Android.js"));
            assertEquals(config.getJsString() + "var app = 1;", js);
            // Mime type and encoding are expected to come from splitting the server's
            // "application/javascript; charset=utf-8" header.
            assertEquals("application/javascript", response.getMimeType());
            assertEquals("utf-8", response.getEncoding());
            // Only the first script gets the probe; later ones are not intercepted.
            assertNull(client.shouldInterceptRequest(webView, base + "/other.js"));
            // the probe is in: the finished page only gets the monitors
            client.onPageFinished(webView, base + "/index.html");
            // Because the probe already went in with app.js, onPageFinished adds only the two
            // monitors.
            assertEquals(monitors(), loaded);
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
