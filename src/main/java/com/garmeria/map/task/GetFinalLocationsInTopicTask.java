/*
 * Fetches the tracking locations the service returns for the tracking root topic and keeps only
 * those the current user may see. doInBackground posts the topic from TrackingFragment to the
 * tracking service and reads the GetFinalLocationsInTopicResult array. It maps that array to
 * TrackingLocation objects with GsonUtil's Gson, then filters them with the cookie, user and
 * permissions held by BaseAsyncTask.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.fragment.TrackingFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetFinalLocationsInTopicTask extends BaseAsyncTask<Void, Void, List<TrackingLocation>> {

    public GetFinalLocationsInTopicTask(Cookie cookie, User user, List<Permission> permissions, Callbacks<List<TrackingLocation>> callbacks) {
        super(cookie, user, permissions, callbacks);
    }

    @Override
    protected List<TrackingLocation> doInBackground(Void... voids) {
        String url = EsupFactory.getConfigString("setting.root.tracking") + "GetFinalLocationsInTopic";
        Log.d("GetFinalLocInTopic", url);
        try {
            JSONObject obj = new JSONObject();
            obj.put("topic", TrackingFragment.getTopicTrackingRoot());
            String r = HttpUtil.post(url, obj.toString(), cookie);
            if(!TextUtils.isEmpty(r)) {
                // optJSONArray gives null when the key is missing or is not an array, so such a
                // reply falls through to the null return instead of throwing.
                JSONArray array = new JSONObject(r).optJSONArray("GetFinalLocationsInTopicResult");
                if(array != null) {
                    List<TrackingLocation> result = new ArrayList<>();
                    List<TrackingLocation> all = GsonUtil.createGson().fromJson(array.toString(), new TypeToken<List<TrackingLocation>>(){}.getType());
                    for (TrackingLocation l : all) {
                        // Entries whose id is null or equals Constants.EMPTY_UUID take their
                        // locationId, so each entry has an id set before filtering.
                        if(l.getId() == null || l.getId().equals(Constants.EMPTY_UUID))
                            l.setId(l.getLocationId());
                        // Both checks must pass: app permission against the permission list and
                        // domain permission against the user. Otherwise the entry is dropped.
                        if (l.hasAppPermission(permissions) && l.hasDomainPermission(user))
                            result.add(l);
                    }
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means an empty reply, a missing array, or any exception such as a JSON or network
        // error. An empty list means the call worked but nothing passed the filters.
        return null;
    }
}
