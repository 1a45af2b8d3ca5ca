/*
 * Asks the notifications service for up to count past notifications in one topic, bounded by the
 * to date, with the session cookie. It hands the decoded list to the callbacks. The request runs
 * in the background, and the callbacks fire after either normal completion or cancellation,
 * possibly with null.
 */
package com.garmeria.esupcommon.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.notifications.Notification;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetHistoricalNotificationsInTopicTask extends AsyncTask<Void, Void, List<Notification>> {
    public interface Callbacks {
        void onResult(List<Notification> result);
    }

    private String topic;
    private Date to;
    private int count;
    protected Cookie cookie;
    private Callbacks callbacks;

    public GetHistoricalNotificationsInTopicTask(String topic, Date to, int count, Cookie cookie, Callbacks callbacks) {
        this.topic = topic;
        this.to = to;
        this.count = count;
        this.cookie = cookie;
        this.callbacks = callbacks;
    }

    @Override
    protected List<Notification> doInBackground(Void... params) {
        String url = EsupFactory.getConfigString("setting.root.notifications") + "GetHistoricalNotificationsInTopic";
        Log.d("GetNtsInTopicTask", url);
        try {
            JSONObject data = new JSONObject();
            data.put("topic", topic);
            // The date is converted by Utils.toMsDate before sending instead of being put as a
            // Date object.
            data.put("to", Utils.toMsDate(to));
            data.put("count", count);
            String response = HttpUtil.post(url, data.toString(), cookie);
            // An empty response, a missing or non-array result field, or any exception all lead to
            // null, not an empty list.
            if (!TextUtils.isEmpty(response)) {
                JSONArray array = new JSONObject(response).optJSONArray("GetHistoricalNotificationsInTopicResult");
                if (array != null) {
                    // The anonymous TypeToken keeps the List<Notification> element type so Gson
                    // builds Notification objects rather than generic maps.
                    return GsonUtil.createGson().fromJson(array.toString(), new TypeToken<List<Notification>>() {
                    }.getType());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Notification> result) {
        super.onPostExecute(result);
        if (callbacks != null) {
            callbacks.onResult(result);
        }
    }

    @Override
    protected void onCancelled(List<Notification> result) {
        super.onCancelled(result);
        if (callbacks != null) {
            callbacks.onResult(result);
        }
    }
}
