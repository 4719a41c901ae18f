/*
 * Serves every path on a free loopback port with status 200 and the 20000 bytes of AUDIO, sending
 * the first 8192 bytes and flushing them before the rest. A /slow path blocks between the two
 * parts until release() is called or ten seconds pass. url() builds addresses with the bound port,
 * and stop() releases any waiting handler before shutting down.
 */
package com.pelbenor.siddiqalminshawi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on loopback that serves tracks: audio/mpeg, or text/html for a .html path. Under
 * /slow it sends the first part and waits for release() before the rest.
 */
final class TrackServer {
    static final byte[] AUDIO = new byte[20000];

    private final HttpServer server;
    /**
     * The count is one, so a single release frees every /slow request, current or later.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    TrackServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length covers both parts: 8192 bytes now, 11808 after the wait.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 8192);
                out.flush();
                if (path.startsWith("/slow")) {
                    // On timeout await returns false, and the rest is still sent.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 8192, AUDIO.length - 8192);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    void release() {
        release.countDown();
    }

    void stop() {
        release();
        server.stop(0);
    }
}
