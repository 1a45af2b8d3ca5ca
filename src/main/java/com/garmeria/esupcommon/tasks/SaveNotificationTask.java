/*
 * Posts one notification to the notifications service with the session cookie. It reports the id
 * the server returns, as a UUID, through the callbacks, which run after either completion or
 * cancellation.
 */
package com.garmeria.esupcommon.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.notifications.Notification;

import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class SaveNotificationTask extends AsyncTask<Void, Void, UUID> {
    public interface Callbacks {
        void onResult(UUID result);
    }

    private Cookie cookie;
    private Notification notification;
    private Callbacks callbacks;

    public SaveNotificationTask(Cookie cookie, Notification notification, Callbacks callbacks) {
        this.cookie = cookie;
        this.notification = notification;
        this.callbacks = callbacks;
    }

    @Override
    protected UUID doInBackground(Void... params) {
        String url = EsupFactory.getConfigString("setting.root.notifications") + "SaveNotification";
        Log.d("SaveNotificationTask", url);
        try {
            JSONObject data = new JSONObject();
            // The round trip through JSONObject nests the notification as an object rather than a
            // string.
            data.put("notification", new JSONObject(GsonUtil.createGson().toJson(notification)));
            String response = HttpUtil.post(url, data.toString(), cookie);
            if (!TextUtils.isEmpty(response)) {
                // optString yields an empty string when the field is absent, which ends in null
                // below. A value that is not a valid UUID makes UUID.fromString throw, which also
                // ends in null.
                String id = new JSONObject(response).optString("SaveNotificationResult");
                if (!TextUtils.isEmpty(id))
                    return UUID.fromString(id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(UUID id) {
        super.onPostExecute(id);
        if (callbacks != null) {
            callbacks.onResult(id);
        }
    }

    @Override
    protected void onCancelled(UUID id) {
        super.onCancelled(id);
        if (callbacks != null) {
            callbacks.onResult(id);
        }
    }

}
