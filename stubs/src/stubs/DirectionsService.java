/*
 * Replaces Google's directions endpoint (maps/api/directions/json) that GetDirectionsTask calls when the routing
 * provider is "google": the shortest path over LayerService's road network between origin and destination, answered
 * in Google's shape (routes[].legs[].distance.text, routes[].overview_polyline.points in the encoded polyline form).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DirectionsService {

    static void register(HttpServer server) {
        server.createContext("/maps/api/directions/json", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            List<double[]> path = LayerService.shortestPath(lonLat(query.get("origin")), lonLat(query.get("destination")));
            JsonObject result = new JsonObject();
            JsonArray routes = new JsonArray();
            if (path != null) {
                double metres = 0;
                for (int i = 1; i < path.size(); i++)
                    metres += LayerService.metres(path.get(i - 1), path.get(i));
                JsonObject distance = new JsonObject();
                distance.addProperty("text", String.format(Locale.US, "%.1f km", metres / 1000));
                distance.addProperty("value", Math.round(metres));
                // Each leg carries only its distance, whereas Google's legs also carry duration,
                // steps and start and end locations.
                JsonObject leg = new JsonObject();
                leg.add("distance", distance);
                JsonArray legs = new JsonArray();
                legs.add(leg);
                JsonObject polyline = new JsonObject();
                polyline.addProperty("points", encode(path));
                JsonObject route = new JsonObject();
                route.add("legs", legs);
                route.add("overview_polyline", polyline);
                routes.add(route);
            }
            result.add("routes", routes);
            result.addProperty("status", path != null ? "OK" : "ZERO_RESULTS");
            StubServer.send(exchange, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** "lat,lng" as {lon, lat}. */
    static double[] lonLat(String latLng) {
        // Google also accepts an address or a place ID as origin or destination; this parses only
        // "lat,lng", and anything else fails here.
        String[] parts = latLng.split(",");
        return new double[]{Double.parseDouble(parts[1]), Double.parseDouble(parts[0])};
    }

    /** Google's encoded polyline: lat/lng deltas in 1e-5 degrees, zig-zag, 5-bit chunks plus 63. */
    static String encode(List<double[]> path) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : path) {
            long lat = Math.round(p[1] * 1e5), lng = Math.round(p[0] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }
}
