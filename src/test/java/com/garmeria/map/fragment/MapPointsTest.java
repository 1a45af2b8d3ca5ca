/*
 * Exercises point info, routing, search and the user's places, each starting from
 * MapFeaturesTest.openMap and using its click, idle and menu helpers. Search and places are
 * BaseRecyclerFragment lists. row() binds any position without scrolling, and waitForPage waits
 * until a page has loaded with no request running. Routing and point info go through the marker
 * placed by onLocationSelected and the fragment then shown in the left drawer container.
 */
package com.garmeria.map.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.TestUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.map.R;
import com.garmeria.map.ZoomButtonsShadow;
import com.garmeria.map.Utils;
import com.garmeria.map.adapter.BaseRecyclerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.StubServer;

import static com.garmeria.map.fragment.MapFeaturesTest.click;
import static com.garmeria.map.fragment.MapFeaturesTest.idle;
import static com.garmeria.map.fragment.MapFeaturesTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Point info, routing, search and the user's places, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
public class MapPointsTest {

    /**
     * Assigned from openMap at the start of each test. route and failsOffTheRoads read it.
     */
    MapFragment map;

    /** A long press on the map, then a tap on its marker. */
    public static LocationFragment pointInfo(MapFragment map, GeoPoint point) {
        // Places a marker at the point. The first item of markersFolder is taken as that marker,
        // which assumes the folder was empty before.
        map.onLocationSelected(point);
        Marker marker = (Marker) map.markersFolder.getItems().get(0);
        map.markerClickListener.onMarkerClick(marker, map.mapView);
        idle();
        return (LocationFragment) map.getChildFragmentManager().findFragmentById(R.id.drawer_left_container);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Binds row i of a list's adapter and returns the row's view. */
    static <T> View row(BaseRecyclerFragment<T, ?> list, int i) {
        // The holder is parented to the fragment's recycler and bound directly, so the row need
        // not be on screen. The returned view is not attached to the list.
        BaseRecyclerAdapter adapter = list.adapter;
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list.getView().findViewById(R.id.recycler), 0);
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    static void waitForPage(final BaseRecyclerFragment<?, ?> list) throws Exception {
        // A null task with page above zero means at least one page has arrived and no request is
        // running.
        TestUtil.waitFor(() -> list.task == null && list.page > 0);
    }

    @Test
    public void pointInfoShowsCoordinatesPanoramaTrackingAndClears() throws Exception {
        map = MapFeaturesTest.openMap("mashhad");
        final LocationFragment info = pointInfo(map, new GeoPoint(36.2973, 59.6062));
        final View view = info.getView();
        // x shows the longitude and y the latitude, each to six decimals.
        assertEquals("59.606200", text(view, R.id.x));
        assertEquals("36.297300", text(view, R.id.y));
        assertEquals(View.GONE, view.findViewById(R.id.tracking).getVisibility());
        // The panorama has loaded once its progress view is gone; its bitmap is 512 pixels wide.
        TestUtil.waitFor(() -> view.findViewById(R.id.pano_progress).getVisibility() == View.GONE);
        assertEquals(512, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.pano)).getDrawable()).getBitmap().getWidth());

        click(view.findViewById(R.id.pano));
        // Tapping the panorama starts PanoActivity, passing the point's longitude as an extra.
        Intent pano = shadowOf(map.getActivity()).getNextStartedActivity();
        assertEquals("com.garmeria.panorama.PanoActivity", pano.getComponent().getClassName());
        assertEquals(59.6062, pano.getDoubleExtra("com.garmeria.panorama.EXTRA_LNG", 0), 1e-9);

        click(view.findViewById(R.id.clear));
        assertTrue(map.markersFolder.getItems().isEmpty());

        // a tracking marker carries its location, shown in the tracking panel
        Marker marker = Utils.createPoint(map.mapView, new GeoPoint(36.31, 59.61), map.markerClickListener);
        marker.setRelatedObject("{\"Id\":\"5b0e5c1a-0000-4000-8000-000000000001\",\"LocationId\":\"5b0e5c1a-0000-4000-8000-000000000001\","
                + "\"UserFullName\":\"علی رضایی\",\"JobLocationName\":\"منطقه ۱\",\"DeviceId\":\"device-7\",\"Data\":{\"AppName\":\"Criterion\"}}");
        map.trackingFolder.add(marker);
        map.markerClickListener.onMarkerClick(marker, map.mapView);
        idle();
        // The same left-drawer container now holds the panel, with its tracking section visible.
        View tracking = map.getChildFragmentManager().findFragmentById(R.id.drawer_left_container).getView();
        assertEquals(View.VISIBLE, tracking.findViewById(R.id.tracking).getVisibility());
        assertEquals("منطقه ۱", text(tracking, R.id.tracking_job));
        assertEquals("device-7", text(tracking, R.id.tracking_device));
        assertEquals("Criterion", text(tracking, R.id.tracking_app));
    }

    RoutingFragment route(GeoPoint destination) throws Exception {
        // Taps routing on the destination's info panel, then waits for the routing progress view
        // to hide.
        click(pointInfo(map, destination).getView().findViewById(R.id.routing));
        final RoutingFragment routing = map.routingFragment;
        TestUtil.waitFor(() -> routing.progress.getVisibility() == View.GONE);
        return routing;
    }

    static List<GeoPoint> points(MapFragment map) {
        // The route is the first item in routingFolder and must be a Polyline.
        return ((Polyline) map.routingFolder.getItems().get(0)).getPoints();
    }

    void failsOffTheRoads() throws Exception {
        // A destination at 36.6, 59.9 gets no route: an error toast, and routingFolder is left
        // empty.
        route(new GeoPoint(36.6, 59.9));
        assertEquals("خطا در مسیریابی", ShadowToast.getTextOfLatestToast());
        assertTrue(map.routingFolder.getItems().isEmpty());
    }

    @Test
    public void routesOnTheServerFromAPickedOriginAndFailsOffTheRoads() throws Exception {
        map = MapFeaturesTest.openMap("mashhad-test"); // its setting.map.routing.provider is "server"
        RoutingFragment routing = route(new GeoPoint(36.321, 59.631));
        // The origin defaults to the current location. The server's length reads like 4.73 km,
        // between 4 and 6 km with two decimals.
        assertEquals("موقعیت کنونی", routing.from.getText().toString());
        assertTrue(routing.length.getText().toString(), routing.length.getText().toString().matches("[4-6]\\.\\d\\d km"));
        List<GeoPoint> line = points(map);
        // The line starts at openMap's fix and ends at the destination's latitude.
        assertEquals(59.6062, line.get(0).getLongitude(), 1e-6);
        assertEquals(36.321, line.get(line.size() - 1).getLatitude(), 1e-6);

        // Pick puts the map in Selection mode, so the next selected location becomes the origin,
        // shown as longitude, tab, latitude to eight decimals.
        click(routing.getView().findViewById(R.id.pick));
        assertEquals(MapFragment.Mode.Selection, map.mapMode);
        map.onLocationSelected(new GeoPoint(36.32, 59.627));
        TestUtil.waitFor(() -> !map.routingFolder.getItems().isEmpty());
        assertEquals("59.62700000 \t 36.32000000", routing.from.getText().toString());
        // From the picked origin the route is under 1 km, and the line starts at the picked
        // longitude.
        assertTrue(routing.length.getText().toString().matches("0\\.\\d\\d km"));
        assertEquals(59.627, points(map).get(0).getLongitude(), 1e-6);
        failsOffTheRoads();
    }

    @Test
    public void routesByTheDirectionsServiceAndFailsOffTheRoads() throws Exception {
        map = MapFeaturesTest.openMap("mashhad");
        RoutingFragment routing = route(new GeoPoint(36.321, 59.631));
        // This config's route length has one decimal, unlike the two decimals of the server route
        // above.
        assertEquals("4.6 km", routing.length.getText().toString());
        assertEquals(36.2972, points(map).get(0).getLatitude(), 1e-5);
        failsOffTheRoads();
    }

    @Test
    public void searchPagesOnScrollAndShowsAHit() throws Exception {
        map = MapFeaturesTest.openMap("mashhad");
        menu(map.toolbarMain, R.id.search);
        final SearchFragment search = map.searchFragment;
        // This query has no hits, so the total and the adapter both show zero.
        search.query.setText("zzz");
        click(search.getView().findViewById(R.id.send));
        waitForPage(search);
        assertEquals("0", search.total.getText().toString());
        assertEquals(0, search.adapter.getItemCount());

        search.query.setText("شیر");
        click(search.getView().findViewById(R.id.send));
        waitForPage(search);
        final int total = Integer.parseInt(search.total.getText().toString());
        // At least 25 hits with 20 shown means a second page exists for the scroll below.
        assertTrue(total >= 25);
        assertEquals("20", search.count.getText().toString());
        RecyclerView list = search.getView().findViewById(R.id.recycler);
        list.scrollToPosition(19);
        list.scrollBy(0, 100);
        // Scrolling past the 20th row loads the rest until the adapter holds every hit.
        TestUtil.waitFor(() -> search.adapter.getItemCount() == total);

        // Position 6 is the seventh hit. Tapping it leaves two items in searchFolder, the one at
        // index 1 being the hit's marker at 59.61, 36.31.
        View seventh = row(search, 6);
        assertEquals("شیر 7", ((TextView) seventh.findViewById(R.id.title)).getText().toString());
        click(seventh);
        assertEquals(2, map.searchFolder.getItems().size());
        Marker hit = (Marker) map.searchFolder.getItems().get(1);
        assertEquals(59.61, hit.getPosition().getLongitude(), 1e-6);
        assertEquals(36.31, hit.getPosition().getLatitude(), 1e-6);
    }

    @Test
    public void placesPageShowDeleteAndAdd() throws Exception {
        map = MapFeaturesTest.openMap("mashhad");
        menu(map.toolbarMain, R.id.my_places);
        final UserPlacesFragment places = map.userPlacesFragment;
        waitForPage(places);
        // The first page shows 20 places, and the scroll below must load more than that.
        assertEquals("20", places.count.getText().toString());
        RecyclerView list = places.getView().findViewById(R.id.recycler);
        list.scrollToPosition(19);
        list.scrollBy(0, 100);
        TestUtil.waitFor(() -> places.adapter.getItemCount() > 20 && places.task == null);

        // Tapping a place shows it as the single item in userPlacesFolder.
        click(row(places, 0));
        assertEquals(1, map.userPlacesFolder.getItems().size());

        // delete after the confirmation
        final String first = places.adapter.getItem(0).getNidPlace().toString();
        click(row(places, 0).findViewById(R.id.delete));
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        // Deleting after confirmation reloads the list. The wait ends once a different place has
        // become the first row.
        TestUtil.waitFor(() -> places.task == null && places.adapter.getItemCount() > 0
                && !places.adapter.getItem(0).getNidPlace().toString().equals(first));

        // a place deleted elsewhere meanwhile
        String gone = places.adapter.getItem(0).getNidPlace().toString();
        // The place is deleted on the stub server first, so the app's own delete of it fails and
        // shows an error toast.
        HttpUtil.post(StubServer.ROOT + "map/DeleteUserPlace", "{\"PNidPlace\":\"" + gone + "\"}");
        click(row(places, 0).findViewById(R.id.delete));
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        TestUtil.waitFor(() -> "خطا در حذف".equals(ShadowToast.getTextOfLatestToast()));

        // add by drawing
        click(places.getView().findViewById(R.id.add));
        assertEquals(MapFragment.Mode.Drawing, map.mapMode);
        menu(map.toolbarEdit, R.id.point);
        map.onLocationSelected(new GeoPoint(36.33, 59.64));
        menu(map.toolbarEdit, R.id.save);
        MapDialogFragment dialog = (MapDialogFragment) map.getChildFragmentManager().findFragmentByTag("AddUserPlace");
        View form = dialog.fragments.get(0).getView();
        ((TextView) form.findViewById(R.id.name)).setText("خانه");
        click(form.findViewById(R.id.save));
        TestUtil.waitFor(() -> map.getChildFragmentManager().findFragmentByTag("AddUserPlace") == null);
        // After the dialog closes, the list reloads with the new place first. Its WKT puts the
        // longitude before the latitude.
        waitForPage(places);
        assertEquals("خانه", places.adapter.getItem(0).getName());
        assertEquals("POINT (59.64 36.33)", places.adapter.getItem(0).getWKT());
    }
}
