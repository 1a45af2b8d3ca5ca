/*
 * Drives the map module from sign-in onward under Robolectric, covering the features table,
 * identify, drawing, the GPS vertex, the buffer and refused saves. Each test first sets the map
 * field through openMap, which signs in against StubServer, opens the launcher's map entry and can
 * deliver a GPS fix. The helpers that follow drill through the layers drawer, press edit-toolbar
 * items and read the table, and each UI action is followed by idle() so posted main-thread work
 * has run before the next step. The static helpers are also called from MapFragmentTest and
 * MapPointsTest.
 */
package com.garmeria.map.fragment;

import android.Manifest;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.TestUtil;
import com.garmeria.esupcommon.Session;
import com.garmeria.esupcommon.contracts.CI;
import com.garmeria.esupcommon.contracts.Enum;
import com.garmeria.map.R;
import com.garmeria.map.ZoomButtonsShadow;
import com.garmeria.map.contract.MapLayerNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feature table and identify, and drawing and saving a feature, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
public class MapFeaturesTest {

    /**
     * The fragment under test. layerAction, table, draw and drawAndSave all read it, so a test
     * must assign it from openMap before calling any of them.
     */
    MapFragment map;

    /** The launcher's map entry after sign-in with the given server config, with a GPS fix at 36.2972, 59.6062. */
    public static MapFragment openMap(String config) throws Exception {
        // Delegates with withFix true, so callers get a map that has already received the
        // simulated location.
        return openMap(config, true);
    }

    /**
     * With withFix false the map is returned before any location is simulated, which lets a test
     * check editing with no fix at all.
     */
    public static MapFragment openMap(String config, boolean withFix) throws Exception {
        StubServer.ensureStarted();
        // Both permissions are granted before the session starts, so the map runs with storage and
        // fine-location access already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Session.newProcess();
        final MainActivity activity = Session.start();
        Session.pick(config);
        final View entry = activity.findViewById(com.garmeria.Criterion.R.id.map);
        // TestUtil.waitFor polls until the map entry turns enabled after the picked config loads,
        // and only then is the entry clicked.
        TestUtil.waitFor(() -> entry.isEnabled());
        entry.performClick();
        // Drains the main looper so the fragment transaction started by the click has run before
        // findFragmentById looks in android.R.id.content.
        idle();
        final MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Waiting for zoom 14 rather than only for the drawer means the profile has been applied.
        // Without a profile the map stays at zoom 12, as withoutAProfileTheConfigsViewAndNoLayers
        // shows.
        TestUtil.waitFor(() -> map.layersFragment != null && map.mapView.getZoomLevel() == 14);
        if (!withFix)
            return map;
        // These coordinates come back later in assertions: as the map centre, the GPS vertex, the
        // buffer's centre and the routing start.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.2972);
        fix.setLongitude(59.6062);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered through the shadow LocationManager, and idle() then runs whatever
        // the map posted in response.
        shadowOf((LocationManager) activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        return map;
    }

    static void idle() {
        // Runs every task queued on the main looper. Without it, work posted by clicks and menu
        // actions might not have run when the next assertion reads the state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void menu(android.support.v7.widget.Toolbar toolbar, int id) {
        // Fires the menu item's action as if it had been tapped, passing no flags.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Taps an action (R.id.options, R.id.edit) on a layer's row in the layers drawer, after the given groups. */
    void layerAction(int layer, int action, int... groups) {
        // Each group id is tapped in order to drill down from the root. For example,
        // layerAction(21, R.id.options, 1, 2) taps group 1, then group 2, then the options button
        // on row 21.
        LayersFragment layers = map.layersFragment;
        for (int group : groups)
            click(row(layers, group));
        click(row(layers, layer).findViewById(action));
        // Presses back until currentNode is null, which returns the drawer to the root. The next
        // layerAction expects this, because its first group tap looks for the row among the root's
        // rows.
        while (layers.currentNode != null)
            click(layers.getView().findViewById(R.id.back));
    }

    /**
     * Builds a fresh row view from the adapter instead of finding a laid-out child, so the row
     * need not be on screen. It throws AssertionError when no current row has the id.
     */
    static View row(LayersFragment layers, int id) {
        for (int i = 0; i < layers.layersAdapter.getCount(); i++)
            if (layers.layersAdapter.getItem(i).getId() == id)
                return layers.layersAdapter.getView(i, null, layers.listViewLayers);
        throw new AssertionError("no row " + id);
    }

    /**
     * Searches depth-first: the view itself is returned if it matches, otherwise the first match
     * among its children in index order, and null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Waits until the options dialog holds its first fragment, no extended-property request is
     * running and page is above zero, meaning at least one page has loaded. The casts assume that
     * fragment is a FeaturesFragment.
     */
    FeaturesFragment table() throws Exception {
        TestUtil.waitFor(() -> map.layerOptionsDialog != null && !map.layerOptionsDialog.fragments.isEmpty()
                && ((FeaturesFragment) map.layerOptionsDialog.fragments.get(0)).getExtendedPropTask == null
                && ((FeaturesFragment) map.layerOptionsDialog.fragments.get(0)).page > 0);
        return (FeaturesFragment) map.layerOptionsDialog.fragments.get(0);
    }

    /** The texts of the Name cells of the table's rows. */
    static List<String> names(FeaturesFragment table) {
        List<String> names = new ArrayList<>();
        // One holder, parented to the grid's RecyclerView, is rebound for every position. This way
        // every adapter item is read, not just the rows that are laid out.
        RecyclerView.ViewHolder holder = table.adapter.createViewHolder(find(table.grid, RecyclerView.class), 0);
        for (int i = 0; i < table.adapter.getItemCount(); i++) {
            table.adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewWithTag("Name")).getText().toString());
        }
        return names;
    }

