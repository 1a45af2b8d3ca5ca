/*
 * Checks MapActivity under Robolectric: setup grants storage and location permissions and loads
 * the "mashhad" config, so tile hosts resolve to the stub server. The first test starts the
 * activity from lat, lng and zoom extras. It then checks base-map tile URLs, adds and removes a
 * marker and a custom tile overlay, recentres the map and measures one distance. Separate tests
 * cover point-in-polygon checks and the activity closing when location permission is refused.
 */
package com.garmeria.map;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garmeria.TestUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.map.providers.GenericTileSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MapActivity started with its extras shows its map, and its marker, overlay and centre calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
public class MapActivityTest {

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions must be granted before the activity starts, or it asks for them and
        // builds no map.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        final boolean[] loaded = {false};
        EsupFactory.getConfig(app, "mashhad", new EsupFactory.GetConfigCallback() {
            @Override
            public void onComplete() {
                loaded[0] = true;
            }
        }, true);
        // The config loads asynchronously; the one-element array lets the callback set a flag that
        // the lambda can poll.
        TestUtil.waitFor(() -> loaded[0]);
    }

    static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the GET request and reads only the status line, so any reachable
        // tile URL returns 200.
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    @Test
    public void showsTheMapOfItsExtrasAndWorksItsOverlays() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra(MapActivity.EXTRA_LAT, 36.2972).putExtra(MapActivity.EXTRA_LNG, 59.6062)
                .putExtra(MapActivity.EXTRA_ZOOM, 15);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // Runs work the activity posted to the main looper, such as map setup, before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(15, activity.mapView.getZoomLevel());
        assertEquals(36.2972, activity.mapView.getMapCenter().getLatitude(), 1e-3);
        assertEquals(59.6062, activity.mapView.getMapCenter().getLongitude(), 1e-3);
        // the Google base map comes from the tile host setting, here the stub
        String url = ((OnlineTileSourceBase) activity.mapView.getTileProvider().getTileSource())
                .getTileURLString(new MapTile(15, 21806, 12879));
        assertTrue(url, url.startsWith(StubServer.ROOT));
        assertEquals(200, status(url));

        // Arguments are longitude then latitude: 59.61, 36.30 gives a marker at latitude 36.30.
        Marker marker = activity.addMarker(59.61, 36.30);
        assertEquals(36.30, marker.getPosition().getLatitude(), 1e-9);
        assertTrue(activity.mapView.getOverlays().contains(marker));
        activity.removeMarker(marker);
        assertFalse(activity.mapView.getOverlays().contains(marker));

        GenericTileSource source = new GenericTileSource("layer20", 10, 20,
                StubServer.ROOT + "map/tile?layer={LayerId}&x={x}&y={y}&z={z}", 20);
        TilesOverlay overlay = activity.addSqlOverlay(source);
        assertTrue(overlay instanceof CustomTilesOverlay);
        assertEquals(source, ((CustomTilesOverlay) overlay).getTileProvider().getTileSource());
        assertEquals(200, status(source.getTileURLString(new MapTile(15, 21806, 12879))));
        activity.removeOverlay(overlay);
        assertFalse(activity.mapView.getOverlays().contains(overlay));

        // Unlike addMarker, the array is latitude first: 36.31 ends up as the centre's latitude.
        activity.setCenter(new double[]{36.31, 59.62});
        // osmdroid 5.6 scrolls there while the map draws
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Forces the scroller's last step, so the centre has reached its target when it is read.
        activity.mapView.computeScroll();
        assertEquals(36.31, activity.mapView.getMapCenter().getLatitude(), 1e-3);
        assertEquals(59.62, activity.mapView.getMapCenter().getLongitude(), 1e-3);

        // about 1.1 km along the meridian
        assertEquals(1112, MapActivity.getDistance(new double[]{36.30, 59.60}, new double[]{36.31, 59.60}), 2);
    }

    @Test
    public void pointInsideAPolygonWithAHoleOrInAPartOfItsZoneClip() {
        // The outer ring spans 59.5–59.7°E and 36.2–36.4°N, with a hole over 59.55–59.65°E and
        // 36.25–36.35°N; WKT lists longitude first.
        String holed = "POLYGON((59.5 36.2, 59.7 36.2, 59.7 36.4, 59.5 36.4, 59.5 36.2), (59.55 36.25, 59.65 36.25, 59.65 36.35, 59.55 36.35, 59.55 36.25))";
        // The point array is latitude first; 36.22 lies south of the hole but inside the outer
        // ring, so it counts as inside.
        assertTrue(Utils.isPointInsidePolygon(holed, 0, new double[]{36.22, 59.6}));
        // 36.3, 59.6 falls in the hole, so it counts as outside.
        assertFalse(Utils.isPointInsidePolygon(holed, 0, new double[]{36.3, 59.6}));
        // east of 60°E the C shape's two arms are two parts
        String c = "POLYGON((59.8 36.2, 60.2 36.2, 60.2 36.25, 59.9 36.25, 59.9 36.35, 60.2 36.35, 60.2 36.4, 59.8 36.4, 59.8 36.2))";
        // 60.1°E, 36.22°N lies in the lower arm of the C.
        assertTrue(Utils.isPointInsidePolygon(c, 0, new double[]{36.22, 60.1}));
    }

    @Test
    public void withoutPermissionsAsksAndClosesWhenRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // With location refused, the activity builds no map and leaves mapView null.
        assertEquals(null, activity.mapView);
        // Empty result arrays for request code 1 count as a refusal, so the activity finishes.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }
}
