/*
 * Serves canned HTTP responses on a loopback port for the feed and status tests; paths are
 * registered with serve(), and close() stops the server at once.
 */
package net.mivorio.dev220232.app214731;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/** An HTTP server on 127.0.0.1 for the tests: each path answers what the test gives it. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool answers each request on its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestServer serve(String path, int status, String contentType, String body) {
        return serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    TestServer serve(String path, int status, String contentType, byte[] body) {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of 0 makes HttpServer use chunked encoding, so an empty body still yields a
            // complete, empty response.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    TestServer serve(String path, HttpHandler handler) {
        // HttpServer matches contexts by path prefix, and a path with no context gets 404.
        server.createContext(path, handler);
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
