/*
 * Shows a detail panel for one map point, built from latitude, longitude and an optional JSON
 * tracking record passed as fragment arguments. onCreateView reads the arguments, wires the close,
 * clear, pano and routing buttons to the LocationListener, and starts a background lookup for a
 * panorama preview. The lookup gathers layer ids from config, runs PanoDataTask, and, if a
 * provider and feature come back, runs BitmapLoaderTask for the preview image. initTracking then
 * fills the tracking section from the same arguments.
 */
package com.garmeria.map.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.pano.PanoData;
import com.garmeria.pano.PanoDataTask;
import com.garmeria.task.BitmapLoaderTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationFragment extends BaseFragment {

    //Arguments
    public static final String ARG_LAT = "arg.lat";
    public static final String ARG_LNG = "arg.lng";
    /**
     * Holds a JSON string that initTracking parses as a TrackingLocation; an empty or absent value
     * skips the tracking section.
     */
    public static final String ARG_DATA = "arg.data";

    //Data
    protected double lat, lng;
    /**
     * Copied from the arguments in onCreateView; a missing lat or lng becomes 0, and a missing
     * data string stays null.
     */
    protected String data;

    //Listener
    protected LocationListener locationListener;

    //Views
    protected LinearLayout root, header, content;

    /**
     * May be set before or after the view exists, because every click handler reads the field at
     * click time and does nothing while it is null.
     */
    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //Super
        super.onCreateView(inflater, container, savedInstanceState);

        //Get arguments
        Bundle bundle = getArguments() == null ? new Bundle() : getArguments();

        //Get data
        lat = bundle.getDouble(ARG_LAT, 0);
        lng = bundle.getDouble(ARG_LNG, 0);
        data = bundle.getString(ARG_DATA, null);

        //Create root view
        root = (LinearLayout) inflater.inflate(R.layout.fragment_map_location, container, false);
        //Get header
        header = root.findViewById(R.id.header);
        //Set close listener
        root.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locationListener != null) {
                    locationListener.onClose();
                }
            }
        });
        //Set clear listener
        root.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locationListener != null) {
                    locationListener.onClear();
                }
            }
        });
        //Get content
        content = root.findViewById(R.id.content);
        //Pano layout
        final ImageView pano = root.findViewById(R.id.pano);
        final ProgressBar panoProgress = root.findViewById(R.id.pano_progress);
        //Set pano click listener
        pano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locationListener != null) {
                    locationListener.onPano(lat, lng);
                }
            }
        });
        //Check for pano feature
        List<Integer> layers = new ArrayList<>();
        // The config value is a JSON object whose values are integer arrays; their union is kept
        // without duplicates, in first-seen order, e.g. {"a":[1,2],"b":[2,3]} gives [1,2,3].
        try {
            JSONObject setLayers = new JSONObject(EsupFactory.getConfigString("setting.pano.layer.sets"));
            Iterator<String> keys = setLayers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // An empty key stops reading the remaining keys rather than skipping just that
                // one.
                if (TextUtils.isEmpty(key)) {
                    break;
                }
                JSONArray array = setLayers.getJSONArray(key);
                for (int j = 0; j < array.length(); j++) {
                    int layer = array.getInt(j);
                    if (!layers.contains(layer)) {
                        layers.add(layer);
                    }
                }
            }
        } catch (Exception e) {
            // A missing or malformed config value is only logged, so the lookup still runs with
            // whatever layers were collected before the failure, possibly none.
            e.printStackTrace();
        }
        // The list is copied into a primitive array because PanoDataTask takes an int[].
        int[] layerIds = new int[layers.size()];
        for (int i = 0; i < layers.size(); i++) {
            layerIds[i] = layers.get(i);
        }
        // THREAD_POOL_EXECUTOR runs this task concurrently with other AsyncTasks instead of
        // queueing it behind them on the serial default executor.
        new PanoDataTask(EsupFactory.getConfigString("setting.root.pano"), layerIds, lat, lng, new PanoDataTask.Callbacks() {
            @Override
            public void OnCompleted(PanoData data) {
                // Without a result, a provider base URL or a feature there is nothing to preview,
                // so the spinner is hidden and the placeholder image stays.
                if (data == null || TextUtils.isEmpty(data.getPanoProvider()) || data.getFeature() == null) {
                    //Hide progress
                    panoProgress.setVisibility(View.GONE);
                    return;
                }

                //Load pano preview
                BitmapLoaderTask task = new BitmapLoaderTask(data.getPanoProvider() + "PanoSphereProvider.ashx?cd=" + data.getFeature().getCd() + "&preview=true", new BitmapLoaderTask.Callbacks() {
                    @Override
                    public void OnCompleted(Bitmap bitmap) {
                        // A failed download leaves the existing image, but the spinner is hidden
                        // in both cases so it never spins forever.
                        if (bitmap != null) {
                            pano.setImageBitmap(bitmap);
                        }
                        //Hide progress
                        panoProgress.setVisibility(View.GONE);
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        //Set location text
        ((TextView) root.findViewById(R.id.x)).setText(String.format(Locale.US, "%.6f", lng));
        ((TextView) root.findViewById(R.id.y)).setText(String.format(Locale.US, "%.6f", lat));
        //routing listener
        root.findViewById(R.id.routing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locationListener != null) {
                    locationListener.onRoute(lat, lng);
                }
            }
        });
        //Init tracking
        initTracking();

        return root;
    }

    /**
     * Each tracking field is written only when present, so views keep their layout defaults for
     * absent values; the whole tracking block is made visible only when the record has a location
     * id.
     */
    protected void initTracking() {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        //Get gson
        Gson gson = GsonUtil.createGson();
        //Get location
        TrackingLocation location = gson.fromJson(data, TrackingLocation.class);
        //Set layout
        if (location.getLocationId() != null) {
            root.findViewById(R.id.tracking).setVisibility(View.VISIBLE);
        }
        //Set time
        if (!TextUtils.isEmpty(location.getPersianDateTime())) {
            ((TextView) root.findViewById(R.id.tracking_time)).setText(location.getPersianDateTime());
        }
        //Set user
        if (!TextUtils.isEmpty(location.getUserFullName())) {
            ((TextView) root.findViewById(R.id.tracking_user)).setText(location.getUserFullNameLastFirst());
        }
        //Set job
        if (!TextUtils.isEmpty(location.getJobLocationName())) {
            ((TextView) root.findViewById(R.id.tracking_job)).setText(location.getJobLocationName());
        }
        //Set allow access domains
        if (!TextUtils.isEmpty(location.getAllowDomains())) {
            ((TextView) root.findViewById(R.id.tracking_domains)).setText(location.getAllowDomains());
        }
        //Set user id
        if (location.getUserId() != null) {
            ((TextView) root.findViewById(R.id.tracking_user_id)).setText(location.getUserId().toString());
        }
        //Set device id
        if (!TextUtils.isEmpty(location.getDeviceId())) {
            ((TextView) root.findViewById(R.id.tracking_device)).setText(location.getDeviceId());
        }
        //Set data
        if (location.getData() != null) {
            //Set app name
            if (!TextUtils.isEmpty(location.getData().getAppName())) {
                ((TextView) root.findViewById(R.id.tracking_app)).setText(location.getData().getAppName());
            }
            //Set app version
            if (!TextUtils.isEmpty(location.getData().getAppVersion())) {
                ((TextView) root.findViewById(R.id.tracking_version)).setText(location.getData().getAppVersion());
            }
        }
    }

    /**
     * Callbacks for the panel's buttons; onPano and onRoute receive the coordinates this fragment
     * was created with.
     */
    public interface LocationListener {
        void onClose();

        void onClear();

        void onPano(double lat, double lng);

        void onRoute(double lat, double lng);
    }
}
