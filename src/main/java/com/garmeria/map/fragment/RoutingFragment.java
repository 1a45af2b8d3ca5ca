/*
 * Finds a route between an origin and a destination passed as JSON GeoPoints, shows both endpoints
 * and the route length, and hands the route points to a RoutingListener. The first search starts
 * in onViewCreated, once the text views are bound. A later onLocationSelected replaces the origin
 * and searches again. A config setting picks either a Google directions request or a
 * SolveRouteTask that returns the route as WKT geometry. Both paths end in onResult, which updates
 * the views and notifies the listener.
 */
package com.garmeria.map.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.ClsPointN;
import com.garmeria.esupcommon.contracts.ClsRoute;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.Utils;
import com.garmeria.map.contract.routing.GDirectionsResult;
import com.garmeria.map.contract.routing.GLatLng;
import com.garmeria.map.contract.routing.GLeg;
import com.garmeria.map.contract.routing.GRoute;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.GetDirectionsTask;
import com.garmeria.map.task.SolveRouteTask;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

public class RoutingFragment extends BaseFragment {

    interface RoutingListener {
        void onSelectLocation();

        void onClose();

        void onRouteResult(List<GeoPoint> route);
    }

    //Arguments
    public static final String ARG_ROUTE_ORIGIN = "arg.route.origin";
    public static final String ARG_ROUTE_DESTINATION = "arg.route.destination";

    //Locations
    protected GeoPoint origin;
    /**
     * Remembers the origin from the arguments so startRouting can tell whether the user has since
     * picked a different start point.
     */
    protected GeoPoint initOrigin;
    protected GeoPoint destination;

    //Listener
    protected RoutingListener listener;

    //Views
    protected ProgressBar progress;
    protected TextView from, to, length;

    public void setRoutingListener(RoutingListener listener) {
        this.listener = listener;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //Super
        super.onCreateView(inflater, container, savedInstanceState);

        //Get locations
        origin = new Gson().fromJson(getArguments().getString(ARG_ROUTE_ORIGIN), GeoPoint.class);
        destination = new Gson().fromJson(getArguments().getString(ARG_ROUTE_DESTINATION), GeoPoint.class);
        // Both fields refer to the same object at this point, so the first search shows the fixed
        // label instead of coordinates.
        initOrigin = origin;
        //Setup layout
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_map_routing, container, false);
        //Close listener
        layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        //Get views
        progress = layout.findViewById(R.id.progress);
        from = layout.findViewById(R.id.from);
        to = layout.findViewById(R.id.to);
        length = layout.findViewById(R.id.length);
        //Location select listener
        layout.findViewById(R.id.pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSelectLocation();
                }
            }
        });

        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Routing starts here rather than in onCreateView because startRouting writes to from, to
        // and length, which are assigned only at the end of onCreateView.
        super.onViewCreated(view, savedInstanceState);
        //Start
        startRouting();
    }

    /**
     * Only the origin can be changed; the destination stays the one given in the arguments.
     */
    public void onLocationSelected(GeoPoint geoPoint) {
        origin = geoPoint;
        startRouting();
    }

    private void startRouting() {
        //Reset text views
        from.setText("");
        to.setText("");
        length.setText("");
        //Show progress
        progress.setVisibility(View.VISIBLE);
        if (origin == null || destination == null) {
            return;
        }
        //Set from
        from.setText(origin.equals(initOrigin) ? "موقعیت کنونی" : String.format(Locale.US, "%.8f", origin.getLongitude()) + " \t " + String.format(Locale.US, "%.8f", origin.getLatitude()));
        //Set to
        to.setText(String.format(Locale.US, "%.8f", destination.getLongitude()) + " \t " + String.format(Locale.US, "%.8f", destination.getLatitude()));
        //Get provider
        String routingProvider = EsupFactory.getConfigString("setting.map.routing.provider", "google").toLowerCase();
        //Check provider
        if (routingProvider.equals("google")) {
            //Get directions
            GetDirectionsTask task = new GetDirectionsTask(new GLatLng(origin.getLatitude(), origin.getLongitude()), new GLatLng(destination.getLatitude(), destination.getLongitude()), new GetDirectionsTask.Callbacks() {
                @Override
                public void onComplete(GDirectionsResult result) {
                    List<GeoPoint> route = null;
                    String len = "";
                    if (result != null && result.getRoutes().size() > 0) {
                        //Get first route
                        GRoute gRoute = result.getRoutes().get(0);
                        //Get length
                        len = gRoute.getLegs().get(0).getDistance().getText();
                        //Convert gPoints to points
                        route = new ArrayList<>();
                        // The route shape comes from the decoded overview polyline, not from
                        // per-step geometry.
                        for (GLatLng point : gRoute.getOverview_polyline().getPointsDecoded()) {
                            route.add(new GeoPoint(point.getLat(), point.getLng()));
                        }
                    }
                    //On result
                    onResult(route, len);
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ClsRoute clsRoute = new ClsRoute();
            // ClsPointN takes longitude before latitude, the reverse of GLatLng on the Google
            // path.
            clsRoute.setStartPoint(new ClsPointN(origin.getLongitude(), origin.getLatitude()));
            clsRoute.setEndPoint(new ClsPointN(destination.getLongitude(), destination.getLatitude()));
            //Get directions
            SolveRouteTask task = new SolveRouteTask(cookie, user, permissions, clsRoute, new BaseAsyncTask.Callbacks<ClsRoute>() {
                @Override
                public void onComplete(ClsRoute result, int totalResult) {
                    List<GeoPoint> route = null;
                    if (result != null && !TextUtils.isEmpty(result.getRouteWKT())) {
                        //Read route wkt
                        WKTReader reader = new WKTReader();
                        try {
                            Geometry geometry = reader.read(result.getRouteWKT());
                            //Get route
                            route = Utils.coordinates2GeoPoints(geometry.getCoordinates());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    //On result
                    onResult(route, getLength(route));
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The listener may receive null when no route was found, and must handle that.
     */
    private void onResult(List<GeoPoint> route, String len) {
        //Set length
        length.setText(len);
        //Hide progress
        progress.setVisibility(View.GONE);
        if (listener != null) {
            listener.onRouteResult(route);
        }
    }

    /**
     * Sums the distances between consecutive points, e.g. two legs of 400 m and 600 m give "1.00
     * km"; a null route or one with fewer than two points gives "0.00 km".
     */
    private String getLength(List<GeoPoint> route) {
        double meters = 0;
        if (route != null) {
            for (int i = 1; i < route.size(); i++) {
                meters += route.get(i - 1).distanceTo(route.get(i));
            }
        }
        return String.format(Locale.US, "%.2f km", meters / 1000);
    }
}
