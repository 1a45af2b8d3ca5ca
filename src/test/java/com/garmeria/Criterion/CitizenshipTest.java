/*
 * Robolectric tests that type a parcel code into the launcher's seven fields, press search, and
 * open citizenship from the intent the search started. All answers come from the stub server,
 * started once per class. The RealTabs shadows let each tab host its own activity. tab() selects a
 * tab and polls until that tab's view text contains the expected string, because tabs fill their
 * views asynchronously. texts() flattens every TextView under a view, one per line, so assertions
 * can match consecutive label and value lines. The last test covers empty fields, the search
 * history dialog and the history size limit.
 */
package com.garmeria.Criterion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;

import com.garmeria.TestUtil;
import com.garmeria.views.NosaziCodeView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A code typed in the launcher opens citizenship, whose six tabs show the stub's parcel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class})
public class CitizenshipTest {
    // Codes the stub knows: split on "-", each gives the seven field values, and only the first
    // parcel has front data.
    static final String WITH_FRONTS = "3-12-45-7-0-0-0";
    static final String WITHOUT_FRONTS = "3-12-46-2-1-0-0";

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /** Types the code's seven parts into the launcher, searches and returns the activity the search starts. */
    static Intent search(MainActivity main, String... parts) {
        // Field ids run from 1001 to 1007 in order, so parts[i] goes to 1001 + i. Fields beyond
        // parts.length keep their text, and 1008 is the search button.
        for (int i = 0; i < parts.length; i++) {
            ((EditText) main.findViewById(1001 + i)).setText(parts[i]);
        }
        main.findViewById(1008).performClick();
        // Returns null when the search started no activity, as the last test expects.
        return shadowOf(main).getNextStartedActivity();
    }

