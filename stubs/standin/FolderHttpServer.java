// Stand-in for the outside HTTP servers the app talks to (the GitHub releases API of the update
// check, the Ombu update/download server, and other download hosts): a small local HTTP server
// that answers GET requests with the files of one folder, the request path mapped onto the folder.
// Runs and tests start it on loopback and point the app's address setting at it (e.g. prefs "d2_updates" "releasesUrl").
// Run by hand: java -cp <classes> standin.FolderHttpServer <folder> [port]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FolderHttpServer implements AutoCloseable {
    private final File root;
    private final HttpServer server;

    /** Serves {@code root} on 127.0.0.1; port 0 picks a free one. */
    public FolderHttpServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base address without a trailing slash, e.g. http://127.0.0.1:40123 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
                send(exchange, 405, new byte[0]);
                return;
            }
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            File file = new File(root, path).getCanonicalFile();
            // Only files inside the folder are served.
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                send(exchange, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") || !name.contains(".")
                    ? "application/json" : "application/octet-stream");
            send(exchange, 200, "HEAD".equals(exchange.getRequestMethod()) ? null : Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private boolean closed;

    /** Stops serving; requests then fail to connect, as with a server that is down. */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FolderHttpServer server = new FolderHttpServer(new File(args.length > 0 ? args[0] : "."),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving " + server.root + " at " + server.getBaseUrl());
    }
}
