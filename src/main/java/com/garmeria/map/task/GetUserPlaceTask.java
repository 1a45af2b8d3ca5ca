/*
 * Downloads one page of places for an account. It turns a zero-based page number into the
 * inclusive PFrom and Pto row range sent to the service, and maps the reply to a UserPlace array.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.UserPlace;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Download the list of user places.
 */
public class GetUserPlaceTask extends BaseAsyncTask<Void, Void, UserPlace[]> {

    /**
     * Zero-based page index; page 0 asks for rows 1 through pageSize.
     */
    protected int page;
    /**
     * Account id sent as PNidAccount, passed through without checks.
     */
    protected String accountId;

    public GetUserPlaceTask(Cookie cookie, User user, List<Permission> permissions, String accountId, int page, Callbacks<UserPlace[]> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.accountId = accountId;
        this.page = page;
    }

    @Override
    protected UserPlace[] doInBackground(Void... params) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("PNidAccount", accountId);
            // pages of 20 places, 1-based range
            obj.put("PFrom", page * pageSize + 1);
            // With pageSize 20, page 2 gives PFrom 41 and Pto 60. Both ends are inclusive, so
            // consecutive pages neither overlap nor skip rows.
            obj.put("Pto", (page + 1) * pageSize);
            String url = EsupFactory.getConfigString("setting.root.map") + "GetUserPlace";
            Log.d("GetUserPlaceTask", url);
            String r = HttpUtil.post(url, obj.toString(), cookie);
            if (!TextUtils.isEmpty(r))
                return GsonUtil.createGson().fromJson(r, UserPlace[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
