// Stands in for the weather services the app reads over HTTP (forecast.weather.gov, api.forecast.io,
// dev.virtualearth.net, alerts.weather.gov, mesonet.agron.iastate.edu, api.weather.com,
// api.weather.gov, tile and image hosts), which can't be reached here. It serves response files
// from a folder: a request for /HOST/PATH is answered by the longest leading part of HOST/PATH
// that is a regular file under the folder; the query is ignored.
package weather.android.stormalert;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ServicesServer {
    private final HttpServer server;

    private ServicesServer(HttpServer server) { this.server = server; }

    /** Serves folder on 127.0.0.1:port; port 0 picks a free port. */
    public static ServicesServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        File root = folder.getCanonicalFile();
        server.createContext("/", exchange -> handle(exchange, root));
        server.start();
        return new ServicesServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    private static void handle(HttpExchange exchange, File root) throws IOException {
        try {
            File found = find(root, exchange.getRequestURI().getPath());
            byte[] body = found == null ? "not found".getBytes("UTF-8") : Files.readAllBytes(found.toPath());
            exchange.sendResponseHeaders(found == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** The longest leading part of path that is a regular file inside root, or null. */
    private static File find(File root, String path) throws IOException {
        String[] parts = path.split("/");
        for (int n = parts.length; n > 0; n--) {
            File f = new File(root, String.join("/", java.util.Arrays.copyOfRange(parts, 0, n)));
            if (f.isFile() && f.getCanonicalPath().startsWith(root.getPath() + File.separator))
                return f;
        }
        return null;
    }
}
