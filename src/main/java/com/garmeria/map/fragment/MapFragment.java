/*
 * Hosts an osmdroid map inside a drawer layout that has left and right drawers and a bottom sheet,
 * and drives layer tiles, search, saved places, tracking, routing, panoramas and feature drawing
 * through them. Setup waits until storage and location permissions are granted. Then init builds
 * the map overlays, the toolbars and the layers drawer, and when the layers finish loading the
 * user profile is requested to set the visible layers, zoom and center. Each subsystem draws into
 * its own FolderOverlay, and resetMap empties all but the tile folder and returns the shared
 * drawing state (mapMode, geometryType, layerEditingNode, layerEditingPoints) to normal. Long
 * presses go to onLocationSelected, which acts according to mapMode, and the drawn points become a
 * JTS geometry saved either as a layer feature or as a user place. Drawers and the sheet push
 * tagged empty back-stack entries so the back key closes them.
 */
package com.garmeria.map.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.ResourceUtils;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.ClsElastic;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.UserGroup;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.CustomTilesOverlay;
import com.garmeria.map.R;
import com.garmeria.map.contract.ClsFeature;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapUserProfile;
import com.garmeria.map.contract.UserPlace;
import com.garmeria.map.contract.clsF;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.GetLayerExtendFieldHeaderTask;
import com.garmeria.map.task.GetMapProfileTask;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The search, user places, tracking and tracking history panels are created on first use and then
 * reused. The routing panel is rebuilt on every request, and the feature options dialog is rebuilt
 * whenever a different layer node asks for it.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MapFragment extends BaseFragment {

    // Shape being drawn. Unknown is set by resetMap; while it holds, long presses add no drawing
    // points and getGeometry builds nothing.
    public enum GeometryType {
        Unknown, Point, LineString, Polygon
    }

    // Decides what a long press does in onLocationSelected. Normal replaces the single picked
    // marker. Drawing appends to the edited geometry. Selection drops a marker and hands the point
    // once to the routing panel, then falls back to Normal.
    public enum Mode {
        Normal, Drawing, Selection
    }

    // Set by startEditing, startAddingUserPlace, the routing panel's select request and resetMap,
    // and read by onLocationSelected, which also returns Selection to Normal.
    protected Mode mapMode = Mode.Normal;
    // Request codes for the permission prompt and for the panorama activity; onActivityResult acts
    // only on REQUEST_PANO.
    protected static final int REQUEST_PERMISSIONS = 0;
    protected static final int REQUEST_PANO = 1;
    // Intent extra keys shared with the panorama activity, used both when launching it in showPano
    // and when reading its result in onActivityResult.
    protected static final String PANO_EXTRA_LNG = "com.garmeria.panorama.EXTRA_LNG";
    protected static final String PANO_EXTRA_LAT = "com.garmeria.panorama.EXTRA_LAT";
    protected static final String PANO_EXTRA_LAYER_SET = "com.garmeria.panorama.EXTRA_LAYER_SET";

    // Names of empty back-stack entries pushed while a drawer or the bottom sheet is open. The
    // back-stack listener closes the drawers or hides the sheet once its tag is no longer on top,
    // so pressing back dismisses them.
    public static final String BACK_STACK_DRAWER_TAG = "map.back.stack.drawer.item";
    public static final String BACK_STACK_SHEET_TAG = "map.back.stack.sheet.item";

    // True only when both storage and location permissions are held; onResume runs init only while
    // this is true.
    protected boolean permissionsGranted;
    // Keeps init to one run per attach; onDetach clears it so a reattached fragment builds its
    // views again.
    protected boolean initialized;
    // Non-null only while a header download is running, so startEditing starts no second download
    // until onComplete clears it.
    protected GetLayerExtendFieldHeaderTask layerHeaderTask;

    protected MapView mapView;
    protected FrameLayout rootView;
    protected DrawerLayout drawerLayout;
    protected NavigationView drawerLeft, drawerRight;
    protected BottomSheetBehavior sheetBehavior;
    protected ScaleBarOverlay scaleBarOverlay;
    protected MyLocationNewOverlay locationNewOverlay;
    protected MapEventsOverlay eventsOverlay;
    // One overlay group per screen feature, added to the map in a fixed order in initMap so later
    // groups draw above earlier ones; resetMap empties every group except tileOverlaysFolder.
    protected FolderOverlay tileOverlaysFolder, markersFolder, searchFolder;
    protected FolderOverlay featuresFolder, userPlacesFolder, routingFolder;
    protected FolderOverlay drawingFolder, trackingFolder, trackingHistoryFolder;
    protected Toolbar toolbarMain, toolbarEdit;
    protected LayersFragment layersFragment;
    protected UserPlacesFragment userPlacesFragment;
    protected RoutingFragment routingFragment;
    protected TrackingFragment trackingFragment;
    protected TrackingHistoryFragment trackingHistoryFragment;
    protected SearchFragment searchFragment;
    protected ImageView buttonBack;

    // Drawing state: the shape type, the layer a new feature will belong to (null when drawing a
    // user place), and the points collected from long presses, GPS or the buffer result.
    protected GeometryType geometryType;
    protected MapLayerNode layerEditingNode;
    protected List<GeoPoint> layerEditingPoints;

    // The layer whose options dialog is current. openLayerOptions compares by reference to choose
    // between reshowing the hidden dialog and building a new one, and onOptionsDismiss clears it.
    protected MapLayerNode layerOptionsNode;
    protected MapDialogFragment layerOptionsDialog;

    // Given to the markers this class creates through the map utilities, so tapping one opens the
    // location panel; returning false leaves the tap unconsumed for other overlays.
    protected Marker.OnMarkerClickListener markerClickListener = new Marker.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView) {
            showLocationInfo(marker);
            return false;
        }
    };

    /**
     * An instance of this class is used for receiving ongoing location updates from the
     * {@link android.location.LocationManager} maintained by the system.
     */
    protected class CustomLocationProvider implements IMyLocationProvider, LocationListener {

        /**
         * The manager is obtained in startLocationProvider and dropped in stopLocationProvider.
         * locationCurrent holds the newest fix from either the update callbacks or last-known
         * seeding, and getCurrentLocation hands it to routing.
         */
        LocationManager locationManager;
        Location locationCurrent;
        IMyLocationConsumer myLocationConsumer;

        /**
         * Stores every fix but forwards it to the overlay only while a consumer is registered, so
         * a fix arriving after stopLocationProvider updates locationCurrent without redrawing.
         */
        @Override
        public void onLocationChanged(Location location) {
            locationCurrent = location;
            if (myLocationConsumer != null && location != null) {
                Log.v("CustomLocationProvider", String.format("%s %s %s %s",
                        location.getProvider(),
                        location.getAccuracy(),
                        location.getLongitude(),
                        location.getLatitude()));
                myLocationConsumer.onLocationChanged(location, this);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        /**
         * Called by the overlay's enableMyLocation. It only records the consumer and fetches the
         * LocationManager; update requests start later in startUpdates, called from onResume.
         * Returns false when the fragment has no activity.
         */
        @Override
        public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
            this.myLocationConsumer = myLocationConsumer;
            if (getActivity() == null)
                return false;

            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            return true;
        }

        /**
         * Update requests are removed before the manager is dropped, because stopUpdates needs the
         * manager to unregister this listener.
         */
        @Override
        public void stopLocationProvider() {
            stopUpdates();
            locationManager = null;
            myLocationConsumer = null;
        }

        /**
         * Asks the best enabled provider for an empty Criteria and returns that provider's last
         * fix; without a context or fine location permission it returns null.
         */
        @Override
        public Location getLastKnownLocation() {
            if (getContext() != null && ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Criteria criteria = new Criteria();
                String bestProvider = locationManager.getBestProvider(criteria, true);
                return locationManager.getLastKnownLocation(bestProvider);
            } else {
                return null;
            }
        }

        @Override
        public void destroy() {
        }

        /**
         * Registers this listener with each enabled provider at a minimum of 1000 ms and 0.5 m
         * between updates, and seeds locationCurrent from each provider's last known fix, so a
         * later provider's seed overwrites an earlier one. A failure on one provider is logged and
         * the loop moves on to the next.
         */
        void startUpdates() {
            if (getContext() == null)
                return;

            if (locationManager != null) {
                for (String provider : locationManager.getProviders(true)) {
                    if (ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            locationManager.requestLocationUpdates(provider, 1000, 0.5f, this);
                            Location location = locationManager.getLastKnownLocation(provider);
                            if (location != null)
                                locationCurrent = location;
                        }
                        catch (Exception exception){
                            exception.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Unregisters this listener from all providers in one call and does nothing when no
         * manager has been obtained.
         */
        void stopUpdates() {
            try {
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
            }
            catch (Exception exception){
                exception.printStackTrace();
            }
        }

        /**
         * Returns the newest fix seen, which may be stale or null; showRouting treats null as an
         * unknown origin.
         */
        Location getCurrentLocation() {
            return locationCurrent;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds only the shell here: back-stack listener, permission request, drawer layout and
        // bottom sheet. Map content waits for init, which runs from onResume.
        super.onCreateView(inflater, container, savedInstanceState);

        // Whenever the top back-stack entry stops being the drawer or sheet tag, for example after
        // back pops it, the matching UI is closed so the views stay in step with the stack.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (!BACK_STACK_DRAWER_TAG.equals(getLastBackStackEntry()) && drawerLayout != null)
                        drawerLayout.closeDrawers();
                    if (!BACK_STACK_SHEET_TAG.equals(getLastBackStackEntry()) && sheetBehavior != null)
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            });
        }

        // Both permissions are requested together. The answer arrives in
        // onRequestPermissionsResult, which only updates the flag; init follows on the next
        // onResume once both permissions are held.
        permissionsGranted = Utils.hasPermissionExternalStorage(getContext()) && Utils.hasPermissionLocation(getContext());
        if (!permissionsGranted) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
        }

        drawerLayout = (DrawerLayout) inflater.inflate(R.layout.fragment_map_base, container, false);
        // Opening a drawer pushes an entry tagged BACK_STACK_DRAWER_TAG unless one is already on
        // top, so back closes the drawer. Closing pops the entry only if it is still on top, so
        // another entry is never removed by mistake.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                if (!BACK_STACK_DRAWER_TAG.equals(getLastBackStackEntry()))
                    getFragmentManager().beginTransaction().addToBackStack(BACK_STACK_DRAWER_TAG).commit();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                if (BACK_STACK_DRAWER_TAG.equals(getLastBackStackEntry()))
                    getFragmentManager().popBackStack();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The sheet starts hidden. Expanding it pushes BACK_STACK_SHEET_TAG and hiding it pops
        // that entry, in the same way as the drawers.
        sheetBehavior = BottomSheetBehavior.from(drawerLayout.findViewById(R.id.sheet));
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (BACK_STACK_SHEET_TAG.equals(getLastBackStackEntry()))
                        getFragmentManager().popBackStack();
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (!BACK_STACK_SHEET_TAG.equals(getLastBackStackEntry()))
                        getFragmentManager().beginTransaction().addToBackStack(BACK_STACK_SHEET_TAG).commit();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Pads the map container by the visible height of the sheet so map content stays
                // above it. For a 1000 px layout with the sheet top at 600 px, the bottom padding
                // is 400 px.
                rootView.setPadding(0, 0, 0, drawerLayout.getHeight() - bottomSheet.getTop());
                mapView.postInvalidate();
            }
        });

        return drawerLayout;
    }

    // Checks both permissions again whatever the request code. If either is still missing, a plain
    // message dialog appears and init stays pending.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Context context = getContext();
        if (context != null) {
            permissionsGranted = Utils.hasPermissionExternalStorage(context) && Utils.hasPermissionLocation(context);
            if (!permissionsGranted) {
                new AlertDialog.Builder(context).setMessage("Permission Error").show();
            }
        }
    }

    @Override
    public void onResume() {
        // init must run before updates start because it creates locationNewOverlay; location
        // updates run only between onResume and onPause.
        super.onResume();
        if (!initialized && permissionsGranted) {
            init();
        }
        if (locationNewOverlay != null && locationNewOverlay.getMyLocationProvider() != null) {
            ((CustomLocationProvider) locationNewOverlay.getMyLocationProvider()).startUpdates();
        }
        // A visible back button means the options dialog was hidden to show a feature, so the
        // hidden state is applied to the dialog again.
        if (buttonBack != null && buttonBack.getVisibility() == View.VISIBLE) {
            hideLayerOptions();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationNewOverlay != null && locationNewOverlay.getMyLocationProvider() != null) {
            ((CustomLocationProvider) locationNewOverlay.getMyLocationProvider()).stopUpdates();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Lets the next onResume after reattaching rebuild the views and overlays.
        initialized = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The panorama activity may return a layer set. Only a non-empty one reopens the panorama
        // at the returned coordinates, and a missing coordinate reads as 0.
        if (requestCode == REQUEST_PANO && resultCode == Activity.RESULT_OK) {
            if (!TextUtils.isEmpty(data.getStringExtra(PANO_EXTRA_LAYER_SET)))
                showPano(data.getDoubleExtra(PANO_EXTRA_LNG, 0),
                        data.getDoubleExtra(PANO_EXTRA_LAT, 0),
                        data.getStringExtra(PANO_EXTRA_LAYER_SET));
        }
    }

    // Returns the name of the topmost back-stack entry, or null when there is no fragment manager
    // or the stack is empty. The drawer and sheet handlers compare this with their tags.
    protected String getLastBackStackEntry() {
        String tag = null;
        FragmentManager fragmentManager = getFragmentManager();
        int count = fragmentManager != null ? fragmentManager.getBackStackEntryCount() : 0;
        FragmentManager.BackStackEntry backStackEntry = count > 0 ? fragmentManager.getBackStackEntryAt(count - 1) : null;
        if (backStackEntry != null)
            tag = backStackEntry.getName();
        return tag;
    }

    // Handles a long press or a GPS point. Any previous route is removed first. In Normal mode the
    // marker folder is emptied so only one picked marker remains; Selection mode adds its marker
    // without clearing.
    protected void onLocationSelected(GeoPoint geoPoint) {
        Context context = getContext();
        if (context == null) return;

        routingFolder.getItems().clear();
        if (mapMode == Mode.Normal)
            markersFolder.getItems().clear();
        if (mapMode == Mode.Normal || mapMode == Mode.Selection) {
            markersFolder.add(com.garmeria.map.Utils.createPoint(mapView, geoPoint, markerClickListener));
        }
        // While drawing, Point keeps only the newest point, while LineString and Polygon
        // accumulate points. The drawing folder is rebuilt with a marker on the newest point plus
        // the whole shape, so a third press in Polygon mode redraws a triangle from all three
        // points.
        if (mapMode == Mode.Drawing && geometryType != GeometryType.Unknown) {
            if (geometryType == GeometryType.Point)
                layerEditingPoints.clear();
            layerEditingPoints.add(geoPoint);
            drawingFolder.getItems().clear();
            drawingFolder.add(com.garmeria.map.Utils.createPoint(mapView, geoPoint, markerClickListener));
            switch (geometryType) {
                case LineString:
                    drawingFolder.add(com.garmeria.map.Utils.createLineString(layerEditingPoints, Utils.dip2pix(context, 2)));
                    break;
                case Polygon:
                    drawingFolder.add(com.garmeria.map.Utils.createPolygon(layerEditingPoints, Utils.dip2pix(context, 2)));
                    break;
            }
        }
        // Selection lasts for one press: the mode returns to Normal, and the point goes to the
        // routing panel, which is shown again in the left drawer.
        if (mapMode == Mode.Selection) {
            mapMode = Mode.Normal;
            if (routingFragment != null) {
                routingFragment.onLocationSelected(geoPoint);
                drawerSwitch(GravityCompat.START, true);
            }
        }
        mapView.postInvalidate();
    }

    // Starts from the config values and lets a loaded profile override them. Layer id strings are
    // split on comma, hash or hyphen, so "4,9#12-3" yields 4, 9, 12 and 3.
    protected void onProfileLoaded(MapUserProfile profile) {
        ArrayList<Integer> layerIDs = new ArrayList<>();
        String layers = EsupFactory.getConfigString("setting.map.init.key", "");
        if (!TextUtils.isEmpty(layers)) {
            String[] strings = layers.split("[,#-]");
            for (String string : strings)
                layerIDs.add(Integer.parseInt(string));
        }
        // Defaults when the config lacks these keys: zoom 6, longitude 53.0 and latitude 32.0.
        int zoom = Integer.parseInt(EsupFactory.getConfigString("setting.map.init.zoom", "6"));
        double x = Double.parseDouble(EsupFactory.getConfigString("setting.map.init.lng", "53.0"));
        double y = Double.parseDouble(EsupFactory.getConfigString("setting.map.init.lat", "32.0"));

        // A missing profile keeps the config values and shows a toast. With a profile, its layer
        // list replaces the config list even when empty. Scale and center override the defaults
        // only when positive, so a center of 0.0 or NaN keeps the default.
        if (profile == null) {
            if (getContext() != null)
                Toast.makeText(getContext(), "خطا در دریافت پروفایل کاربر", Toast.LENGTH_SHORT).show();
        } else {
            layerIDs.clear();
            layers = profile.getSetLayerOn();
            if (!TextUtils.isEmpty(layers)) {
                String[] strings = profile.getSetLayerOn().split("[,#-]");
                for (String string : strings)
                    layerIDs.add(Integer.parseInt(string));
            }
            zoom = profile.getMapScale() > 0 ? profile.getMapScale() : zoom;
            x = !Double.isNaN(profile.getCenterX()) && profile.getCenterX() > 0.000001 ? profile.getCenterX() : x;
            y = !Double.isNaN(profile.getCenterY()) && profile.getCenterY() > 0.000001 ? profile.getCenterY() : y;
        }

        Log.v("MapFragment", String.format(Locale.US, "layers:%s zoom:%s x:%.2f y:%.2f", layers, zoom, x, y));

        // The selected ids go to the layers drawer. x is the longitude and y the latitude, so the
        // center is built as GeoPoint(y, x).
        if (layersFragment != null)
            layersFragment.setSelection(layerIDs);
        if (mapView != null) {
            mapView.getController().setZoom(zoom);
            mapView.getController().setCenter(new GeoPoint(y, x));
            mapView.postInvalidate();
        }
    }

    // Opens or closes a drawer only when it is not already in the requested state.
    protected void drawerSwitch(int gravity, boolean open) {
        if (open && !drawerLayout.isDrawerOpen(gravity))
            drawerLayout.openDrawer(gravity);
        if (!open && drawerLayout.isDrawerOpen(gravity))
            drawerLayout.closeDrawer(gravity);
    }

    // Choosing the same node again just reshows the hidden dialog. A different node dismisses the
    // old dialog and builds a new one holding a FeaturesFragment that gets the cookie, the node as
    // JSON and any WKT filters; picking a feature there calls showFeature.
    protected void openLayerOptions(MapLayerNode layerNode, String[] wktArray) {
        if (layerOptionsNode != layerNode) {
            layerOptionsNode = layerNode;
            if (layerOptionsDialog != null) {
                try {
                    layerOptionsDialog.dismiss();
                }
                catch (Exception exception){
                    exception.printStackTrace();
                }
            }
            //create dialog
            Bundle args = new Bundle();
            args.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
            args.putString("arg.node", new Gson().toJson(layerNode));
            args.putStringArray("arg.wkt.array", wktArray);
            FeaturesFragment featuresFragment = new FeaturesFragment();
            featuresFragment.setArguments(args);
            featuresFragment.setFeaturesListener(new FeaturesFragment.FeaturesListener() {
                @Override
                public void onFeatureShow(clsF feature) {
                    showFeature(feature);
                }
            });

            layerOptionsDialog = new MapDialogFragment();
            // When the dialog is destroyed, onOptionsDismiss forgets the node, so the next request
            // builds a fresh dialog instead of reshowing a gone one.
            layerOptionsDialog.setMapDialogListener(new MapDialogFragment.MapDialogListener() {
                @Override
                public void onDestroy() {
                    onOptionsDismiss();
                }
            });
            layerOptionsDialog.show(getChildFragmentManager(), "LayerOptions");
            layerOptionsDialog.addFragment("لیست عارضه", featuresFragment);
        } else {
            showLayerOptions();
        }
    }

    protected void showLayerOptions() {
        // Pairs with hideLayerOptions: the back button is visible only while the dialog is hidden,
        // and tapping it calls this method to bring the dialog back.
        buttonBack.setVisibility(View.GONE);
        layerOptionsDialog.showDialog();
    }

    protected void hideLayerOptions() {
        // Used when a feature is shown on the map, so the map is visible and the back button can
        // restore the dialog.
        buttonBack.setVisibility(View.VISIBLE);
        layerOptionsDialog.hideDialog();
    }

    /**
     * show info for a location that its marker clicked
     *
     * @param marker selected marker
     */

    protected void showLocationInfo(final Marker marker) {
        // Every panel action except route closes the left drawer. Route leaves it open because
        // showRouting swaps the drawer content for the routing panel. Clear removes this exact
        // marker from wherever it sits.
        LocationFragment.LocationListener locationListener = new LocationFragment.LocationListener() {
            @Override
            public void onClose() {
                drawerSwitch(GravityCompat.START, false);
            }

            @Override
            public void onClear() {
                drawerSwitch(GravityCompat.START, false);
                clearMarker(marker);
            }

            @Override
            public void onPano(double lat, double lng) {
                drawerSwitch(GravityCompat.START, false);
                // showPano takes the longitude first, so the two values swap places relative to
                // this callback.
                showPano(lng, lat, null);
            }

            @Override
            public void onRoute(double lat, double lng) {
                showRouting(new GeoPoint(lat, lng));
            }
        };

        LocationFragment locationFragment = new LocationFragment();
        locationFragment.setArguments(getLocationFragmentArgs(marker));
        locationFragment.setLocationListener(locationListener);
        // The left drawer holds one panel at a time, and replace swaps out whichever panel was
        // there.
        getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, locationFragment).commit();
        drawerSwitch(GravityCompat.START, true);
    }

    protected Bundle getLocationFragmentArgs(final Marker marker) {
        // Passes the marker position, plus its related object when that object is a String, such
        // as the JSON attached to tracking markers.
        Object related = marker.getRelatedObject();

        Bundle args = new Bundle();
        args.putDouble("arg.lat", marker.getPosition().getLatitude());
        args.putDouble("arg.lng", marker.getPosition().getLongitude());
        args.putString("arg.data", related != null && related instanceof String ? (String) related : null);
        return args;
    }

    /**
     * init views and subviews.
     */
    protected void init() {
        rootView = drawerLayout.findViewById(R.id.rootView);
        drawerRight = drawerLayout.findViewById(R.id.drawer_right);
        drawerLeft = drawerLayout.findViewById(R.id.drawer_left);
        // Both drawers are locked closed, so they open only from code and not by swiping.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // initMap runs first because the later steps and the layers listener rely on mapView and
        // the overlay folders.
        initMap();
        initToolbarMain();
        initToolbarEdit();
        initButtonBack();
        initLayersFragment();

        initialized = true;
    }

    /**
     * init map view
     */
    protected void initMap() {
        mapView = rootView.findViewById(R.id.map_view);

        // Removing the default tile overlay leaves all tile drawing to tileOverlaysFolder, which
        // syncTileOverlays fills from the layer list.
        mapView.getOverlayManager().setTilesOverlay(null);
        mapView.setTilesScaledToDpi(true);
        mapView.setMultiTouchControls(true);

        // Overlays draw in list order, so tiles sit at the bottom, picked markers sit above the
        // other folders, and the scale bar, location and event overlays come last.
        tileOverlaysFolder = new FolderOverlay();
        mapView.getOverlays().add(tileOverlaysFolder);

        featuresFolder = new FolderOverlay();
        mapView.getOverlays().add(featuresFolder);

        routingFolder = new FolderOverlay();
        mapView.getOverlays().add(routingFolder);

        drawingFolder = new FolderOverlay();
        mapView.getOverlays().add(drawingFolder);

        searchFolder = new FolderOverlay();
        mapView.getOverlays().add(searchFolder);

        userPlacesFolder = new FolderOverlay();
        mapView.getOverlays().add(userPlacesFolder);

        trackingFolder = new FolderOverlay();
        mapView.getOverlays().add(trackingFolder);

        trackingHistoryFolder = new FolderOverlay();
        mapView.getOverlays().add(trackingHistoryFolder);

        markersFolder = new FolderOverlay();
        mapView.getOverlays().add(markersFolder);

        scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setAlignBottom(true);
        scaleBarOverlay.setEnableAdjustLength(true);
        if (getContext() != null)
            scaleBarOverlay.setLineWidth(Utils.dip2pix(getContext(), 1));
        mapView.getOverlays().add(scaleBarOverlay);

        locationNewOverlay = createMyLocationOverlay();
        mapView.getOverlays().add(locationNewOverlay);

        // Single taps are ignored here and long presses go to onLocationSelected; returning false
        // leaves the event to the other overlays.
        eventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                onLocationSelected(p);
                return false;
            }
        });
        mapView.getOverlays().add(eventsOverlay);
    }

    /**
     * initialize main toolbar
     */
    protected void initToolbarMain() {
        toolbarMain = rootView.findViewById(R.id.toolbar_main);
        toolbarMain.inflateMenu(R.menu.menu_main);
        // Menu handling lives in onMainToolbarMenuItemClick, which is protected and can be
        // overridden.
        toolbarMain.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMainToolbarMenuItemClick(item);
            }
        });
    }

    /**
     * initialize edit toolbar
     */
    protected void initToolbarEdit() {
        // The edit toolbar is visible only in Drawing mode. Choosing point, line or polygon
        // changes only geometryType, so points already collected are reused with the new shape;
        // end throws them away.
        toolbarEdit = rootView.findViewById(R.id.toolbar_edit);
        toolbarEdit.inflateMenu(R.menu.menu_edit);
        toolbarEdit.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.end) {
                    clearDrawing();
                } else if (id == R.id.point) {
                    geometryType = GeometryType.Point;
                } else if (id == R.id.line) {
                    geometryType = GeometryType.LineString;
                } else if (id == R.id.polygon) {
                    geometryType = GeometryType.Polygon;
                } else if (id == R.id.save) {
                    saveDrawing();
                } else if (id == R.id.gps) {
                    addCurrentLocation();
                } else if (id == R.id.identify) {
                    identify();
                } else if (id == R.id.buffer) {
                    buffer();
                }

                return false;
            }
        });
    }

    /**
     * initialize back button
     */
    protected void initButtonBack() {
        buttonBack = rootView.findViewById(R.id.back);
        // Tapping back reshows the hidden options dialog.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLayerOptions();
            }
        });
    }

    /**
     * init layers fragment to right drawer
     */
    protected void initLayersFragment() {
        // The layers drawer gets the cookie and the quoted id list from getIdList. Its load
        // completion starts loadProfile, its refresh rebuilds the tile overlays, and its options
        // and edit requests go to openLayerOptions and startEditing.
        Bundle args = new Bundle();
        args.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
        args.putString("arg.id.list", getIdList());
        layersFragment = new LayersFragment();
        layersFragment.setArguments(args);
        layersFragment.setLayersListener(new LayersFragment.LayersListener() {
            @Override
            public void onLoadingCompleted() {
                //all layers loaded
                loadProfile();
            }

            @Override
            public void onClose() {
                drawerSwitch(GravityCompat.END, false);
            }

            @Override
            public void onRefresh(List<MapLayerNode> nodes) {
                syncTileOverlays(nodes);
            }

            @Override
            public void onClearCache(MapLayerNode node) {
                clearLayerCache(node);
            }

            @Override
            public void onOptions(MapLayerNode node) {
                openLayerOptions(node, new String[0]);
            }

            @Override
            public void onEdit(MapLayerNode node) {
                startEditing(node);
            }
        });
        getChildFragmentManager().beginTransaction().replace(R.id.drawer_right_container, layersFragment).commit();
    }

    /**
     * create an overlay for showing current location on map
     *
     * @return a new MyLocationNewOverlay instance
     */
    protected MyLocationNewOverlay createMyLocationOverlay() {
        // The overlay takes its fixes from a CustomLocationProvider. The same bitmap serves as
        // both the person icon and the direction arrow, and the accuracy circle is off.
        MyLocationNewOverlay myLocationNewOverlay = new MyLocationNewOverlay(new CustomLocationProvider(), mapView);
        myLocationNewOverlay.setDrawAccuracyEnabled(false);
        myLocationNewOverlay.setDirectionArrow(
                ((BitmapDrawable) mapView.getContext().getResources().getDrawable(org.osmdroid.library.R.drawable.person)).getBitmap(),
                ((BitmapDrawable) mapView.getContext().getResources().getDrawable(org.osmdroid.library.R.drawable.person)).getBitmap());
        myLocationNewOverlay.enableMyLocation();
        return myLocationNewOverlay;
    }

    protected void loadProfile() {
        // Runs on the thread pool executor and starts only after the layers have loaded, so the
        // profile's layer selection reaches a filled layer list.
        new GetMapProfileTask(cookie, user, permissions, getUserId(),
                new BaseAsyncTask.Callbacks<MapUserProfile>() {
                    @Override
                    public void onComplete(MapUserProfile result, int totalResult) {
                        onProfileLoaded(result);
                    }
                })
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Nullable
    protected String getIdList() {
        // Builds a comma-separated list of single-quoted GUIDs, the user's first and then each
        // group's, for example 'u1','g1','g2'. Returns null when there is no user.
        String idList;
        if (user != null) {
            StringBuilder builder = new StringBuilder("'" + user.getGUID().toString() + "'");
            if (user.getGroups() != null) {
                for (UserGroup group : user.getGroups())
                    builder.append(",'").append(group.getGUID()).append("'");
            }
            idList = builder.toString();
        } else {
            idList = null;
        }
        return idList;
    }

    @Nullable
    protected UUID getUserId() {
        // Takes the first entry of getIdList, strips the quotes and parses it, so 'u1','g1' yields
        // the user's own GUID; returns null without a user.
        String idList = getIdList();

        if (!TextUtils.isEmpty(idList))
            return UUID.fromString(idList.split(",")[0].replace("'", ""));
        else
            return null;
    }

    /**
     * sync overlays with main layers of map
     *
     * @param layerNodes list of layers
     */
    protected void syncTileOverlays(List<MapLayerNode> layerNodes) {
        // Rebuilds the tile folder in two passes, so base maps are added before, and drawn
        // beneath, every other layer, and the input order is kept within each group.
        tileOverlaysFolder.getItems().clear();
        for (MapLayerNode layerNode : layerNodes) {
            if (layerNode.isBaseMap())
                tileOverlaysFolder.add(com.garmeria.map.Utils.createMapTileOverlay(mapView, layerNode));
        }
        for (MapLayerNode layerNode : layerNodes) {
            if (!layerNode.isBaseMap())
                tileOverlaysFolder.add(com.garmeria.map.Utils.createMapTileOverlay(mapView, layerNode));
        }
        mapView.postInvalidate();
    }

    /**
     * show and zoom map on a feature
     *
     * @param feature feature to show
     */
    protected void showFeature(clsF feature) {
        // Clears the map and hides the options dialog first, so the back button can bring the
        // dialog back. A feature without WKT only gets a toast; a geometry whose centroid can't be
        // computed is still drawn but the map doesn't move to it.
        resetMap();
        hideLayerOptions();
        if (feature == null || TextUtils.isEmpty(feature.getWkt())) {
            Toast.makeText(getContext(), "عارضه ناموجود", Toast.LENGTH_SHORT).show();
            return;
        }
        Overlay overlay = com.garmeria.map.Utils.createOverlayFromWKT(mapView, feature.getWkt(), markerClickListener);
        if (overlay != null) {
            featuresFolder.add(overlay);
            mapView.postInvalidate();
            GeoPoint centroid = com.garmeria.map.Utils.getCentroid(feature.getWkt());
            if (centroid != null)
                mapView.getController().animateTo(centroid);
            else
                Toast.makeText(getContext(), "عارضه نا معتبر", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * show a dialog to add a feature
     *
     * @param feature feature to add
     */
    protected void showAddFeatureDialog(ClsFeature feature) {
        // Hands the layer node and the prepared feature to AddFeatureFragment as JSON; its success
        // callback closes the dialog.
        final MapDialogFragment mapDialogFragment = new MapDialogFragment();
        AddFeatureFragment addFeatureFragment = new AddFeatureFragment();
        addFeatureFragment.setAddFeatureListener(new AddFeatureFragment.AddFeatureListener() {
            @Override
            public void onSuccess() {
                mapDialogFragment.dismiss();
            }
        });
        Bundle args = new Bundle();
        args.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
        args.putString("arg.node", new Gson().toJson(layerEditingNode));
        args.putString("arg.feature", new Gson().toJson(feature));
        addFeatureFragment.setArguments(args);
        mapDialogFragment.addFragment("ایجاد عارضه", addFeatureFragment);
        mapDialogFragment.show(getChildFragmentManager(), "AddFeature");
    }

    /**
     * show a dialog to add a user place
     *
     * @param place userPlace to show
     */
    protected void showAddUserPlaceDialog(UserPlace place) {
        final MapDialogFragment mapDialogFragment = new MapDialogFragment();
        AddUserPlaceFragment addUserPlaceFragment = new AddUserPlaceFragment();
        // On success the dialog closes, and the saved-places list reloads if it has been opened
        // before.
        addUserPlaceFragment.setAddUserPlaceListener(new AddUserPlaceFragment.AddUserPlaceListener() {
            @Override
            public void onSuccess() {
                mapDialogFragment.dismiss();
                if (userPlacesFragment != null)
                    userPlacesFragment.load();
            }
        });
        Bundle args = new Bundle();
        args.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
        args.putString("arg.user.place", new Gson().toJson(place));
        addUserPlaceFragment.setArguments(args);
        mapDialogFragment.addFragment("افزودن موقعیت", addUserPlaceFragment);
        mapDialogFragment.show(getChildFragmentManager(), "AddUserPlace");
    }

    /**
     * open pano activity
     *
     * @param longitude x of selected location
     * @param latitude  y of selected location
     * @param layerSet  layer set to open, may be empty
     */
    protected void showPano(double longitude, double latitude, String layerSet) {
        if (getContext() == null) return;

        // The panorama activity is started by class name, and its result returns through
        // onActivityResult with REQUEST_PANO. A null or empty layer set leaves that extra out.
        Intent intent = new Intent();
        intent.setClassName(getContext(), "com.garmeria.panorama.PanoActivity");
        intent.putExtra(PANO_EXTRA_LNG, longitude);
        intent.putExtra(PANO_EXTRA_LAT, latitude);
        if (!TextUtils.isEmpty(layerSet)) {
            intent.putExtra(PANO_EXTRA_LAYER_SET, layerSet);
        }
        startActivityForResult(intent, REQUEST_PANO);
    }

    /**
     * initialize layer for editing(adding features)
     *
     * @param layerNode node
     */
    protected void startEditing(final MapLayerNode layerNode) {
        // The map is reset before the headers load, so the previous drawing is gone even if
        // loading fails. On success the headers are attached to the node and the fragment enters
        // Drawing mode with the edit toolbar; on failure it stays in Normal mode. The task field
        // is cleared in both cases.
        resetMap();
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", "دریافت اطلاعات لایه", true, false);
        if (layerHeaderTask == null) {
            layerHeaderTask = new GetLayerExtendFieldHeaderTask(cookie, user, permissions, layerNode, new BaseAsyncTask.Callbacks<LayerExtendFieldHeader[]>() {
                @Override
                public void onComplete(LayerExtendFieldHeader[] headers, int totalResult) {
                    progressDialog.dismiss();
                    if (headers != null) {
                        layerNode.setLayerHeaders(Arrays.asList(headers));
                        layerEditingNode = layerNode;
                        mapMode = Mode.Drawing;
                        toolbarEdit.setVisibility(View.VISIBLE);
                    } else if (getContext() != null) {
                        Toast.makeText(getContext(), "خطا در دریافت اطلاعات لایه", Toast.LENGTH_SHORT).show();
                    }
                    layerHeaderTask = null;
                }
            });
            layerHeaderTask.execute();
        }
    }

    /**
     * switch to drawing mode to add a place
     */
    protected void startAddingUserPlace() {
        // Drawing without a layerEditingNode, which saveDrawing takes to mean a user place.
        resetMap();
        mapMode = Mode.Drawing;
        toolbarEdit.setVisibility(View.VISIBLE);
        drawerSwitch(GravityCompat.START, false);
    }

    /**
     * clear objects when features dismiss
     */
    protected void onOptionsDismiss() {
        layerOptionsNode = null;
        // Hides the back button, since there is no dialog left to bring back.
        buttonBack.setVisibility(View.GONE);
    }

    /**
     * clear a single marker from overlays
     *
     * @param marker marker to clear
     */
    protected void clearMarker(Marker marker) {
        // Looks among the top-level overlays first, then removes the marker from the first folder
        // that holds it; folders inside folders are not searched.
        if (mapView.getOverlays().contains(marker)) {
            mapView.getOverlays().remove(marker);
            mapView.postInvalidate();
        } else {
            for (Overlay overlay : mapView.getOverlays()) {
                if (overlay instanceof FolderOverlay) {
                    FolderOverlay folder = (FolderOverlay) overlay;
                    if (folder.getItems().contains(marker)) {
                        folder.remove(marker);
                        mapView.postInvalidate();
                        break;
                    }
                }
            }
        }
    }

    /**
     * clear map overlays
     */
    protected void resetMap() {
        // Tile overlays stay. Everything drawn by search, places, tracking, routing and editing is
        // removed, and the drawing state returns to its start. layerEditingPoints gets a fresh
        // list, replacing any list the buffer result put there.
        markersFolder.getItems().clear();
        featuresFolder.getItems().clear();
        routingFolder.getItems().clear();
        drawingFolder.getItems().clear();
        searchFolder.getItems().clear();
        userPlacesFolder.getItems().clear();
        trackingFolder.getItems().clear();
        trackingHistoryFolder.getItems().clear();
        toolbarEdit.setVisibility(View.GONE);
        geometryType = GeometryType.Unknown;
        layerEditingNode = null;
        layerEditingPoints = new ArrayList<>();
        mapMode = Mode.Normal;
        mapView.postInvalidate();
    }

    /**
     * show search bottom sheet
     */
    protected void showSearch() {
        // The search panel is built once with this fragment's arguments and then reused; each call
        // puts it in the sheet and expands the sheet.
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
            searchFragment.setArguments(getArguments());
            searchFragment.setSearchListener(new SearchFragment.SearchListener() {
                @Override
                public void onClose() {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }

                @Override
                public void onItemClick(ClsElastic.ClsResult item) {
                    resetMap();
                    if (item == null)
                        return;

                    // A result whose position can't be read shows a toast and draws nothing.
                    // Otherwise its WKT shape, with no click listener, and a clickable marker at
                    // its point are drawn, and the map animates there.
                    GeoPoint point = null;
                    try {
                        point = new GeoPoint(item.getP().getLat(), item.getP().getLon());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "عدم جانمایی", Toast.LENGTH_SHORT).show();
                    }

                    if (point != null) {
                        searchFolder.add(com.garmeria.map.Utils.createOverlayFromWKT(mapView, item.getWKT(), null));
                        searchFolder.add(com.garmeria.map.Utils.createPoint(mapView, point, markerClickListener));
                        mapView.postInvalidate();
                        mapView.getController().animateTo(point);
                    }
                }
            });
        }
        getChildFragmentManager().beginTransaction().replace(R.id.sheet_container, searchFragment).commit();
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * show user places drawer
     */
    protected void showUserPlaces() {
        // Built once. A user must be set, because the account id comes from the user's GUID.
        if (userPlacesFragment == null) {
            Bundle args = new Bundle();
            args.putString("arg.cookie", HttpUtil.serializeCookie(cookie));
            args.putString("arg.account.id", user.getGUID().toString());
            userPlacesFragment = new UserPlacesFragment();
            userPlacesFragment.setArguments(args);
            userPlacesFragment.setUserPlacesListener(new UserPlacesFragment.UserPlacesListener() {
                @Override
                public void onClose() {
                    drawerSwitch(GravityCompat.START, false);
                }

                @Override
                public void onItemClick(UserPlace place) {
                    // Picking a place clears the map, draws its WKT, closes the drawer and
                    // animates to the place's centroid.
                    resetMap();
                    if (place != null) {
                        Overlay overlay = com.garmeria.map.Utils.createOverlayFromWKT(mapView, place.getWKT(), markerClickListener);
                        if (overlay != null) {
                            drawerSwitch(GravityCompat.START, false);
                            userPlacesFolder.add(overlay);
                            drawerSwitch(GravityCompat.START, false);
                            mapView.postInvalidate();
                            mapView.getController().animateTo(com.garmeria.map.Utils.getCentroid(place.getWKT()));
                        }
                    }
                }

                @Override
                public void onAddNewPlace() {
                    startAddingUserPlace();
                }
            });
        }

        getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, userPlacesFragment).commit();
        drawerSwitch(GravityCompat.START, true);
    }

    /**
     * show tracking drawer
     */
    protected void showTracking() {
        if (trackingFragment == null) {
            // Built once with this fragment's arguments and then reused.
            trackingFragment = new TrackingFragment();
            trackingFragment.setArguments(getArguments());
            trackingFragment.setTrackingListener(new TrackingFragment.TrackingListener() {
                @Override
                public void onClose() {
                    drawerSwitch(GravityCompat.START, false);
                }

                @Override
                public void onItemClick(TrackingLocation item) {
                    // Each tracking marker carries its location as JSON. The clicked item is
                    // matched by location id, and the map animates to the first match. The cast to
                    // Marker holds because only onShowLocations adds to trackingFolder, and it
                    // adds only markers.
                    Gson gson = GsonUtil.createGson();
                    for (Overlay overlay : trackingFolder.getItems()) {
                        Marker marker = (Marker) overlay;
                        TrackingLocation location = gson.fromJson((String) marker.getRelatedObject(), TrackingLocation.class);
                        if (location.getLocationId().equals(item.getLocationId())) {
                            mapView.getController().animateTo(marker.getPosition());
                            drawerSwitch(GravityCompat.START, false);
                            break;
                        }
                    }
                }

                @Override
                public void onShowLocations(List<TrackingLocation> items, List<Drawable> drawables) {
                    // Replaces all tracking markers. Drawables pair with items by position when
                    // both lists have the same size; otherwise every item gets the first drawable,
                    // or the default icon when the list is empty or null. Items with NaN or
                    // unreadable coordinates are skipped.
                    trackingFolder.getItems().clear();
                    if (items != null) {
                        for (TrackingLocation item : items) {
                            try {
                                Double lat = item.getLat();
                                Double lng = item.getLng();
                                if (!lat.isNaN() && !lng.isNaN()) {
                                    Drawable drawable = null;
                                    if (drawables != null) {
                                        if (items.size() == drawables.size())
                                            drawable = drawables.get(items.indexOf(item));
                                        else if (drawables.size() > 0)
                                            drawable = drawables.get(0);
                                    }
                                    Marker marker = com.garmeria.map.Utils.createPoint(mapView, new GeoPoint(lat, lng), markerClickListener, drawable);
                                    marker.setRelatedObject(GsonUtil.createGson().toJson(item));
                                    trackingFolder.add(marker);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mapView.invalidate();
                }

                @Override
                public void onHistoryRequested(TrackingLocation item) {
                    showTrackingHistory(item);
                }
            });
        }

        getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, trackingFragment).commit();
        drawerSwitch(GravityCompat.START, true);
    }

    /**
     * show tracking history sheet
     *
     * @param location location to show info
     */
    protected void showTrackingHistory(TrackingLocation location) {
        if (trackingHistoryFragment == null) {
            trackingHistoryFragment = new TrackingHistoryFragment();
            // The panel is created once, but it receives the chosen location on every call before
            // it is shown in the sheet.
            trackingHistoryFragment.setArguments(getArguments());
            trackingHistoryFragment.setListener(new TrackingHistoryFragment.Listener() {
                @Override
                public void onClose() {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }

                @Override
                public void onHistoryLoaded(List<TrackingLocation> locations) {
                    // Draws the history as one polyline and centers on its first point. A single
                    // point only centers the map, and an empty list just clears the old path; a
                    // null list leaves everything as it was.
                    if (getContext() == null) return;

                    List<GeoPoint> geoPoints = new ArrayList<>();
                    if (locations != null){
                        trackingHistoryFolder.getItems().clear();
                        for (TrackingLocation item : locations)
                            geoPoints.add(new GeoPoint(item.getLat(), item.getLng()));

                        if (geoPoints.size() > 0)
                            mapView.getController().setCenter(geoPoints.get(0));

                        if (geoPoints.size() > 1){
                            Polyline polyline = com.garmeria.map.Utils.createLineString(geoPoints, Utils.dip2pix(getContext(), 2));
                            trackingHistoryFolder.add(polyline);
                        }

                        mapView.postInvalidate();
                    }
                }

                @Override
                public void onItemClick(TrackingLocation item) {
                    // Marks the clicked history entry in markersFolder, which is not cleared here,
                    // so these markers pile up until a reset or a Normal-mode long press.
                    if (item != null){
                        GeoPoint geoPoint = new GeoPoint(item.getLat(), item.getLng());
                        markersFolder.add(com.garmeria.map.Utils.createPoint(mapView, geoPoint, markerClickListener));
                        mapView.getController().setCenter(geoPoint);
                        mapView.postInvalidate();
                    }
                }
            });
        }
        trackingHistoryFragment.setLocation(location);
        getChildFragmentManager().beginTransaction().replace(R.id.sheet_container, trackingHistoryFragment).commit();
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * detect current location
     *
     * @return current position
     */
    protected GeoPoint getCurrentLocation() {
        GeoPoint geoPoint = null;
        // Reads the provider's stored fix rather than the overlay's, so a last-known seed from
        // startUpdates also counts; returns null before any fix exists.
        Location location = ((CustomLocationProvider) locationNewOverlay.getMyLocationProvider()).getCurrentLocation();
        if (location != null)
            geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
        return geoPoint;
    }

    /**
     * start routing
     *
     * @param destination destination position
     */
    protected void showRouting(GeoPoint destination) {
        // The current location is the origin; with none, a toast appears and no panel opens. Both
        // ends go to a new RoutingFragment as GeoPoint JSON.
        GeoPoint origin = getCurrentLocation();
        if (origin == null) {
            Toast.makeText(getContext(), "خطا در تشخیص موقعیت کنونی", Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle args = new Bundle();
        args.putString("arg.route.origin", new Gson().toJson(origin));
        args.putString("arg.route.destination", new Gson().toJson(destination));

        routingFragment = new RoutingFragment();
        routingFragment.setArguments(args);
        routingFragment.setRoutingListener(new RoutingFragment.RoutingListener() {
            @Override
            public void onClose() {
                drawerSwitch(GravityCompat.START, false);
            }

            @Override
            public void onRouteResult(List<GeoPoint> points) {
                if (getContext() == null) return;

                // A returned route is added to routingFolder, and tapping it reopens the routing
                // drawer; a null result shows a toast. The next long press or reset clears earlier
                // routes.
                if (points != null) {
                    Polyline polyline = com.garmeria.map.Utils.createLineString(points, Utils.dip2pix(getContext(), 2));
                    polyline.setOnClickListener(new Polyline.OnClickListener() {
                        @Override
                        public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                            drawerSwitch(GravityCompat.START, true);
                            return false;
                        }
                    });
                    routingFolder.add(polyline);
                    mapView.postInvalidate();
                } else {
                    Toast.makeText(getContext(), "خطا در مسیریابی", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSelectLocation() {
                // Switches to Selection, so the next long press becomes the chosen point and is
                // delivered back through onLocationSelected.
                drawerSwitch(GravityCompat.START, false);
                mapMode = Mode.Selection;
                Toast.makeText(getContext(), "لطفا نقطه شروع را انتخاب کنید", Toast.LENGTH_SHORT).show();
            }
        });

        // Replaces the left drawer content without changing whether the drawer is open.
        getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, routingFragment).commit();
    }

    /**
     * construct a jts geometry
     *
     * @param srid spatial reference id
     * @param coordinates list of coordinates
     * @param geometryType type of geometry to build
     *
     * @return proper geometry
     */
    protected Geometry getGeometry(int srid, Coordinate[] coordinates, GeometryType geometryType) {
        // Returns null whenever the point count doesn't fit the type (exactly one for Point, at
        // least two for LineString, at least three for Polygon) or when JTS rejects the shape.
        // SRID 4326 gets a fixed-scale precision model, and any other SRID gets single floating
        // precision.
        Geometry geometry = null;
        PrecisionModel precisionModel = srid == 4326 ?
                new PrecisionModel(9007199254740992.0) :
                new PrecisionModel(PrecisionModel.FLOATING_SINGLE);
        GeometryFactory factory = new GeometryFactory(precisionModel, srid);
        switch (geometryType) {
            case Point:
                if (coordinates.length == 1)
                    geometry = factory.createPoint(coordinates[0]);
                break;
            case LineString:
                if (coordinates.length > 1) {
                    try {
                        geometry = factory.createLineString(coordinates);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case Polygon:
                if (coordinates.length > 2) {
                    // Closes the ring when needed: A,B,C becomes A,B,C,A, while A,B,C,A stays as
                    // it is.
                    Coordinate[] newCoordinates = coordinates[0].equals2D(coordinates[coordinates.length - 1]) ?
                            coordinates :
                            ArrayUtils.addAll(coordinates, coordinates[0]);
                    try {
                        geometry = factory.createPolygon(newCoordinates);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        return geometry;
    }

    /**
     * construct geometry for newly drawn place
     *
     * @return proper geometry
     */
    protected Geometry getEditingGeometry() {
        // Converts the collected points to coordinates and builds the current geometryType in SRID
        // 4326; getGeometry returns null for Unknown or too few points.
        Coordinate[] coordinates = com.garmeria.map.Utils.geoPoints2Coordinates(layerEditingPoints);
        return getGeometry(4326, coordinates, geometryType);
    }

    /**
     * create and save an object by drawned geometry
     */
    protected void saveDrawing() {
        Geometry geometry;
        // When editing a layer, the layer must allow edits, and a non-zero layer geometry code
        // must match the drawn type: Point with 3, LineString with 1, Polygon with 2. Code 0
        // accepts any type. A user place skips these checks.
        boolean valid = true;

        if (layerEditingNode != null)
            if (!layerEditingNode.getLayer().isAllowEdit()) {
                valid = false;
                Toast.makeText(getContext(), "عدم دسترسی ویرایش", Toast.LENGTH_SHORT).show();
            } else {
                int geomType = layerEditingNode.getLayer().getGeomType();
                if (geomType != 0) {
                    if (geometryType == GeometryType.Point && geomType != 3 ||
                            geometryType == GeometryType.LineString && geomType != 1 ||
                            geometryType == GeometryType.Polygon && geomType != 2) {
                        valid = false;
                        Toast.makeText(getContext(), "عدم تطبیق نوع عارضه", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        if (!valid)
            return;

        // A drawing that yields no geometry shows a toast. Otherwise its WKT goes either into a
        // new feature carrying a random GUID and the user, group and layer identifiers, or into a
        // user place, and the matching add dialog opens.
        geometry = getEditingGeometry();
        if (geometry == null) {
            Toast.makeText(getContext(), "خطا در ترسیم", Toast.LENGTH_SHORT).show();
        } else if (layerEditingNode != null) {
            ClsFeature feature = new ClsFeature();
            feature.setGUID(UUID.randomUUID());
            feature.setLayerName(layerEditingNode.getLayer().getFarsiName());
            feature.setLayerID(layerEditingNode.getLayer().getID());
            feature.setSubLayerID(layerEditingNode.getLayer().getMainLayerId());
            feature.setNidUser(user.getGUID().toString());
            feature.setUserName(user.getFullName());
            feature.setNidUserGroupPerimeision(getIdList());
            feature.setGeogWKT(geometry.toText());
            showAddFeatureDialog(feature);
        } else {
            UserPlace place = new UserPlace();
            place.setNidAccount(user.getGUID().toString());
            place.setWKT(geometry.toText());
            showAddUserPlaceDialog(place);
        }
    }

    /**
     * add current location to drawing
     */
    protected void addCurrentLocation() {
        // The overlay's own fix is used as if it were a long press, so it follows the current mode
        // and geometry type. Without a fix the tap does nothing.
        if (locationNewOverlay != null && locationNewOverlay.getMyLocation() != null)
            onLocationSelected(locationNewOverlay.getMyLocation());
    }

    /**
     * clear drawing overlay
     */
    protected void clearDrawing() {
        // Throws away the collected points and the drawn shape but keeps Drawing mode, the editing
        // layer and geometryType.
        drawingFolder.getItems().clear();
        layerEditingPoints.clear();
        mapView.postInvalidate();
    }

    /**
     * start identify on drawned geometry
     */
    protected void identify() {
        // Opens the options dialog for the editing layer, passing the drawn shape as a WKT filter;
        // a drawing that yields no geometry sends an empty array.
        if (layerEditingNode != null) {
            List<String> wktList = new ArrayList<>();
            Geometry geometry = getEditingGeometry();
            if (geometry != null)
                wktList.add(geometry.toText());
            openLayerOptions(layerEditingNode, wktList.toArray(new String[0]));
        }
    }

    // Asks for a distance in metres, buffers the drawn geometry in the background and makes the
    // buffer outline the new polygon drawing.
    protected void buffer() {
        final Context context = getContext();
        if (context == null) return;

        final int DEFAULT_GAP = Utils.dip2pix(context, 1);

        // A one-element array lets the task read the radius that the dialog's button writes later.
        final double[] radius = new double[1];

        final AsyncTask<Void, Void, List<GeoPoint>> asyncTask = new AsyncTask<Void, Void, List<GeoPoint>>() {

            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(getContext(), "", "در حال محاسبه", true, false);
            }

            @Override
            protected List<GeoPoint> doInBackground(Void... voids) {
                // A radius under 0.001 in magnitude returns null, which onPostExecute reports with
                // a toast.
                if (Math.abs(radius[0]) < 0.001)
                    return null;

                List<GeoPoint> points = null;
                Geometry geometry = getEditingGeometry();
                if (geometry != null) {
                    // UTM zone (WGS84 north) derived from the first coordinate's longitude
                    int zoneNumber = 32600 + (int) Math.floor(geometry.getCoordinates()[0].x / 6 + 31);
                    // For a first longitude of 51.4, the sum 51.4/6 + 31 = 39.57 floors to 39,
                    // giving EPSG:32639; every point uses this one zone.
                    String sourceCrs = "EPSG:" + zoneNumber;
                    List<Coordinate> utmCoordinates = new ArrayList<>();

                    // Points whose transform returns null are dropped, which can change the count
                    // that getGeometry checks.
                    for (int i=0; i<geometry.getCoordinates().length; i++) {
                        double[] result = com.garmeria.map.Utils.transform("EPSG:4326", sourceCrs,
                                new double[]{geometry.getCoordinates()[i].x, geometry.getCoordinates()[i].y});
                        if (result != null)
                            utmCoordinates.add(new Coordinate(result[0], result[1]));
                    }

                    // Built with the drawing's own geometryType but in projected metres, so the
                    // buffer distance is in metres.
                    Geometry utmGeometry = getGeometry(zoneNumber, utmCoordinates.toArray(new Coordinate[0]), geometryType);

                    if (utmGeometry != null) {
                        // JTS buffering turns a point or a line into an area, and a negative
                        // radius shrinks a polygon. The outline is then transformed back to
                        // longitude and latitude.
                        Geometry geometryBuffer = utmGeometry.buffer(radius[0]);
                        utmCoordinates.clear();
                        for (int i=0; i<geometryBuffer.getCoordinates().length; i++) {
                            double[] result = com.garmeria.map.Utils.transform(sourceCrs, "EPSG:4326",
                                    new double[]{geometryBuffer.getCoordinates()[i].x, geometryBuffer.getCoordinates()[i].y});
                            if (result != null)
                                utmCoordinates.add(new Coordinate(result[0], result[1]));
                        }

                        points = com.garmeria.map.Utils.coordinates2GeoPoints(utmCoordinates.toArray(new Coordinate[0]));
                    }
                }
                return points;
            }

            @Override
            protected void onPostExecute(List<GeoPoint> geoPoints) {
                // A successful buffer makes the drawing a Polygon built from the buffer outline,
                // replacing the earlier points; the progress dialog closes either way.
                if (geoPoints == null) {
                    Toast.makeText(getContext(), "خطا در محاسبه", Toast.LENGTH_SHORT).show();
                } else {
                    drawingFolder.getItems().clear();
                    geometryType = GeometryType.Polygon;
                    layerEditingPoints = geoPoints;
                    drawingFolder.add(com.garmeria.map.Utils.createPolygon(layerEditingPoints, Utils.dip2pix(getContext(), 2)));
                    mapView.postInvalidate();
                }
                progressDialog.dismiss();
            }
        };

        // Input field with side margins of 10 dp that accepts signed decimal numbers.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(DEFAULT_GAP * 10, 0, DEFAULT_GAP * 10, 0);
        final EditText buffer = new EditText(context);
        buffer.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        buffer.setLayoutParams(layoutParams);

        new AlertDialog.Builder(context).setCancelable(false).setTitle("").setMessage("فاصله بافر (متر)")
                .setView(buffer)
                .setPositiveButton("محاسبه", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // An entry that doesn't parse is logged and the task never starts.
                            // Each task object runs only once, and every buffer call builds a new
                            // one.
                            radius[0] = Double.parseDouble(buffer.getText().toString());
                            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }).setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * clear a layer cache
     *
     * @param layerNode to be cleared
     */
    protected void clearLayerCache(MapLayerNode layerNode) {
        // Finds tile overlays whose source name matches the node's cache name, purges that source
        // from the SQL tile store, clears the provider's in-memory cache and redraws. The casts
        // expect each folder item to be a CustomTilesOverlay whose writer is a SqlTileWriter.
        if (getContext() == null) return;

        for (Overlay overlay : tileOverlaysFolder.getItems()) {
            MapTileProviderBase tileProvider = ((CustomTilesOverlay) overlay).getTileProvider();
            String cacheName = com.garmeria.map.Utils.getTileSourceName(getContext(), layerNode);
            if (tileProvider.getTileSource().name().equals(cacheName)) {
                SqlTileWriter sqlTileWriter = (SqlTileWriter) tileProvider.getTileWriter();
                sqlTileWriter.purgeCache(cacheName);
                tileProvider.clearTileCache();
            }
        }
        mapView.postInvalidate();
    }

    /**
     * handle action's of toolbar menu item
     *
     * @param item selected menu item
     * @return is item consumed?
     */
    protected boolean onMainToolbarMenuItemClick(MenuItem item) {
        // Always returns false. Tracking needs the tracking resource in permissions; without it
        // only a toast appears. My-location animates the map only when the overlay already has a
        // fix.
        int id = item.getItemId();

        if (id == R.id.search) {
            showSearch();
        } else if (id == R.id.my_places) {
            showUserPlaces();
        } else if (id == R.id.clear) {
            resetMap();
        } else if (id == R.id.my_location) {
            if (locationNewOverlay.getMyLocation() != null)
                mapView.getController().animateTo(locationNewOverlay.getMyLocation());
        } else if (id == R.id.layers) {
            drawerSwitch(GravityCompat.END, true);
        } else if (id != R.id.search_keyword && id == R.id.tracking) {
            if (!ResourceUtils.hasPermission(permissions, Constants.RESOURCE_ID_TRACKING)) {
                Toast.makeText(getContext(), "عدم دسترسی", Toast.LENGTH_SHORT).show();
            } else {
                showTracking();
            }
        }

        return false;
    }
}
