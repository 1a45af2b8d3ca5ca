/*
 * Replaces the config service (ConfigServer/ConfigService.svc/JSON/, GetConfigTask and GetConfigsTask) and the
 * images its settings name: GetConfigs lists an app's config ids, GetConfig answers one config's settings as a
 * JSON string, GET /config/images/<file> serves stubs/data/images. Data: stubs/data/configs.json (app -> id ->
 * settings; every setting.root.* points back at this server).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigService {
    static void register(HttpServer server) {
        server.createContext("/config/", ConfigService::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/config/images/")) {
            Path file = StubServer.data("images").resolve(path.substring("/config/images/".length())).normalize();
            if (!file.startsWith(StubServer.data("images")) || !Files.isRegularFile(file)) {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            StubServer.send(exchange, 200, "image/png", Files.readAllBytes(file));
            return;
        }
        JsonObject request = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
        JsonObject app = configs().getAsJsonObject(request.has("app") ? request.get("app").getAsString() : "");
        JsonObject answer = new JsonObject();
        if (path.equals("/config/GetConfigs")) {
            JsonArray ids = new JsonArray();
            if (app != null)
                app.keySet().forEach(ids::add);
            answer.add("GetConfigsResult", ids);
        } else if (path.equals("/config/GetConfig")) {
            String id = request.has("id") && !request.get("id").isJsonNull() ? request.get("id").getAsString() : "";
            if (app == null || !app.has(id)) {
                StubServer.send(exchange, 400, "application/json; charset=utf-8",
                        ("{\"Message\":\"no config " + id + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer.addProperty("GetConfigResult", app.get(id).toString());
        } else {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        StubServer.sendJson(exchange, answer.toString());
    }

    private static JsonObject configs() throws IOException {
        return JsonParser.parseString(StubServer.readData("configs.json")).getAsJsonObject();
    }
}
