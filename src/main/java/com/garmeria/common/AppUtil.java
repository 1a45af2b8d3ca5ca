/*
 * Reads settings from the app's bundled config.properties asset and caches them in a static
 * Properties after the first read. It also reports per-device facts: a random installation id kept
 * in private SharedPreferences, and the package's version name and code.
 */
package com.garmeria.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

public class AppUtil {
    private static final String CONFIG_FILE = "config.properties";
    /**
     * Null until the first getConfig call; after that it holds whatever loaded, and an asset that
     * failed to open or parse leaves an empty set that answers null for every key without another
     * read.
     */
    private static Properties config;

    public static synchronized String getConfig(Context context, String key) {
        if (config == null) {
            Properties p = new Properties();
            try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
                p.load(new java.io.InputStreamReader(in, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            config = p;
        }
        return config.getProperty(key);
    }

    public static String getConfig(Context context, String key, String defaultValue) {
        String value = getConfig(context, key);
        return value != null ? value : defaultValue;
    }

    /**
     * Synchronized so two first callers cannot each generate and store a different id; apply
     * updates the in-memory preferences at once, so the next call reads the same id.
     */
    public static synchronized String getInstallationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.garmeria.common.installation", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
