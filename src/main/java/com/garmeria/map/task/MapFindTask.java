/*
 * Searches the map service for features matching a set of WKT geometries and a where clause, one
 * page at a time. The geometries go as a JSON array in PWKt with PBuffer 0. The zero-based page
 * becomes an inclusive Pfrom and Pto range sized by pageSize, and the reply is mapped to
 * MapService_SrvFindResult objects.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.MapService_SrvFindResult;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search for features matching the given WKT geometries and where clause.
 */
public class MapFindTask extends BaseAsyncTask<Void, Void, MapService_SrvFindResult[]> {

    /**
     * Each string is copied as-is into the PWKt array. A null array throws in the loop, and the
     * task returns null.
     */
    private String[] wktList;
    private int page;
    private String whereClause;
    /**
     * Rows per page for the Pfrom and Pto range. It is public, so code outside this class can read
     * the same value.
     */
    public final static int pageSize = 20;

    public MapFindTask(Cookie cookie, User user, List<Permission> permissions, String[] wktList, String whereClause, int page, Callbacks<MapService_SrvFindResult[]> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.wktList = wktList;
        this.whereClause = whereClause;
        this.page = page;
    }

    @Override
    protected MapService_SrvFindResult[] doInBackground(Void... params) {
        try {
            JSONArray wktArray = new JSONArray();
            for (String wkt : wktList) {
                wktArray.put(wkt);
            }

            JSONObject obj = new JSONObject();
            obj.put("PWKt", wktArray);
            obj.put("PBuffer", 0);
            // A null whereClause drops the PWhere key from the body, because JSONObject.put
            // removes a mapping whose value is null.
            obj.put("PWhere", whereClause);
            obj.put("Pfrom", page * pageSize + 1);
            // Page 0 requests rows 1 to 20, and page 3 requests rows 61 to 80.
            obj.put("Pto", (page + 1) * pageSize);

            String url = EsupFactory.getConfigString("setting.root.map") + "MapFind";
            Log.d("MapFindTask", url);
            String r = HttpUtil.post(url, obj.toString(), cookie);
            if (!TextUtils.isEmpty(r))
                return GsonUtil.createGson().fromJson(r, MapService_SrvFindResult[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
