package com.garmeria.panorama;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.TestUtil;
import com.garmeria.esupcommon.Session;
import com.garmeria.map.ZoomButtonsShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * M5 from the map: a long press puts a marker, its point info's panorama button opens the viewer on the point, and
 * a year chosen in the viewer comes back to the map, which reopens the viewer on that layer set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
public class MapPanoButtonTest {
    @Test
    public void theMapsPanoramaButtonOpensTheViewerOnThePoint() throws Exception {
        StubServer.ensureStarted();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Session.newProcess();
        MainActivity activity = Session.start();
        Session.pick("mashhad");
        View entry = activity.findViewById(com.garmeria.Criterion.R.id.map);
        TestUtil.waitFor(entry::isEnabled);
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment map = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        MapView mapView = map.getView().findViewById(com.garmeria.map.R.id.map_view);
        TestUtil.waitFor(() -> mapView.getZoomLevel() == 14);

        // long press in the middle of the map, then tap the marker it puts there
        MotionEvent middle = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0);
        Marker marker = null;
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof MapEventsOverlay) {
                overlay.onLongPress(middle, mapView);
            }
        }
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof FolderOverlay && !((FolderOverlay) overlay).getItems().isEmpty()
                    && ((FolderOverlay) overlay).getItems().get(0) instanceof Marker) {
                marker = (Marker) ((FolderOverlay) overlay).getItems().get(0);
            }
        }
        assertNotNull(marker);
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        // the marker's icon stands on the point
        marker.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                mapView.getWidth() / 2f, mapView.getHeight() / 2f - 4, 0), mapView);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(com.garmeria.map.R.id.pano).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(PanoActivity.class.getName(), intent.getComponent().getClassName());
        double lng = intent.getDoubleExtra(PanoActivity.EXTRA_LNG, 0);
        double lat = intent.getDoubleExtra(PanoActivity.EXTRA_LAT, 0);
        assertEquals(marker.getPosition().getLongitude(), lng, 1e-9);
        assertEquals(marker.getPosition().getLatitude(), lat, 1e-9);

        PanoActivity pano = Robolectric.buildActivity(PanoActivity.class, intent).setup().get();
        // the panorama nearest the point, whose position the viewer then shows
        PanoActivityTest.waitForTiles(pano, "m92-1");
        assertEquals("59.606200, 36.297200", ((TextView) pano.findViewById(com.garmeria.Criterion.R.id.pano_point)).getText().toString());

        // another year goes back to the map, which opens the viewer again on that layer set
        LinearLayout years = pano.findViewById(com.garmeria.Criterion.R.id.pano_years);
        assertEquals(3, years.getChildCount());
        assertFalse(years.getChildAt(2).isEnabled());
        Button y1391 = (Button) years.getChildAt(1);
        assertEquals("1391", y1391.getText().toString());
        y1391.performClick();
        assertTrue(pano.isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(pano).getResultCode(), shadowOf(pano).getResultIntent());
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("1391", again.getStringExtra(PanoActivity.EXTRA_LAYER_SET));
        assertEquals(36.2972, again.getDoubleExtra(PanoActivity.EXTRA_LAT, 0), 1e-9);
        PanoActivity pano1391 = Robolectric.buildActivity(PanoActivity.class, again).setup().get();
        TestUtil.waitFor(() -> pano1391.current.data != null);
        assertEquals("m91-1", pano1391.current.data.imageId);
    }
}
