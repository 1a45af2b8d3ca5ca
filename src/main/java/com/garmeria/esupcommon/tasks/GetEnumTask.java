/*
 * Fetches one named enumeration from the GetEum endpoint at the setting.root.ci root, sending the
 * session cookie. It turns the GetEumResult array into Enum objects using the shared Gson setup.
 */
package com.garmeria.esupcommon.tasks;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Enum;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetEnumTask extends EsupBaseAsyncTask<Void, Void, Enum[]> {
    private String enumName = null;

    protected GetEnumTask(Context context, Cookie cookie, String enumName) {
        super(context, cookie);
        this.enumName = enumName;
    }

    @Override
    protected String getErrorMessage() {
        // Puts the enumeration name on a second line, so the error tells which request failed.
        return "خطا در دریافت اطلاعات" + "\r\n" + enumName;
    }

    @Override
    protected Enum[] doInBackground(Void... params) {
        try {
            JSONObject data = new JSONObject();
            // The key and endpoint names are sent exactly as spelled here, so renaming them
            // changes the request the server sees.
            data.put("pEumName", enumName);
            String url = EsupFactory.getConfigString("setting.root.ci") + "GetEum";
            Log.d("GetEnumTask", url);
            String response = HttpUtil.post(url, data.toString(), cookie);
            Gson gson = GsonUtil.createGson();
            JSONObject json = new JSONObject(response);
            // A missing or non-array GetEumResult throws, and every failure returns null rather
            // than an empty array.
            return gson.fromJson(json.getJSONArray("GetEumResult").toString(), Enum[].class);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected String getMessage() {
        return "دریافت اطلاعات ...";
    }

    @Override
    protected void OnResult(Enum[] result) {

    }
}
