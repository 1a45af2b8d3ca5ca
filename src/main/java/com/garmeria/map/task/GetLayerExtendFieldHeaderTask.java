/*
 * Downloads the field headers of one map layer from that layer's own map service URL rather than a
 * configured root. The layer id goes in the PlayerId body field, and the endpoint path depends on
 * whether the service URL uses https.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;

import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Download the layer fields description.
 */
public class GetLayerExtendFieldHeaderTask extends BaseAsyncTask<Void, Void, LayerExtendFieldHeader[]> {

    /**
     * Layer whose id and service URL drive the request. A null node or layer throws inside the
     * try, and the task yields null.
     */
    private MapLayerNode mapLayerNode;

    public GetLayerExtendFieldHeaderTask(Cookie cookie, User user, List<Permission> permissions, MapLayerNode layerNode, Callbacks<LayerExtendFieldHeader[]> callbacks) {
        super(cookie, user, permissions, callbacks);
        mapLayerNode = layerNode;
    }

    @Override
    protected LayerExtendFieldHeader[] doInBackground(Void... params) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("PlayerId", mapLayerNode.getLayer().getID());

            String jsonPrefix = "/json/";
            // Lowercasing with Locale.US lets an uppercase scheme such as HTTPS still match, and
            // the device locale cannot change the letters. https services get /jsons/, all others
            // keep /json/.
            if (mapLayerNode.getLayer().getMapServiceUrl().toLowerCase(Locale.US).startsWith("https"))
                jsonPrefix = "/jsons/";

            // For an http service URL ending in /svc, the request goes to
            // .../svc/json/GetLayerExtendFieldHeader. An https one goes to
            // .../svc/jsons/GetLayerExtendFieldHeader.
            String url = mapLayerNode.getLayer().getMapServiceUrl() + jsonPrefix + "GetLayerExtendFieldHeader";
            Log.d("GetLayerExtHeaderTask", url);
            String r = HttpUtil.post(url, obj.toString(), cookie);
            if (!TextUtils.isEmpty(r)) {
                return GsonUtil.createGson().fromJson(r, LayerExtendFieldHeader[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
