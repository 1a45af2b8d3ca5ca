/*
 * Checks the map as opened with the mashhad config: its centre and zoom, the order of the tile
 * overlays, the layers drawer's tree with its active and clear filters, the case of a missing
 * profile, and tile-cache clearing. The @Before method opens a fresh map before every test, so
 * each test starts at the drawer's root with layers 10, 20 and 30 drawn. The helpers read the
 * LayersFragment adapter and the map's tileOverlaysFolder.
 */
package com.garmeria.map.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.garmeria.TestUtil;
import com.garmeria.map.CustomTilesOverlay;
import com.garmeria.map.R;
import com.garmeria.map.ZoomButtonsShadow;
import com.garmeria.map.contract.MapLayerNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The map after sign-in, its tiles, the layers drawer and the map profile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
public class MapFragmentTest {

    /**
     * Set before every test by openMap.
     */
    MapFragment map;
    /**
     * Usually the map's own drawer. clearAndActiveWaitForTheLists points it at a second fragment
     * so that shown() and row() read that one instead.
     */
    LayersFragment layers;

    @Before
    public void openMap() throws Exception {
        map = MapFeaturesTest.openMap("mashhad");
        layers = map.layersFragment;
    }

    /** Tile source names of the map's tile overlays, in drawing order. */
    List<String> overlays() {
        List<String> names = new ArrayList<>();
        for (Overlay overlay : map.tileOverlaysFolder.getItems())
            names.add(((CustomTilesOverlay) overlay).getTileProvider().getTileSource().name());
        return names;
    }

    List<String> names(int... layerIds) {
        List<String> names = new ArrayList<>();
        for (int id : layerIds)
            names.add("com_garmeria_Criterion_" + id);
        return names;
    }

