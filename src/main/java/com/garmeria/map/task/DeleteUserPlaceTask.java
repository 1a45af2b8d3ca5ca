/*
 * Background task that asks the map service to delete a place by its id. It posts {"PNidPlace":
 * id} with the cookie to the configured root plus DeleteUserPlace.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class DeleteUserPlaceTask extends BaseAsyncTask<Void, Void, Boolean> {
    private String nidPlace;

    public DeleteUserPlaceTask(Cookie cookie, User user, List<Permission> permissionList, String nidPlace, Callbacks<Boolean> callbacks) {
        super(cookie, user, permissionList, callbacks);
        this.nidPlace = nidPlace;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PNidPlace", nidPlace);
            String url = EsupFactory.getConfigString("setting.root.map") + "DeleteUserPlace";
            Log.d("DeleteUserPlaceTask", url);
            String result = HttpUtil.post(url, jsonObject.toString(), cookie);
            // Three outcomes reach the callback: true only for a reply of "true" in any letter
            // case, false for any other non-empty reply, and null for an empty reply or an
            // exception.
            if (!TextUtils.isEmpty(result))
                return Boolean.parseBoolean(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
