/*
 * Downloads the layer list for the users or groups named in idList from the map service and maps
 * the reply to MapService_GetLayerListResult objects.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.MapService_GetLayerListResult;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Download the list of user layers.
 */
public class GetLayersTask extends BaseAsyncTask<Void, Void, MapService_GetLayerListResult[]> {

    /**
     * Sent unchanged as PNidUserOrGroup; this class neither splits nor checks it. A null value
     * leaves the key out of the body, since JSONObject.put removes a mapping whose value is null.
     */
    private String idList;

    public GetLayersTask(Cookie cookie, User user, List<Permission> permissions, String idList, Callbacks<MapService_GetLayerListResult[]> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.idList = idList;
    }

    @Override
    protected MapService_GetLayerListResult[] doInBackground(Void... params) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("PNidUserOrGroup", idList);
            String url = EsupFactory.getConfigString("setting.root.map") + "GetLayerList";
            Log.d("GetLayersTask", url);
            String r = HttpUtil.post(url, obj.toString(), cookie);
            // A JSON array reply becomes the result array. An empty reply or any exception,
            // including one from Gson on a reply of the wrong shape, yields null.
            if(!TextUtils.isEmpty(r))
                return GsonUtil.createGson().fromJson(r, MapService_GetLayerListResult[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
