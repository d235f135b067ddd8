/*
 * Stand-in for the app's update server, which can't be had here: a plain static file host on
 * loopback (http://127.0.0.1:PORT). It publishes one apk under app/ with the manifest that the
 * app's Updater reads (app/manifest.json): versionCode, versionName, file, the sha256 of the apk
 * as it is at start, and this host as the only mirror. The apk itself is read at each request.
 *
 * Run: java stubs/UpdateServer.java APK VERSION_CODE VERSION_NAME [PORT]
 * The app reaches it through its stored mirrors (prefs "cap_nhat", key "mirrors").
 */
package vn.zalnono.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class UpdateServer {

    /** Starts the host; port 0 takes a free one. Its address is {@link #base}. */
    public static HttpServer start(int port, File apk, long versionCode, String versionName) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) {
            sha.append(String.format("%02x", b));
        }
        byte[] manifest = String.format(
                "{\"versionCode\":%d,\"versionName\":\"%s\",\"file\":\"%s\",\"sha256\":\"%s\",\"mirrors\":[\"%s\"]}",
                versionCode, versionName, apk.getName(), sha, base(server)).getBytes(StandardCharsets.UTF_8);
        server.createContext("/app/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/app/".length());
            byte[] body = name.equals("manifest.json") ? manifest
                    : name.equals(apk.getName()) && apk.isFile() ? Files.readAllBytes(apk.toPath()) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 3 ? Integer.parseInt(args[3]) : 8080,
                new File(args[0]), Long.parseLong(args[1]), args[2]);
        System.out.println("Update server at " + base(server) + "/app/manifest.json");
    }
}
