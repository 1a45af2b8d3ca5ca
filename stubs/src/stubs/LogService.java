/*
 * Replaces the log collector EsupLogTask posts to (a CouchDB database, esup-logs): POST /esup-logs/ with Basic auth
 * LOG_USER:LOG_PASSWORD stores the JSON document (201 Created, {"ok":true,"id","rev"});
 * GET /esup-logs/_all_docs[?include_docs=true] lists what was stored. State in memory.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class LogService {
    private static final String AUTHORIZATION = "Basic " +
            Base64.getEncoder().encodeToString("LOG_USER:LOG_PASSWORD".getBytes(StandardCharsets.US_ASCII));
    private static final List<JsonObject> docs = new ArrayList<>();

    static void register(HttpServer server) {
        server.createContext("/esup-logs/", LogService::handle);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        // Only a POST is refused without the one fixed Basic credential; a GET of _all_docs
        // answers without it.
        if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization")) && exchange.getRequestMethod().equals("POST")) {
            send(exchange, 401, "{\"error\":\"unauthorized\",\"reason\":\"Name or password is incorrect.\"}");
            return;
        }
        if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/esup-logs/")) {
            JsonObject doc = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
            // An _id sent in the body is overwritten, unlike CouchDB, which keeps a supplied _id.
            doc.addProperty("_id", UUID.randomUUID().toString().replace("-", ""));
            doc.addProperty("_rev", "1-" + UUID.randomUUID().toString().replace("-", ""));
            docs.add(doc);
            send(exchange, 201, "{\"ok\":true,\"id\":\"" + doc.get("_id").getAsString() + "\",\"rev\":\"" + doc.get("_rev").getAsString() + "\"}");
        } else if (exchange.getRequestURI().getPath().equals("/esup-logs/_all_docs")) {
            boolean includeDocs = String.valueOf(exchange.getRequestURI().getQuery()).contains("include_docs=true");
            JsonArray rows = new JsonArray();
            // Rows come in insertion order, not sorted by id as CouchDB returns them.
            for (JsonObject doc : docs) {
                JsonObject row = new JsonObject();
                row.add("id", doc.get("_id"));
                row.add("key", doc.get("_id"));
                JsonObject value = new JsonObject();
                value.add("rev", doc.get("_rev"));
                row.add("value", value);
                if (includeDocs)
                    row.add("doc", doc);
                rows.add(row);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("total_rows", docs.size());
            answer.addProperty("offset", 0);
            answer.add("rows", rows);
            send(exchange, 200, answer.toString());
        } else {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        StubServer.send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