    /** The ids of the nodes the layers list shows. */
    List<Integer> shown() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < layers.layersAdapter.getCount(); i++)
            ids.add(layers.layersAdapter.getItem(i).getId());
        return ids;
    }

    /**
     * Builds the row from the adapter, so it works for rows that are not laid out. It throws
     * AssertionError when the id is not shown.
     */
    View row(int id) {
        ListView list = layers.listViewLayers;
        for (int i = 0; i < layers.layersAdapter.getCount(); i++)
            if (layers.layersAdapter.getItem(i).getId() == id)
                return layers.layersAdapter.getView(i, null, list);
        throw new AssertionError("no row " + id);
    }

    void click(View view) {
        view.performClick();
        // Drains the main looper so the click's posted work has run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] get(String url) throws Exception {
        // Reads the whole response body into memory; try-with-resources closes the stream even
        // when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void opensWithTheProfilesLayersZoomAndCentre() throws Exception {
        assertEquals(36.2972, map.mapView.getMapCenter().getLatitude(), 1e-3);
        assertEquals(59.6062, map.mapView.getMapCenter().getLongitude(), 1e-3);
        // the base map is drawn first, then the layers
        assertEquals(names(10, 20, 30), overlays());
        // the root: groups holding a layer shared with the user or its group, then "other" and "base maps"
        assertEquals(Arrays.asList(1, 4, -1, -2), shown());
        // mapLayers holds all seven layers of the profile, while only 10, 20 and 30 are drawn at
        // start.
        assertEquals(Arrays.asList(10, 11, 20, 21, 30, 40, 50), layerIds());

        // Item 1 is layer 20's overlay, following the 10, 20, 30 drawing order.
        OnlineTileSourceBase source = (OnlineTileSourceBase)
                ((CustomTilesOverlay) map.tileOverlaysFolder.getItems().get(1)).getTileProvider().getTileSource();
        // Two neighbouring tiles at zoom 14 must both be non-empty and must differ, which shows
        // the URL really carries the tile's x.
        byte[] tile = get(source.getTileURLString(new MapTile(14, 10904, 6439)));
        assertNotEquals(0, tile.length);
        assertFalse(Arrays.equals(tile, get(source.getTileURLString(new MapTile(14, 10905, 6439)))));
    }

    List<Integer> layerIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < layers.mapLayers.size(); i++)
            ids.add(layers.mapLayers.get(i).getID());
        return ids;
    }

    @Test
    public void withoutAProfileTheConfigsViewAndNoLayers() {
        // A null profile brings a toast, zoom 12, a centre near longitude 59.6067 and no tile
        // overlays.
        map.onProfileLoaded(null);
        assertEquals("خطا در دریافت پروفایل کاربر", ShadowToast.getTextOfLatestToast());
        assertEquals(12, map.mapView.getZoomLevel());
        assertEquals(59.6067, map.mapView.getMapCenter().getLongitude(), 1e-3);
        assertEquals(names(), overlays());
    }

    @Test
    public void drillDownToggleAndBack() {
        View back = layers.getView().findViewById(R.id.back);
        click(row(1));
        assertEquals(Arrays.asList(2, 3), shown());
        click(row(2));
        assertEquals(" / تاسیسات شهری / آب", layers.path.getText().toString());
        assertEquals(Arrays.asList(20, 21), shown());

        // Checking layer 21 appends its overlay after the ones already drawn. Unchecking 20
        // removes only that overlay and keeps the others in order.
        click(row(21).findViewById(R.id.check));
        assertEquals(names(10, 20, 30, 21), overlays());
        click(row(20).findViewById(R.id.check));
        assertEquals(names(10, 30, 21), overlays());

        click(back);
        assertEquals(Arrays.asList(2, 3), shown());
        click(back);
        assertEquals(Arrays.asList(1, 4, -1, -2), shown());
        // Back at the root is a no-op, and the root rows stay as they were.
        click(back);
        assertEquals(Arrays.asList(1, 4, -1, -2), shown());
        // The -1 group holds layer 50.
        click(row(-1));
        assertEquals(Arrays.asList(50), shown());
    }

    @Test
    public void activeOnlyShowsTheSelectedLayersAndClearDeselectsAll() {
        // With active on, the root keeps only groups that contain a drawn layer. Group 4, which
        // holds layer 40, drops out.
        click(layers.getView().findViewById(R.id.active));
        assertEquals(Arrays.asList(1, -1, -2), shown());
        click(row(-2));
        assertEquals(Arrays.asList(10), shown());
        click(layers.getView().findViewById(R.id.active));
        // Turning active off inside the base-map group shows layer 11 as well as the drawn layer
        // 10.
        assertEquals(Arrays.asList(10, 11), shown());

        // Clear removes every tile overlay, and the loop checks that each node is deselected.
        click(layers.getView().findViewById(R.id.clear));
        assertEquals(names(), overlays());
        for (MapLayerNode node : layers.mapNodes.values())
            assertFalse(node.getTitle(), node.getSelected());
    }

    @Test
    public void clearAndActiveWaitForTheLists() throws Exception {
        // A second drawer is built with the same arguments and added with commitNow, so its view
        // exists at once. Clear and active are clicked before its lists load; the final list of
        // only -1 and -2 shows both clicks took effect once the lists arrived.
        final LayersFragment early = new LayersFragment();
        early.setArguments(layers.getArguments());
        map.getChildFragmentManager().beginTransaction().add(early, "early").commitNow();
        early.getView().findViewById(R.id.clear).performClick();
        early.getView().findViewById(R.id.active).performClick();
        TestUtil.waitFor(() -> early.mapLayers != null);
        layers = early;
        assertEquals(Arrays.asList(-1, -2), shown());
    }

    @Test
    public void clearCacheDropsTheLayersStoredTiles() throws Exception {
        // The provider and SQL tile writer of layer 20's overlay. The source name is the key that
        // stored rows are counted under.
        final MapTileProviderBase provider = ((CustomTilesOverlay) map.tileOverlaysFolder.getItems().get(1)).getTileProvider();
        final SqlTileWriter writer = (SqlTileWriter) provider.getTileWriter();
        final String name = provider.getTileSource().name();
        // drawing the map asks for the tiles it shows, which are downloaded and stored
        map.mapView.draw(new Canvas(Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        // Waiting for an empty queue as well as stored rows keeps a download still in flight from
        // writing a row after the cache is cleared.
        TestUtil.waitFor(() -> writer.getRowCount(name) > 0 && provider.getQueueSize() == 0);

        // Drills into group 1 and then group 2 to reach layer 20's row.
        click(row(1));
        click(row(2));
        click(row(20).findViewById(R.id.clear_cache));
        assertEquals(0, writer.getRowCount(name));
    }
}
