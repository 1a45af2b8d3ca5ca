/*
 * Replaces the CI service (setting.root.ci): GetEum {"pEumName"} -> {"GetEumResult":[{Id,Title}]} and
 * GetCI {"PCiName"} -> {"GetCIResult":[{Id,Title}]}, from stubs/data/ci.json; an unknown name is a fault (400).
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CIService {
    static void register(HttpServer server) {
        server.createContext("/ci/", CIService::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/ci/".length());
        JsonObject request = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
        JsonObject data = JsonParser.parseString(StubServer.readData("ci.json")).getAsJsonObject();
        String list = method.equals("GetEum") ? "enums" : method.equals("GetCI") ? "cis" : null;
        String name = list == null ? null : request.get(method.equals("GetEum") ? "pEumName" : "PCiName").getAsString();
        JsonElement items = list == null ? null : data.getAsJsonObject(list).get(name);
        if (items == null) {
            StubServer.send(exchange, 400, "application/json; charset=utf-8",
                    ("{\"Message\":\"unknown " + name + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add(method + "Result", items);
        StubServer.sendJson(exchange, answer.toString());
    }
}
