/*
 * Background search task that posts a request object under PRequest to the map root plus ESearch.
 * It splits the JSON reply into a page of results and a total count. The total is stored in a
 * field during doInBackground, and both onPostExecute and onCancelled pass it to the callback with
 * the results, instead of the base class's fixed -1.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.ClsElastic;
import com.garmeria.esupcommon.contracts.ClsElasticRequest;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESearchTask extends BaseAsyncTask<Void, Void, ClsElastic.ClsResult[]> {

    /**
     * Stays -1 if the request fails before a reply is parsed; a reply without TotalResult sets it
     * to 0.
     */
    protected int total = -1;
    protected ClsElasticRequest request;

    public ESearchTask(Cookie cookie, User user, List<Permission> permissionList, ClsElasticRequest request, Callbacks<ClsElastic.ClsResult[]> callbacks) {
        super(cookie, user, permissionList, callbacks);
        this.request = request;
    }

    @Override
    protected ClsElastic.ClsResult[] doInBackground(Void... params) {
        try {
            String url = EsupFactory.getConfigString("setting.root.map") + "ESearch";
            Log.d("ESearchTask", url);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PRequest", new JSONObject((GsonUtil.createGson()).toJson(request)));
            String result = HttpUtil.post(url, jsonObject.toString(), cookie);
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonResult = new JSONObject(result);
                total = jsonResult.optInt("TotalResult", 0);
                // A reply without a Result array returns null even though total may already be
                // set, so a caller can see a count with no results.
                JSONArray jsonArray = jsonResult.optJSONArray("Result");
                if(jsonArray != null)
                    return GsonUtil.createGson().fromJson(jsonArray.toString(), ClsElastic.ClsResult[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ClsElastic.ClsResult[] result) {
        if (callbacks != null)
            callbacks.onComplete(result, total);
    }

    @Override
    protected void onCancelled(ClsElastic.ClsResult[] result) {
        if(callbacks != null)
            callbacks.onComplete(result, total);
    }

}
