/*
 * Creates a Gson whose Date fields are written through Utils.toMsDate and read through
 * Utils.fromMsDate. The serializer and the deserializer for java.util.Date are registered as two
 * separate adapters. Each call builds a new instance.
 */
package com.garmeria.esupcommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * The Gson the services' JSON needs: dates travel in the "/Date(ms+hhmm)/" form (Utils.toMsDate / fromMsDate).
 */
public class GsonUtil {
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                    @Override
                    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                        return new JsonPrimitive(Utils.toMsDate(src));
                    }
                })
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                        // The element is read as a string before fromMsDate parses it.
                        return Utils.fromMsDate(json.getAsString());
                    }
                })
                .create();
    }
}
