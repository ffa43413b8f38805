package com.ixnodor.collector;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the agent's data server (the real one is not reachable), for runs and tests on loopback.
 * Answers 200 on any path on 127.0.0.1; prints and keeps the body of each POST.
 */
public class Collector {

    private final int port;
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /** @param port the port to listen on; 0 takes a free one */
    public Collector(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if ("POST".equals(exchange.getRequestMethod())) {
                bodies.add(body);
                System.out.println("collector received: " + body);
            }
            byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** @return http://127.0.0.1:PORT */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** @return a copy of the bodies received so far */
    public List<String> getBodies() {
        synchronized (bodies) {
            return new ArrayList<>(bodies);
        }
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Collector collector = new Collector(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        collector.start();
        System.out.println("collector listening on " + collector.getUrl());
    }
}
