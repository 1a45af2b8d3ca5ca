/*
 * Downloads the map profile of one user, posting that user's id as PNidUser and mapping the JSON
 * reply to a MapUserProfile.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.MapUserProfile;

import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Download the map profile of a user.
 */
public class GetMapProfileTask extends BaseAsyncTask<Void, Void, MapUserProfile> {
    /**
     * Id of the user whose profile is requested, which need not be the user passed to the base
     * task. A null id throws at toString, and the task returns null.
     */
    private UUID userId;

    public GetMapProfileTask(Cookie cookie, User user, List<Permission> permissions, UUID userId, Callbacks<MapUserProfile> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.userId = userId;
    }

    @Override
    protected MapUserProfile doInBackground(Void... params) {
        try {
            JSONObject obj = new JSONObject();
            // UUID.toString gives the standard hyphenated hex form that is sent to the service.
            obj.put("PNidUser", userId.toString());
            String url = EsupFactory.getConfigString("setting.root.map") + "GetMapProfile";
            Log.d("GetMapProfileTask", url);
            String r = HttpUtil.post(url, obj.toString(), cookie);
            if (!TextUtils.isEmpty(r)) {
                return GsonUtil.createGson().fromJson(r, MapUserProfile.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null covers both an empty reply and any exception, so callers cannot tell a missing
        // profile from a failed call.
        return null;
    }
}
