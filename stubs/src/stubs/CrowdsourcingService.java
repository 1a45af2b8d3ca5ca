/*
 * Replaces the city's crowdsourcing service (setting.crowdsourcing.service) and its sketch images
 * (setting.mashhad.address):
 *   POST /crowdsourcing/json/GetZabeteh                    {"pCode": code} -> {"GetZabetehResult": {...the parcel's sections}}
 *   POST /crowdsourcing/json/GetZabeteh_DetailsAndChideman {"pCode": code} -> {"ErrorResult":..., "ZabetehChideman":...}
 *   GET  /sketches/<code>.png                              -> stubs/data/sketches/<code>.png
 * The parcels come from stubs/data/parcels.json. An unknown code gets a BizError and empty (null) sections.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class CrowdsourcingService {
    static final String[] SECTIONS = {"ZabetehInfo", "ZabetehDetails", "ZabetehEdge", "ZabetehCidemanUsing",
            "ZabetehIncome", "ZabetehIncomeDueUsing", "ZabetehIncomeNotDueUsing"};

    static void register(HttpServer server) {
        server.createContext("/crowdsourcing/json/GetZabeteh", exchange -> {
            JsonObject parcel = parcel(exchange);
            JsonObject result = new JsonObject();
            result.add("ErrorResult", errors(parcel));
            for (String section : SECTIONS) {
                result.add(section, parcel == null ? JsonNull.INSTANCE : parcel.get(section));
            }
            JsonObject reply = new JsonObject();
            reply.add("GetZabetehResult", result);
            StubServer.sendJson(exchange, reply.toString());
        });
        server.createContext("/crowdsourcing/json/GetZabeteh_DetailsAndChideman", exchange -> {
            JsonObject parcel = parcel(exchange);
            JsonObject chideman = new JsonObject();
            chideman.add("Base_FrontList", parcel == null ? JsonNull.INSTANCE : parcel.get("Base_FrontList"));
            JsonObject reply = new JsonObject();
            reply.add("ErrorResult", errors(parcel));
            reply.add("ZabetehChideman", chideman);
            StubServer.sendJson(exchange, reply.toString());
        });
        server.createContext("/sketches/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/sketches/".length());
            Path file = StubServer.data("sketches").resolve(name);
            if (name.contains("/") || !Files.isRegularFile(file)) {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                StubServer.send(exchange, 200, "image/png", Files.readAllBytes(file));
            }
        });
    }

    /** The parcel named by the request's pCode, or null. */
    static JsonObject parcel(HttpExchange exchange) throws IOException {
        String code = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject().get("pCode").getAsString();
        for (JsonElement parcel : JsonParser.parseString(StubServer.readData("parcels.json")).getAsJsonObject()
                .getAsJsonArray("parcels")) {
            if (parcel.getAsJsonObject().get("code").getAsString().equals(code)) {
                return parcel.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject errors(JsonObject parcel) {
        JsonArray bizErrors = new JsonArray();
        if (parcel == null) {
            JsonObject error = new JsonObject();
            error.addProperty("ErrorTitel", "پلاکی با این کد یافت نشد");
            bizErrors.add(error);
        }
        JsonObject errorResult = new JsonObject();
        errorResult.add("BizErrors", bizErrors);
        return errorResult;
    }
}
