/*
 * Static, process-wide holder for server lookups and app configuration. getEnum and getCI return
 * arrays cached by name, or start a GetEnumTask or GetCITask and cache its non-null result.
 * getConfig fills the config text and drawable bytes from memory, from app-private files, or
 * through downloadConfig, which saves them to those files. Until a getConfig callback has
 * succeeded, the config getters yield null or the given default. The static fields are read and
 * written from callbacks without locking.
 */
package com.garmeria.esupcommon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeria.esupcommon.contracts.CI;
import com.garmeria.esupcommon.contracts.Enum;
import com.garmeria.esupcommon.tasks.EsupLogTask;
import com.garmeria.esupcommon.tasks.GetCITask;
import com.garmeria.esupcommon.tasks.GetConfigTask;
import com.garmeria.esupcommon.tasks.GetEnumTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public final class EsupFactory
{
    /**
     * File names passed to Utils and getFileStreamPath: the first holds the config id, the second
     * the raw config text.
     */
    protected static String CONFIG_FILE_ID = "id.txt";
    protected static String CONFIG_FILE_VALUES = "config.json";
    /**
     * Caches keyed by name. Only non-null task results are stored, and the first array stored for
     * a name is kept.
     */
    private static HashMap<String, Enum[]> enumBag = new HashMap<>();
    private static HashMap<String, CI[]> ciBag = new HashMap<>();
    /**
     * Raw config text: a JSON object whose GetConfigResult member is itself JSON text. It stays
     * null until getConfig succeeds.
     */
    private static String config;
    /**
     * Drawable bytes keyed by name. Null when none are loaded, including after loading a config
     * that lists none.
     */
    private static HashMap<String, byte[]> drawables;

    private EsupFactory()
    {
    }

    /**
     * A cache hit calls back at once on the caller's thread, before this returns. A miss calls
     * back from the task's OnResult, possibly with null; null is not cached, so the next call for
     * that name retries. Two misses for one name both start tasks.
     */
    @SuppressLint("StaticFieldLeak")
    public static void getEnum(final Context context, Cookie cookie, final String name, final GetEnumCallback callback)
    {
        if (enumBag.containsKey(name))
            callback.onResult(enumBag.get(name));
        else
            new GetEnumTask(context, cookie, name)
            {
                @Override
                protected void OnResult(Enum[] result)
                {
                    super.OnResult(result);

                    if (result != null && !enumBag.containsKey(name))
                        enumBag.put(name, result);

                    callback.onResult(result);
                }
            }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    public static void getCI(final Context context, Cookie cookie, final String name, final GetCICallback callback)
    {
        if (ciBag.containsKey(name))
            callback.onResult(ciBag.get(name));
        else
            new GetCITask(context, cookie, name)
            {
                @Override
                protected void OnResult(CI[] result)
                {
                    super.OnResult(result);

                    if (result != null && !ciBag.containsKey(name))
                        ciBag.put(name, result);

                    callback.onResult(result);
                }
            }.execute();
    }

    /**
     * TextUtils.isEmpty covers both null and empty text. Whitespace-only text passes it and comes
     * back as an empty string after trim.
     */
    @Nullable
    public static String getConfigId(Context context)
    {
        String configId = Utils.readTextFile(context, CONFIG_FILE_ID);

        return (!TextUtils.isEmpty(configId))
                ? configId.trim()
                : null;
    }

    public static boolean setConfigId(Context context, String configId)
    {
       return Utils.writeTextFile(context, CONFIG_FILE_ID, configId);
    }

    /**
     * With refresh false, a non-empty in-memory config completes at once; failing that, an
     * existing config file is read from disk; refresh true or no file means a download. On the
     * disk path every drawable named by the config must read back, otherwise toasts are shown and
     * neither the state nor the callback is touched.
     */
    public static void getConfig(final Context context, final String configId, final GetConfigCallback callback, boolean refresh)
    {
        if (!TextUtils.isEmpty(config) && !refresh)
            callback.onComplete();
        else
        {
            if (configFileExists(context) && !refresh)
            {
                int errorsCount = 0;
                HashMap<String, byte[]> newDrawables = null;

                String newConfig = Utils.readTextFile(context, CONFIG_FILE_VALUES);

                if (TextUtils.isEmpty(newConfig))
                {
                    Toast.makeText(context, "خطا در خواندن تنظیمات", Toast.LENGTH_SHORT).show();

                    errorsCount++;
                }
                else
                {
                    // Inside this block the local shadows the static drawables field, and its keys
                    // are used as file names. The assignment further down still targets the static
                    // byte map.
                    HashMap<String, String> drawables = GetConfigTask.getDrawableList(newConfig);

                    if (drawables != null)
                    {
                        for (String item : drawables.keySet())
                        {
                            byte[] bytes = Utils.readBinaryFile(context, item);

                            if (bytes != null)
                            {
                                // Created lazily, so a config that lists no drawables leaves the
                                // static field null after loading.
                                if (newDrawables == null)
                                    newDrawables = new HashMap<>();

                                newDrawables.put(item, bytes);
                            }
                            else
                            {
                                Toast.makeText(context, "خطا در خواندن تصویر", Toast.LENGTH_SHORT).show();

                                errorsCount++;
                            }
                        }
                    }
                }

                // State is replaced only when every read succeeded, so a new config is never
                // paired with old drawables.
                if (errorsCount == 0)
                {
                    config = newConfig;
                    drawables = newDrawables;

                    callback.onComplete();

                    // Check in the background whether the server has a newer config
                    new GetConfigTask(context, true, configId, new GetConfigTask.Callbacks()
                    {
                        @Override
                        public void onResult(String result, HashMap<String, byte[]> drawables)
                        {
                            // Compares against config as it stands when the check finishes. A
                            // difference only shows a toast; the stored config stays.
                            if (!TextUtils.isEmpty(result) && !result.trim().equals(config.trim()))
                                Toast.makeText(context, "لطفا مجددا تنظیمات را دریافت نمایید", Toast.LENGTH_SHORT).show();
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else
                downloadConfig(context, configId, callback);
        }
    }

    public static boolean configFileExists(Context context)
    {
        File file = context.getFileStreamPath(CONFIG_FILE_VALUES);

        return file.exists();
    }

    /**
     * Writes the config file first, and the drawables only if that write succeeded. A failed
     * drawable write is counted, but the remaining drawables are still written. Memory state and
     * the callback change only with zero errors. This task runs through execute(), on AsyncTask's
     * default serial executor, whereas the background check uses the thread pool.
     */
    private static void downloadConfig(final Context context, final String configId, final GetConfigCallback callback)
    {
        new GetConfigTask(context, false, configId, new GetConfigTask.Callbacks()
        {
            @Override
            public void onResult(String result, HashMap<String, byte[]> drawables)
            {
                if (TextUtils.isEmpty(result) || drawables == null)
                    Toast.makeText(context, "خطا در دریافت تنظیمات", Toast.LENGTH_SHORT).show();
                else
                {
                    int saveErrorsCount = 0;

                    if (!Utils.writeTextFile(context, CONFIG_FILE_VALUES, result))
                    {
                        Toast.makeText(context, "خطا در ذخیره سازی تنظیمات", Toast.LENGTH_SHORT).show();

                        saveErrorsCount++;
                    }
                    else
                        for (String item : drawables.keySet())
                            if (!Utils.writeBinaryFile(context, item, drawables.get(item)))
                            {
                                Toast.makeText(context, "خطا در ذخیره سازی تصویر", Toast.LENGTH_SHORT).show();

                                saveErrorsCount++;
                            }

                    if (saveErrorsCount == 0)
                    {
                        config = result;
                        EsupFactory.drawables = drawables;

                        // The caller completes before the log task starts, so a logging failure
                        // caught below cannot affect it.
                        callback.onComplete();

                        try
                        {
                            Map<String, String> data = Utils.getApplicationData(context);
                            data.put("DownloadedConfigId", configId);

                            new EsupLogTask("ConfigDownloaded", data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).execute();
    }

    public static String getConfigString()
    {
        return config;
    }

    /**
     * Parses twice on each call, with no caching: first the outer object, then the GetConfigResult
     * string. A missing member or invalid JSON is caught and gives null, and so does an empty
     * result.
     */
    @Nullable
    public static JSONObject getConfigJson()
    {
        if (!TextUtils.isEmpty(config))
        {
            try
            {
                String result = new JSONObject(config).getString("GetConfigResult");

                if (!TextUtils.isEmpty(result))
                    return new JSONObject(result);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the value's toString, so a number 12 comes back as "12" and a nested object or array
     * as its JSON text. An absent key gives null.
     */
    @Nullable
    public static String getConfigString(String key)
    {
        if (!TextUtils.isEmpty(config))
            try
            {
                JSONObject jo = getConfigJson();

                if (jo != null)
                    if (jo.has(key))
                        return jo.get(key).toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        return null;
    }

    /**
     * The default applies only to null; a value that is present but empty is returned as is.
     */
    public static String getConfigString(String key, String defaultValue)
    {
        String tmp = getConfigString(key);

        return (tmp != null)
                ? tmp
                : defaultValue;
    }

    @Nullable
    public static Drawable getConfigDrawable(Context context, String name)
    {
        if (drawables != null && drawables.containsKey(name))
        {
            byte[] bytes = drawables.get(name);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            return new BitmapDrawable(context.getResources(), bitmap);
        }

        return null;
    }

    public static HashMap<String, byte[]> getConfigDrawables()
    {
        return drawables;
    }


    public interface GetEnumCallback
    {
        void onResult(Enum[] enums);
    }

    public interface GetCICallback
    {
        void onResult(CI[] items);
    }

    /**
     * Carries no data: on success the getters are read for the result. Failures show toasts
     * without calling it.
     */
    public interface GetConfigCallback
    {
        void onComplete();
    }
}
