/*
 * Replaces the layer service that each layer's MapServiceUrl names (GetLayerExtendFieldHeader, GetExtendedProp) and
 * the map service's feature, search, user-place and routing calls (SaveFeature, ESearch, GetUserPlace, AddUserPlace,
 * DeleteUserPlace, SolveRoute). Field headers, features, places and the road network come from stubs/data; features
 * and places are kept in memory and changed by SaveFeature, AddUserPlace and DeleteUserPlace.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKTReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LayerService {
    /** Path of the layer service: each layer's MapServiceUrl (stubs/data/map_layers.json). */
    static final String LAYER = "/map/layers/";
    /** Path of the map service (setting.root.map). */
    static final String MAP = "/map/";
    /** A route end farther than this from every road node cannot be routed. */
    static final double SNAP_METRES = 3000;

    static JsonObject headers;
    static final Map<Integer, List<JsonObject>> features = new LinkedHashMap<>();
    static final Map<String, List<JsonObject>> places = new HashMap<>();
    static Map<String, double[]> nodes;
    static Map<String, Map<String, Double>> roads;

    static synchronized void register(HttpServer server) throws IOException {
        headers = JsonParser.parseString(StubServer.readData("layer_headers.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(StubServer.readData("layer_features.json")).getAsJsonObject().entrySet())
            features.put(Integer.parseInt(e.getKey()), list(e.getValue().getAsJsonArray()));
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(StubServer.readData("user_places.json")).getAsJsonObject().entrySet())
            places.put(e.getKey().toLowerCase(Locale.US), list(e.getValue().getAsJsonArray()));
        loadRoads(JsonParser.parseString(StubServer.readData("roads.json")).getAsJsonObject());

        server.createContext(LAYER, exchange -> {
            String path = exchange.getRequestURI().getPath();
            JsonObject request = request(exchange);
            if (path.endsWith("/GetLayerExtendFieldHeader"))
                StubServer.sendJson(exchange, String.valueOf(headers.get(String.valueOf(request.get("PlayerId").getAsInt()))));
            else if (path.endsWith("/GetExtendedProp"))
                getExtendedProp(exchange, request);
            else
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
        });
        server.createContext(MAP + "SaveFeature", exchange -> saveFeature(exchange, request(exchange).getAsJsonObject("PFeature")));
        server.createContext(MAP + "ESearch", exchange -> search(exchange, request(exchange).getAsJsonObject("PRequest")));
        server.createContext(MAP + "GetUserPlace", exchange -> getUserPlace(exchange, request(exchange)));
        server.createContext(MAP + "AddUserPlace", exchange -> addUserPlace(exchange, request(exchange).getAsJsonObject("PDto")));
        server.createContext(MAP + "DeleteUserPlace", exchange -> deleteUserPlace(exchange, request(exchange).get("PNidPlace").getAsString()));
        server.createContext(MAP + "SolveRoute", exchange -> solveRoute(exchange, request(exchange).getAsJsonObject("PRoutParam")));
    }

    static JsonObject request(HttpExchange exchange) throws IOException {
        String body = StubServer.body(exchange);
        return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    static List<JsonObject> list(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array)
            list.add(e.getAsJsonObject());
        return list;
    }

    static JsonArray page(List<JsonObject> rows, int from, int to) {
        JsonArray array = new JsonArray();
        for (int i = Math.max(from, 1); i <= to && i <= rows.size(); i++)
            array.add(rows.get(i - 1));
        return array;
    }

    static Geometry geometry(String wkt) {
        try {
            return wkt == null ? null : new WKTReader().read(wkt);
        } catch (Exception e) {
            return null;
        }
    }

    // GetExtendedProp: the layer's features that intersect any of the WKTs (all when none is sent) and pass the where
    // clause, rows PFrom..Pto (1-based, inclusive), each carrying the total row count.
    static synchronized void getExtendedProp(HttpExchange exchange, JsonObject request) throws IOException {
        List<Geometry> shapes = new ArrayList<>();
        for (JsonElement e : request.getAsJsonArray("PStrWktList")) {
            Geometry g = geometry(e.getAsString());
            if (g == null) {
                StubServer.send(exchange, 400, "text/plain", "bad WKT".getBytes());
                return;
            }
            shapes.add(g);
        }
        // Only a blank clause or and-joined "Field in(...)" and "Field = value" terms are
        // understood here; any other clause gets 400. Values lose spaces and quotes and then
        // compare as text, so in('a', 'b') keeps rows whose field reads exactly a or b.
        List<String[]> where = where(request.get("PWhere").getAsString());
        if (where == null) {
            StubServer.send(exchange, 400, "text/plain", "bad where".getBytes());
            return;
        }
        List<JsonObject> rows = new ArrayList<>();
        List<JsonObject> layer = features.get(request.get("PLayerId").getAsInt());
        for (JsonObject row : layer == null ? new ArrayList<JsonObject>() : layer) {
            boolean in = shapes.isEmpty();
            Geometry g = geometry(row.get("Wkt").getAsString());
            for (Geometry shape : shapes)
                in |= g != null && !shape.intersection(g).isEmpty();
            for (String[] clause : where)
                in &= row.has(clause[0]) && clause[1].contains("," + row.get(clause[0]).getAsString() + ",");
            if (in)
                rows.add(row.deepCopy());
        }
        for (JsonObject row : rows)
            row.addProperty("TotalRow", rows.size());
        StubServer.sendJson(exchange, page(rows, request.get("PFrom").getAsInt(), request.get("Pto").getAsInt()).toString());
    }

    static final Pattern IN = Pattern.compile("(?i)(\\w+)\\s+in\\s*\\(([^)]*)\\)");
    static final Pattern EQUALS = Pattern.compile("(\\w+)\\s*=\\s*'?([^']*)'?");

    // The where clause as the app sends it: blank, or " and Field in(a,b) " / " and Field = v " terms. Each term is
    // {field, ",values,"}; null when a term is neither form.
    static List<String[]> where(String where) {
        List<String[]> terms = new ArrayList<>();
        for (String term : where.trim().split("(?i)(^|\\s+)and\\s+")) {
            if (term.trim().isEmpty())
                continue;
            Matcher m = IN.matcher(term.trim());
            if (!m.matches())
                m = EQUALS.matcher(term.trim());
            if (!m.matches())
                return null;
            terms.add(new String[]{m.group(1), "," + m.group(2).replaceAll("[\\s']", "") + ","});
        }
        return terms;
    }

    // SaveFeature: the feature becomes a row of its layer (its WKT, layer id and the values in Fields) and is answered
    // back.
    static synchronized void saveFeature(HttpExchange exchange, JsonObject feature) throws IOException {
        int layerId = feature.get("LayerID").getAsInt();
        if (geometry(feature.get("GeogWKT").getAsString()) == null) {
            StubServer.send(exchange, 400, "text/plain", "bad WKT".getBytes());
            return;
        }
        JsonObject row = new JsonObject();
        for (Map.Entry<String, JsonElement> e : feature.entrySet())
            row.add(e.getKey(), e.getValue());
        if (feature.has("Fields")) // by header name; the row's columns drop the "FF" prefix, empty values stay unset
            for (Map.Entry<String, JsonElement> e : feature.getAsJsonObject("Fields").entrySet())
                if (!e.getValue().getAsString().trim().isEmpty())
                    row.add(e.getKey().replaceFirst("^FF", ""), e.getValue());
        row.addProperty("Wkt", feature.get("GeogWKT").getAsString());
        row.addProperty("LayerId", layerId);
        if (!features.containsKey(layerId))
            features.put(layerId, new ArrayList<JsonObject>());
        features.get(layerId).add(row);
        StubServer.sendJson(exchange, feature.toString());
    }

    // ESearch: stored features with SearchText in one of their text values, From (0-based) and Size, with the total.
    static synchronized void search(HttpExchange exchange, JsonObject request) throws IOException {
        String text = request.has("SearchText") ? request.get("SearchText").getAsString().trim().toLowerCase(Locale.US) : "";
        List<JsonObject> hits = new ArrayList<>();
        // Search here is only a case-insensitive substring scan of the in-memory rows' primitive
        // values, skipping keys that contain wkt. From is 0-based, so From 0, Size 10 returns hits
        // 1 to 10.
        for (List<JsonObject> layer : features.values()) {
            for (JsonObject row : layer) {
                boolean hit = false;
                for (Map.Entry<String, JsonElement> e : row.entrySet())
                    hit |= !text.isEmpty() && !e.getKey().toLowerCase(Locale.US).contains("wkt") && e.getValue().isJsonPrimitive()
                            && e.getValue().getAsString().toLowerCase(Locale.US).contains(text);
                Geometry g = geometry(row.get("Wkt").getAsString());
                if (hit && g != null) {
                    JsonObject item = new JsonObject();
                    item.addProperty("Title", row.has("Name") ? row.get("Name").getAsString() : row.get("LayerName").getAsString());
                    item.addProperty("WKT", g.toText());
                    JsonObject point = new JsonObject();
                    point.addProperty("Lat", g.getCentroid().getY());
                    point.addProperty("Lon", g.getCentroid().getX());
                    item.add("P", point);
                    hits.add(item);
                }
            }
        }
        int from = request.get("From").getAsInt();
        JsonObject result = new JsonObject();
        result.addProperty("TotalResult", hits.size());
        result.add("Result", page(hits, from + 1, from + request.get("Size").getAsInt()));
        StubServer.sendJson(exchange, result.toString());
    }

    static List<JsonObject> places(String account) {
        String key = account.toLowerCase(Locale.US);
        if (!places.containsKey(key))
            places.put(key, new ArrayList<JsonObject>());
        return places.get(key);
    }

    static synchronized void getUserPlace(HttpExchange exchange, JsonObject request) throws IOException {
        List<JsonObject> list = places(request.get("PNidAccount").getAsString());
        StubServer.sendJson(exchange, page(list, request.get("PFrom").getAsInt(), request.get("Pto").getAsInt()).toString());
    }

    static synchronized void addUserPlace(HttpExchange exchange, JsonObject place) throws IOException {
        if (!place.has("NidAccount") || geometry(place.has("WKT") ? place.get("WKT").getAsString() : null) == null) {
            StubServer.send(exchange, 400, "text/plain", "bad place".getBytes());
            return;
        }
        // NidPlace is a fresh random UUID, and the new place goes first in its account's list;
        // places live only in memory and are gone when the stub stops.
        place.addProperty("NidPlace", UUID.randomUUID().toString());
        places(place.get("NidAccount").getAsString()).add(0, place);
        JsonArray result = new JsonArray();
        result.add(place);
        StubServer.sendJson(exchange, result.toString());
    }

    static synchronized void deleteUserPlace(HttpExchange exchange, String nidPlace) throws IOException {
        boolean deleted = false;
        for (List<JsonObject> list : places.values())
            deleted |= list.removeIf(p -> p.has("NidPlace") && p.get("NidPlace").getAsString().equalsIgnoreCase(nidPlace));
        StubServer.sendJson(exchange, String.valueOf(deleted));
    }

    // SolveRoute: the shortest path over the road network between the road nodes nearest the two points, as
    // RouteWKT (start point, nodes, end point); without RouteWKT when an end is off the network or no path joins them.
    static void solveRoute(HttpExchange exchange, JsonObject route) throws IOException {
        double[] start = point(route.getAsJsonObject("StartPoint"));
        double[] end = point(route.getAsJsonObject("EndPoint"));
        // Routes come only from the roads.json graph, with edge costs as great-circle metres on a
        // sphere of radius 6378137. An end farther than 3000 m from every node, or one on an
        // unconnected part of the graph, leaves RouteWKT unset. The line starts and ends at the
        // requested points, not at the snapped nodes.
        List<double[]> path = shortestPath(start, end);
        if (path != null) {
            Coordinate[] coordinates = new Coordinate[path.size()];
            for (int i = 0; i < coordinates.length; i++)
                coordinates[i] = new Coordinate(path.get(i)[0], path.get(i)[1]);
            route.addProperty("RouteWKT", new GeometryFactory().createLineString(coordinates).toText());
        }
        StubServer.sendJson(exchange, route.toString());
    }

    static double[] point(JsonObject point) {
        return new double[]{point.get("X").getAsDouble(), point.get("Y").getAsDouble()};
    }

    static void loadRoads(JsonObject data) {
        nodes = new HashMap<>();
        roads = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("nodes").entrySet()) {
            JsonArray lonLat = e.getValue().getAsJsonArray();
            nodes.put(e.getKey(), new double[]{lonLat.get(0).getAsDouble(), lonLat.get(1).getAsDouble()});
            roads.put(e.getKey(), new HashMap<String, Double>());
        }
        for (JsonElement e : data.getAsJsonArray("roads")) {
            String[] names = new Gson().fromJson(e, String[].class);
            for (int i = 1; i < names.length; i++) {
                double d = metres(nodes.get(names[i - 1]), nodes.get(names[i]));
                roads.get(names[i - 1]).put(names[i], d);
                roads.get(names[i]).put(names[i - 1], d);
            }
        }
    }

    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]), dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
        return 6378137 * 2 * Math.asin(Math.sqrt(h));
    }

    static String nearest(double[] p) {
        String best = null;
        for (Map.Entry<String, double[]> e : nodes.entrySet())
            if (metres(p, e.getValue()) <= SNAP_METRES && (best == null || metres(p, e.getValue()) < metres(p, nodes.get(best))))
                best = e.getKey();
        return best;
    }

    /** Dijkstra between the nodes nearest start and end ({lon, lat} each); null when there is no route. */
    static List<double[]> shortestPath(double[] start, double[] end) {
        String from = nearest(start), to = nearest(end);
        if (from == null || to == null)
            return null;
        Map<String, Double> dist = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        dist.put(from, 0.0);
        queue.add(new Object[]{from, 0.0});
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            String node = (String) head[0];
            if ((Double) head[1] > dist.get(node))
                continue;
            for (Map.Entry<String, Double> road : roads.get(node).entrySet()) {
                double d = dist.get(node) + road.getValue();
                if (!dist.containsKey(road.getKey()) || d < dist.get(road.getKey())) {
                    dist.put(road.getKey(), d);
                    previous.put(road.getKey(), node);
                    queue.add(new Object[]{road.getKey(), d});
                }
            }
        }
        if (!dist.containsKey(to))
            return null;
        List<double[]> path = new ArrayList<>();
        path.add(end);
        for (String node = to; node != null; node = previous.get(node))
            path.add(0, nodes.get(node));
        path.add(0, start);
        return path;
    }
}
