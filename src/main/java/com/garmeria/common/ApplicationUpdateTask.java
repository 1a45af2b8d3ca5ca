/*
 * Checks a remote repository for a newer build of the running app, downloads it, verifies it and
 * opens the system installer, as an AsyncTask whose background and UI-thread steps share instance
 * fields. doInBackground reads the first line of the repository file and fills newCode, expired,
 * checkSum and apkName. It calls download only when the installed versionCode is lower, and
 * download then calls install. Progress and errors travel as string pairs from publishProgress to
 * onProgressUpdate. On a true result onPostExecute calls the callback; on a false result with the
 * expired flag set, it sends the user home.
 */
package com.garmeria.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

public class ApplicationUpdateTask extends AsyncTask<Void, String, Boolean> {

    /**
     * Reads the installed versionCode once, so the download query carries that code; path ends in
     * a slash, which install relies on when it joins path and apkName.
     */
    public ApplicationUpdateTask(Context context, String repositoryUrl, String repositoryFileName, String applicationName) {
        this.context = context;

        this.repositoryUrl = repositoryUrl;
        this.repositoryFile = repositoryFileName;
        this.appName = applicationName;

        currentCode = getCurrentCode();

        // For installation id abc and versionCode 12 this gives ?id=abc&ver=12.
        parameters = "?id=" + AppUtil.getInstallationId(context) + "&ver=" + currentCode;
        path = Environment.getExternalStorageDirectory() + "/download/";
    }
    private String appName;
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private String repositoryUrl;
    private String repositoryFile;
    private int currentCode;
    /**
     * True when the version line's third field is 1; it keeps the progress dialog non-cancelable
     * and makes a failure or cancel leave the app.
     */
    private boolean expired;
    private int newCode;
    /**
     * Upper-cased MD5 from the fourth field, or null when the line has three fields or fewer, in
     * which case install skips the hash check.
     */
    private String checkSum;
    private String parameters;
    private String apkName;
    private String path;
    @SuppressLint("StaticFieldLeak")
    private ProgressBar progressBar;
    /**
     * Shown only by the first progress update other than an error, so a run that finds no newer
     * version never displays it.
     */
    private AlertDialog progressDialog;
    private Callbacks callbacks;

    public static final String SETTING_UPDATE_APP_NAME = "setting.update.appname";
    public static final String SETTING_UPDATE_REPOSITORYURL = "setting.update.repositoryurl";
    public static final String SETTING_UPDATE_REPOSITORYFILE = "setting.update.repositoryfile";

