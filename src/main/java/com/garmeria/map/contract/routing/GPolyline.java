package com.garmeria.map.contract.routing;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * An encoded polyline of the directions answer ({"points":"..."}), decoded while parsing.
 */
public class GPolyline {

    private String points;
    private List<GLatLng> pointsDecoded = new ArrayList<>();

    public String getPoints() {
        return points;
    }

    public List<GLatLng> getPointsDecoded() {
        return pointsDecoded;
    }

    /**
     * The given builder (a new one when null) with the adapter that decodes every GPolyline.
     */
    public static GsonBuilder getGsonBuilder(GsonBuilder builder) {
        if (builder == null)
            builder = new GsonBuilder();
        return builder.registerTypeAdapter(GPolyline.class, new JsonDeserializer<GPolyline>() {
            @Override
            public GPolyline deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                GPolyline result = new GPolyline();
                JsonObject object = json.getAsJsonObject();
                if (object.has("points")) {
                    result.points = object.get("points").getAsString();
                    result.pointsDecoded = decode(result.points);
                }
                return result;
            }
        });
    }

    /**
     * Google's encoded polyline format: each value is a zigzag-encoded delta in 1e-5 degrees,
     * written in 5-bit chunks offset by 63, latitude before longitude.
     */
    public static List<GLatLng> decode(String encoded) {
        List<GLatLng> result = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, chunk = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    chunk |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[k] = (chunk & 1) != 0 ? ~(chunk >> 1) : chunk >> 1;
            }
            lat += value[0];
            lng += value[1];
            result.add(new GLatLng(lat / 1e5, lng / 1e5));
        }
        return result;
    }
}