    /**
     * Chooses the geometry type from the edit toolbar, then feeds each point to onLocationSelected
     * as a tap on the map would.
     */
    void draw(int type, GeoPoint... points) {
        menu(map.toolbarEdit, type);
        for (GeoPoint point : points)
            map.onLocationSelected(point);
    }

    /**
     * Returns corners in the order SW, SE, NE, NW. The arguments are (lng, lat) while GeoPoint
     * takes (lat, lng). For example, square(59.605, 36.305, 0.01) spans latitudes 36.295 to 36.315
     * and longitudes 59.595 to 59.615.
     */
    static GeoPoint[] square(double lng, double lat, double d) {
        return new GeoPoint[]{new GeoPoint(lat - d, lng - d), new GeoPoint(lat - d, lng + d),
                new GeoPoint(lat + d, lng + d), new GeoPoint(lat + d, lng - d)};
    }

    @Test
    public void tablePagesOnScrollShowsLookupsAndARowOnTheMap() throws Exception {
        map = openMap("mashhad");
        layerAction(21, R.id.options, 1, 2);
        final FeaturesFragment table = table();
        assertEquals("21 شیرهای آتش نشانی", table.layer.getText().toString());
        // The first page holds 20 rows. A total of at least 25 guarantees a second page for the
        // scroll step below.
        assertEquals(20, table.adapter.getItemCount());
        assertEquals("20", table.count.getText().toString());
        int total = Integer.parseInt(table.total.getText().toString());
        assertTrue(total >= 25);
        assertEquals("شیر 1", names(table).get(0));
        // the grid, wider than the dialog, opens at its right edge
        idle();
        // getChildAt(0) is the grid's content. A scrollX equal to the width difference means it
        // sits at the right edge: content 1500 wide in a 1000-wide grid gives scrollX 500.
        assertTrue(table.grid.getChildAt(0).getWidth() > table.grid.getWidth());
        assertEquals(table.grid.getChildAt(0).getWidth() - table.grid.getWidth(), table.grid.getScrollX());

        // the enum and CI columns show the looked-up titles of the row's ids
        final RecyclerView.ViewHolder holder = table.adapter.createViewHolder(find(table.grid, RecyclerView.class), 0);
        table.adapter.bindViewHolder(holder, 1);
        // The first bind starts loading both spinners' lists. The second bind, once both adapters
        // exist, lets the row's ids be selected in the loaded lists.
        TestUtil.waitFor(() -> ((Spinner) holder.itemView.findViewWithTag("CI_UsingGroup")).getAdapter() != null
                && ((Spinner) holder.itemView.findViewWithTag("EumUsingType")).getAdapter() != null);
        table.adapter.bindViewHolder(holder, 1);
        assertEquals(2, ((Enum) ((Spinner) holder.itemView.findViewWithTag("EumUsingType")).getSelectedItem()).getId());
        assertEquals(20, ((CI) ((Spinner) holder.itemView.findViewWithTag("CI_UsingGroup")).getSelectedItem()).getId());

        // a failed page request is asked for again at the next end of the list
        String[] wkt = table.wktList;
        // Nulling wktList for a single loadNextPage call makes that page request fail. It is
        // restored before scrolling so that the retry at the end of the list can succeed.
        table.wktList = null;
        table.loadNextPage();
        TestUtil.waitFor(() -> table.getExtendedPropTask == null);
        table.wktList = wkt;

        // scrolling to the end loads the second page
        RecyclerView list = find(table.grid, RecyclerView.class);
        // Scrolling to the last loaded row and then 100 pixels further reaches the end of the
        // list, which asks for the next page.
        list.scrollToPosition(19);
        list.scrollBy(0, 100);
        // Waits until the adapter holds all total rows and no request is running, so the row at
        // index 20 is the first row of the second page.
        TestUtil.waitFor(() -> table.adapter.getItemCount() == total && table.getExtendedPropTask == null);
        assertEquals(String.valueOf(total), table.count.getText().toString());
        assertEquals("شیر 21", names(table).get(20));

        // a tapped row hides the dialog and draws the feature; back brings the dialog again
        table.adapter.bindViewHolder(holder, 6);
        list.scrollToPosition(6);
        idle();
        click(list.findViewHolderForAdapterPosition(6).itemView);
        assertFalse(map.layerOptionsDialog.getDialog().isShowing());
        // The first item of featuresFolder is the tapped row's feature. It is a point at 59.61,
        // 36.31, the same position the search test asserts for its seventh hit.
        Marker marker = (Marker) map.featuresFolder.getItems().get(0);
        assertEquals(59.61, marker.getPosition().getLongitude(), 1e-6);
        assertEquals(36.31, marker.getPosition().getLatitude(), 1e-6);
        click(map.buttonBack);
        assertTrue(map.layerOptionsDialog.getDialog().isShowing());
    }

