/*
 * Robolectric tests of PanoActivity, started against the stub server with a longitude, a latitude
 * and an optional layer set. start() builds the intent with those extras and runs the activity
 * through setup. waitForTiles polls until the current panorama shows the given image with its
 * eight level-2 tiles. The tests check the point text and what gets drawn on the sphere texture,
 * the step to the next panorama through the forward hotspot, and the viewer ending with a toast
 * when there is no panorama.
 */
package com.garmeria.panorama;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmeria.Criterion.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

import static com.garmeria.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanoActivityTest {
    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * The arguments come longitude first. A null layerSet leaves the extra out.
     */
    static PanoActivity start(double lng, double lat, String layerSet) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoActivity.class)
                .putExtra(PanoActivity.EXTRA_LNG, lng).putExtra(PanoActivity.EXTRA_LAT, lat);
        if (layerSet != null) {
            intent.putExtra(PanoActivity.EXTRA_LAYER_SET, layerSet);
        }
        return Robolectric.buildActivity(PanoActivity.class, intent).setup().get();
    }

    /** Waits until the panorama of the given image has its preview and all 8 tiles of level 2 drawn. */
    static Panorama waitForTiles(final PanoActivity activity, final String imageId) throws Exception {
        // Both the image id and the tile count are checked, because current changes when the
        // viewer moves to another panorama.
        waitFor(() -> activity.current.data != null && imageId.equals(activity.current.data.imageId)
                && activity.current.zoomTilesReceived == 8);
        return activity.current;
    }

    @Test
    public void showsThePointThePreviewAndTheTilesOnTheSphere() throws Exception {
        PanoActivity activity = start(59.6062, 36.2972, "1392");
        // The point shows as longitude, latitude with six decimals.
        assertEquals("59.606200, 36.297200", ((TextView) activity.findViewById(R.id.pano_point)).getText().toString());
        Panorama pano = waitForTiles(activity, "m92-1");
        // Mashhad's tile server, reached through the bundled setting.pano.proxy
        assertEquals("http://127.0.0.1:8765/pano/city-b.example:8105/", pano.config.panoServer);
        assertEquals(Panorama.PREVIEW_WIDTH, pano.preview.getWidth());
        Bitmap sphere = pano.pano.getTexture(0).getImage().getBitmap();
        // The sphere's texture draws straight from the panorama's bitmap: the very same object.
        assertSame(pano.bitmap, sphere);
        // Robolectric records each draw on the canvas: the preview stretched over it, then tile x=1, y=1 of
        // level 2 in Rect(512, 512, 1024, 1024)
        String drawn = shadowOf(sphere).getDescription();
        assertTrue(drawn.contains("Bitmap scaled to 256 x 128 with filter true at (0,0) with height=1024 and width=2048"));
        assertTrue(drawn.contains("Bitmap at (512,512) with height=512 and width=512"));
        // The progress view is gone once the tiles are in.
        assertEquals(View.GONE, activity.findViewById(R.id.pano_progress).getVisibility());
    }

    @Test
    public void theForwardHotspotMovesToTheNextPanorama() throws Exception {
        PanoActivity activity = start(59.6062, 36.2972, null);
        Panorama first = waitForTiles(activity, "m92-1");
        // The tap below needs the forward hotspot to be loaded.
        waitFor(() -> first.hotspotF != null);
        View view = activity.findViewById(R.id.pano_view);
        // the forward hotspot sits at horizontal angle 0: the middle of the flat image
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at the centre of the view counts as a tap on the hotspot.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        Panorama next = waitForTiles(activity, "m92-2");
        // The panorama shown next is the instance already held in first.panoF, and first drops its
        // sphere.
        assertSame(first.panoF, next);
        assertEquals(null, first.pano);
        // Only the latitude changes, to that of the next panorama.
        assertEquals("59.606200, 36.297335", ((TextView) activity.findViewById(R.id.pano_point)).getText().toString());
    }

    @Test
    public void aPointWithoutPanoramaEndsTheViewerWithAMessage() throws Exception {
        // outside every city: no request is made
        PanoActivity outside = start(0, 0, null);
        // A point outside every city finishes the activity during setup.
        assertTrue(outside.isFinishing());
        assertEquals(outside.getString(R.string.pano_outside_cities), ShadowToast.getTextOfLatestToast());

        // inside Mashhad, far from any panorama of the year: the lookup answers nothing
        final PanoActivity none = start(59.50, 36.40, null);
        // The lookup answers later, so the test waits for the finish before reading the toast.
        waitFor(none::isFinishing);
        assertEquals(none.getString(R.string.pano_not_found), ShadowToast.getTextOfLatestToast());
    }
}
