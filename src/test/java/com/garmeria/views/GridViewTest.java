/*
 * Robolectric tests of GridView with GridAdapter, which show a list of beans as table rows by
 * property name, and of JDate's picker dialog. The adapter is built over the test's own rows list
 * and given its spinner columns (setCI) and date columns, and the grid gets its header before the
 * adapter. Sorting, editing, saving and deleting are driven through the header and row buttons,
 * and results are read back from the beans and from the adapter's per-row views and states. Host
 * records spinner changes, and click and find press dialog buttons by their text.
 */
package com.garmeria.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.common.JalaliCalendar;
import com.garmeria.datepicker.JDate;
import com.garmeria.datepicker.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GridViewTest {
    /**
     * Row's property names in column order: index 2 (Use) and 3 (Kind) become spinner columns and
     * index 4 (Date) a date column.
     */
    static final String[] FIELDS = {"Name", "Area", "Use", "Kind", "Date"};
    static final String[] HEADERS = {"نام", "مساحت", "کاربری", "نوع", "تاریخ"};

    /**
     * Use and Kind hold keys of the ciLists maps, such as "1", while the grid shows their titles;
     * Date holds a Jalali date as year/month/day text.
     */
    public static class Row {
        private String name = "", area = "", use = "", kind = "", date = "";

        public Row() {
        }

        Row(String name, String area, String use, String kind, String date) {
            this.name = name;
            this.area = area;
            this.use = use;
            this.kind = kind;
            this.date = date;
        }

        public String getName() { return name; }
        public void setName(String v) { name = v; }
        public String getArea() { return area; }
        public void setArea(String v) { area = v; }
        public String getUse() { return use; }
        public void setUse(String v) { use = v; }
        public String getKind() { return kind; }
        public void setKind(String v) { kind = v; }
        public String getDate() { return date; }
        public void setDate(String v) { date = v; }
    }

    /**
     * Logs each spinner change as column:changed spinner's pick<previous spinner's pick; editing
     * row 1 below yields 3:اصلی<مسکونی, which is the Kind column's first title after the Use
     * column's.
     */
    public static class Host extends Activity implements GridAdapter.GridViewCallbacks {
        final List<String> spinnerClicks = new ArrayList<>();

        @Override
        public void onSpinnerClick(Spinner changed, Spinner previous, String entityName, int column) {
            spinnerClicks.add(column + ":" + changed.getSelectedItem() + "<" + previous.getSelectedItem());
        }

        @Override
        public void onItemClick(String pid, String nativePid) {
        }
    }

    /**
     * One key-to-title map per spinner column, in the order of the columns passed to setCI: Use
     * first, then Kind.
     */
    static ArrayList<HashMap<String, String>> ciLists() {
        HashMap<String, String> use = new HashMap<>();
        use.put("1", "مسکونی");
        use.put("2", "تجاری");
        HashMap<String, String> kind = new HashMap<>();
        kind.put("1", "اصلی");
        kind.put("2", "فرعی");
        return new ArrayList<>(Arrays.asList(use, kind));
    }

    @Test
    public void sortsEditsAddsAndDeletesRowsWithSpinnerAndDateColumns() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        GridView grid = new GridView(host);
        host.setContentView(grid);
        List<Object> rows = new ArrayList<>(Arrays.asList(new Row("ب", "20", "1", "1", "1404/12/29"),
                new Row("الف", "100", "2", "2", "1405/01/02")));
        // The adapter sorts and writes into rows itself, which is why the checks below read rows
        // rather than the adapter.
        GridAdapter adapter = new GridAdapter(grid, host, Row.class, Button.class, rows, FIELDS, null, false);
        adapter.setCI(new int[]{2, 3}, ciLists());
        adapter.setDateFormatPlaces(new int[]{4});
        adapter.activity = host;
        grid.setHeader(HEADERS);
        grid.setAdapter(adapter);
        assertEquals("مسکونی", adapter.txt[0][2].getText().toString());

        // sort by name: ascending, then descending
        grid.headerTexts[0].performClick();
        assertEquals("الف", ((Row) rows.get(0)).getName());
        grid.headerTexts[0].performClick();
        assertEquals("ب", ((Row) rows.get(0)).getName());

        // edit row 1 ("الف"): text, both spinners, the date through the picker
        adapter = grid.adapterBase;
        // After the descending sort, row 1 is the second Row made above: area 100, both keys 2,
        // date 1405/01/02.
        adapter.btnEdit[1].performClick();
        adapter.edit[1][1].setText("120");
        // Position 0 in each spinner stands for key "1", as the checks after saving show.
        adapter.spinnersCI[1][0].setSelection(0);
        adapter.spinnersCI[1][1].setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the spinners lay out and tell
        assertTrue(host.spinnerClicks.toString(), host.spinnerClicks.contains("3:اصلی<مسکونی"));
        JDate date = adapter.datePicker[1][0];
        date.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Choosing without turning a wheel keeps the row's own date, so the picker opens on the
        // field's value.
        click(picker, "انتخاب");
        assertEquals("1405/01/02", date._text.getText().toString());
        click(picker, "امروز");
        String today = date._text.getText().toString();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // The Jalali text the picker wrote for today converts back to today at local midnight.
        assertEquals(midnight.getTime(), new JalaliCalendar().getGregorianDate(today));
        // Saving writes each edited cell through its setter: the area text, each spinner position
        // as its key, and the date text.
        adapter.btnSave[1].performClick();
        Row edited = (Row) rows.get(1);
        assertEquals("120", edited.getArea());
        assertEquals("1", edited.getUse());
        assertEquals("1", edited.getKind());
        assertEquals(today, edited.getDate());

        // delete row 0: its state says so, the object stays for whoever saves the list
        adapter.btnDelete[0].performClick();
        assertEquals(GridAdapter.state.DELETED, grid.adapterBase.statesBase.get("0"));

        // add a row: a blank entity in an edit form
        grid.newItem(grid, HEADERS, new int[]{2, 3}, ciLists(), host, new int[]{200, 200, 200, 200, 200}, new int[]{4});
        assertEquals(3, rows.size());
        adapter = grid.adapterBase;
        assertEquals(GridAdapter.state.NEW, adapter.statesBase.get("2"));
        adapter.edit[2][0].setText("ج");
        adapter.btnSave[2].performClick();
        // saving re-applies the descending sort; each row's state moves with it
        List<String> names = new ArrayList<>();
        for (Object row : rows)
            names.add(((Row) row).getName());
        assertEquals(Arrays.asList("ج", "ب", "الف"), names);
        // Descending by name, the new "ج" comes first, so the deleted "ب" moves from index 0 to 1
        // and its DELETED state now sits under key "1".
        assertEquals(GridAdapter.state.DELETED, adapter.statesBase.get("1"));
        // edit the row the sort moved into the new row's place: its reused spinners leave their cells
        adapter = grid.adapterBase;
        adapter.btnEdit[2].performClick();
        assertEquals(adapter.viewBase[2], adapter.spinnersCI[2][0].getParent());
    }

    public static class Plot {
        private String name = "a", firstName = "b";
        private int floors = 1;

        public String getName() { return name; }
        public void setName(String v) { name = v; }
        public String getFirstName() { return firstName; }
        public void setFirstName(String v) { firstName = v; }
        public String getFloors() { return String.valueOf(floors); }
        public void setFloors(int v) { floors = v; }
    }

    @Test
    public void saveWritesOnlyItsOwnSettersAndShowsWhatTheyTook() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        GridView grid = new GridView(host);
        host.setContentView(grid);
        Plot plot = new Plot();
        GridAdapter adapter = new GridAdapter(grid, host, Plot.class, Button.class,
                new ArrayList<Object>(Arrays.asList(plot)), new String[]{"Name", "Floors"}, null, false);
        adapter.setCI(new int[0], new ArrayList<HashMap<String, String>>());
        adapter.activity = host;
        grid.setHeader(new String[]{"نام", "طبقات"});
        grid.setAdapter(adapter);
        adapter.btnEdit[0].performClick();
        adapter.edit[0][0].setText("c");
        adapter.edit[0][1].setText("2");
        adapter.btnSave[0].performClick();
        assertEquals("c", plot.getName());
        // Only setName took "c"; setFirstName, whose property name ends in Name, was left alone.
        assertEquals("b", plot.getFirstName());
        // setFloors takes no text, so the row keeps what the item holds
        assertEquals("1", adapter.txt[0][1].getText().toString());
    }

    @Test
    public void datePickerGivesOnlyDaysTheMonthHas() {
        JDate field = new JDate(Robolectric.buildActivity(Activity.class).setup().get());
        // from Farvardin 31 to Mehr, then to Esfand of a common year
        for (String[] pick : new String[][]{{"6", "1405/07/30"}, {"11", "1405/12/29"}}) {
            field._text.setText("1405/01/31");
            field.performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            // The first child of the dialog's layout holds the wheels, and the one at index 1 is
            // set as a 0-based month, so 6 is Mehr and 11 is Esfand.
            ViewGroup main = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
            ((WheelView) ((ViewGroup) main.getChildAt(0)).getChildAt(1)).setCurrentItem(Integer.parseInt(pick[0]));
            click(picker, "انتخاب");
            // Day 31 is cut to the month's last day: 30 in Mehr and 29 in Esfand of 1405.
            assertEquals(pick[1], field._text.getText().toString());
        }
    }

    /**
     * If no view has the text, find gives null and the click throws, failing the test.
     */
    static void click(Dialog dialog, String text) {
        View button = find(dialog.getWindow().getDecorView(), text);
        button.performClick();
    }

    /**
     * Searches depth-first in child order and returns the first TextView, Button included, whose
     * whole text equals the given text.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
