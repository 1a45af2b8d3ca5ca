/*
 * Shows a full-screen map of Google tiles and sets its starting zoom and center from intent
 * extras, or from defaults that subclasses can override. The map is built only once both storage
 * and fine-location permissions are granted; otherwise they are requested and the activity either
 * restarts itself or closes. After initMap has run, markers and extra tile overlays are added to
 * and removed from the same MapView overlay list. Long presses go to the overridable onSelection
 * hook. A static helper resolves a place from a web response by following redirects and pulling
 * coordinates out of a wrapped JSON array.
 */
package com.garmeria.map;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garmeria.map.providers.GoogleTileProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

public class MapActivity extends Activity
{
    /**
     * These keys are read only once, in the layout listener set up by initMap: the lat/lng extras
     * fall back to getInitialLatLon and the zoom extra falls back to getInitialZoom.
     */
    public static final String EXTRA_LAT = "com.garmeria.map.EXTRA_LAT";
    public static final String EXTRA_LNG = "com.garmeria.map.EXTRA_LNG";
    public static final String EXTRA_ZOOM = "com.garmeria.map.EXTRA_ZOOM";
    public static final int Tile_Size = 256;
    protected FrameLayout rootView;
    protected MapView mapView;
    protected MapController mapController;

    /**
     * The map is built here only when both permissions are already held; otherwise the request
     * uses code 1, and the answer comes back through onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (hasPermissions())
            initMap();
        else
            ActivityCompat.requestPermissions(this,
                    new String[]
                            {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored.
        if (requestCode != 1)
            return;
        // Permissions are checked again instead of reading grantResults; if both are held, reload
        // restarts the activity so onCreate reaches initMap, and if either is missing the screen
        // closes.
        if (hasPermissions())
            reload();
        else
            finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // mapView is still null when permissions were never granted, so there is nothing to
        // release.
        if (mapView != null)
        {
            // Each CustomTilesOverlay from addSqlOverlay owns its own tile provider, so each is
            // detached here before the map's own provider is detached and its cache cleared.
            for (Overlay overlay : mapView.getOverlays())
                if (CustomTilesOverlay.class.isInstance(overlay))
                    overlay.onDetach(mapView);
            mapView.getTileProvider().detach();
            mapView.getTileProvider().clearTileCache();

        }
        System.gc();
    }

    /**
     * Both arrays are read as [latitude, longitude]; osmdroid's distanceTo gives the distance in
     * metres as an int.
     */
    public static int getDistance(double[] p1, double[] p2)
    {
        return new GeoPoint(p1[0], p1[1]).distanceTo(new GeoPoint(p2[0], p2[1]));
    }

    /**
     * Subclasses override this to give a default center as [latitude, longitude] when the intent
     * has no EXTRA_LAT/EXTRA_LNG.
     */
    protected double[] getInitialLatLon()
    {
        return new double[]{0, 0};
    }

