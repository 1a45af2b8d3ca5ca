/*
 * Sends one tracking location to the SaveLocation endpoint under the setting.root.tracking root in
 * the background, with the session cookie. There is no callback: the reply is only logged and
 * failures are only printed.
 */
package com.garmeria.esupcommon.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.TrackingLocation;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class SaveLocationTask extends AsyncTask<Void, Void, Void> {
    private Cookie cookie;
    private TrackingLocation location;

    public SaveLocationTask(Cookie cookie, TrackingLocation location) {
        this.cookie = cookie;
        this.location = location;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String url = EsupFactory.getConfigString("setting.root.tracking") + "SaveLocation";
            Log.v("SaveLocationTask", url);

            JSONObject data = new JSONObject();
            // Parsing the Gson output back into a JSONObject nests the location as an object
            // instead of a quoted string value.
            data.put("location", new JSONObject(GsonUtil.createGson().toJson(location)));
            String response = HttpUtil.post(url, data.toString(), cookie);
            Log.v("SaveLocationTask", response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