    @Test
    public void identifyListsTheFeaturesInsideTheDrawnPolygon() throws Exception {
        map = openMap("mashhad-test"); // its setting.map.use.layer.id puts the layer in the where clause
        layerAction(21, R.id.edit, 1, 2);
        TestUtil.waitFor(() -> map.toolbarEdit.getVisibility() == View.VISIBLE);
        // Draws a square of half-side 0.01 degrees around 36.305, 59.605 on layer 21.
        draw(R.id.polygon, square(59.605, 36.305, 0.01));
        menu(map.toolbarEdit, R.id.identify);
        FeaturesFragment table = table();
        assertEquals("4", table.total.getText().toString());
        // The four features inside the square are listed in this order, and the table's total
        // agrees at 4.
        assertEquals(List.of("شیر 1", "شیر 2", "شیر 6", "شیر 7"), names(table));
    }

    /** Draws on a layer, saves through the form and finds the feature by identify in that layer's table. */
    void drawAndSave(int layer, int type, String name, GeoPoint... points) throws Exception {
        // Nodes without a layer, such as groups, are skipped. If several nodes match, the last one
        // wins; if none matches, null reaches startEditing.
        MapLayerNode node = null;
        for (MapLayerNode n : map.layersFragment.mapNodes.values())
            if (n.getLayer() != null && n.getId() == layer)
                node = n;
        // Editing starts directly on the node, so no drill-down path through the drawer is needed.
        map.startEditing(node);
        TestUtil.waitFor(() -> map.toolbarEdit.getVisibility() == View.VISIBLE);
        draw(type, points);
        menu(map.toolbarEdit, R.id.save);
        // Saving opens a dialog fragment tagged AddFeature, whose first fragment is the attribute
        // form. The name goes into that form's first input.
        final MapDialogFragment dialog = (MapDialogFragment) map.getChildFragmentManager().findFragmentByTag("AddFeature");
        AddFeatureFragment form = (AddFeatureFragment) dialog.fragments.get(0);
        form.inputs.get(0).setText(name);
        click(form.getView().findViewById(R.id.save));
        // The AddFeature fragment disappears once the save has completed, which is the signal to
        // go on.
        TestUtil.waitFor(() -> map.getChildFragmentManager().findFragmentByTag("AddFeature") == null);

        // Checks the save by identify. For a first point at 36.45, 59.70, the square covers
        // latitudes 36.449 to 36.451 and longitudes 59.699 to 59.701, and the table must list only
        // the new name.
        GeoPoint p = points[0];
        menu(map.toolbarEdit, R.id.end);
        draw(R.id.polygon, square(p.getLongitude(), p.getLatitude(), 0.001));
        menu(map.toolbarEdit, R.id.identify);
        assertEquals(List.of(name), names(table()));
        // The table is dismissed so that the next drawAndSave begins without an options dialog
        // open.
        map.layerOptionsDialog.dismiss();
        idle();
    }

