/*
 * A package-private base for configuration tasks that run in the background and, unless checkOnly
 * is set, show a blocking indeterminate progress dialog while they run. onPreExecute creates the
 * dialog, its text follows each published progress string, and it is dismissed after the task
 * completes or is cancelled. Subclasses add the work and use getRoot and getAppVersion to build
 * requests.
 */
package com.garmeria.esupcommon.tasks;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.garmeria.common.AppUtil;

abstract class ConfigBaseAsyncTask extends AsyncTask<Void, String, Void> {

    /**
     * When true the task runs silently: no dialog is ever created, and every dialog call checks
     * this flag so a null dialog is never used.
     */
    boolean checkOnly;

    static final String rootConfig = "http://config.vendor.example/ConfigServer/ConfigService.svc/JSON/";
    @SuppressLint("StaticFieldLeak")
    protected Context context;
    protected ProgressDialog progress;

    ConfigBaseAsyncTask(Context context, boolean checkOnly) {
        this.context = context;
        this.checkOnly = checkOnly;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (!checkOnly) {
            progress = ProgressDialog.show(context, "", "", true, false);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (!checkOnly) {
            progress.dismiss();
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);

        if (!checkOnly) {
            progress.dismiss();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (!checkOnly) {
            // Only the first published string is shown.
            progress.setMessage(values[0]);
        }
    }

    /** The config server: the bundled setting, by default the code's own address. */
    String getRoot() {
        return AppUtil.getConfig(context, "setting.config.server", "http://services.example/ConfigServer/ConfigService.svc/JSON/");
    }

    String getAppVersion() {
        try {
            if (context != null) {
                Context ctx = context.getApplicationContext();
                if (ctx != null) {
                    int versionCode = context.getApplicationContext().getPackageManager().
                                        getPackageInfo(context.getApplicationContext().getPackageName(),0).versionCode;
                    return String.valueOf(versionCode);
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // An empty string means the version code could not be read, because the context was null
        // or the package was not found.
        return "";
    }
}
