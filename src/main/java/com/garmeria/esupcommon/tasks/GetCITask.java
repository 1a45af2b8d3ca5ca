/*
 * Fetches the CI records for one name from the CI service while the base class shows a progress
 * dialog, and decodes the GetCIResult array into CI objects. Any failure yields null, and the base
 * class then shows the error message with the name appended; OnResult here does nothing with the
 * result.
 */
package com.garmeria.esupcommon.tasks;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.CI;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetCITask extends EsupBaseAsyncTask<Void, Void, CI[]> {
    private String ciName;

    @Override
    protected String getMessage() {
        return "دریافت اطلاعات ...";
    }

    @Override
    protected String getErrorMessage() {
        return "خطا در دریافت اطلاعات\r\n" + this.ciName;
    }

    @Override
    protected void OnResult(CI[] result) {
    }

    @Override
    protected CI[] doInBackground(Void... voids) {

        try {
            JSONObject p = new JSONObject();
            p.put("PCiName", ciName);

            String url = EsupFactory.getConfigString("setting.root.ci") + "GetCI";
            Log.d("GetCITask", url);

            String response = HttpUtil.post(url, p.toString(), this.cookie);

            // Get GetCIResult
            JSONArray jCIs = new JSONObject(response).getJSONArray("GetCIResult");

            Gson gson = GsonUtil.createGson();
            return gson.fromJson(jCIs.toString(), CI[].class);
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The constructor is protected, so code outside this package can create the task only through
     * a subclass.
     */
    protected GetCITask(Context context, Cookie cookie, String ciName) {
        super(context, cookie);
        this.ciName = ciName;
    }
}