    @Test
    public void drawsAndSavesEachGeometryType() throws Exception {
        map = openMap("mashhad");
        // All three features sit at latitude 36.45, at longitudes 59.70, 59.71 and 59.73. These
        // are more than the 0.002-degree width of an identify square apart, so each square catches
        // one new feature.
        drawAndSave(21, R.id.point, "شیر جدید", new GeoPoint(36.45, 59.70));
        drawAndSave(20, R.id.line, "لوله جدید", new GeoPoint(36.45, 59.71), new GeoPoint(36.46, 59.72));
        drawAndSave(40, R.id.polygon, "معبر جدید", square(59.73, 36.45, 0.0005));
    }

    @Test
    public void gpsVertexBufferAndClear() throws Exception {
        map = openMap("mashhad");
        // Layer 40 sits directly under group 4.
        layerAction(40, R.id.edit, 4);
        TestUtil.waitFor(() -> map.toolbarEdit.getVisibility() == View.VISIBLE);
        menu(map.toolbarEdit, R.id.point);
        // The GPS action adds the current fix as a vertex, which is why the longitude matches
        // openMap's 59.6062.
        menu(map.toolbarEdit, R.id.gps);
        assertEquals(59.6062, map.layerEditingPoints.get(0).getLongitude(), 1e-6);

        // Buffer asks for a distance. Entering 100 turns the point into a single polygon in
        // drawingFolder and switches geometryType to Polygon.
        menu(map.toolbarEdit, R.id.buffer);
        Dialog ask = ShadowDialog.getLatestDialog();
        find(ask.getWindow().getDecorView(), EditText.class).setText("100");
        click(((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE));
        TestUtil.waitFor(() -> map.drawingFolder.getItems().size() == 1 && map.drawingFolder.getItems().get(0) instanceof Polygon);
        assertEquals(MapFragment.GeometryType.Polygon, map.geometryType);
        // the ring lies about 100 m from the point
        GeoPoint first = map.layerEditingPoints.get(0);
        // distanceTo measures in metres, so the first ring vertex must lie within 98 to 102 m of
        // the fix.
        assertEquals(100, first.distanceTo(new GeoPoint(36.2972, 59.6062)), 2);

        // Ending the edit clears both the drawn overlays and the vertex list.
        menu(map.toolbarEdit, R.id.end);
        assertTrue(map.drawingFolder.getItems().isEmpty());
        assertTrue(map.layerEditingPoints.isEmpty());
    }

    @Test
    public void gpsVertexWithoutAFixAddsNothing() throws Exception {
        // No fix is simulated, so the map has no location for the GPS action to use.
        map = openMap("mashhad", false);
        layerAction(40, R.id.edit, 4);
        TestUtil.waitFor(() -> map.toolbarEdit.getVisibility() == View.VISIBLE);
        menu(map.toolbarEdit, R.id.point);
        menu(map.toolbarEdit, R.id.gps);
        assertTrue(map.layerEditingPoints.isEmpty());
    }

    @Test
    public void saveIsRefusedForALayerThatDoesNotAllowEditingOrTakesAnotherType() throws Exception {
        map = openMap("mashhad");
        // Layer 21 takes a different geometry than a line. The save is refused with a toast and no
        // AddFeature dialog appears.
        layerAction(21, R.id.edit, 1, 2);
        TestUtil.waitFor(() -> map.toolbarEdit.getVisibility() == View.VISIBLE);
        draw(R.id.line, new GeoPoint(36.3, 59.6), new GeoPoint(36.31, 59.61));
        menu(map.toolbarEdit, R.id.save);
        assertEquals("عدم تطبیق نوع عارضه", ShadowToast.getTextOfLatestToast());
        assertNull(map.getChildFragmentManager().findFragmentByTag("AddFeature"));

        // Layer 30 is switched to directly, and the wait on layerEditingNode makes sure editing
        // has moved to it before drawing. Its save is refused for lack of edit access.
        for (MapLayerNode n : map.layersFragment.mapNodes.values())
            if (n.getLayer() != null && n.getId() == 30)
                map.startEditing(n);
        TestUtil.waitFor(() -> map.layerEditingNode != null && map.layerEditingNode.getId() == 30);
        draw(R.id.point, new GeoPoint(36.3, 59.6));
        menu(map.toolbarEdit, R.id.save);
        assertEquals("عدم دسترسی ویرایش", ShadowToast.getTextOfLatestToast());
        assertNull(map.getChildFragmentManager().findFragmentByTag("AddFeature"));
    }
}
