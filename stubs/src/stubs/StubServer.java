/*
 * The servers' replacement: one small HTTP server on the JDK's com.sun.net.httpserver that stands in for every
 * service the app calls. Each service it replaces has a file of its own in this folder that registers its paths
 * here; their data comes from stubs/data and their state is kept in memory.
 * Run alone with the README's stub command; tests start it in-process through StubServer.ensureStarted().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class StubServer {
    /** The port the app's bundled settings (src/main/assets/config.properties) point at. */
    public static final int PORT = 8765;
    public static final String ROOT = "http://127.0.0.1:" + PORT + "/";

    private static StubServer running;
    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    public static synchronized StubServer ensureStarted() throws IOException {
        if (running == null) {
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                return null; // already served by this JVM (another class loader) or by the README's stub command
            }
            server.setExecutor(Executors.newCachedThreadPool());
            running = new StubServer(server);
            // each replaced service registers its paths here
            TrackingService.register(server);
            ConfigService.register(server);
            LogService.register(server);
            SecurityService.register(server);
            CIService.register(server);
            CrowdsourcingService.register(server);
            UpdateRepositoryService.register(server);
            NotificationService.register(server);
            MapService.register(server);
            server.start();
            MqttBroker.start();
        }
        return running;
    }

    public void stop() {
        server.stop(0);
        running = null;
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("stub server on " + ROOT);
    }

    // helpers for the service files

    public static Path data(String name) {
        return Paths.get(System.getProperty("stubs.data", "stubs/data"), name);
    }

    public static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(data(name)), StandardCharsets.UTF_8);
    }

    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
