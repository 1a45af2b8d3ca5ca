package com.garmeria.panorama;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garmeria.TestUtil;
import com.garmeria.map.ZoomButtonsShadow;
import com.garmeria.map.fragment.MapFeaturesTest;
import com.garmeria.map.fragment.MapFragment;
import com.garmeria.map.fragment.MapPointsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The panorama viewer from the map: opened by the point info's panorama button, and a year chosen in it comes back to
 * the map, which reopens the viewer on that layer set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
public class MapPanoButtonTest {
    @Test
    public void aYearChosenInTheViewerReopensItOnThatLayerSet() throws Exception {
        MapFragment map = MapFeaturesTest.openMap("mashhad");
        MapPointsTest.pointInfo(map, new GeoPoint(36.2972, 59.6062)).getView().findViewById(com.garmeria.map.R.id.pano).performClick();
        Intent intent = shadowOf(map.getActivity()).getNextStartedActivityForResult().intent;
        PanoActivity pano = Robolectric.buildActivity(PanoActivity.class, intent).setup().get();
        PanoActivityTest.waitForTiles(pano, "m92-1");

        // another year goes back to the map, which opens the viewer again on that layer set
        LinearLayout years = pano.findViewById(com.garmeria.Criterion.R.id.pano_years);
        assertEquals(3, years.getChildCount());
        assertFalse(years.getChildAt(2).isEnabled());
        Button y1391 = (Button) years.getChildAt(1);
        assertEquals("1391", y1391.getText().toString());
        y1391.performClick();
        assertTrue(pano.isFinishing());
        shadowOf(map.getActivity()).receiveResult(intent, shadowOf(pano).getResultCode(), shadowOf(pano).getResultIntent());
        Intent again = shadowOf(map.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals("1391", again.getStringExtra(PanoActivity.EXTRA_LAYER_SET));
        assertEquals(36.2972, again.getDoubleExtra(PanoActivity.EXTRA_LAT, 0), 1e-9);
        PanoActivity pano1391 = Robolectric.buildActivity(PanoActivity.class, again).setup().get();
        TestUtil.waitFor(() -> pano1391.current.data != null);
        assertEquals("m91-1", pano1391.current.data.imageId);
    }
}
