/*
 * Replaces the cities' panorama services: the lookup (PanoService .../GetPanoData) that finds the panorama of the
 * given layers nearest a point, and the sphere image server (PanoSphereProvider.ashx) that gives a panorama's
 * preview or one zoom tile x, y, z. Everything lives under /pano/: the app's bundled setting setting.pano.proxy
 * maps each city's "http://host/path" to /pano/host/path, and setting.root.pano can point at /pano/ directly.
 * The panoramas (image id Cd, layer, position) come from stubs/data/panoramas.json; each image is drawn from its
 * request (a sky and ground coloured after the image id, tiles coloured after id, x, y and z).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class PanoramaService {
    /** The lookup finds nothing farther than this from the point. */
    static final double MAX_METRES = 100;

    static void register(HttpServer server) {
        server.createContext("/pano/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath().toLowerCase();
                if (path.endsWith("/getpanodata")) {
                    lookup(exchange);
                } else if (path.endsWith("/panosphereprovider.ashx")) {
                    image(exchange);
                } else {
                    StubServer.send(exchange, 404, "text/plain", new byte[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                StubServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    static JsonArray panoramas() throws IOException {
        return new Gson().fromJson(StubServer.readData("panoramas.json"), JsonArray.class);
    }

    /** POST {PLayerIds: [..], PLat, PLng} -> {PanoProvider, Feature: {Cd, Lat, Lng}}, or null when none is near. */
    static void lookup(HttpExchange exchange) throws IOException {
        JsonObject request = new Gson().fromJson(StubServer.body(exchange), JsonObject.class);
        double lat = request.get("PLat").getAsDouble();
        double lng = request.get("PLng").getAsDouble();
        JsonArray layers = request.getAsJsonArray("PLayerIds");
        JsonObject nearest = null;
        double best = MAX_METRES;
        for (JsonElement element : panoramas()) {
            JsonObject pano = element.getAsJsonObject();
            if (!layers.contains(pano.get("Layer"))) {
                continue;
            }
            double dLat = (pano.get("Lat").getAsDouble() - lat) * 111320;
            double dLng = (pano.get("Lng").getAsDouble() - lng) * 111320 * Math.cos(Math.toRadians(lat));
            double metres = Math.sqrt(dLat * dLat + dLng * dLng);
            if (metres <= best) {
                best = metres;
                nearest = pano;
            }
        }
        if (nearest == null) {
            StubServer.sendJson(exchange, "null");
            return;
        }
        JsonObject feature = new JsonObject();
        feature.add("Cd", nearest.get("Cd"));
        feature.add("Lat", nearest.get("Lat"));
        feature.add("Lng", nearest.get("Lng"));
        JsonObject answer = new JsonObject();
        answer.addProperty("PanoProvider", StubServer.ROOT + "pano/");
        answer.add("Feature", feature);
        StubServer.sendJson(exchange, answer.toString());
    }

    /** GET ?cd=&preview=true -> a 512x256 PNG; ?cd=&x=&y=&z= -> a 256x256 PNG tile; an unknown cd -> 404. */
    static void image(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String cd = query.get("cd");
        boolean known = false;
        for (JsonElement element : panoramas()) {
            known |= element.getAsJsonObject().get("Cd").getAsString().equals(cd);
        }
        if (!known) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        float hue = (cd.hashCode() & 0xff) / 255f;
        BufferedImage image;
        if ("true".equals(query.get("preview"))) {
            image = new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor(hue, 0.4f, 1f));
            g.fillRect(0, 0, 512, 128);
            g.setColor(Color.getHSBColor(hue, 0.6f, 0.4f));
            g.fillRect(0, 128, 512, 128);
            g.dispose();
        } else {
            int x = Integer.parseInt(query.get("x"));
            int y = Integer.parseInt(query.get("y"));
            int z = Integer.parseInt(query.get("z"));
            image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor(hue + (x * 8 + y) / 64f, 0.8f, 0.5f + z / 10f));
            g.fillRect(0, 0, 256, 256);
            // x + 1 marks along the top and y + 1 down the left side tell the tiles apart
            g.setColor(Color.WHITE);
            for (int i = 0; i <= x; i++) {
                g.fillRect(8 + i * 12, 8, 8, 16);
            }
            for (int i = 0; i <= y; i++) {
                g.fillRect(8, 32 + i * 12, 16, 8);
            }
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        StubServer.send(exchange, 200, "image/png", out.toByteArray());
    }
}
