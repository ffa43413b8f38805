package com.ixnodor.agent.app.mobile.http;

import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.db.MEvent;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A JDK HttpServer on a loopback address for the HTTP tests: it answers "got N" (N request body
 * bytes), 404 under /missing, and keeps each request's headers. Also reads the stored records.
 */
public class Loopback {
    public final HttpServer server;
    public final String base;
    public final List<Headers> headers = new CopyOnWriteArrayList<>();

    public Loopback(String address) throws IOException {
        // Port 0 picks a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(address, 0), 0);
        server.createContext("/", ex -> {
            // The handler runs on the server's thread. The copy-on-write list lets the test thread
            // read while requests still arrive, and header sets stay in arrival order.
            headers.add(ex.getRequestHeaders());
            byte[] out = ("got " + ex.getRequestBody().readAllBytes().length).getBytes();
            // The status depends only on the path prefix. The body always reports the request
            // body's length, e.g. "got 3" for "k=v".
            ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // Built from the actual bound port, not the 0 that was asked for.
        base = "http://" + address + ":" + server.getAddress().getPort();
    }

    /** A GET as the plugin makes it: openConnection() wrapped in HttpUrlConnectionDelegate. */
    public static HttpURLConnection open(String url) throws IOException {
        return new com.ixnodor.agent.app.mobile.http.urlconnection.HttpUrlConnectionDelegate(
                (HttpURLConnection) new URL(url).openConnection());
    }

    public static String get(String url) throws IOException {
        return new String(open(url).getInputStream().readAllBytes());
    }

    /** The stored request_infos records, once there are n (at most 5 s). */
    public static List<JSONObject> records(int n) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        // Polls up to 100 times, 50 ms apart after an immediate first try, which is about 5 s. The
        // list is rebuilt from the store each round.
        for (int i = 0; i < 100 && list.size() < n; i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            list.clear();
            for (MEvent e : DataManager.getDatasource().getEventsByType("request_infos")) {
                list.add(new JSONObject(e.getEvent()));
            }
        }
        // After the time runs out, this may hold fewer than n records.
        return list;
    }

    /** How many headers of the i-th request carry a tracing value. */
    public long tracing(int i) {
        // Counts header values whose first value starts with "request_id=". Header names are not
        // checked.
        return headers.get(i).values().stream().filter(v -> v.get(0).startsWith("request_id=")).count();
    }

    /** The n-th stored record (from 1). */
    public static JSONObject record(int n) throws Exception {
        // Throws IndexOutOfBoundsException if fewer than n records arrived in time.
        return records(n).get(n - 1);
    }
}
