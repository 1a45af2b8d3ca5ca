/*
 * Turns the held MqttLocation into JSON text wrapped under the key "location" and sends it as the
 * body of an HTTP POST on a background AsyncTask. saveLocation builds the text, then starts the
 * task with the JSON as args[0] and the service URL as args[1]. The task's result is true only for
 * an HTTP 200 reply, but saveLocation returns void and onPostExecute does nothing with it.
 */
package com.garmeria.common.notification;

import android.os.AsyncTask;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LocationComponent {
    private MqttLocation mqttLocation;

    public LocationComponent(MqttLocation mqttLocation) {
        this.mqttLocation = mqttLocation;
    }

    /**
     * Result shape:
     * {"location":{"CreationDateTime":...,"Lat":...,"Data":{"AppVersion":...,"AppName":...}}}. Any
     * exception here, such as a null getData() or a model that is not an MqttLocation, is printed
     * before the wrapper gets its key, so the method returns "{}".
     */
    private String getStandardJsonString(Object model, String findKey) {
        JSONObject jsonObj = new JSONObject();

        try {
            MqttLocation location = (MqttLocation) model;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("CreationDateTime", location.getCreationDateTime());
            jsonObject.put("UserId", location.getUserId());
            jsonObject.put("DeviceId", location.getDeviceId());

            jsonObject.put("UserName", location.getUserName());
            jsonObject.put("UserId", location.getUserId());
            jsonObject.put("Lat", location.getLat());
            jsonObject.put("Lng", location.getLng());
            jsonObject.put("Topic", location.getTopic());



            JSONObject dataObj = new JSONObject();
            dataObj.put("AppVersion", location.getData().getAppVersion());
            dataObj.put("AppName", location.getData().getAppName());


            jsonObject.put("Data", dataObj);


            // The wrapper key comes from findKey, so the receiver sees the fields one level down
            // under that name.
            jsonObj.put(findKey, jsonObject);



        } catch (Exception Ex) {
            Ex.printStackTrace();
        }

        return jsonObj.toString();


    }

    public void saveLocation(String serviceURL) {
        String _location = getStandardJsonString(this.mqttLocation, "location");
        // The order of the two arguments must match doInBackground, which reads the JSON from
        // args[0] and the URL from args[1].
        new SaveLocationAsyncTask().execute(_location, serviceURL);
    }

    private class SaveLocationAsyncTask extends AsyncTask<String, String, Boolean> {


        @Override
        protected Boolean doInBackground(String... args) {
            // Starts true and is cleared only by a non-200 status or by any exception, including a
            // malformed URL.
            Boolean isOk = true;
            HttpURLConnection urlConnection = null;


            try {
                String jsonText = args[0];
                URL url = new URL(args[1]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);

                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                // Both timeouts are in milliseconds, so each limit is 60 seconds.
                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(60000);
                urlConnection.setRequestProperty("Content-Type", "application/json");

                urlConnection.connect();

                // With null text the POST goes out with no body.
                if (jsonText != null) {
                    byte[] outputInBytes = jsonText.getBytes();
                    String output2 = new String(outputInBytes, "UTF-8");
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(output2);
                    wr.close();
                }

                // Reading the status code finishes sending the request and waits for the reply,
                // bounded by the read timeout.
                int responeCode = urlConnection.getResponseCode();
                urlConnection.disconnect();
                // Only 200 counts as success, so 201 or 204 also yield false.
                if (HttpURLConnection.HTTP_OK != responeCode) {
                    isOk = false;
                }


            } catch (Exception error) {
                isOk = false;
            } finally {
                // Runs after both success and exceptions, so the connection is released on every
                // path.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return isOk;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
}
