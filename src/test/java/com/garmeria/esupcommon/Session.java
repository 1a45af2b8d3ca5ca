/*
 * Helpers that put a Robolectric test in the state of a freshly started app signed in through
 * MainActivity. newProcess resets static state by reflection, start builds the launcher, chooser
 * and pick answer the config dialog, and signedIn waits for the launcher's arguments before open
 * attaches a SessionFragment built from them. Callers need this order: newProcess, then start,
 * optionally pick, then signedIn or open, because the fragment only sees what the launcher has
 * already put into its base arguments.
 */
package com.garmeria.esupcommon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.TestUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.fragments.BaseFragment;

import org.apache.http.cookie.Cookie;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the launcher against the stub server and reads the session it hands to BaseFragment. */
public class Session {
    /** A new process: EsupFactory's and HttpUtil's memory cleared. */
    public static void newProcess() throws Exception {
        // The stub server must be running before any config or sign-in request is made.
        StubServer.ensureStarted();
        // The field names must match EsupFactory's private statics exactly, or getDeclaredField
        // throws and the test fails in setup.
        for (String name : new String[]{"config", "drawables"})
            set(EsupFactory.class, name, null);
        for (String name : new String[]{"enumBag", "ciBag"})
            ((Map<?, ?>) field(EsupFactory.class, name).get(null)).clear();
        set(HttpUtil.class, "sessionCookie", null);
    }

    public static MainActivity start() {
        // setup() takes the activity through create, start and resume, which begins the launcher's
        // config loading.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The config chooser once it shows (the progress dialogs are AlertDialogs too). */
    public static AlertDialog chooser() throws Exception {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // ProgressDialog extends AlertDialog, so it is excluded; otherwise a progress
                // dialog shown first would be returned as the chooser.
                return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void pick(String configId) throws Exception {
        AlertDialog dialog = chooser();
        CharSequence[] items = shadowOf(dialog).getItems();
        // There is no break, so every item whose text equals the id is clicked, and nothing
        // happens if none match.
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(configId))
                shadowOf(dialog).clickOnItem(i);
    }

    public static SessionFragment signedIn(final MainActivity activity) throws Exception {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The user argument is only set once sign-in has finished, so its presence marks
                // the end of sign-in.
                return activity.getBaseArguments().getString(BaseFragment.ARG_USER) != null;
            }
        });
        return open(activity);
    }

    /** A BaseFragment opened with the launcher's arguments, as the map and messages screens are. */
    public static SessionFragment open(MainActivity activity) {
        SessionFragment fragment = new SessionFragment();
        fragment.setArguments(activity.getBaseArguments());
        // commitNow attaches and creates the fragment before returning, so the accessors can be
        // read straight after open.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "session").commitNow();
        return fragment;
    }

    /**
     * Exposes BaseFragment's inherited cookie, user and permissions fields to the tests.
     */
    public static class SessionFragment extends BaseFragment {
        public Cookie cookie() {
            return cookie;
        }

        public User user() {
            return user;
        }

        public List<Permission> permissions() {
            return permissions;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds private fields of this exact class only, not inherited ones;
        // setAccessible lifts the private check.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        // A null target works here because every field named by callers is static.
        field(type, name).set(null, value);
    }
}
