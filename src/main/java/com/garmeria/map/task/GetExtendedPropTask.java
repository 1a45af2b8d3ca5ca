/*
 * Fetches one page of extended feature properties for a map layer and a list of WKT geometries
 * from that layer's own map service. The JSON body holds a fresh session id, the layer id, the
 * geometries, an inclusive 1-based row range computed from the page number, and an optional where
 * clause. The reply is parsed as an array of clsF.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.clsF;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetExtendedPropTask extends BaseAsyncTask<Void, Void, clsF[]> {

    /**
     * Hides the base class's pageSize, which has the same value; changing one does not change the
     * other.
     */
    public static final int pageSize = 20;

    private MapLayerNode mapLayerNode;
    private String[] wktList;
    private int page;

    public GetExtendedPropTask(Cookie cookie, User user, List<Permission> permissionList, MapLayerNode mapLayerNode, String[] wktList, int page, Callbacks<clsF[]> callbacks) {
        super(cookie, user, permissionList, callbacks);
        this.mapLayerNode = mapLayerNode;
        this.wktList = wktList;
        this.page = page;
    }

    @Override
    protected clsF[] doInBackground(Void... params) {
        try {
            String where = " ";
            // When the setting is true, the filter becomes " and LayerId in(<id>) "; otherwise a
            // single space is sent.
            if (Boolean.parseBoolean(EsupFactory.getConfigString("setting.map.use.layer.id", "false")))
                where = " and LayerId in(" + mapLayerNode.getLayer().getID() + ") ";

            JSONArray wktArray = new JSONArray();
            for (String wkt : wktList)
                wktArray.put(wkt);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PNIdSession", UUID.randomUUID().toString());
            jsonObject.put("PLayerId", mapLayerNode.getLayer().getID());
            jsonObject.put("PStrWktList", wktArray);
            // Rows are numbered from 1, so page 0 asks for rows 1 to 20 and page 2 for rows 41 to
            // 60.
            jsonObject.put("PFrom", page * pageSize + 1);
            jsonObject.put("Pto", (page + 1) * pageSize);
            jsonObject.put("PWhere", where);
            String mapServiceUrl = mapLayerNode.getLayer().getMapServiceUrl();
            // The check ignores letter case: a service URL starting with https gets the /jsons/
            // segment, and any other gets /json/, before GetExtendedProp is appended.
            String url = mapServiceUrl + (mapServiceUrl.toLowerCase(Locale.US).startsWith("https") ? "/jsons/" : "/json/") + "GetExtendedProp";
            Log.d("GetExtendedPropTask", url);
            String result = HttpUtil.post(url, jsonObject.toString(), cookie);
            if (!TextUtils.isEmpty(result))
                return GsonUtil.createGson().fromJson(result, clsF[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
