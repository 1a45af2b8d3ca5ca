/*
 * Fetches driving directions between two points from a directions web API and parses the JSON into
 * a GDirectionsResult. The host is configurable, and the query asks for metric units. The result,
 * or null on any failure, goes to a single-argument callback from both onPostExecute and
 * onCancelled, without a cookie or a total count.
 */
package com.garmeria.map.task;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.map.contract.routing.GDirectionsResult;
import com.garmeria.map.contract.routing.GLatLng;
import com.garmeria.map.contract.routing.GPolyline;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetDirectionsTask extends AsyncTask<Void, Void, GDirectionsResult> {

    /* Interfaces */
    public interface Callbacks {
        void onComplete(GDirectionsResult directionsResult);
    }

    /* Fields */
    private GLatLng origin;
    private GLatLng destination;
    private Callbacks callbacks;

    /* Constructors */
    public GetDirectionsTask(GLatLng origin, GLatLng destination, Callbacks callbacks) {
        this.origin = origin;
        this.destination = destination;
        this.callbacks = callbacks;
    }

    /* Overrides */
    @Override
    protected GDirectionsResult doInBackground(Void... params) {
        try {
            // The coordinates are concatenated as origin=lat,lng and destination=lat,lng using
            // their default string forms.
            String url = EsupFactory.getConfigString("setting.map.directions.host", "http://maps.googleapis.com") + "/maps/api/directions/json?origin=" + origin.getLat() + "," + origin.getLng() + "&destination=" + destination.getLat() + "," + destination.getLng() + "&mode=driving&units=metric&sensor=false";
            Log.d("GetDirectionsTask", url);

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 skips reading and falls through to return null. Exceptions
            // from connecting or parsing are printed and also give null.
            if (conn.getResponseCode() == 200) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                    // readLine strips line breaks, so the lines are rejoined with newlines.
                    sb.append("\n");
                }
                rd.close();
                String result = sb.toString();

                // The parser is built from GPolyline.getGsonBuilder(null) rather than a plain
                // Gson, so its settings apply to the whole result.
                Gson gson = GPolyline.getGsonBuilder(null).create();
                return gson.fromJson(result, GDirectionsResult.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(GDirectionsResult directionsResult) {
        if (callbacks != null)
            callbacks.onComplete(directionsResult);
    }

    @Override
    protected void onCancelled(GDirectionsResult directionsResult) {
        if (callbacks != null)
            callbacks.onComplete(directionsResult);
    }

}