    @Override
    protected void onPreExecute() {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Built non-cancelable; onProgressUpdate allows cancelling only for a non-expired version,
        // and cancelling stops the task through cancel(true), which leads to onCancelled.
        progressDialog = new AlertDialog.
                Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert).
                setMessage("").setCancelable(false).
                setOnCancelListener(new
                                            DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    ApplicationUpdateTask.this.cancel(true);
                                                }
                                            }).create();
        progressDialog.setView(progressBar);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The first line is split on single spaces into code, name, optional expired flag and
        // optional MD5; for example "15 2.1 1 ABC" gives newCode 15, apkName appName-2.1.apk and
        // expired true.
        String[] versions = getRepoFirstLine(repositoryUrl, repositoryFile);
        // An unreachable file or a line with fewer than two fields counts as success, so the
        // callback still runs, with newCode left at 0.
        if (versions == null || versions.length < 2) return true;
        try {
            newCode = Integer.parseInt(versions[0]);
            String newName = versions[1];
            expired = versions.length > 2 && Integer.parseInt(versions[2]) == 1;
            checkSum = versions.length > 3 ? versions[3].toUpperCase() : null;
            apkName = (!TextUtils.isEmpty(appName) ? appName + "-" : "") + newName + ".apk";
            // Without a newer code the result is false only when the expired flag is set, and
            // onPostExecute then sends the user home.
            return (currentCode < newCode) ? download() : !expired;
        } catch (Exception ex) {
            publishProgress("-1", "خطا در فایل بروزرسانی");
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The dialog may never have been shown, hence the check before dismissing it.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        if (result) {
            try {
                if (callbacks != null) callbacks.onUpgradeSuccess(currentCode, newCode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (expired)
            closeApp();
    }

    @Override
    protected void onCancelled() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        if (expired)
            closeApp();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // values[0] picks the action: -1 shows values[1] as a toast, 0 sets the dialog message,
        // and 1 sets the bar to values[1] as a percent.
        if ("-1".equals(values[0])) {
            Toast.makeText(context, values[1], Toast.LENGTH_SHORT).show();
            return;
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
            progressDialog.setCancelable(!expired);
        }

        if ("0".equals(values[0]))
            progressDialog.setMessage(values[1]);

        if ("1".equals(values[0])) {
            progressBar.setProgress(Integer.parseInt(values[1]));
            Log.v("ApplicationUpdateTask", values[1]);
        }
    }

    @Nullable
    private static String[] getRepoFirstLine(String repositoryAddress, String fileName) {
        String input = HttpUtil.requestString(repositoryAddress + fileName, HttpUtil.HttpMethod.Get);

        if (!TextUtils.isEmpty(input)) {
            // Only the text before the first CRLF is used; an empty first line returns null, the
            // same as an empty or failed response.
            String firstLine = input.split("\r\n")[0];
            if (firstLine != null && firstLine.length() > 0)
                return firstLine.split(" ");
        }

        return null;
    }

    private boolean download() {
        try {
            File dir = new File(path);
            if (!dir.exists() && !dir.mkdirs()) {
                publishProgress("-1", "خطا در مسیر ذخیره سازی فایل بروزرسانی");
                return false;
            }

            File outputFile = new File(dir, apkName);
            FileOutputStream outputStream = new FileOutputStream(outputFile);

            publishProgress("0", "در حال دریافت نسخه جدید\r\n\r\n" + apkName);

            // The APK is fetched from the repository URL, then apkName, then the id and ver query.
            URL u = new URL(repositoryUrl + apkName + parameters);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            // mFileSize first holds the HTTP status and, once that is 200, the Content-Length the
            // server reports.
            int mFileSize = connection.getResponseCode();
            if (mFileSize != HttpURLConnection.HTTP_OK) {
                publishProgress("-1", "خطا در مسیر دریافت فایل بروزرسانی");
                outputStream.close();
                connection.disconnect();
                return false;
            } else {
                mFileSize = connection.getContentLength();
            }
            int iBytesReadCount;
            long mTotal_bytes_read = 0;
            InputStream inputStream = connection.getInputStream();
            int bufferSize = 100 * 1024;
            byte[] buffer = new byte[bufferSize];

            while ((iBytesReadCount = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, iBytesReadCount);
                mTotal_bytes_read += iBytesReadCount;
                // The division is done in double before the cast, so 51200 of 204800 bytes gives
                // 25; one update is published for each buffer read of up to 100 KB.
                int mPercentComplete = (int) (100.0 * mTotal_bytes_read / mFileSize);
                publishProgress("1", String.valueOf(mPercentComplete));
            }
            outputStream.close();
            inputStream.close();

            // The streams are closed first so that the file is complete on disk before it is
            // hashed and inspected.
            return install();
        } catch (Exception ex) {
            ex.getMessage();
            publishProgress("-1", "خطا در دریافت نسخه جدید\r\n" + apkName);
            return false;
        }
    }

    private boolean install() {
        File apkFile;
        String apkFileName;
        apkFileName = path + apkName;

        // The hash check applies only when the version line gave an MD5; both sides are
        // upper-case, so letter case cannot cause a mismatch.
        if (!TextUtils.isEmpty(checkSum) && !checkSum.toUpperCase().equals(fileToMD5(apkFileName))) {
            publishProgress("-1", "خطا در دریافت فایل بروزرسانی");
            return false;
        }

        // The download must also have this app's package name and the same set of signing
        // signatures as the installed app.
        if (!isSignedAsInstalledApp(apkFileName)) {
            publishProgress("-1", "خطا در دریافت فایل بروزرسانی");
            return false;
        }

        publishProgress("0", "در حال نصب نسخه جدید");
        apkFile = new File(apkFileName);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // True means the installer was launched, not that installation finished.
        context.startActivity(promptInstall);
        return true;
    }

    /**
     * Starts the home activity, which puts the app in the background rather than finishing it.
     */
    private void closeApp() {
        Toast.makeText(context, "00", Toast.LENGTH_SHORT).show();
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }

    /**
     * Returns -1 when the package info cannot be read, which makes any published code count as
     * newer.
     */
    private int getCurrentCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    private boolean isSignedAsInstalledApp(String apkFileName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFileName, PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName))
                return false;
            // Without GET_SIGNATURES on both lookups, the signatures field is not filled.
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] newSigs = archive.signatures;
            Signature[] curSigs = installed.signatures;
            if (newSigs == null || curSigs == null || newSigs.length == 0 || curSigs.length == 0)
                return false;
            // A set comparison ignores order; each Signature is compared by its raw bytes.
            return new HashSet<>(Arrays.asList(newSigs)).equals(new HashSet<>(Arrays.asList(curSigs)));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Nullable
    private static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            return convertHashToString(md5Bytes);
        } catch (Exception e) {
            // A read or algorithm error gives null, which never equals a non-empty checkSum, so
            // install then fails.
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @NonNull
    private static String convertHashToString(byte[] md5Bytes) {
        StringBuilder returnVal = new StringBuilder();
        // Adding 0x100 forces three hex digits and substring drops the first, so byte 0x0A gives
        // "10a" and then "0a"; the full hash is 32 hex characters.
        for (byte md5Byte : md5Bytes)
            returnVal.append(Integer.
                    toString((md5Byte & 0xff) + 0x100, 16).
                    substring(1));
        return returnVal.toString().toUpperCase();
    }

    /**
     * Set through setCallbacks before the task finishes; called on the UI thread only when the
     * result is true.
     */
    public interface Callbacks {
        void onUpgradeSuccess(int currentVersion, int newVersion);
    }
}
