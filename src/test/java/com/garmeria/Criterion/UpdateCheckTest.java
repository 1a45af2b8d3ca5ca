/*
 * Tests how the launcher's startup update check reacts to the version line published in the
 * repository file on StubServer. With nothing published the app goes on. With a newer version and
 * its MD5, the APK is downloaded to external storage but no activity is started. With the expired
 * line, the user is sent to the home screen. publish() changes the file over HTTP, and restore()
 * deletes it after each test so no line carries over. start() builds the launcher and then waits
 * for an empty AsyncTask queued behind the check.
 */
package com.garmeria.Criterion;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import com.garmeria.TestUtil;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

import stubs.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's update check (common.ApplicationUpdateTask) against the update repository's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * The file the update check reads; PUT replaces its text and DELETE removes it.
     */
    static final String VERSION_FILE = StubServer.ROOT + "repository/Criterion.txt";

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /** Publishes a version line in the repository (PUT), or drops what was published (null: DELETE). */
    static void publish(String line) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(VERSION_FILE).openConnection();
        connection.setRequestMethod(line == null ? "DELETE" : "PUT");
        if (line != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(line.getBytes("UTF-8"));
        }
        // getResponseCode sends the request and blocks for the answer, so the file has changed
        // before the launcher is built.
        connection.getResponseCode();
        connection.disconnect();
    }

    @After
    public void restore() throws Exception {
        publish(null);
    }

    /** Starts the launcher and waits until the update check is done (AsyncTask.execute runs tasks one by one). */
    static MainActivity start() throws Exception {
        // setup() runs create, start and resume, and the update check is queued during these.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final boolean[] done = {false};
        // AsyncTask.execute runs tasks one at a time in order, so this empty task finishes only
        // after the update check queued before it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                done[0] = true;
            }
        }.execute();
        // waitFor keeps idling the main looper, so the posted onPostExecute can run and set the
        // flag.
        TestUtil.waitFor(() -> done[0]);
        return main;
    }

    @Test
    public void sameVersionLetsTheAppGoOn() throws Exception {
        MainActivity main = start();
        // Nothing is published (restore() ran before), so there should be no toast and no new
        // activity.
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void newerUnsignedVersionIsDownloadedAndRefused() throws Exception {
        byte[] apk = Files.readAllBytes(StubServer.data("repository").resolve("Criterion-1.1.apk"));
        StringBuilder md5 = new StringBuilder();
        // Lowercase hex, two digits per byte: for example, byte 0x0a is appended as "0a".
        for (byte b : MessageDigest.getInstance("MD5").digest(apk)) {
            md5.append(String.format("%02x", b));
        }
        publish("2 1.1 0 " + md5 + "\r\n");
        MainActivity main = start();
        // The download completes byte for byte (checked below), yet the launcher shows this toast
        // and starts nothing.
        assertEquals("خطا در دریافت فایل بروزرسانی", ShadowToast.getTextOfLatestToast());
        File downloaded = new File(Environment.getExternalStorageDirectory(), "download/Criterion-1.1.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void expiredVersionSendsTheUserHome() throws Exception {
        // With this line the launcher starts a HOME-category intent and shows the toast "00".
        publish("1 1.0 1\r\n");
        MainActivity main = start();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("00", ShadowToast.getTextOfLatestToast());
    }
}
