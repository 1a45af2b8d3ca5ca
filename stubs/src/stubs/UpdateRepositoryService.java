/*
 * Replaces the app's update repository (setting.update.repositoryurl, read by common.ApplicationUpdateTask):
 *   GET /repository/<file>.txt          -> the version file: first line "code name [expired(1)] [md5]", CRLF lines
 *   GET /repository/<app>-<name>.apk?.. -> the APK it names (the app sends its installation id and version)
 *   PUT /repository/<file>              -> publishes the body as that file (kept in memory); DELETE drops it again
 * Files not published come from stubs/data/repository: Criterion.txt offers the installed version (1 1.0) and
 * Criterion-1.1.apk is a newer, unsigned build. A test publishes a newer or expired version line.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateRepositoryService {
    static final Map<String, byte[]> published = new ConcurrentHashMap<>();

    static void register(HttpServer server) {
        server.createContext("/repository/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/repository/".length());
            String query = exchange.getRequestURI().getQuery();
            Path file = StubServer.data("repository").resolve(name);
            boolean apk = name.endsWith(".apk");
            if (name.isEmpty() || name.contains("/")) {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                published.put(name, StubServer.body(exchange).getBytes(StandardCharsets.UTF_8));
                StubServer.send(exchange, 200, "text/plain", new byte[0]);
            } else if ("DELETE".equals(exchange.getRequestMethod())) {
                StubServer.send(exchange, published.remove(name) != null ? 200 : 404, "text/plain", new byte[0]);
            } else if ((!published.containsKey(name) && !Files.isRegularFile(file))
                    || (apk && (query == null || !query.matches("id=[^&]+&ver=-?\\d+")))) {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                StubServer.send(exchange, 200, apk ? "application/vnd.android.package-archive" : "text/plain",
                        published.containsKey(name) ? published.get(name) : Files.readAllBytes(file));
            }
        });
    }
}
