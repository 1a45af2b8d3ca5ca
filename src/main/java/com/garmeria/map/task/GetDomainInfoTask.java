/*
 * Background task that looks up one domain by UUID. It posts {"PNidDomain": id} with the cookie to
 * the configured map root plus GetDomainInfo and parses the reply as a single ClsDomain, which the
 * base class passes to the callback with total -1.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.ClsDomain;

import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetDomainInfoTask extends BaseAsyncTask<Void, Void, ClsDomain> {

    protected UUID id;

    public GetDomainInfoTask(Cookie cookie, User user, List<Permission> permissionList, UUID id, Callbacks<ClsDomain> callbacks) {
        super(cookie, user, permissionList, callbacks);
        this.id = id;
    }

    @Override
    protected ClsDomain doInBackground(Void... params) {
        try {
            JSONObject jsonObject = new JSONObject();
            // A null id throws here inside the try, so the task completes with a null result
            // instead of crashing.
            jsonObject.put("PNidDomain", id.toString());
            String url = EsupFactory.getConfigString("setting.root.map") + "GetDomainInfo";
            Log.d("GetDomainInfoTask", url);
            String result = HttpUtil.post(url, jsonObject.toString(), cookie);
            if (!TextUtils.isEmpty(result))
                return GsonUtil.createGson().fromJson(result, ClsDomain.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
