/*
 * Tests NotificationComponent and LocationComponent against the notification and tracking services
 * of StubServer. A notification with one Push distribution per topic is saved and read back by
 * topic prefix. A location is saved and polled for until the service lists it among the topic's
 * final locations. The JSON text that NotificationComponent builds is parsed with Gson and checked
 * field by field. notification() builds the test notification for both notification tests, and
 * parse() reads each reply as a JSON object.
 */
package com.garmeria.common.notification;

import com.garmeria.TestUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.contracts.notifications.DistributionType;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationComponentTest {
    /**
     * Each topic gets one Push distribution holding two entries, the topic address and then the
     * message. The creation time and the schedule are fixed at 1500000000000 ms so their WCF text
     * can be asserted exactly. With no topics, the notification has no distributions.
     */
    static MqttNotification notification(String... topics) {
        MqttNotification n = new MqttNotification();
        n.setId(UUID.randomUUID());
        n.setCreationDateTime(new Date(1500000000000L));
        n.setEventTitle("پیام");
        n.setSystemTitle("Criterion");
        for (String topic : topics) {
            // The quotes inside the message check that the JSON text escapes them.
            NotificationMessage message = new NotificationMessage(MessageType.PUSH, topic, "سلام \"" + topic + "\"");
            MqttDistribution d = new MqttDistribution();
            d.setId(UUID.randomUUID());
            d.setDeliveryType(DistributionType.Push);
            d.setSchedules(Arrays.asList(new Date(1500000000000L)));
            d.getDistributionData().add(message.getMqttDistributionAddress());
            d.getDistributionData().add(message.getMqttDistributionMessage());
            n.getDistributions().add(d);
        }
        return n;
    }

    @Test
    public void postsNotificationsAndLocationsToTheirServices() throws Exception {
        StubServer.ensureStarted();
        // saveNotificationByResult reports success as true; the assertion requires it.
        assertTrue(new NotificationComponent(notification("test/n/a", "test/n/b")).saveNotificationByResult(
                StubServer.ROOT + "notifications/SaveNotification"));
        // "to" at Long.MAX_VALUE/2 lies after every saved notification, and the prefix "test/n/"
        // covers both topics.
        JsonArray saved = parse(HttpUtil.post(StubServer.ROOT + "notifications/GetHistoricalNotificationsInTopic",
                "{\"topic\":\"test/n/\",\"to\":\"/Date(" + Long.MAX_VALUE / 2 + ")/\",\"count\":10}"))
                .getAsJsonArray("GetHistoricalNotificationsInTopicResult");
        assertEquals(2, saved.size());
        // Takes the second distribution and its second data entry, which is the message text for
        // topic "test/n/b".
        assertEquals("سلام \"test/n/b\"", saved.get(0).getAsJsonObject().getAsJsonArray("Distributions").get(1)
                .getAsJsonObject().getAsJsonArray("DistributionData").get(1).getAsJsonObject().get("Value").getAsString());

        String topic = "test11/Notifications/Locations/u1_d1";
        MqttLocation location = new MqttLocation();
        location.setTopic(topic);
        location.setCreationDateTime(new Date(1500000000000L));
        location.setUserId("u1");
        location.setLat(36.3);
        location.setLng(59.6);
        location.setData(new MqttLocation.LocationData("Criterion", "1.0"));
        new LocationComponent(location).saveLocation(StubServer.ROOT + "tracking/SaveLocation");
        final JsonArray[] last = new JsonArray[1];
        // The condition stores each reply in last[0] before testing its size, so the reply that
        // ended the wait can be read afterwards. The result is polled because the save may
        // complete after saveLocation returns.
        TestUtil.waitFor(() -> (last[0] = parse(HttpUtil.post(StubServer.ROOT + "tracking/GetFinalLocationsInTopic",
                "{\"topic\":\"test11/Notifications/Locations/\"}")).getAsJsonArray("GetFinalLocationsInTopicResult")).size() > 0);
        JsonObject sent = last[0].get(0).getAsJsonObject();
        assertEquals(topic, sent.get("Topic").getAsString());
        // A delta of 0 asks for the exact double back.
        assertEquals(59.6, sent.get("Lng").getAsDouble(), 0);
        assertEquals("/Date(1500000000000)/", sent.get("CreationDateTime").getAsString());
        assertEquals("Criterion", sent.getAsJsonObject("Data").get("AppName").getAsString());
    }

    static JsonObject parse(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void writesEveryDistributionAsValidJson() throws Exception {
        // Gson's parser, unlike org.json's, refuses text after the object
        JsonObject json = parse(new NotificationComponent(notification("a/1", "b/2", "c/3")).getStringJsonNotificationObject());
        assertEquals("/Date(1500000000000)/", json.get("CreationDateTime").getAsString());
        assertEquals("پیام", json.get("EventTitle").getAsString());
        JsonArray distributions = json.getAsJsonArray("Distributions");
        // The three topics give three distributions, in the order they were passed.
        assertEquals(3, distributions.size());
        for (int i = 0; i < 3; i++) {
            JsonObject d = distributions.get(i).getAsJsonObject();
            assertEquals("Push", d.get("DeliveryType").getAsString());
            assertEquals("/Date(1500000000000)/", d.getAsJsonArray("Schedules").get(0).getAsString());
            JsonArray data = d.getAsJsonArray("DistributionData");
            String topic = new String[]{"a/1", "b/2", "c/3"}[i];
            assertEquals("Topic", data.get(0).getAsJsonObject().get("Key").getAsString());
            assertEquals(topic, data.get(0).getAsJsonObject().get("Value").getAsString());
            assertEquals("Message", data.get(1).getAsJsonObject().get("Key").getAsString());
            assertEquals("سلام \"" + topic + "\"", data.get(1).getAsJsonObject().get("Value").getAsString());
        }
        // Empty lists are still written, as empty arrays: EventData here, and Distributions for a
        // notification with no topics.
        assertEquals(0, json.getAsJsonArray("EventData").size());
        assertEquals(0, parse(new NotificationComponent(notification()).getStringJsonNotificationObject())
                .getAsJsonArray("Distributions").size());
    }
}
