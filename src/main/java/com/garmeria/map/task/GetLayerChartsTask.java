/*
 * Downloads the layer charts from the map service with an empty request body and turns the JSON
 * reply straight into a LayersChart array.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.LayersChart;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Download the layer charts.
 */
public class GetLayerChartsTask extends BaseAsyncTask<Void, Void, LayersChart[]> {

    public GetLayerChartsTask(Cookie cookie, User user, List<Permission> permissions, Callbacks<LayersChart[]> callbacks) {
        super(cookie, user, permissions, callbacks);
    }

    @Override
    protected LayersChart[] doInBackground(Void... params) {
        try {
            String url = EsupFactory.getConfigString("setting.root.map") + "GetLayerCharts";
            Log.d("GetLayerChartsTask", url);
            // The body is an empty string, so only the cookie accompanies the request.
            String r = HttpUtil.post(url, "", cookie);
            if (!TextUtils.isEmpty(r)) {
                return GsonUtil.createGson().fromJson(r, LayersChart[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is returned for an empty reply and on any exception, including a reply that is not
        // a JSON array of charts.
        return null;
    }
}
