/*
 * Posts the app id, app version and the given id to the GetConfig endpoint under the base root and
 * keeps the raw response. Unless checkOnly is set, it then downloads every image URL listed in the
 * config's drawable settings into memory, keyed by setting name. Completion and cancellation both
 * hand the config string and the image map to the callbacks. A failed image download nulls both
 * values, so the caller never gets a partial set. In checkOnly mode the image map stays null.
 */
package com.garmeria.esupcommon.tasks;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class GetConfigTask extends ConfigBaseAsyncTask {
    public interface Callbacks {
        void onResult(String content, HashMap<String, byte[]> drawables);
    }

    private String id;
    /**
     * Raw GetConfig response; stays null when the post throws, and is reset to null when any image
     * download fails.
     */
    private String config;
    /**
     * Image bytes keyed by the original setting name; created only on a full run.
     */
    private HashMap<String, byte[]> drawables;
    private Callbacks callbacks;

    public GetConfigTask(Context context, boolean checkOnly, String id, Callbacks callbacks) {
        super(context, checkOnly);
        this.id = id;
        this.callbacks = callbacks;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Progress text is published only on a full run, not when only checking.
        if (!checkOnly) publishProgress("دریافت تنظیمات");
        try {
            JSONObject data = new JSONObject();
            data.put("app", AppUtil.getConfig(context, "setting.app.id"));
            data.put("version", getAppVersion());
            data.put("id", id);
            Log.d("GetConfigTask", getRoot() + "GetConfig");
            config = HttpUtil.post(getRoot() + "GetConfig", data.toString());
            //get drawables
            if (!checkOnly)
                downloadDrawables(config);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (callbacks != null) {
            callbacks.onResult(config, drawables);
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        if (callbacks != null) {
            callbacks.onResult(config, drawables);
        }
    }

    private void downloadDrawables(String config) {
        drawables = new HashMap<>();
        HashMap<String, String> list = getDrawableList(config);

        // Keys are copied to an array so each can be numbered in the progress text; the order
        // follows HashMap iteration, so it is not fixed. With three entries the messages count 1,
        // 2 and 3 of 3.
        String[] keys = list.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            publishProgress("دریافت تصویر " + (i + 1) + " از " + keys.length);
            byte[] data = downloadFile(list.get(keys[i]));
            // A null or empty download aborts the whole batch: config and drawables are both
            // nulled and the remaining images are skipped.
            if (data != null && data.length > 0) {
                drawables.put(keys[i], data);
            } else {
                this.config = null;
                this.drawables = null;
                break;
            }
        }
    }

    /**
     * Collects string-valued settings whose key starts with setting.res.drawable., ignoring case,
     * from the JSON object carried as a string inside GetConfigResult. A key
     * Setting.Res.Drawable.Logo is kept with its original casing. A parse failure returns whatever
     * was collected so far, possibly an empty map.
     */
    public static HashMap<String, String> getDrawableList(String config) {
        HashMap<String, String> list = new HashMap<>();
        try {
            JSONObject response = new JSONObject(config);
            String resultString = response.getString("GetConfigResult");
            if (!TextUtils.isEmpty(resultString)) {
                JSONObject result = new JSONObject(resultString);
                Iterator<String> keys = result.keys();

                while (keys.hasNext()) {
                    String key = keys.next();

                    if (!TextUtils.isEmpty(key) && key.toLowerCase(Locale.US).startsWith("setting.res.drawable.")) {
                        // A bad entry is skipped without stopping the scan of the other keys.
                        try {
                            Object value = result.get(key);
                            if (value != null && value instanceof String) {
                                String item = (String) value;
                                if (!TextUtils.isEmpty(item))
                                    list.put(key, item);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Reads the whole response body into memory in 1 KB chunks and returns null on any exception,
     * which the caller treats as a failed download.
     */
    private byte[] downloadFile(String fileUrl) {
        Log.d("GetConfigTask", fileUrl);
        byte[] data = null;
        try {
            URL url = new URL(fileUrl);
            url.openConnection().connect();
            InputStream in = new BufferedInputStream(url.openStream(), 8192);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n = 0;
            while ((n=in.read(buf))!=-1) {
                out.write(buf, 0, n);
            }
            out.flush();
            data = out.toByteArray();
            out.close();
            in.close();
        } catch (Exception e) {
            Log.e("downloadFile", String.valueOf(e.getMessage()));
        }
        return data;
    }
}
