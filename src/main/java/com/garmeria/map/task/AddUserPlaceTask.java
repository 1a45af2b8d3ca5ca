/*
 * Background task that sends one user place to the map service and returns the reply parsed as an
 * array of places. The place is serialized with Gson, wrapped under PDto, and posted with the
 * session cookie to the configured map root plus AddUserPlace. The base class then hands the
 * result to the callback.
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
import com.garmeria.map.contract.UserPlace;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class AddUserPlaceTask extends BaseAsyncTask<Void, Void, UserPlace[]> {

    protected UserPlace userPlace;

    public AddUserPlaceTask(Cookie cookie, User user, List<Permission> permissionList, UserPlace userPlace, Callbacks<UserPlace[]> callbacks) {
        super(cookie, user, permissionList, callbacks);
        this.userPlace = userPlace;
    }

    @Override
    protected UserPlace[] doInBackground(Void... params) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PDto", new JSONObject((new Gson()).toJson(userPlace)));
            String url = EsupFactory.getConfigString("setting.root.map") + "AddUserPlace";
            Log.d("AddUserPlaceTask", url);
            String result = HttpUtil.post(url, jsonObject.toString(), cookie);
            // An empty reply or any exception, including a JSON or parse error, ends at return
            // null, so the callback receives null.
            if (!TextUtils.isEmpty(result))
                return GsonUtil.createGson().fromJson(result, UserPlace[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
