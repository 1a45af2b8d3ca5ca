/*
 * Sends route parameters to the map service's SolveRoute operation and returns the ClsRoute parsed
 * from the reply.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.ClsRoute;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Create route navigation
 */
public class SolveRouteTask extends BaseAsyncTask<Void, Void, ClsRoute> {

    /**
     * Route serialized into the request; this task reads it but never changes it.
     */
    protected ClsRoute route;

    public SolveRouteTask(Cookie cookie, User user, List<Permission> permissions, ClsRoute route, Callbacks<ClsRoute> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.route = route;
    }

    @Override
    protected ClsRoute doInBackground(Void... params) {
        try {
            JSONObject obj = new JSONObject();
            // As with features, the Gson output is turned back into a JSONObject so PRoutParam
            // holds a nested object rather than a quoted string.
            obj.put("PRoutParam", new JSONObject(new Gson().toJson(this.route)));
            String url = EsupFactory.getConfigString("setting.root.map") + "SolveRoute";
            Log.d("SolveRouteTask", url);
            String r = HttpUtil.post(url, obj.toString(), cookie);
            if (!TextUtils.isEmpty(r))
                return GsonUtil.createGson().fromJson(r, ClsRoute.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null on an empty reply or any exception, such as a reply Gson cannot map to ClsRoute.
        return null;
    }
}
