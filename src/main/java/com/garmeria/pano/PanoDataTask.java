/*
 * Runs on a background thread and posts a JSON body to panoRoot + "GetPanoData". The body holds
 * PLayerIds (the layer ids in order), PLat and PLng. Gson turns a non-empty reply into PanoData,
 * which onPostExecute passes to the callback on the UI thread. An empty reply or any exception
 * leaves the result null.
 */
package com.garmeria.pano;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the panorama service (the root given, ending with "/") for the panorama of the given
 * layers nearest a point. The callback gets null when there is none or the call fails.
 */
public class PanoDataTask extends AsyncTask<Void, Void, PanoData> {

    public interface Callbacks {
        void OnCompleted(PanoData data);
    }

    protected String panoRoot;
    protected int[] layerIds;
    protected double lat, lng;
    protected Callbacks callbacks;

    public PanoDataTask(String panoRoot, int[] layerIds, double lat, double lng, Callbacks callbacks) {
        this.panoRoot = panoRoot;
        this.layerIds = layerIds;
        this.lat = lat;
        this.lng = lng;
        this.callbacks = callbacks;
    }

    @Override
    protected PanoData doInBackground(Void... voids) {
        try {
            JSONArray layers = new JSONArray();
            // The ids keep their array order; an empty array sends an empty list.
            for (int layerId : layerIds)
                layers.put(layerId);
            JSONObject obj = new JSONObject();
            obj.put("PLayerIds", layers);
            obj.put("PLat", lat);
            obj.put("PLng", lng);
            // The method name is appended with no separator, so panoRoot must already end with
            // "/".
            String url = panoRoot + "GetPanoData";
            Log.d("PanoDataTask", url);
            String r = HttpUtil.post(url, obj.toString());
            if (!TextUtils.isEmpty(r))
                return new Gson().fromJson(r, PanoData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(PanoData data) {
        // The callback is optional; with none, the result is dropped.
        if (callbacks != null)
            callbacks.OnCompleted(data);
    }
}
