/*
 * Robolectric tests of the tracking screen that the map's tracking menu item opens. Locations
 * reach the stub server by posting JSON to its SaveLocation endpoint, and live ones come back over
 * MQTT through PushService. setUp starts a session, binds paho's MqttService, picks a city and
 * opens the map. openTracking presses the menu item, then feeds started PushService intents into
 * one service instance until the fragment has loaded and reports the broker connected. The helpers
 * read the result back: markers by topic, a marker's private icon, a bound list row, and a value
 * set in the date-time dialog.
 */
package com.garmeria.map.fragment;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.TestUtil;
import com.garmeria.datepicker2.DialogFragmentWindow;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Session;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.esupcommon.services.PushService;
import com.garmeria.map.R;
import com.garmeria.map.ZoomButtonsShadow;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live tracking and tracking history, from the map's tracking menu item, against the stub server and broker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
public class TrackingFragmentTest {
    /**
     * Topic prefix: every location's topic is this prefix, then the user id, "_" and the device,
     * as location() builds it, and markers() keys on that topic.
     */
    static final String TOPICS = "esup/Notifications/Locations/";
    /**
     * User ids that the stub server already holds locations for: REZAEI's "dev-rezaei" and
     * AHMADI's "dev-ahmadi" markers show up without any save in the test.
     */
    static final String REZAEI = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    static final String AHMADI = "9b2e4f10-3c5d-4e6f-8a7b-1c2d3e4f5a6b";
    static final String PUBLIC = "0f8fad5b-d9cb-469f-a165-70867728950e";

    /**
     * push stays null until pumpPush first meets a PushService intent, and that one instance then
     * serves every later command and the disconnect in tearDown.
     */
    Application app;
    MainActivity activity;
    MapFragment map;
    PushService push;

