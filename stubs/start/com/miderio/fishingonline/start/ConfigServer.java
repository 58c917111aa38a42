// Stand-in for the rating config server: a small HTTP server on 127.0.0.1 that answers
// GET /feedback.lua with the {"data":{...}} config read from a file (feedback.json beside it by
// default), and 404 to anything else.
package com.miderio.fishingonline.start;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ConfigServer {
    public static final Path DEFAULT_CONFIG = Paths.get("stubs/start/feedback.json");
    private final HttpServer server;

    private ConfigServer(HttpServer server) {
        this.server = server;
    }

    public static ConfigServer start(final Path config) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = "GET".equals(exchange.getRequestMethod())
                    && "/feedback.lua".equals(exchange.getRequestURI().getPath());
            byte[] body = found ? Files.readAllBytes(config) : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new ConfigServer(server);
    }

    /** The config URL, as RateSDK reads it from the setting rate.config.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback.lua";
    }

    public void stop() {
        server.stop(0);
    }
}
