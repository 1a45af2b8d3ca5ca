package com.garmeria.common.notification;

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

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NotificationComponentTest {
    static MqttNotification notification(String... topics) {
        MqttNotification n = new MqttNotification();
        n.setId(UUID.randomUUID());
        n.setCreationDateTime(new Date(1500000000000L));
        n.setEventTitle("پیام");
        n.setSystemTitle("Criterion");
        for (String topic : topics) {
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
        assertEquals(0, json.getAsJsonArray("EventData").size());
        assertEquals(0, parse(new NotificationComponent(notification()).getStringJsonNotificationObject())
                .getAsJsonArray("Distributions").size());
    }
}