    protected void initMap()
    {
        mapView = new MapView(this);
        mapView.setTileSource(new GoogleTileProvider(GoogleTileProvider.Type.GoogleMap));
        mapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        mapView.setMaxZoomLevel(22);
        mapView.setMinZoomLevel(11);
        mapController = (MapController) mapView.getController();
        // A single tap returns false so it is not consumed. A long press calls onSelection with
        // longitude first, unlike GeoPoint and the [lat, lon] arrays used elsewhere in this class.
        MapEventsReceiver receiver = new MapEventsReceiver()
        {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p)
            {
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p)
            {
                onSelection(p.getLongitude(), p.getLatitude());
                return false;
            }
        };
        MapEventsOverlay eventsOverlay = new MapEventsOverlay(receiver);
        mapView.getOverlays().add(eventsOverlay);
        // The listener removes itself on the first layout pass, so zoom and center come from the
        // intent only once; API 16 renamed the removal method, hence the version check.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT >= 16)
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    //noinspection deprecation
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                double[] defLatLng = getInitialLatLon();
                Intent intent = getIntent();
                mapController.setZoom(intent.getIntExtra(EXTRA_ZOOM, getInitialZoom()));
                mapController.setCenter(new GeoPoint(intent.getDoubleExtra(EXTRA_LAT, defLatLng[0]),
                        intent.getDoubleExtra(EXTRA_LNG, defLatLng[1])));
                mapView.postInvalidate();
            }
        });
        // The map becomes the first child of the FrameLayout, so views added to rootView later are
        // stacked above it.
        rootView = new FrameLayout(this);
        rootView.addView(mapView);
        setContentView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mapView.postInvalidate();
    }

    /**
     * Takes longitude first but builds the GeoPoint latitude first. It needs initMap to have run,
     * because mapView must be set, and the marker goes to the end of the overlay list so it draws
     * over earlier overlays.
     */
    public Marker addMarker(double lng, double lat)
    {
        Marker marker = new Marker(mapView);
        marker.showInfoWindow();
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setPosition(new GeoPoint(lat, lng));
        mapView.getOverlays().add(marker);
        mapView.isAnimating();
        mapView.startLayoutAnimation();
        mapView.postInvalidate();
        return marker;
    }

    public void removeMarker(Marker marker)
    {
        mapView.getOverlays().remove(marker);
        mapView.postInvalidate();
    }

    /**
     * Each call creates a separate tile provider for the given source, and the transparent loading
     * background lets the map below show through tiles that haven't loaded yet.
     */
    public TilesOverlay addSqlOverlay(OnlineTileSourceBase tileSource)
    {
        MapTileProviderBasic mapTileProvider = new MapTileProviderBasic(this);
        mapTileProvider.setTileSource(tileSource);
        TilesOverlay tilesOverlay = new CustomTilesOverlay(mapTileProvider, this);
        tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        mapView.getOverlays().add(tilesOverlay);
        mapView.postInvalidate();
        return tilesOverlay;
    }

    public void removeOverlay(TilesOverlay tilesOverlay)
    {
        mapView.getOverlays().remove(tilesOverlay);
        mapView.postInvalidate();
    }

    protected int getInitialZoom()
    {
        return 4;
    }

    /**
     * Hook for subclasses, called from a long press with (longitude, latitude); it does nothing by
     * default.
     */
    protected void onSelection(double lng, double lat)
    {

    }

    public void setCenter(double[] point)
    {
        // point[0] is read as latitude and point[1] as longitude.
        mapController.animateTo(new GeoPoint(point[0], point[1]));
    }

    @Nullable
    public static double[] getGoogleLatLon(String url)
    {
        InputStream responseStream;
        try
        {
            HttpURLConnection conn;
            // follow redirects manually until a non-redirect response is reached
            do
            {
                // Each pass opens a new connection. A 3xx response with a Location header replaces
                // url and goes round again, and any other response ends the loop with conn left
                // open for reading the body.
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.connect();
                int responseCode = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if (responseCode >= 300 && responseCode < 400 && location != null)
                    url = location;
                else
                    break;
            }
            while (true);
            responseStream = conn.getInputStream();
            if (responseStream == null)
                return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
            StringBuilder response = new StringBuilder();
            String line;
            // Lines are appended without separators, so the regex below sees the body as one line.
            while ((line = br.readLine()) != null)
                response.append(line);
            responseStream.close();
            // the response wraps the result in a cacheResponse([...]); call
            String resultPattern = "cacheResponse\\(\\[(.+)]\\);";
            Pattern r = Pattern.compile(resultPattern);
            Matcher m = r.matcher(response.toString());
            // The greedy (.+) captures everything up to the last "]);" in the body.
            if (!m.find() || m.groupCount() != 1)
                return null;
            // The captured text is wrapped in brackets so it parses as one array; its element 0
            // must itself be an array whose element 0 is the row read below.
            JSONArray matrixCountAry = new JSONArray("[" + m.group(1) + "]");
            if (matrixCountAry.length() <= 0)
                return null;
            JSONArray matrix = matrixCountAry.getJSONArray(0);
            if (matrix == null || matrix.length() <= 0)
                return null;
            JSONArray candidateGroupRow = matrix.getJSONArray(0);
            // The result is element 2 then element 1 of that row; for a row [x, 51.3, 35.7] it
            // returns {35.7, 51.3}.
            return new double[]{candidateGroupRow.getDouble(2), candidateGroupRow.getDouble(1)};
        }
        catch (Exception e)
        {
            // Network, regex and JSON failures all end here and give null.
            e.printStackTrace();
        }
        return null;
    }

    private boolean hasPermissions()
    {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The activity restarts with its original intent and the no-animation flag, and both
     * transitions around finish are set to zero so the swap doesn't show.
     */
    protected void reload()
    {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }
}
