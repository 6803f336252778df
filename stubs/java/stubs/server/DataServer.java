// Stand-in for the app's own servers: serves the files of a data folder by URL path; the licence endpoint always refuses.
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * GET /a/b.dat answers the file a/b.dat under the data folder (query ignored), 404 when there is
 * none, 403 for activateToken.php. Start: java stubs.server.DataServer [port] [folder]
 * (defaults 8080 and stubs/data); the app then takes pref serverAddress = http://127.0.0.1:port.
 */
public final class DataServer {
    private final HttpServer server;

    private DataServer(HttpServer server) {
        this.server = server;
    }

    /** Port 0 picks a free port. */
    public static DataServer start(File folder, int port) throws IOException {
        final Path root = folder.toPath().toAbsolutePath().normalize();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
            int code;
            byte[] body = new byte[0];
            if (path.endsWith("/activateToken.php")) {
                code = 403;
            } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                code = 200;
                body = Files.readAllBytes(file);
            } else {
                code = 404;
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        s.start();
        return new DataServer(s);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DataServer s = start(new File(args.length > 1 ? args[1] : "stubs/data"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving at " + s.address());
    }
}
