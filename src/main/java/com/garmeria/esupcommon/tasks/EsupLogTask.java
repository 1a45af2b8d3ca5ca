/*
 * Posts one log event as a JSON object to the log server in the background. The object holds the
 * event name under Event plus each map entry as a top-level key, so a map key named Event replaces
 * it. The task returns true or false from the server's ok field on a 201 Created reply, and null
 * on any other status, an empty body or an error.
 */
package com.garmeria.esupcommon.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class EsupLogTask extends AsyncTask<Void, Void, Boolean> {
    private String event;
    private Map<String, String> data;

    public EsupLogTask(String event, Map<String, String> data) {
        this.event = event;
        this.data = data;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        HttpURLConnection urlConnection = null;
        try {
            // Setup JSON data
            JSONObject jsession = new JSONObject();
            jsession.put("Event", this.event);
            if (this.data != null) {
                for (String key : this.data.keySet()) {
                    jsession.put(key, this.data.get(key));
                }
            }

            // Setup connection
            // the bundled settings are loaded by now (GetConfigTask read setting.app.id), so no context is needed
            URL url = new URL(AppUtil.getConfig(null, "setting.log.server", "http://logs.vendor.example:5959/esup-logs/"));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // Requests use HTTP basic authentication with fixed credentials, encoded without line
            // breaks as the header requires.
            String basicAuth = "Basic " + Base64.encodeToString("LOG_USER:LOG_PASSWORD".getBytes("ASCII"), Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", basicAuth);
            urlConnection.setRequestProperty ("Content-Type", "application/json");
            urlConnection.setDoOutput(true);

            // Chunk length 0 selects the default chunk size, so the body is streamed without a
            // Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setUseCaches(false);

            // Request
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(jsession.toString().getBytes("UTF-8"));
            out.close();

            // Response
            int status = urlConnection.getResponseCode();
            String msg = urlConnection.getResponseMessage();

            // Success needs both status 201 and the exact reason phrase Created; any other reply
            // is read from the error stream and logged as a warning.
            if (status == HttpURLConnection.HTTP_CREATED && msg.equals("Created")) {
                String r = HttpUtil.readStream(new BufferedInputStream(urlConnection.getInputStream()));
                if (!TextUtils.isEmpty(r)) {
                    return new JSONObject(r).getBoolean("ok");
                }
            }
            else {
                String err = HttpUtil.readStream(new BufferedInputStream(urlConnection.getErrorStream()));
                Log.w("EsupLogger", err);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {

            // The connection is released on every path, and a failure while disconnecting is only
            // printed.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return null;
    }
}
