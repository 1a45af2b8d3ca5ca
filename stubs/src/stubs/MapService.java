/*
 * Replaces the map web service under setting.root.map (GetLayerCharts, GetLayerList, GetMapProfile) and the
 * tile servers the layers' URL templates and the Google base map name (setting.map.google.tile): every tile is
 * drawn from its layer, x, y and z. Data: stubs/data/map_layer_charts.json, map_layers.json (each layer with
 * the user and group ids it is shared with), map_profiles.json (by user id).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MapService {
    public static final String ROOT = "/map/";

    static void register(HttpServer server) {
        server.createContext(ROOT + "GetLayerCharts", exchange -> {
            StubServer.body(exchange);
            StubServer.sendJson(exchange, StubServer.readData("map_layer_charts.json"));
        });
        server.createContext(ROOT + "GetLayerList", exchange ->
                StubServer.sendJson(exchange, layerList(StubServer.body(exchange))));
        server.createContext(ROOT + "GetMapProfile", exchange -> {
            String user = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject().get("PNidUser").getAsString();
            JsonElement profile = JsonParser.parseString(StubServer.readData("map_profiles.json")).getAsJsonObject()
                    .get(user.toLowerCase(Locale.US));
            StubServer.sendJson(exchange, profile == null ? "" : profile.toString());
        });
        server.createContext(ROOT + "tile", MapService::tile);
    }

    /** The layers shared with any of the quoted ids ('u','g1',...), without the sharing list. */
    static String layerList(String body) throws IOException {
        String idList = JsonParser.parseString(body).getAsJsonObject().get("PNidUserOrGroup").getAsString();
        Set<String> ids = new HashSet<>();
        Matcher matcher = Pattern.compile("'([^']*)'").matcher(idList);
        while (matcher.find())
            ids.add(matcher.group(1).toLowerCase(Locale.US));
        JsonArray result = new JsonArray();
        for (JsonElement element : JsonParser.parseString(StubServer.readData("map_layers.json")).getAsJsonArray()) {
            JsonObject layer = element.getAsJsonObject().deepCopy();
            boolean shared = false;
            for (JsonElement owner : layer.remove("SharedWith").getAsJsonArray())
                shared |= ids.contains(owner.getAsString().toLowerCase(Locale.US));
            if (shared)
                result.add(layer);
        }
        return new Gson().toJson(result);
    }

    /**
     * GET tile?layer=L&x=X&y=Y&z=Z&r=md5((z+x+y) + "0123456789abcdef"), or the Google form
     * tile/google/[lyrs=y]&x=X&y=Y&z=Z. A wrong r is refused with 403.
     */
    static void tile(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getRawPath() + "&" + exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String part : uri.split("[&?/]")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                params.put(part.substring(0, eq), part.substring(eq + 1));
        }
        String layer = uri.contains("/google/") ? "google" + (params.containsKey("lyrs") ? "-" + params.get("lyrs") : "")
                : params.get("layer");
        int x, y, z;
        try {
            x = Integer.parseInt(params.get("x"));
            y = Integer.parseInt(params.get("y"));
            z = Integer.parseInt(params.get("z"));
        } catch (RuntimeException e) {
            StubServer.send(exchange, 400, "text/plain", "x, y, z".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Only the layer form is checked against r; the Google form is served with no check.
        if (!uri.contains("/google/") && !md5((z + x + y) + "0123456789abcdef").equals(params.get("r"))) {
            StubServer.send(exchange, 403, "text/plain", "r".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Every tile is a drawn 256 px PNG, coloured from the layer name's hash and marked by x, y
        // and z, never real map imagery. The same request always gives the same image.
        StubServer.send(exchange, 200, "image/png", drawTile(layer, x, y, z));
    }

    /** A 256 px tile: the layer's colour, lighter on odd tiles, a border and a band placed by x, y and z. */
    static byte[] drawTile(String layer, int x, int y, int z) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color color = Color.getHSBColor((layer.hashCode() & 0xff) / 255f, 0.5f, (x + y) % 2 == 0 ? 0.8f : 0.95f);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 160));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.fillRect((x * 37 + z * 11) % 224, (y * 53 + z * 7) % 224, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
