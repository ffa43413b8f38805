/*
 * Runs the agent end to end under Robolectric with no assertions; everything it finds is printed.
 * It starts a loopback collector and stores its address as the agent's domain before MainActivity
 * is set up. It then drives the agent's H5, HTTP and NIO socket entry points against servers on
 * 127.0.0.1. Last, it leaves the activity and advances the main looper past the upload interval.
 * The order matters: each section waits until its records are stored before the next one starts.
 * Only after the activity is left and the looper idled can the collector's received bodies be
 * printed.
 */
package com.melsarel.app55ace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.config.SPConfig;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.mobile.h5.CalledByWebview;
import com.ixnodor.agent.app.mobile.h5.H5Util;
import com.ixnodor.agent.app.mobile.h5.webview.CWWebViewClient;
import com.ixnodor.agent.app.mobile.http.httpclient.HttpClientProcessor;
import com.ixnodor.agent.app.mobile.http.urlconnection.HttpUrlConnectionDelegate;
import com.ixnodor.agent.app.mobile.socket.NIOSocketProcessor;
import com.ixnodor.agent.app.mobile.socket.SocketProcessor;
import com.ixnodor.collector.Collector;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.time.Duration;

/**
 * Starts the app as its manifest says (MyApplication starts the agent), shows MainActivity, lets the
 * user leave it and the upload interval pass, and prints what the collector stand-in received.
 * Run: mvn -B test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; getUrl reads the bound port back.
        Collector collector = new Collector(0);
        collector.start();
        // The domain is saved and then parsed into the live config before the activity starts, so
        // the agent sends to the collector.
        SPConfig.getInstance(app).saveDomainAndAppKey(collector.getUrl(), "YOUR_CWSDK_APP_KEY");
        SPConfig.getInstance(app).parseDomainAndAppKey();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        MainActivity activity = controller.get();

        // H5: what the instrumentation plugin does for a WebView, a page served on 127.0.0.1, and
        // (Robolectric runs no JavaScript) the messages the probe would send for that page.
        HttpServer h5Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same small page, whose link to /next.html matches the click message
        // sent later through the bridge.
        h5Server.createContext("/", exchange -> {
            byte[] html = "<html><head><title>H5</title></head><body><a href=\"/next.html\">Next</a></body></html>"
                    .getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        h5Server.start();
        String h5Base = "http://127.0.0.1:" + h5Server.getAddress().getPort();
        String h5Url = h5Base + "/index.html";
        // Prints each loaded URL, cutting any longer than 120 characters to its first 120 plus its
        // length and whether it holds the probe function text or android_asset; a 3000-character
        // script URL prints as 120 characters and "(3000 chars, ...)".
        WebView webView = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                System.out.println("H5 loads " + (url.length() < 120 ? url : url.substring(0, 120) + "... ("
                        + url.length() + " chars, probe text " + url.contains("window.ixnodorPageMonitor = function")
                        + ", android_asset " + url.contains("android_asset") + ")"));
                super.loadUrl(url);
            }
        };
        webView.getSettings().setJavaScriptEnabled(true);
        CWWebViewClient h5Client = new CWWebViewClient();
        webView.setWebViewClient(h5Client);
        // Registered under "ixnodor", the same name the bridge is read back by below.
        webView.addJavascriptInterface(new CalledByWebview(), "ixnodor");
        webView.loadUrl(h5Url);
        // the WebView engine's part: fetch the page, report its start and end to the client
        HttpURLConnection h5Conn = (HttpURLConnection) new URL(h5Url).openConnection();
        System.out.println("H5 page " + h5Url + " -> " + h5Conn.getResponseCode() + " "
                + new String(H5Util.inputStream2byte(h5Conn.getInputStream()), "UTF-8"));
        // Start then finish, in the order a page load reports them; afterwards the printed web_url
        // and last loaded URL show what the client recorded and loaded in response.
        h5Client.onPageStarted(webView, h5Url, null);
        h5Client.onPageFinished(webView, h5Url);
        System.out.println("H5 web_url " + H5Util.web_url + ", last loaded " + shadowOf(webView).getLastLoadedUrl());
        // the probe's messages, through the interface the page sees
        CalledByWebview h5Bridge = (CalledByWebview) shadowOf(webView).getJavascriptInterface("ixnodor");
        // The page id returned here is put into every following message so they all belong to the
        // same page.
        String h5Page = h5Bridge.getPageId(1);
        long h5Now = System.currentTimeMillis();
        // A link click on the page, from index.html to next.html.
        h5Bridge.send("{\"payload\":{\"linkText\":\"Next\",\"linkUrl\":\"" + h5Base + "/next.html\",\"page_id\":\""
                + h5Page + "\",\"url\":\"" + h5Url + "\"}}");
        // One AJAX GET opened and sent 300 ms before now with its last byte 280 ms before now, so
        // the request took 20 ms and returned 8 bytes.
        h5Bridge.ajaxsend("{\"type\":\"ixnodor_monitor_ajax\",\"payload\":{\"url\":\"" + h5Url
                + "\",\"domain\":\"127.0.0.1\",\"port\":\"" + h5Server.getAddress().getPort() + "\",\"uri\":\"/api\","
                + "\"page_id\":\"" + h5Page + "\",\"events\":[{\"req_url\":\"" + h5Base + "/api\",\"req_metnod\":\"GET\","
                + "\"is_asyn\":true,\"eve_type\":\"load\",\"open_time\":" + (h5Now - 300) + ",\"send_time\":" + (h5Now - 300)
                + ",\"lastbyte_time\":" + (h5Now - 280) + ",\"rep_code\":200,\"code_text\":\"OK\",\"rep_size\":8}]}}");
        // Shared start of the two page messages, left open after page_id so the entry and exit
        // fields can close it.
        String h5Payload = "{\"type\":\"ixnodor_monitor\",\"payload\":{\"url\":\"" + h5Url + "\",\"domain\":\"127.0.0.1\","
                + "\"port\":\"" + h5Server.getAddress().getPort() + "\",\"uri\":\"/index.html\",\"page_id\":\"" + h5Page + "\",";
        // Page entry 1000 ms before now: navigation runs from 1000 to 490 ms before now, so the
        // load ends 510 ms after it started; it carries one script resource of 25 ms and one
        // ReferenceError.
        h5Bridge.ressend(h5Payload + "\"enterTime\":" + (h5Now - 1000) + ",\"navigationTiming\":{\"navigationStart\":"
                + (h5Now - 1000) + ",\"fetchStart\":" + (h5Now - 990) + ",\"requestStart\":" + (h5Now - 980)
                + ",\"responseStart\":" + (h5Now - 950) + ",\"resopnseEnd\":" + (h5Now - 940) + ",\"domInteractive\":"
                + (h5Now - 700) + ",\"domContentLoadedEventEnd\":" + (h5Now - 650) + ",\"domComplete\":" + (h5Now - 500)
                + ",\"loadEventEnd\":" + (h5Now - 490) + "},\"resourceTiming\":[{\"name\":\"" + h5Base + "/app.js\","
                + "\"entryType\":\"resource\",\"initiatorType\":\"script\",\"startTime\":60,\"duration\":25}],"
                + "\"error_list\":[{\"time\":" + (h5Now - 600) + ",\"url\":\"" + h5Base + "/app.js\",\"msg\":\"x is not defined\","
                + "\"line\":3,\"column\":5,\"type\":\"ReferenceError\"}]}}");
        // The exit message is sent only once the page id is in the shared map, or after 250 waits
        // of 20 ms, about 5 seconds.
        for (int i = 0; i < 250 && !H5Util.concurrentHashMap.containsKey(h5Page); i++) Thread.sleep(20);
        h5Bridge.ressend(h5Payload + "\"exitTime\":" + System.currentTimeMillis() + "}}");
        // Waits up to about 5 seconds for the page record to be stored before the page server is
        // stopped.
        for (int i = 0; i < 250 && DataManager.getDatasource().getEventsByType("webview_infos").isEmpty(); i++) Thread.sleep(20);
        h5Server.stop(0);

        // HTTP: the plugin's part for an HttpURLConnection GET and an HttpClient POST on 127.0.0.1.
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies with the size of the request body: "got 0 bytes" for the GET and "got 10 bytes"
        // for the 10-character "name=start" POST.
        httpServer.createContext("/", ex -> {
            byte[] out = ("got " + ex.getRequestBody().readAllBytes().length + " bytes").getBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        httpServer.start();
        String httpBase = "http://127.0.0.1:" + httpServer.getAddress().getPort();
        // The connection is wrapped in the agent's delegate, and the response code and body are
        // read through that wrapper.
        HttpURLConnection httpGet = new HttpUrlConnectionDelegate(
                (HttpURLConnection) new URL(httpBase + "/get?page=1").openConnection());
        System.out.println("HttpURLConnection GET: " + httpGet.getResponseCode() + " "
                + new String(httpGet.getInputStream().readAllBytes()));
        HttpPost httpPost = new HttpPost(httpBase + "/post");
        httpPost.setEntity(new StringEntity("name=start"));
        // http only: the default TLS socket factory of httpclient 4.5 does not load beside android-all.
        HttpClient httpClient = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
        // The POST goes through HttpClientProcessor.execute rather than the client's own execute,
        // so the agent handles the request.
        System.out.println("HttpClient POST: "
                + EntityUtils.toString(HttpClientProcessor.execute(httpClient, httpPost).getEntity()));
        httpServer.stop(0);

        // NIO sockets: the plugin's calls for one exchange with an echo server of our own on 127.0.0.1
        ConfigModel.getInstance().setOpenSocket(true);
        // Loopback only, a free port and a backlog of 1, since one connection is made.
        ServerSocket echoServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Serves one connection, sending back each chunk read until the client closes it or an I/O
        // error ends the loop.
        new Thread(() -> {
            try (Socket s = echoServer.accept()) {
                byte[] b = new byte[1024];
                for (int n; (n = s.getInputStream().read(b)) > 0; ) {
                    s.getOutputStream().write(b, 0, n);
                }
            } catch (IOException ignored) {
            }
        }).start();
        // The address is looked up through SocketProcessor, and its first result is used; socket
        // handling was switched on just above.
        InetAddress echoAddress = SocketProcessor.getAllByName("127.0.0.1")[0];
        SocketChannel channel = NIOSocketProcessor.open(new InetSocketAddress(echoAddress, echoServer.getLocalPort()));
        NIOSocketProcessor.write(channel, ByteBuffer.wrap("ping".getBytes()));
        // Four bytes is the size of "ping"; the loop keeps reading because one read may return
        // fewer bytes than that.
        ByteBuffer reply = ByteBuffer.allocate(4);
        while (reply.hasRemaining()) {
            NIOSocketProcessor.read(channel, reply);
        }
        // Closing the channel ends the echo thread's read loop; the server socket is closed after
        // it.
        NIOSocketProcessor.close(channel);
        echoServer.close();
        System.out.println("socket echo: " + new String(reply.array()));

        controller.pause().stop();
        // The records of the left view and session are stored off the main thread: let them land.
        Thread.sleep(500);
        // Advances the main looper by the send interval plus 1000 ms, so any upload scheduled on
        // it comes due.
        shadowOf(Looper.getMainLooper())
                .idleFor(Duration.ofMillis(ConfigModel.getInstance().getDataSendInterval() + 1000));
        // Waits up to 100 times 100 ms, about 10 seconds, for the first POST body to arrive.
        for (int i = 0; i < 100 && collector.getBodies().isEmpty(); i++) {
            Thread.sleep(100);
        }
        for (String body : collector.getBodies()) {
            System.out.println("START RUN envelope: " + body);
        }
        // Stops the collector's server, freeing its port.
        collector.stop();
    }
}
