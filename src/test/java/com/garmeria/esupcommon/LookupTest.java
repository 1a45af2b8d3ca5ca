/*
 * Tests the lookups behind DataGridView columns named Eum... and CI_.... For each row, the grid
 * fills a spinner from EsupFactory.getEnum or getCI and selects the title for the row's value. A
 * second request for a known list is answered from the cache inside the call. An unknown list is
 * reported with a toast, answered with null, left out of the cache, and fetched again on the next
 * request. setUp signs in under the config "mashhad" before each test.
 */
package com.garmeria.esupcommon;

import android.widget.Spinner;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.TestUtil;
import com.garmeria.esupcommon.contracts.CI;
import com.garmeria.esupcommon.contracts.Enum;
import com.garmeria.esupcommon.views.DataGridAdapter;
import com.garmeria.esupcommon.views.DataGridColumn;
import com.garmeria.esupcommon.views.DataGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The data grid's lookups: Eum and CI columns through EsupFactory.getEnum/getCI and their caches. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Session.newProcess();
        // The config id is set before the launcher starts, so the sign-in and the lookups use the
        // "mashhad" config.
        EsupFactory.setConfigId(RuntimeEnvironment.getApplication(), "mashhad");
        activity = Session.start();
        Session.signedIn(activity);
    }

    /**
     * A row type whose column names match its getters without "get": Title, EumUsingType and
     * CI_UsingGroup. The setters do nothing, and the values come from the fields use and group.
     */
    public static class Parcel {
        /**
         * The spinners must select the titles that the lists give for 2 and 30.
         */
        Byte use = 2;
        Integer group = 30;
        public String getTitle() { return "پلاک ۱"; }
        public void setTitle(String title) { }
        public Byte getEumUsingType() { return use; }
        public void setEumUsingType(Byte value) { }
        public Integer getCI_UsingGroup() { return group; }
        public void setCI_UsingGroup(Integer value) { }
    }

    @Test
    public void gridSpinnersShowTheLookedUpTitlesAndTheListsAreCached() throws Exception {
        DataGridView grid = new DataGridView(activity);
        activity.setContentView(grid);
        // The index column is 40 wide, and the other columns are given -1.
        DataGridAdapter<Parcel> adapter = new DataGridAdapter<>(activity, null, Parcel.class, Arrays.asList(
                new DataGridColumn(DataGridView.COLUMN_INDEX, "ردیف", 40), new DataGridColumn("Title", "عنوان", -1),
                new DataGridColumn("EumUsingType", "کاربری", -1), new DataGridColumn("CI_UsingGroup", "گروه", -1)));
        grid.setAdapter(adapter);
        // the second row has neither value: the lists fill its spinners all the same
        Parcel unset = new Parcel();
        unset.use = null;
        unset.group = null;
        adapter.addItems(Arrays.asList(new Parcel(), unset));
        final Spinner[] spinners = new Spinner[2];
        // The spinners get adapters only once the lists arrive, so this polls for the first
        // spinner tagged with each column name.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                spinners[0] = (Spinner) activity.getWindow().getDecorView().findViewWithTag("EumUsingType");
                spinners[1] = (Spinner) activity.getWindow().getDecorView().findViewWithTag("CI_UsingGroup");
                return spinners[0] != null && spinners[0].getAdapter() != null && spinners[1] != null && spinners[1].getAdapter() != null;
            }
        });
        assertEquals("تجاری", spinners[0].getSelectedItem().toString());
        assertEquals("گروه سه", spinners[1].getSelectedItem().toString());

        // cached: answered before the call returns
        final Enum[][] enums = new Enum[1][];
        // No looper is idled between this call and the asserts, so the cached list must reach the
        // callback inside getEnum.
        EsupFactory.getEnum(activity, null, "EumUsingType", new EsupFactory.GetEnumCallback() {
            @Override
            public void onResult(Enum[] items) {
                enums[0] = items;
            }
        });
        final CI[][] cis = new CI[1][];
        EsupFactory.getCI(activity, null, "CI_UsingGroup", new EsupFactory.GetCICallback() {
            @Override
            public void onResult(CI[] items) {
                cis[0] = items;
            }
        });
        // Both lists hold three items.
        assertEquals(3, enums[0].length);
        assertEquals(3, cis[0].length);
    }

    @Test
    public void anUnknownListIsReportedAndNotCached() throws Exception {
        final int[] calls = {0};
        // Starts non-null, so the assertNull below shows the callback really passed null.
        final Enum[][] result = {new Enum[0]};
        EsupFactory.GetEnumCallback callback = new EsupFactory.GetEnumCallback() {
            @Override
            public void onResult(Enum[] items) {
                calls[0]++;
                result[0] = items;
            }
        };
        EsupFactory.getEnum(activity, null, "EumNoSuchList", callback);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls[0] == 1;
            }
        });
        assertNull(result[0]);
        // The toast names the list after a CRLF.
        assertEquals("خطا در دریافت اطلاعات\r\nEumNoSuchList", ShadowToast.getTextOfLatestToast());
        EsupFactory.getEnum(activity, null, "EumNoSuchList", callback);
        // The failure was not cached, so the second request is not answered inside the call; the
        // wait below then sees it answered by a new fetch.
        assertEquals(1, calls[0]);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls[0] == 2;
            }
        });
    }
}
