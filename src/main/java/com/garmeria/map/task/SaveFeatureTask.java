/*
 * Sends one feature to the map service's SaveFeature operation and returns the feature parsed from
 * the reply.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.ClsFeature;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Save feature
 */
public class SaveFeatureTask extends BaseAsyncTask<Void, Void, ClsFeature> {

    protected ClsFeature feature;

    public SaveFeatureTask(Cookie cookie, User user, List<Permission> permissions, ClsFeature feature, Callbacks<ClsFeature> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.feature = feature;
    }

    @Override
    protected ClsFeature doInBackground(Void... params) {
        try {
            JSONObject obj = new JSONObject();
            // The feature is serialized with a plain Gson and reparsed into a JSONObject so it
            // nests as an object under PFeature. Putting the string directly would send it as an
            // escaped JSON string.
            obj.put("PFeature", new JSONObject(new Gson().toJson(this.feature)));
            String url = EsupFactory.getConfigString("setting.root.map") + "SaveFeature";
            Log.d("SaveFeatureTask", url);
            String r = HttpUtil.post(url, obj.toString(), cookie);
            if (!TextUtils.isEmpty(r))
                return GsonUtil.createGson().fromJson(r, ClsFeature.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null on an empty reply or any exception. A non-empty reply is parsed with GsonUtil's
        // Gson, not the plain Gson used to build the request.
        return null;
    }
}
