/*
 * Starts the launcher on a clean process and checks the whole start path: config choice, config
 * download and storage, sign-in and permissions. It also checks the failure cases for an unknown
 * config id, an unknown user and a wrong password. Download logging is counted by reading the
 * stub's log store through configDownloads, before and after a start. The first test then restarts
 * the process to show that stored state is reused without a second download.
 */
package com.garmeria.esupcommon;

import android.content.Context;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.TestUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.fragments.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubs.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher loads the server config and signs in with the public user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Session.newProcess();
    }

    @Test
    public void firstStartPicksConfigSignsInAndSecondStartReadsItBack() throws Exception {
        // Baseline count, since the log store keeps documents from earlier runs; later checks
        // compare against it, not against zero.
        final int logged = configDownloads("mashhad");
        MainActivity activity = Session.start();
        // With no stored config id the chooser opens and lists exactly these two ids, in this
        // order.
        assertEquals(Arrays.asList("mashhad", "mashhad-test"), Arrays.asList(shadowOf(Session.chooser()).getItems()));
        Session.pick("mashhad");
        Session.SessionFragment session = Session.signedIn(activity);

        assertEquals("mashhad", EsupFactory.getConfigId(activity));
        assertEquals("tcp://127.0.0.1:1883", EsupFactory.getConfigString("setting.push.server"));
        // The downloaded config is kept in app-private storage as config.json, which the second
        // start reads back.
        assertTrue(activity.getFileStreamPath("config.json").exists());
        assertArrayEquals(Files.readAllBytes(StubServer.data("images/app_logo.png")),
                Files.readAllBytes(activity.getFileStreamPath("setting.res.drawable.app_logo").toPath()));
        assertNotNull(EsupFactory.getConfigDrawable(activity, "setting.res.drawable.logo"));
        assertEquals("public", session.user().getUserName());
        // The session cookie is the ASP.NET session cookie the stub sets at sign-in.
        assertEquals("ASP.NET_SessionId", session.cookie().getName());
        assertTrue(ResourceUtils.hasPermission(session.permissions(), Constants.RESOURCE_ID_TRACKING));
        assertTrue(ResourceUtils.hasPermission(session.permissions(), Constants.RESOURCE_ID_MESSAGING_PUBLIC_SEND));
        // The public user holds tracking and public messaging rights but not the full archive
        // right.
        assertFalse(ResourceUtils.hasPermission(session.permissions(), Constants.RESOURCE_ID_ARCHIVE_FULL));
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The download log is written in the background, so the test polls until exactly
                // one new document appears.
                return configDownloads("mashhad") == logged + 1;
            }
        });

        // a new process: the stored id and config.json are read, nothing is downloaded or logged again
        Session.newProcess();
        MainActivity again = Session.start();
        Session.SessionFragment second = Session.signedIn(again);
        assertEquals("public", second.user().getUserName());
        assertTrue(ResourceUtils.hasPermission(second.permissions(), Constants.RESOURCE_ID_TRACKING));
        // No dialog is showing, which shows the chooser was skipped because the stored config id
        // was used.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(EsupFactory.getConfigDrawable(again, "setting.res.drawable.app_logo"));
        // Gives any late log write time to land, so the count below would show a second download
        // if one happened.
        Thread.sleep(300);
        assertEquals(logged + 1, configDownloads("mashhad"));
    }

    @Test
    public void wrongConfigIdLoadsNothingAndDoesNotSignIn() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // An id the stub does not know makes the config request fail.
        EsupFactory.setConfigId(context, "no-such-city");
        MainActivity activity = Session.start();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls for the config error toast, which marks the end of the failed load.
                return "خطا در دریافت تنظیمات".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(EsupFactory.getConfigString());
        assertFalse(activity.getFileStreamPath("config.json").exists());
        // Nothing is cached and no user is handed on, so a failed config also stops sign-in.
        assertNull(activity.getBaseArguments().getString(BaseFragment.ARG_USER));
    }

    @Test
    public void unknownUserIsRefusedAndWrongPasswordGetsNoPermissions() throws Exception {
        EsupFactory.setConfigId(org.robolectric.RuntimeEnvironment.getApplication(), "mashhad");
        final MainActivity activity = Session.start();
        // Waits for the automatic public sign-in first, so the manual attempts below are not raced
        // by it.
        Session.signedIn(activity);

        activity.signIn("nobody", "x");
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An unknown user name produces the sign-in error toast.
                return "خطا در ورود کاربر".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // the user is found, but the signature's password is not his: no permissions
        activity.signIn("a.rezaei", "wrong-pass");
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the user argument holds the new user, because it already holds the
                // public user from the earlier sign-in.
                return activity.getBaseArguments().getString(BaseFragment.ARG_USER).contains("a.rezaei");
            }
        });
        Session.SessionFragment session = Session.open(activity);
        assertEquals("a.rezaei", session.user().getUserName());
        // Null, not an empty list: the user is signed in but no permission list is loaded.
        assertNull(session.permissions());
    }

    /** ConfigDownloaded documents the log server holds for a config id. */
    static int configDownloads(String configId) {
        try {
            // Asks the stub's log database for every document together with its body, then counts
            // them one by one.
            JSONArray rows = new JSONObject(HttpUtil.requestString(StubServer.ROOT + "esup-logs/_all_docs?include_docs=true",
                    HttpUtil.HttpMethod.Get)).getJSONArray("rows");
            int count = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject doc = rows.getJSONObject(i).getJSONObject("doc");
                // optString gives an empty string when the id is absent, so such documents never
                // count; a document without Event makes getString throw.
                if (doc.getString("Event").equals("ConfigDownloaded") && configId.equals(doc.optString("DownloadedConfigId")))
                    count++;
            }
            return count;
        } catch (Exception e) {
            // Wrapped as an unchecked AssertionError so callers, including Callable lambdas, need
            // not handle checked exceptions.
            throw new AssertionError(e);
        }
    }
}
