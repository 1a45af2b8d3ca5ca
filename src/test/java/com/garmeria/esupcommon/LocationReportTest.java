/*
 * Signs in with the launcher after granting fine location, and finds the LocationService start
 * that the sign-in queued. It then runs that service and feeds it one GPS fix through the shadow
 * LocationManager. The test polls the tracking service until the fix appears under the signed-in
 * user's client topic, and checks its fields. Finally, any LocationService broadcasts must carry
 * the app's own package, and destroying the service must leave no location listeners.
 */
package com.garmeria.esupcommon;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.TestUtil;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.services.LocationService;
import com.garmeria.map.fragment.TrackingFragment;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.GetFinalLocationsInTopicTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With setting.tracking.send.location "true" the launcher starts LocationService and saves each fix. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

    @Test
    public void eachFixAfterSignInIsSavedAsTheSignedInUsersLocation() throws Exception {
        Session.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Session.start();
        Session.pick("mashhad-test");
        final Session.SessionFragment session = Session.signedIn(activity);

        // Robolectric only records started services, so this drains the queue and keeps the last
        // LocationService intent.
        Intent started = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (LocationService.class.getName().equals(i.getComponent().getClassName()))
                started = i;
        assertNotNull("LocationService started", started);
        // The service is run with the launcher's own intent, then startCommand(flags 0, startId 1)
        // is called on it.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.3111);
        fix.setLongitude(59.5222);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the shadow
        // LocationManager.
        shadowOf(lm).simulateLocation(fix);

        // the tracking service now holds it as the user's newest location, under the user's client topic
        final String topic = TrackingFragment.getTopicTrackingClient(app, session.user());
        final TrackingLocation[] saved = {null};
        // Each outer poll runs one GetFinalLocationsInTopicTask, and the inner waitFor waits for
        // its onComplete. If the save has not happened yet, the outer wait simply starts another
        // round until its 20 s run out.
        TestUtil.waitFor(() -> {
            final boolean[] done = {false};
            new GetFinalLocationsInTopicTask(session.cookie(), session.user(), session.permissions(),
                    new BaseAsyncTask.Callbacks<List<TrackingLocation>>() {
                        @Override
                        public void onComplete(List<TrackingLocation> result, int total) {
                            for (TrackingLocation l : result)
                                if (topic.equals(l.getTopic()))
                                    saved[0] = l;
                            done[0] = true;
                        }
                    }).execute();
            TestUtil.waitFor(() -> done[0]);
            return saved[0] != null;
        });
        // A tolerance of 1e-9 allows for rounding on the way through the service while still
        // telling the coordinates apart.
        assertEquals(36.3111, saved[0].getLat(), 1e-9);
        assertEquals(59.5222, saved[0].getLng(), 1e-9);
        // The saved creation time is the fix's own time, not the moment of the save.
        assertEquals(fix.getTime(), saved[0].getCreationDateTime().getTime());
        assertEquals(session.user(), saved[0].getUser());
        assertEquals("public", saved[0].getUserName());
        assertEquals("Criterion", saved[0].getData().getAppName());
        // The client topic is this fixed prefix followed by the saved TopicId.
        assertEquals(topic, "esup-test/Notifications/Locations/" + saved[0].getTopicId());

        // the fix went to this app's receivers alone, and a stopped service asks for no more fixes
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (LocationService.ACTION.equals(sent.getAction()))
                assertEquals(app.getPackageName(), sent.getPackage());
        service.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