    @Before
    public void setUp() throws Exception {
        Session.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // paho's MqttService, bound for real (Robolectric binds no service by itself)
        MqttService mqtt = Robolectric.buildService(MqttService.class).create().get();
        // Any bindService call for MqttService then gets the binder of this real service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));
        activity = Session.start();
        Session.pick("mashhad");
        final View entry = activity.findViewById(com.garmeria.Criterion.R.id.map);
        // The map entry is clicked only once it is enabled, and idling afterwards runs the
        // fragment transaction so that findFragmentById can find the MapFragment.
        TestUtil.waitFor(() -> entry.isEnabled());
        entry.performClick();
        idle();
        map = (MapFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The client id is the same in every test: the next test's connection must not be taken over by this one. */
    @After
    public void tearDown() {
        // push is still null in a test that never opened tracking, such as the permission test,
        // and then there is nothing to disconnect.
        if (push != null)
            push.onStartCommand(new Intent().putExtra(PushService.COMMAND, PushService.COMMAND_DISCONNECT), 0, 2);
        idle();
    }

    /** Runs the PushService commands the app started on one service, as Android would. */
    void pumpPush() {
        // Drains every started-service intent: the ones for other services are dropped, and the
        // PushService ones run in the order they were started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (PushService.class.getName().equals(i.getComponent().getClassName())) {
                // The first PushService intent creates the service with that intent, and later
                // ones reuse it, the way Android keeps a single instance.
                if (push == null)
                    push = Robolectric.buildService(PushService.class, i).create().get();
                push.onStartCommand(i, 0, 1);
            }
    }

    TrackingFragment openTracking() throws Exception {
        map.toolbarMain.getMenu().performIdentifierAction(R.id.tracking, 0);
        shadowOf(Looper.getMainLooper()).idle();
        final TrackingFragment tracking = map.trackingFragment;
        // Pumping runs inside the wait because connecting can start further PushService commands.
        // The fragment is ready once its task is null, its locations are loaded and the broker is
        // connected.
        TestUtil.waitFor(() -> {
            pumpPush();
            return tracking.task == null && tracking.locations != null && tracking.isBrokerConnected;
        });
        return tracking;
    }

    /** A location as the tracking service stores it; without withUser the app looks its user up by user name. */
    static String location(String user, String userName, String device, long time, String domains, String app, boolean withUser) {
        // Lat and Lng are always 36.3 and 59.6, and domains is a comma-separated list such as
        // "1,2". For example, location(PUBLIC, "public", "live", …) gets the topic TOPICS + PUBLIC
        // + "_live".
        return "{\"Id\":\"" + UUID.randomUUID() + "\",\"Topic\":\"" + TOPICS + user + "_" + device + "\",\"CreationDateTime\":\"/Date("
                + time + ")/\",\"Lat\":36.3,\"Lng\":59.6,\"UserId\":\"" + user + "\",\"UserName\":\"" + userName
                + "\",\"DeviceId\":\"" + device + "\",\"AllowDomains\":\"" + domains + "\",\"Data\":{\"AppName\":\"" + app
                + "\",\"AppVersion\":\"1.0\"}" + (withUser ? ",\"User\":{\"GUID\":\"" + user + "\"}" : "") + "}";
    }

    static void save(String location) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.ROOT + "tracking/SaveLocation").openConnection();
        // Writing to the output stream makes HttpURLConnection send a POST, with the location
        // wrapped under a "location" key.
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"location\":" + location + "}").getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request, and the save must answer 200.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** The markers on the map by topic. */
    Map<String, Marker> markers() {
        Map<String, Marker> markers = new HashMap<>();
        // Each overlay in the tracking folder is a Marker whose related object is the JSON of its
        // TrackingLocation. If two markers share a topic, the later one replaces the earlier in
        // the map.
        for (Overlay o : map.trackingFolder.getItems()) {
            TrackingLocation l = GsonUtil.createGson().fromJson((String) ((Marker) o).getRelatedObject(), TrackingLocation.class);
            markers.put(l.getTopic(), (Marker) o);
        }
        return markers;
    }

    static Object icon(Marker marker) throws Exception {
        // mIcon is private in osmdroid's Marker, so it is read by reflection and compared with the
        // fragment's icon fields.
        Field f = Marker.class.getDeclaredField("mIcon");
        f.setAccessible(true);
        return f.get(marker);
    }

    @Test
    public void withoutTheTrackingPermissionTheMenuItemRefuses() {
        // A second MapFragment gets the activity's base arguments but an empty JSON permission
        // list, so the tracking menu item must refuse.
        MapFragment other = new MapFragment();
        Bundle args = activity.getBaseArguments();
        args.putString(BaseFragment.ARG_PERMISSIONS, "[]");
        other.setArguments(args);
        // commitNow creates the fragment's view at once, so its toolbar exists for the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, other).commitNow();
        other.toolbarMain.getMenu().performIdentifierAction(R.id.tracking, 0);
        idle();
        assertEquals("عدم دسترسی", ShadowToast.getTextOfLatestToast());
        // A refused menu item creates no tracking fragment.
        assertNull(other.trackingFragment);
    }

    @Test
    public void showsThePermittedFinalLocationsColouredByAgeAndMergesLiveOnes() throws Exception {
        // day is 86,400,000 ms. The four saves below are 1 s, 3 days and 30 days old, and the
        // fourth names domain "14".
        long now = System.currentTimeMillis(), day = 86400000L;
        save(location(AHMADI, "s.ahmadi", "today", now - 1000, "3", "Criterion", true));
        save(location(AHMADI, "s.ahmadi", "days", now - 3 * day, "3", "Criterion", true));
        save(location(AHMADI, "s.ahmadi", "month", now - 30 * day, "3", "Criterion", true));
        save(location(AHMADI, "s.ahmadi", "domain", now, "14", "Criterion", true));
        final TrackingFragment tracking = openTracking();
        // The moment loading ended, which the live saves below wait on.
        final long loaded = System.currentTimeMillis();

        Map<String, Marker> markers = markers();
        assertTrue(markers.containsKey(TOPICS + REZAEI + "_dev-rezaei"));
        // another app the user may not see, a domain outside the user's
        assertFalse(markers.containsKey(TOPICS + AHMADI + "_dev-ahmadi-2"));
        // The location in domain "14" is refused, while the same user's locations in domain "3"
        // are shown.
        assertFalse(markers.containsKey(TOPICS + AHMADI + "_domain"));
        // Marker icons follow age: 1 s old gets iconToday, 3 days gets iconThisWeek and 30 days
        // gets iconOlder.
        assertEquals(tracking.iconToday, icon(markers.get(TOPICS + AHMADI + "_today")));
        assertEquals(tracking.iconThisWeek, icon(markers.get(TOPICS + AHMADI + "_days")));
        assertEquals(tracking.iconOlder, icon(markers.get(TOPICS + AHMADI + "_month")));

        // live: a newer location of a known user, one the domain check refuses, and one of a user not yet listed
        final String newer = location(REZAEI, "a.rezaei", "dev-rezaei", now + 5000, "1,2", "Criterion", true);
        final String refused = location(AHMADI, "s.ahmadi", "live-domain", now, "20", "Criterion", true);
        final String unknown = location(PUBLIC, "public", "live", now, "", "Criterion", false);
        // An array, so the lambda can change the time of the last send.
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
            // Done once the unknown user's marker exists and the filtered list and the markers
            // agree in count.
            return markers().containsKey(TOPICS + PUBLIC + "_live") && tracking.locationsFiltered.size() == markers().size();
        });
        markers = markers();
        Marker live = markers.get(TOPICS + REZAEI + "_dev-rezaei");
        assertEquals(tracking.iconLive, icon(live));
        // The live marker carries the newer message's time, now + 5000, in place of the stored
        // one.
        assertEquals(now + 5000, GsonUtil.createGson().fromJson((String) live.getRelatedObject(), TrackingLocation.class).getCreationDateTime().getTime());
        assertFalse(markers.containsKey(TOPICS + AHMADI + "_live-domain"));
        // the unknown user was looked up by user name
        int index = -1;
        // The last user whose GUID is PUBLIC. If there is none, index stays -1 and get throws.
        for (int i = 0; i < tracking.users.size(); i++)
            if (PUBLIC.equals(String.valueOf(tracking.users.get(i).getGUID())))
                index = i;
        assertEquals("عمومی کاربر", tracking.users.get(index).getFullNameLastFirst());
        assertNotNull(tracking.indicator.getColorFilter());
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scrolling first makes the RecyclerView bind a view holder for the position. Otherwise
     * findViewHolderForAdapterPosition can return null.
     */
    static View row(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The date-time picker last shown, its date (child 1) or time (child 3) button pressed after setting the time. */
    void pick(FragmentManager manager, boolean date, int hour, int minute) {
        idle();
        // The last DialogFragmentWindow in the manager's list is taken. If there is none, getView
        // below throws.
        DialogFragmentWindow dialog = null;
        for (Fragment f : manager.getFragments())
            if (f instanceof DialogFragmentWindow)
                dialog = (DialogFragmentWindow) f;
        // Child 2 of the dialog's root holds the hour picker at index 0 and the minute picker at
        // index 1. Both are set before the button press reads them.
        ViewGroup root = (ViewGroup) dialog.getView();
        ((NumberPicker) ((ViewGroup) root.getChildAt(2)).getChildAt(0)).setValue(hour);
        ((NumberPicker) ((ViewGroup) root.getChildAt(2)).getChildAt(1)).setValue(minute);
        root.getChildAt(date ? 1 : 3).performClick();
        idle();
    }

    @Test
    public void theTabsFilterAndSortAndATappedLocationMovesTheMapToItsMarker() throws Exception {
        // A location saved just now, on top of the data the server already holds, so that every
        // filter has something to remove.
        save(location(AHMADI, "s.ahmadi", "no-job", System.currentTimeMillis(), "3", "Criterion", true));
        final TrackingFragment tracking = openTracking();
        ViewPager pager = tracking.getView().findViewById(R.id.pager);

        tracking.locationsFragment.sort.setSelection(1);
        idle();
        // With sort option 2 selected, the filtered list must run newest first: no entry is later
        // than the one before it.
        tracking.locationsFragment.sort.setSelection(2);
        idle();
        for (int i = 1; i < tracking.locationsFiltered.size(); i++)
            assertFalse(tracking.locationsFiltered.get(i).getCreationDateTime().after(tracking.locationsFiltered.get(i - 1).getCreationDateTime()));

        pager.setCurrentItem(1);
        idle();
        RecyclerView users = tracking.usersFragment.getView().findViewById(R.id.recycler);
        int rezaei = -1;
        for (int i = 0; i < tracking.users.size(); i++)
            if (REZAEI.equals(String.valueOf(tracking.users.get(i).getGUID())))
                rezaei = i;
        int all = tracking.locationsFiltered.size();
        // Tapping a user's row removes that user's locations, and a second tap brings back the
        // full count.
        row(users, rezaei).performClick();
        idle();
        assertTrue(tracking.locationsFiltered.size() < all);
        for (TrackingLocation l : tracking.locationsFiltered)
            assertFalse(REZAEI.equals(String.valueOf(l.getUserId())));
        row(users, rezaei).performClick();
        idle();
        assertEquals(all, tracking.locationsFiltered.size());

        // domains: none selected leaves only the locations that name no domain
        pager.setCurrentItem(2);
        idle();
        // The selection button switches off every domain, and a second press restores all
        // locations.
        tracking.domainsFragment.getView().findViewById(R.id.selection).performClick();
        idle();
        for (TrackingLocation l : tracking.locationsFiltered)
            assertTrue(l.getAllowDomainsList().isEmpty());
        tracking.domainsFragment.getView().findViewById(R.id.selection).performClick();
        idle();
        assertEquals(all, tracking.locationsFiltered.size());

        // time: from today 00:00 on (the picker opens on today)
        pager.setCurrentItem(3);
        idle();
        tracking.timeFragment.getView().findViewById(R.id.from).performClick();
        // The picker opens on today, so setting 0:00 and pressing the date button gives midnight,
        // which the Calendar below rebuilds.
        pick(tracking.timeFragment.getFragmentManager(), true, 0, 0);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        assertEquals(today.getTime(), tracking.timeFrom);
        for (TrackingLocation l : tracking.locationsFiltered)
            assertTrue(l.getCreationDateTime().after(today.getTime()));
        // a range set before the tab's view exists shows in it, and clearing "to" keeps "from"
        TrackingTimeFragment time = new TrackingTimeFragment();
        time.refresh(today.getTime(), null);
        activity.getSupportFragmentManager().beginTransaction().add(time, null).commitNow();
        time.getView().findViewById(R.id.to_clear).performClick();
        assertEquals(today.getTime(), time.from);
        // Clearing "from" on the tab removes the time filter, and the full count returns.
        tracking.timeFragment.getView().findViewById(R.id.from_clear).performClick();
        idle();
        assertEquals(all, tracking.locationsFiltered.size());

        pager.setCurrentItem(0);
        idle();
        // The last row of the list tab is tapped, and the selected location must match it.
        TrackingLocation target = tracking.locationsFiltered.get(all - 1);
        row((RecyclerView) tracking.locationsFragment.getView().findViewById(R.id.recycler), all - 1).performClick();
        // Three seconds of main-looper time let the map's move run, and computeScroll applies
        // where it ended. The centre must then be within 1e-3 of the target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        map.mapView.computeScroll();
        assertEquals(target.getLocationId(), tracking.locationSelected.getLocationId());
        assertEquals(target.getLat(), map.mapView.getMapCenter().getLatitude(), 1e-3);
        assertEquals(target.getLng(), map.mapView.getMapCenter().getLongitude(), 1e-3);
    }

    @Test
    public void historyListsAndDrawsTheWindowsPointsAndAnEmptyWindowShowsNone() throws Exception {
        TrackingFragment tracking = openTracking();
        // Finds AHMADI's "dev-ahmadi" location in the list. If it is absent, position stays -1.
        int position = -1;
        for (int i = 0; i < tracking.locationsFiltered.size(); i++)
            if ((TOPICS + AHMADI + "_dev-ahmadi").equals(tracking.locationsFiltered.get(i).getTopic()))
                position = i;
        // The row's history button opens the history fragment for that location.
        row((RecyclerView) tracking.locationsFragment.getView().findViewById(R.id.recycler), position).findViewById(R.id.history).performClick();
        idle();
        final TrackingHistoryFragment history = map.trackingHistoryFragment;
        final TextView count = history.getView().findViewById(R.id.count);
        TestUtil.waitFor(() -> "2".equals(count.getText().toString()));
        // the hour up to 06:15 UTC of 2026-12-16: the stored 06:00 and 06:15
        Polyline line = (Polyline) map.trackingHistoryFolder.getItems().get(0);
        assertEquals(2, line.getPoints().size());
        assertEquals(36.28, line.getPoints().get(0).getLatitude(), 1e-9);

        RecyclerView points = history.getView().findViewById(R.id.recycler);
        row(points, 1).performClick();
        idle();
        // Tapping point row 1 adds a marker at the end of markersFolder, at that point's
        // coordinates.
        Marker marked = (Marker) map.markersFolder.getItems().get(map.markersFolder.getItems().size() - 1);
        assertEquals(36.282, marked.getPosition().getLatitude(), 1e-9);
        assertEquals(59.595, marked.getPosition().getLongitude(), 1e-9);

        // "to" moved to 20 minutes before the first point: an empty window
        Calendar to = Calendar.getInstance();
        // 20 * 60000 is 1,200,000 ms, taken off the given instant.
        to.setTimeInMillis(1797400800000L - 20 * 60000);
        history.getView().findViewById(R.id.to).performClick();
        // date false presses the dialog's time button (child 3), changing only the hour and minute
        // of "to".
        pick(history.getFragmentManager(), false, to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE));
        assertEquals(to.getTimeInMillis(), history.to.getTime());
        TestUtil.waitFor(() -> "0".equals(count.getText().toString()));
        assertEquals(0, points.getAdapter().getItemCount());

        // a date picked in summer time keeps the clock time
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // The HH:mm of "to" is recorded before a new date is set, and must come out unchanged
            // afterwards.
            String time = new SimpleDateFormat("HH:mm", Locale.US).format(history.to);
            history.setDateTime("1405/4/10", null, false);
            assertEquals("2026-07-01 " + time, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(history.to));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
