/*
 * Stand-in for the sticker store's server (the http://stickers.example/mobilestores/ base that
 * Constants names; not reachable): a small static file server on 127.0.0.1 serving stubs/data
 * (master JSONs, stickers/meta/<id>.json, placeholder images). In a JSON file the token {base}
 * becomes this server's own URL, so the image URLs point back at it. Point
 * Constants.stickerBaseUrl at "http://127.0.0.1:" + start() + "/".
 */
package com.evnonex.stickerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class StickerServer {
    private static HttpServer server;
    private static File root;

    /**
     * Starts the server once (data folder: system property sticker.data, default stubs/data)
     * and returns its port.
     */
    public static synchronized int start() throws IOException {
        if (server == null) {
            root = new File(System.getProperty("sticker.data", "stubs/data")).getCanonicalFile();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StickerServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "sticker-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String type = "application/octet-stream";
            if (file.getName().endsWith(".json")) {
                type = "application/json";
                String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
                body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            } else if (file.getName().endsWith(".png")) {
                type = "image/png";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
