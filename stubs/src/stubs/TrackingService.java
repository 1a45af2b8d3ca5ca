/*
 * The tracking service's replacement (setting.root.tracking): SaveLocation, GetFinalLocationsInTopic, GetLocations.
 * Locations are kept in memory, seeded from stubs/data/tracking-locations.json; SaveLocation adds one and publishes
 * it on the broker under its topic (<setting.push.topic.root>Notifications/Locations/<user>_<device>, which the live
 * tracking screen subscribes to). The final locations carry their user from stubs/data/users.json.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class TrackingService {
    static final String LOCATIONS = "Notifications/Locations/";

    private static final List<JsonObject> locations = new ArrayList<>();

    static void register(HttpServer server) throws IOException {
        synchronized (locations) {
            locations.clear();
            for (JsonElement e : JsonParser.parseString(StubServer.readData("tracking-locations.json")).getAsJsonArray())
                locations.add(e.getAsJsonObject());
        }
        server.createContext("/tracking/SaveLocation", TrackingService::saveLocation);
        server.createContext("/tracking/GetFinalLocationsInTopic", TrackingService::getFinalLocations);
        server.createContext("/tracking/GetLocations", TrackingService::getLocations);
    }

    // {"location":{...}} as the app's Gson writes it, topic included; the location gets an id
    static void saveLocation(HttpExchange exchange) throws IOException {
        JsonObject l = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject().getAsJsonObject("location");
        if (l == null || !text(l, "Topic").contains(LOCATIONS) || !l.has("CreationDateTime") || !l.has("Lat") || !l.has("Lng")) {
            StubServer.send(exchange, 400, "text/plain", "location with Topic, CreationDateTime, Lat and Lng expected".getBytes());
            return;
        }
        String id = UUID.randomUUID().toString();
        if (!l.has("Id"))
            l.addProperty("Id", id);
        l.addProperty("LocationId", id);
        synchronized (locations) {
            locations.add(l);
        }
        MqttBroker.publish(l.get("Topic").getAsString(), l.toString());
        StubServer.sendJson(exchange, "{\"SaveLocationResult\":\"" + id + "\"}");
    }

    // {"topic": "<root>Notifications/Locations/"}: the newest location of each topic under it
    static void getFinalLocations(HttpExchange exchange) throws IOException {
        String topic = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject().get("topic").getAsString();
        Map<String, JsonObject> newest = new LinkedHashMap<>();
        synchronized (locations) {
            for (JsonObject l : locations) {
                String t = text(l, "Topic");
                if (t.startsWith(topic)) {
                    JsonObject n = newest.get(t);
                    if (n == null || time(l) > time(n))
                        newest.put(t, l);
                }
            }
        }
        JsonObject users = users();
        JsonArray result = new JsonArray();
        for (JsonObject l : newest.values()) {
            l = l.deepCopy();
            if (!l.has("User") && users.has(text(l, "UserId")))
                l.add("User", users.get(text(l, "UserId")));
            result.add(l);
        }
        JsonObject answer = new JsonObject();
        answer.add("GetFinalLocationsInTopicResult", result);
        StubServer.sendJson(exchange, answer.toString());
    }

    // {"topics":[...], "from": utc, "to": utc}: each topic's points from..to, oldest first
    static void getLocations(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
        long from, to;
        try {
            from = utc().parse(request.get("from").getAsString()).getTime();
            to = utc().parse(request.get("to").getAsString()).getTime();
        } catch (ParseException e) {
            StubServer.send(exchange, 400, "text/plain", e.toString().getBytes());
            return;
        }
        JsonArray results = new JsonArray();
        for (JsonElement topic : request.getAsJsonArray("topics")) {
            List<JsonObject> points = new ArrayList<>();
            synchronized (locations) {
                for (JsonObject l : locations)
                    if (topic.getAsString().equals(text(l, "Topic")) && time(l) >= from && time(l) <= to)
                        points.add(l);
            }
            points.sort((a, b) -> Long.compare(time(a), time(b)));
            JsonArray locs = new JsonArray();
            for (JsonObject l : points) {
                JsonObject p = new JsonObject();
                p.addProperty("ts", utc().format(new Date(time(l))));
                p.add("lat", l.get("Lat"));
                p.add("lng", l.get("Lng"));
                locs.add(p);
            }
            JsonObject result = new JsonObject();
            result.add("topic", topic);
            result.add("locations", locs);
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        StubServer.sendJson(exchange, answer.toString());
    }

    /** The users by GUID, without what the security service keeps to itself. */
    private static JsonObject users() throws IOException {
        JsonObject users = new JsonObject();
        for (JsonElement e : JsonParser.parseString(StubServer.readData("users.json")).getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            u.remove("Password");
            u.remove("Permissions");
            users.add(u.get("GUID").getAsString(), u);
        }
        return users;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    /** CreationDateTime in the app's "/Date(ms)/" or "/Date(ms+hhmm)/" form: the ms are UTC either way. */
    private static long time(JsonObject l) {
        String s = text(l, "CreationDateTime");
        s = s.substring(s.indexOf('(') + 1, s.indexOf(')'));
        int sign = Math.max(s.indexOf('+'), s.indexOf('-', 1));
        return Long.parseLong(sign > 0 ? s.substring(0, sign) : s);
    }

    /** The form of the app's DateUtil: "from", "to" and "ts". */
    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
