/*
 * Serves test content over HTTP on loopback at a free port, from a cached thread pool, until close
 * stops it. Each request is answered by one handler. It strips the leading slash from the path and
 * picks a response in a fixed order: the built page.html, the slowly streamed slow.wav, a matching
 * file under stubs/content, or else a 404 with no body. Tests call url to build addresses that
 * point at this server, then close it when they are done.
 */
package com.caldedex.bugisoffline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * The content server that a test starts on loopback: the audio files of stubs/content, and two
 * answers made here: page.html, of type text/html, and slow.wav, 64 KB sent over about a second.
 */
final class ContentServer implements AutoCloseable {

    /**
     * Owned by this object from construction until close; the server is already running once the
     * constructor returns.
     */
    private final HttpServer server;

    ContentServer() throws IOException {
        // Port 0 lets the system pick a free port, so several servers can run side by side; url
        // reads back the port that was really bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The cached pool gives each exchange its own thread, so the sleeping slow.wav handler
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * url("") gives the base address ending in "/", and url("missing/") gives a base under which
     * no file exists.
     */
    String url(String name) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Drops the leading "/", so "/missing/a.wav" becomes "missing/a.wav" and resolves to
        // stubs/content/missing/a.wav.
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File("stubs/content", name);
        try (OutputStream out = exchange.getResponseBody()) {
            // The two built names are checked before the file lookup, so they win even if a file
            // of the same name exists.
            if (name.equals("page.html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // A length of 0 makes the body chunked, because the page's byte count is not
                // declared.
                exchange.sendResponseHeaders(200, 0);
                out.write("<html><body>Not audio</body></html>".getBytes("UTF-8"));
            } else if (name.equals("slow.wav")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                // The declared length, 65536 bytes, matches the 64 writes of 1024 zero bytes
                // below; each write is flushed and followed by a 15 ms pause.
                exchange.sendResponseHeaders(200, 64 * 1024);
                for (int i = 0; i < 64; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(15);
                }
            } else if (file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(name));
                exchange.sendResponseHeaders(200, file.length());
                out.write(Files.readAllBytes(file.toPath()));
            } else {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the response stays cut short.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
