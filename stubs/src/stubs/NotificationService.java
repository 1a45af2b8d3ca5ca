/*
 * Replaces the notification service (setting.root.notifications): SaveNotification and
 * GetHistoricalNotificationsInTopic. A saved notification gets its Id and CreationDateTime and is stored once per
 * topic its distributions name (DistributionData "Topic"; none: the global messages topic of each config in
 * configs.json), each copy with the "ScheduledMessage" entry the app reads ({CreationDateTime, Address,
 * NotificationId}), and published to that topic through the broker. The history pages the stored ones of the asked
 * topics, newest first, older than "to", at most "count". Topics are "|"-joined MQTT filters (+, #); one ending in
 * "/" takes everything below it. State is in memory only.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationService {
    public static final String PATH = "/notifications/";

    private static final Pattern MS_DATE = Pattern.compile("/Date\\((-?\\d+)");

    /** One stored copy of a notification under one topic. */
    private static class Stored {
        final String topic;
        final long time;
        final JsonObject notification;

        Stored(String topic, long time, JsonObject notification) {
            this.topic = topic;
            this.time = time;
            this.notification = notification;
        }
    }

    private static final List<Stored> stored = new ArrayList<>();
    private static long lastTime;

    static void register(HttpServer server) {
        server.createContext(PATH + "SaveNotification", exchange -> {
            JsonObject notification = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject()
                    .getAsJsonObject("notification");
            UUID id = UUID.randomUUID();
            JsonObject result = new JsonObject();
            result.addProperty("SaveNotificationResult", id.toString());
            for (Stored s : save(notification, id)) {
                MqttBroker.publish(s.topic, s.notification.toString());
            }
            StubServer.sendJson(exchange, result.toString());
        });
        server.createContext(PATH + "GetHistoricalNotificationsInTopic", exchange -> {
            JsonObject request = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
            String[] filters = request.get("topic").getAsString().split("\\|");
            long to = msDate(request.get("to").getAsString());
            int count = request.get("count").getAsInt();
            JsonArray page = new JsonArray();
            synchronized (stored) {
                for (int i = stored.size() - 1; i >= 0 && page.size() < count; i--) {
                    Stored s = stored.get(i);
                    if (s.time < to && matchesAny(filters, s.topic)) {
                        page.add(s.notification);
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.add("GetHistoricalNotificationsInTopicResult", page);
            StubServer.sendJson(exchange, result.toString());
        });
    }

    /** Stores one copy per topic, each with its own ScheduledMessage, and returns the copies. */
    private static List<Stored> save(JsonObject notification, UUID id) throws IOException {
        List<String> topics = new ArrayList<>();
        JsonElement distributions = notification.get("Distributions");
        if (distributions != null && distributions.isJsonArray()) {
            for (JsonElement distribution : distributions.getAsJsonArray()) {
                JsonElement data = distribution.getAsJsonObject().get("DistributionData");
                if (data != null && data.isJsonArray()) {
                    for (JsonElement entry : data.getAsJsonArray()) {
                        JsonObject o = entry.getAsJsonObject();
                        if ("Topic".equals(o.get("Key").getAsString())) {
                            topics.add(o.get("Value").getAsString());
                        }
                    }
                }
            }
        }
        if (topics.isEmpty()) {
            // no topic named: a public message, on the global messages topic of every config (configs.json)
            for (String root : topicRoots()) {
                topics.add(root + "Messages/Global");
            }
        }
        List<Stored> copies = new ArrayList<>();
        synchronized (stored) {
            // strictly increasing times, so paging by "older than the last one" skips none
            long time = Math.max(System.currentTimeMillis(), lastTime + 1);
            lastTime = time;
            notification.addProperty("Id", id.toString());
            notification.addProperty("CreationDateTime", "/Date(" + time + ")/");
            for (String topic : topics) {
                JsonObject copy = notification.deepCopy();
                JsonObject message = new JsonObject();
                message.addProperty("CreationDateTime", "/Date(" + time + ")/");
                message.addProperty("Address", topic);
                message.addProperty("NotificationId", id.toString());
                JsonObject entry = new JsonObject();
                entry.addProperty("Key", "ScheduledMessage");
                entry.addProperty("Value", message.toString());
                if (!copy.has("EventData") || !copy.get("EventData").isJsonArray()) {
                    copy.add("EventData", new JsonArray());
                }
                copy.getAsJsonArray("EventData").add(entry);
                copies.add(new Stored(topic, time, copy));
            }
            stored.addAll(copies);
        }
        return copies;
    }

    private static Set<String> topicRoots() throws IOException {
        Set<String> roots = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> app : JsonParser.parseString(StubServer.readData("configs.json")).getAsJsonObject().entrySet()) {
            for (Map.Entry<String, JsonElement> config : app.getValue().getAsJsonObject().entrySet()) {
                JsonElement root = config.getValue().getAsJsonObject().get("setting.push.topic.root");
                if (root != null) {
                    roots.add(root.getAsString());
                }
            }
        }
        return roots;
    }

    private static long msDate(String s) {
        Matcher m = MS_DATE.matcher(s);
        return m.find() ? Long.parseLong(m.group(1)) : Long.MAX_VALUE;
    }

    private static boolean matchesAny(String[] filters, String topic) {
        for (String filter : filters) {
            if (matches(filter.endsWith("/") ? filter + "#" : filter, topic)) {
                return true;
            }
        }
        return false;
    }

    /** MQTT topic filter matching: "+" is one level, "#" the rest. */
    static boolean matches(String filter, String topic) {
        String[] f = filter.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) {
                return true;
            }
            if (i >= t.length || !(f[i].equals("+") || f[i].equals(t[i]))) {
                return false;
            }
        }
        return f.length == t.length;
    }
}
