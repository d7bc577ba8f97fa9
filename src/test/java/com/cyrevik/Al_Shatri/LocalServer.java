/*
 * Serves canned responses over loopback HTTP for tests: serve registers a status, content type and
 * body per path, and the single handler looks up each request's path, falling back to an empty 404
 * text/plain reply. A request for heldPath counts down arrived and then waits on released, so the
 * test can act while it is in flight. Both latches start at one, so once released, later requests
 * for the held path go straight through.
 */
package com.cyrevik.Al_Shatri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on this machine's loopback, at the port the sample data names. A held path
 * answers only once released, so a test can act while a request is under way.
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();
    final CountDownLatch arrived = new CountDownLatch(1);
    final CountDownLatch released = new CountDownLatch(1);
    volatile String heldPath;
    /**
     * Accept header of the latest request, recorded before any hold so a test can read it while
     * the request waits.
     */
    volatile String lastAccept;

    LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            if (path.equals(heldPath)) {
                arrived.countDown();
                try {
                    // The timeout bounds the hold; after ten seconds the response goes out even if
                    // the test never released it.
                    released.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            Object[] page = pages.getOrDefault(path, new Object[]{404, "text/plain", new byte[0]});
            byte[] body = (byte[]) page[2];
            exchange.getResponseHeaders().set("Content-Type", (String) page[1]);
            exchange.sendResponseHeaders((Integer) page[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    LocalServer serve(String path, int status, String type, byte[] body) {
        pages.put(path, new Object[]{status, type, body});
        return this;
    }

    LocalServer serve(String path, String type, String body) {
        return serve(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // Released first so a held request does not keep its handler waiting while the server
        // stops.
        released.countDown();
        server.stop(0);
    }
}
