/*
 * Stand-in for the Eldanex update server: the feed that Help > Check for Updates reads (the
 * program's setting feedUrl in updates.properties). It serves the JSON feed file named on the
 * command line, e.g. {"version": "1.1.0", "downloadUrl": "..."}, read again on every request so
 * the file can be edited while it runs.
 *
 * Usage: UpdateFeedServer <port> <feed file>   (listens on 127.0.0.1, feed at /feed.json)
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UpdateFeedServer {

    private UpdateFeedServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: UpdateFeedServer <port> <feed file>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path feed = Path.of(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feed.json", exchange -> serve(exchange, feed));
        server.start();
        System.out.println("Update feed " + feed + " at http://127.0.0.1:" + server.getAddress().getPort() + "/feed.json");
    }

    private static void serve(HttpExchange exchange, Path feed) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body;
            try {
                body = Files.readAllBytes(feed);
            } catch (NoSuchFileException e) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println("served " + feed.getFileName() + " to " + exchange.getRemoteAddress());
        }
    }
}
