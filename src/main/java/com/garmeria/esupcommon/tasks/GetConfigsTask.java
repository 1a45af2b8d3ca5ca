/*
 * Posts the app id and version to the GetConfigs endpoint under the base root. After completion it
 * passes the raw response string to onResult, or null if the request threw.
 */
package com.garmeria.esupcommon.tasks;

import android.content.Context;
import android.util.Log;

import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;

import org.json.JSONObject;

public class GetConfigsTask extends ConfigBaseAsyncTask {
    private String configs;

    /**
     * Protected, so the task is used through a subclass that overrides onResult.
     */
    protected GetConfigsTask(Context context, boolean checkOnly) {
        super(context, checkOnly);
    }

    @Override
    protected Void doInBackground(Void... params) {
        publishProgress("دریافت نسخه ها");
        try {
            JSONObject data = new JSONObject();
            data.put("app", AppUtil.getConfig(context, "setting.app.id"));
            data.put("version", getAppVersion());
            Log.d("GetConfigsTask", getRoot() + "GetConfigs");
            configs = HttpUtil.post(getRoot() + "GetConfigs", data.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        onResult(configs);
    }

    /**
     * Empty hook; it is not called on cancellation, because only onPostExecute invokes it.
     */
    protected void onResult(String ids) {

    }
}