    static citizenship open(String code) {
        // Each call builds a new launcher and checks that the search started citizenship before
        // building that activity from the same intent.
        Intent intent = search(Robolectric.buildActivity(MainActivity.class).setup().get(), code.split("-"));
        assertEquals(citizenship.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(citizenship.class, intent).setup().get();
    }

    /** Selects a tab and waits until its screen shows the text. */
    static Activity tab(citizenship c, int index, final String text) throws Exception {
        c.getTabHost().setCurrentTab(index);
        // RealTabs.Manager records the activity of the tab started last, which is what
        // getCurrentActivity returns here.
        final Activity tab = c.getLocalActivityManager().getCurrentActivity();
        TestUtil.waitFor(() -> texts(tab.getWindow().getDecorView()).contains(text));
        return tab;
    }

    // Depth-first: a TextView adds its text and a newline, and a ViewGroup then adds the text of
    // each child in order.
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    // A down and an up event at y = 10 that differ only in x, which citizenship handles as a
    // swipe.
    static void swipe(citizenship c, float fromX, float toX) {
        c.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        c.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void searchOpensTheSixTabsAndSwipesWrap() {
        citizenship c = open(WITH_FRONTS);
        // mapCode is a static field of citizenship that holds the code that was searched.
        assertEquals(WITH_FRONTS, citizenship.mapCode);
        TabHost tabs = c.getTabHost();
        assertEquals(6, tabs.getTabWidget().getTabCount());
        // The first six labels must appear in this order at the start of the widget's text.
        assertTrue(texts(tabs.getTabWidget()).startsWith("کاربری\nضوابط\nزیربنا\nعوارض\nکروکی\nپیش آمدگی"));
        // From tab 0, a swipe from x 100 to 10 wraps back to tab 5. Each swipe from 10 to 100
        // moves forward, wrapping from 5 to 0 and then going on to 1.
        swipe(c, 100, 10);
        assertEquals(5, tabs.getCurrentTab());
        swipe(c, 10, 100);
        assertEquals(0, tabs.getCurrentTab());
        swipe(c, 10, 100);
        assertEquals(1, tabs.getCurrentTab());
    }

    @Test
    public void tabsShowTheParcel() throws Exception {
        citizenship c = open(WITH_FRONTS);
        String karbari = texts(tab(c, 0, "مساحت سند").getWindow().getDecorView());
        assertTrue(karbari, karbari.contains("نوع طرح مصوب: طرح تفصیلی\nدرصد تراکم مصوب: 180"));
        assertTrue(karbari.contains("مساحت پس از اصلاح: 235.9"));
        String zavabet = texts(tab(c, 1, "نام معبر").getWindow().getDecorView());
        assertTrue(zavabet, zavabet.contains("نوع ضابطه: پارکینگ") && zavabet.contains("نام معبر: کوچه ۱۴"));
        String zairbana = texts(tab(c, 2, "تعداد واحد").getWindow().getDecorView());
        assertTrue(zairbana, zairbana.contains("طبقه: اول\nتعداد واحد: 2\nمساحت: 150"));
        String avarez = texts(tab(c, 3, "مبلغ").getWindow().getDecorView());
        assertTrue(avarez, avarez.contains("مبلغ: 45000000") && avarez.contains("مشمول عوارض\nمسکونی")
                && avarez.contains("غیر مشمول عوارض\nآموزشی"));

        // The sketch tab is checked by its image rather than its text: the stub serves a bitmap 40
        // pixels wide.
        c.getTabHost().setCurrentTab(4);
        final ImageView sketch = (ImageView) c.getLocalActivityManager().getCurrentActivity().findViewById(R.id.imgView_koroki);
        TestUtil.waitFor(() -> sketch.getDrawable() != null);
        assertEquals(40, ((BitmapDrawable) sketch.getDrawable()).getBitmap().getWidth());

        String front = texts(tab(c, 5, "بالکن").getWindow().getDecorView());
        assertTrue(front, front.contains("تراس") && front.contains("9.6") && front.contains("شماره ساختمان"));
    }

    @Test
    public void parcelWithoutFrontsSaysSo() throws Exception {
        citizenship c = open(WITHOUT_FRONTS);
        // For this parcel the tab's text ends with that heading, so no entry follows it.
        String avarez = texts(tab(c, 3, "عوارض پذیره").getWindow().getDecorView());
        assertTrue(avarez, avarez.endsWith("غیر مشمول عوارض\n"));
        c.getTabHost().setCurrentTab(5);
        // With no front data, the tab reports through a toast instead of showing rows, so the test
        // waits on the latest toast text.
        TestUtil.waitFor(() -> "فاقد اطلاعات پیش آمدگی".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unknownCodeShowsNoInformation() throws Exception {
        // A code the stub has no parcel for.
        citizenship c = open("9-9-9-9-0-0-0");
        for (int i = 0; i < 4; i++) {
            tab(c, i, "اطلاعاتی برای این کد ثبت نشده است");
        }
        c.getTabHost().setCurrentTab(4);
        ImageView sketch = (ImageView) c.getLocalActivityManager().getCurrentActivity().findViewById(R.id.imgView_koroki);
        // The sketch view still becomes visible, but its BitmapDrawable holds no bitmap.
        TestUtil.waitFor(() -> sketch.getVisibility() == View.VISIBLE);
        assertNull(((BitmapDrawable) sketch.getDrawable()).getBitmap());
        // the front tab tells the server's error, not an empty grid
        c.getTabHost().setCurrentTab(5);
        TestUtil.waitFor(() -> "پلاکی با این کد یافت نشد".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyFieldsDoNotSearchAndTheHistoryRefills() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the second field empty, no activity starts and focus goes to that field (id 1002).
        assertNull(search(main, "3", "", "45", "7"));
        assertTrue(main.findViewById(1002).isFocused());
        // fields 5-7 default to 0
        Intent intent = search(main, "3", "12", "45", "7");
        assertEquals(WITH_FRONTS, intent.getStringExtra("mapcode"));
        // This search puts the second code first in the history.
        search(main, WITHOUT_FRONTS.split("-"));
        // an empty first field opens the history, newest first; picking an entry fills the fields
        main.findViewById(1009).performClick();
        assertNull(search(main));
        ListView history = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(WITHOUT_FRONTS, history.getAdapter().getItem(0));
        // Position 1 is the older entry; picking it fills the code view with WITH_FRONTS.
        history.performItemClick(null, 1, 1);
        assertEquals(WITH_FRONTS, ((NosaziCodeView) main.findViewById(R.id.nosaziCode)).getNosaziCode());
        // a limit below the restored history's size drops the oldest down to it
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NosaziCodeView) main.findViewById(R.id.nosaziCode)).setHistoryListSize(1);
        search(main, "3", "12", "45", "8");
        main.findViewById(1009).performClick();
        search(main);
        // The history was cut to the limit of 1.
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }
}
