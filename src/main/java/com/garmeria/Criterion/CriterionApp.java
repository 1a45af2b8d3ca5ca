/*
 * Adds a self-update path to the application object. checkVersion reads a version file from
 * REPOSITORY_URL and compares its leading version code with the installed one from getVersion; if
 * the remote code is higher, it calls update with the version name. update downloads the matching
 * APK into the external download folder, keeps it only if isSignedLikeThisApp accepts it, and then
 * hands it to the package installer. Both network steps run in AsyncTask.doInBackground, off the
 * UI thread.
 */
package com.garmeria.Criterion;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.garmeria.common.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class CriterionApp extends Application {
    /**
     * Base address shared by the version file and the APK downloads; both append a file name
     * directly, so it must end with a slash.
     */
    protected final String REPOSITORY_URL = "http://repository.example/Android/";
    protected final String REPOSITORY_FILE = "Criterion.txt";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    protected void update(final String versionName) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // For versionName "1.4.2" the file requested and saved is Criterion-1.4.2.apk.
                String apkName = String.format(Locale.US, "Criterion-%s.apk", versionName);

                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(REPOSITORY_URL + apkName).openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    String filePath = Environment.getExternalStorageDirectory() + "/download/";
                    File file = new File(filePath);
                    // Creates the download folder if absent so FileOutputStream can open a file
                    // inside it.
                    file.mkdirs();
                    file = new File(file, apkName);
                    FileOutputStream outputStream = new FileOutputStream(file);
                    InputStream inputStream = connection.getInputStream();

                    byte buffer[] = new byte[1024];
                    int length = 0;
                    while ((length = inputStream.read(buffer)) != -1){
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.close();
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                File apkFile = new File(Environment.getExternalStorageDirectory() + "/download/" + apkName);
                // The archive is kept only if its package name and signer set match this app;
                // otherwise it is deleted and no installer is launched.
                if (!isSignedLikeThisApp(apkFile)) {
                    apkFile.delete();
                    return null;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                // Needed because startActivity is called on the Application context, which has no
                // task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                return null;
            }
        }.execute();
    }

    protected void checkVersion() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String versionFile = HttpUtil.requestString(REPOSITORY_URL + REPOSITORY_FILE, HttpUtil.HttpMethod.Get);
                if (versionFile != null) {
                    // Only the first CRLF-separated line is read, in the form "<versionCode>
                    // <versionName>".
                    String[] lines = versionFile.split("\r\n");
                    if (lines != null && lines.length > 0 && lines[0] != null && lines[0].length() > 0 ) {
                        String[] info = lines[0].split(" ");
                        try {
                            int version = Integer.parseInt(info[0]);
                            // Example: a first line of "42 1.4.2" with an installed code of 41
                            // calls update("1.4.2"). A non-numeric code or a missing second token
                            // throws, which is caught below, so no update starts.
                            if (version > getVersion()) {
                                update(info[1]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }
        }.execute();
    }

    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // Rejects archives that cannot be parsed, carry no signatures or declare a different
            // package name.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Signers are compared as sets, so their order is ignored but every certificate must
            // appear on both sides.
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return the version of current app or -1
     */
    protected int getVersion() {
        int version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // -1 is below any real versionCode, so a failed lookup makes checkVersion treat every
            // non-negative published code as newer.
            version = -1;
        }

        return version;
    }
}
