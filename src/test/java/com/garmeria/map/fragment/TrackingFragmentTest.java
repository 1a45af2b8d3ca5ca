package com.garmeria.map.fragment;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.TestUtil;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Session;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.services.PushService;
import com.garmeria.map.R;
import com.garmeria.map.ZoomButtonsShadow;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M9 live tracking and M10 tracking history, from the map's tracking menu item, against the stub server and broker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
public class TrackingFragmentTest {
    static final String TOPICS = "esup/Notifications/Locations/";
    static final String REZAEI = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    static final String AHMADI = "9b2e4f10-3c5d-4e6f-8a7b-1c2d3e4f5a6b";
    static final String PUBLIC = "0f8fad5b-d9cb-469f-a165-70867728950e";

    Application app;
    MapFragment map;
    PushService push;

    @Before
    public void setUp() throws Exception {
        Session.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // paho's MqttService, bound for real (Robolectric binds no service by itself)
        MqttService mqtt = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));
        MainActivity activity = Session.start();
        Session.pick("mashhad");
        Session.signedIn(activity);
        map = new MapFragment();
        map.setArguments(activity.getBaseArguments());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
    }

    /** Runs the PushService commands the app started on one service, as Android would. */
    void pumpPush() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (PushService.class.getName().equals(i.getComponent().getClassName())) {
                if (push == null)
                    push = Robolectric.buildService(PushService.class, i).create().get();
                push.onStartCommand(i, 0, 1);
            }
    }

    TrackingFragment openTracking() throws Exception {
        map.toolbarMain.getMenu().performIdentifierAction(R.id.tracking, 0);
        shadowOf(Looper.getMainLooper()).idle();
        final TrackingFragment tracking = map.trackingFragment;
        TestUtil.waitFor(() -> {
            pumpPush();
            return tracking.task == null && tracking.locations != null && tracking.isBrokerConnected;
        });
        return tracking;
    }

    /** A location as the tracking service stores it; user == null leaves the user to the app's lookup. */
    static String location(String user, String userName, String device, long time, String domains, String app, boolean withUser) {
        return "{\"Id\":\"" + UUID.randomUUID() + "\",\"Topic\":\"" + TOPICS + user + "_" + device + "\",\"CreationDateTime\":\"/Date("
                + time + ")/\",\"Lat\":36.3,\"Lng\":59.6,\"UserId\":\"" + user + "\",\"UserName\":\"" + userName
                + "\",\"DeviceId\":\"" + device + "\",\"AllowDomains\":\"" + domains + "\",\"Data\":{\"AppName\":\"" + app
                + "\",\"AppVersion\":\"1.0\"}" + (withUser ? ",\"User\":{\"GUID\":\"" + user + "\"}" : "") + "}";
    }

    static void save(String location) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.ROOT + "tracking/SaveLocation").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"location\":" + location + "}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** The markers on the map by topic. */
    Map<String, Marker> markers() {
        Map<String, Marker> markers = new HashMap<>();
        for (Overlay o : map.trackingFolder.getItems()) {
            TrackingLocation l = GsonUtil.createGson().fromJson((String) ((Marker) o).getRelatedObject(), TrackingLocation.class);
            markers.put(l.getTopic(), (Marker) o);
        }
        return markers;
    }

    static Object icon(Marker marker) throws Exception {
        Field f = Marker.class.getDeclaredField("mIcon");
        f.setAccessible(true);
        return f.get(marker);
    }

    @Test
    public void showsThePermittedFinalLocationsColouredByAgeAndMergesLiveOnes() throws Exception {
        long now = System.currentTimeMillis(), day = 86400000L;
        save(location(AHMADI, "s.ahmadi", "today", now - 1000, "3", "Criterion", true));
        save(location(AHMADI, "s.ahmadi", "days", now - 3 * day, "3", "Criterion", true));
        save(location(AHMADI, "s.ahmadi", "month", now - 30 * day, "3", "Criterion", true));
        save(location(AHMADI, "s.ahmadi", "domain", now, "14", "Criterion", true));
        final TrackingFragment tracking = openTracking();
        final long loaded = System.currentTimeMillis();

        Map<String, Marker> markers = markers();
        assertTrue(markers.containsKey(TOPICS + REZAEI + "_dev-rezaei"));
        // another app the user may not see, a domain outside the user's
        assertFalse(markers.containsKey(TOPICS + AHMADI + "_dev-ahmadi-2"));
        assertFalse(markers.containsKey(TOPICS + AHMADI + "_domain"));
        assertEquals(tracking.icon2, icon(markers.get(TOPICS + AHMADI + "_today")));
        assertEquals(tracking.icon3, icon(markers.get(TOPICS + AHMADI + "_days")));
        assertEquals(tracking.icon4, icon(markers.get(TOPICS + AHMADI + "_month")));

        // live: a newer location of a known user, one the domain check refuses, and one of a user not yet listed
        final String newer = location(REZAEI, "a.rezaei", "dev-rezaei", now + 5000, "1,2", "Criterion", true);
        final String refused = location(AHMADI, "s.ahmadi", "live-domain", now, "20", "Criterion", true);
        final String unknown = location(PUBLIC, "public", "live", now, "", "Criterion", false);
        final long[] sent = {0};
        TestUtil.waitFor(() -> {
            pumpPush();
            // unforced updates wait 3 s after the last; the subscription may still be on its way: send again
            if (System.currentTimeMillis() - loaded > 3100 && System.currentTimeMillis() - sent[0] > 2000) {
                save(newer);
                save(refused);
                save(unknown);
                sent[0] = System.currentTimeMillis();
            }
            return markers().containsKey(TOPICS + PUBLIC + "_live") && tracking.locationsFiltered.size() == markers().size();
        });
        markers = markers();
        Marker live = markers.get(TOPICS + REZAEI + "_dev-rezaei");
        assertEquals(tracking.icon1, icon(live));
        assertEquals(now + 5000, GsonUtil.createGson().fromJson((String) live.getRelatedObject(), TrackingLocation.class).getCreationDateTime().getTime());
        assertFalse(markers.containsKey(TOPICS + AHMADI + "_live-domain"));
        // the unknown user was looked up by user name
        int index = -1;
        for (int i = 0; i < tracking.users.size(); i++)
            if (PUBLIC.equals(String.valueOf(tracking.users.get(i).getGUID())))
                index = i;
        assertEquals("عمومی کاربر", tracking.users.get(index).getFullName2());
        assertNotNull(tracking.indicator.getColorFilter());
    }
}
