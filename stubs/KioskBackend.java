// Stand-in for the kiosk backend, a server that can't be had here. It serves one APK file and answers
// UpdateChecker's /api/version from it, on 127.0.0.1 and the given port (0: any free one).
// Start: java stubs/KioskBackend.java <port> <apk file> <version code> <version name>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class KioskBackend {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), Integer.parseInt(args[2]), args[3]);
        System.out.println("Kiosk backend on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path apk, int versionCode, String versionName) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String downloadPath = "/download/" + apk.getFileName();
        server.createContext("/api/version", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int current = Integer.parseInt(query.replaceAll(".*current_code=(\\d+).*", "$1"));
            byte[] file = Files.readAllBytes(apk);
            String json = "{\"has_update\":" + (current < versionCode)
                    + ",\"must_update\":false"
                    + ",\"latest_version\":\"" + versionName + "\""
                    + ",\"latest_version_code\":" + versionCode
                    + ",\"download_url\":\"" + downloadPath + "\""
                    + ",\"size\":" + file.length
                    + ",\"sha256\":\"" + sha256(file) + "\""
                    + ",\"release_notes\":{\"zh\":\"版本 " + versionName + "\",\"en\":\"Version " + versionName + "\"}}";
            send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(downloadPath,
                exchange -> send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
        server.start();
        return server;
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
