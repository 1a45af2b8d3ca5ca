/*
 * A Robolectric test of MessagingServiceSafa as MqttBrokerHelper drives it, against a stub MQTT
 * broker with paho's MqttService bound for real. Each helper call starts the service with an
 * intent, and deliver() hands that intent to a single service instance. The service reports back
 * with broadcasts of the action given to the helper, and a receiver collects them in received. The
 * test runs through connect, the retained status message, delivery on the first topic, subscribe,
 * unsubscribe and unsubscribe-all.
 */
package com.garmeria.mqttbroker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.TestUtil;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MqttBroker;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceSafaTest {
    /**
     * Filled by the broadcast receiver, and emptied by waitForMessage and by clear before the
     * negative checks.
     */
    private final List<Intent> received = new ArrayList<>();
    private ShadowApplication app;
    /**
     * Null until the first deliver() creates the service, and reused for each later intent.
     */
    private ServiceController<MessagingServiceSafa> service;

    @Test
    public void relaysBrokerMessagesAndFollowsSubscribeCommands() throws Exception {
        StubServer.ensureStarted();
        Application application = RuntimeEnvironment.getApplication();
        app = shadowOf(application);
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The SIM serial "8998" and the user id "u1" give the status topic "status/u1_8998" that
        // is watched below.
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8998");
        // Robolectric starts no service by itself: paho's MqttService is created here and bound on request,
        // MessagingServiceSafa gets the intents MqttBrokerHelper starts it with (see deliver()).
        MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
        app.setComponentNameAndServiceForBindService(new ComponentName(application, MqttService.class),
                mqttService.onBind(new Intent()));
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.garmeria.test.NEW_MESSAGE"));

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The "msg" and "topic" names given here are the extras the test reads from every
        // broadcast, and "news" is the first topic subscribed.
        MqttBrokerHelper helper = new MqttBrokerHelper(MessagingServiceSafa.class, new ArrayList<>(Arrays.asList("news")),
                MqttBroker.ADDRESS, "status/", "u1", "com.garmeria.test.NEW_MESSAGE", "msg", "topic");
        helper.start(activity, "start");
        deliver();
        TestUtil.waitFor(() -> !received.isEmpty());
        // The first broadcast after start has Topic "Disconnect" and Connect "ok", and it is
        // removed before messages are checked.
        assertEquals("Disconnect", received.get(0).getStringExtra("Topic"));
        assertEquals("ok", received.remove(0).getStringExtra("Connect"));

        // the retained status on topicRoot + userId_SIM serial
        MqttClient watcher = new MqttClient(MqttBroker.ADDRESS, "watcher", new MemoryPersistence());
        final List<String> status = new ArrayList<>();
        watcher.connect();
        watcher.subscribe("status/u1_8998", (t, m) -> status.add(new String(m.getPayload(), "UTF-8")));
        TestUtil.waitFor(() -> !status.isEmpty());
        assertEquals("1-1.0", status.get(0));
        watcher.disconnect();

        assertEquals("سلام", publishUntilReceived("news", "سلام").getStringExtra("msg"));

        helper.startWithNewSubscribe(activity, "sub", "alerts");
        deliver();
        publishUntilReceived("alerts", "a1");

        helper.startWithNewUnSubscribe(activity, "unsub", "alerts");
        deliver();
        // Gives the unsubscribe time to take effect before "a2" is published.
        Thread.sleep(300);
        TestUtil.waitFor(() -> true);
        received.clear();
        MqttBroker.publish("alerts", "a2");
        Thread.sleep(300);
        MqttBroker.publish("news", "n2");
        // "n2" is published after "a2", so by the time "n2" arrives an "a2" delivery would already
        // be in received.
        assertEquals("n2", waitForMessage().getStringExtra("msg"));
        for (Intent i : received) {
            assertFalse("a2".equals(i.getStringExtra("msg")));
        }

        helper.startWithNewUnSubscribeAll(activity, "unsuball");
        deliver();
        // After unsubscribe-all, "n3" on "news" must produce no broadcast at all within the wait.
        Thread.sleep(300);
        MqttBroker.publish("news", "n3");
        Thread.sleep(500);
        TestUtil.waitFor(() -> true);
        assertEquals(0, received.size());
        service.destroy();
    }

    /** Hands the next intent started for MessagingServiceSafa to the one service instance, as the system would. */
    private void deliver() {
        Intent intent;
        // Intents for other services are skipped. The first MessagingServiceSafa intent is
        // handled, and if none is pending the test fails.
        while ((intent = app.getNextStartedService()) != null) {
            if (MessagingServiceSafa.class.getName().equals(intent.getComponent().getClassName())) {
                // The first intent creates the service, and later ones go to the same controller
                // with withIntent.
                service = service == null ? Robolectric.buildService(MessagingServiceSafa.class, intent).create()
                        : service.withIntent(intent);
                service.startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("service not started");
    }

    private Intent waitForMessage() throws Exception {
        // Waits for at least one broadcast, then takes the oldest.
        TestUtil.waitFor(() -> !received.isEmpty());
        return received.remove(0);
    }

    /** A new subscription takes a moment to reach the broker: publish (0.5 s apart) until one comes through. */
    private Intent publishUntilReceived(String topic, String payload) throws Exception {
        // At most 200 rounds of 20 ms, about 4 s in all. A publish goes out every 25 rounds (i =
        // 0, 25, 50, …), so up to eight in total.
        for (int i = 0; i < 200 && received.isEmpty(); i++) {
            if (i % 25 == 0) {
                MqttBroker.publish(topic, payload);
            }
            Thread.sleep(20);
            TestUtil.waitFor(() -> true);
        }
        Intent message = waitForMessage();
        // The broadcast must name the topic that was published on.
        assertEquals(topic, message.getStringExtra("topic"));
        return message;
    }
}
