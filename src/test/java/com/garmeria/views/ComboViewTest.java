/*
 * Robolectric test of ComboView's completion from its adapter and of its arrow's list. Each step
 * types through type(), waits until the hint view shows the typed text, a no-break space and the
 * rest of the first item that starts with it, then checks the text color and the selected
 * position.
 */
package com.garmeria.views;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ArrayAdapter;

import com.garmeria.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ComboViewTest {
    /**
     * The color the field's text must take while it is not one of the adapter's items; an exact
     * item gives black instead.
     */
    private static final int NOT_IN_LIST = Color.parseColor("#FF4081");

    @Test
    public void completesFromItsAdapterAndMarksTextNotInTheList() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ComboView combo = new ComboView(activity);
        activity.setContentView(combo);
        combo.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[]{"تهران", "تبریز", "کرمانشاه"}));

        // typed text + NBSP + the rest of the first item it starts
        type(combo, "تب");
        // Only the second item starts with these two letters, so its remaining three letters
        // follow the space, and the text, not being an item, takes the NOT_IN_LIST color.
        TestUtil.waitFor(() -> combo.textView.getText().toString().equals("تب\u00A0ریز"));
        assertEquals(NOT_IN_LIST, combo.autoCompleteTextView.getCurrentTextColor());

        type(combo, "تبریز");
        TestUtil.waitFor(() -> combo.textView.getText().toString().equals("تبریز\u00A0"));
        assertEquals(Color.BLACK, combo.autoCompleteTextView.getCurrentTextColor());
        assertEquals(1, combo.getSelectedItemPosition());

        type(combo, "تبریزی");
        // No item starts with text one letter longer than any item, so the hint empties.
        TestUtil.waitFor(() -> combo.textView.getText().length() == 0);
        assertEquals(NOT_IN_LIST, combo.autoCompleteTextView.getCurrentTextColor());

        // the arrow's list
        combo.button.performClick();
        combo.listPopupWindow.performItemClick(2);
        assertEquals("کرمانشاه", combo.getText());
        assertEquals(Color.BLACK, combo.autoCompleteTextView.getCurrentTextColor());
        assertEquals(2, combo.getSelectedItemPosition());

        // setAutoSecond with a value that is not among the items must not replace the text picked
        // from the list.
        combo.setAutoSecond("شیراز");
        assertEquals("کرمانشاه", combo.getText());
    }

    /**
     * On a device the field's filter answers after the text watchers; Robolectric filters at once, before them.
     * Type without filtering, then let the filter answer.
     */
    private static void type(ComboView combo, String text) {
        // Passing false skips the field's own filtering, and the field, given as the filter's
        // listener, still gets the results in onFilterComplete.
        combo.autoCompleteTextView.setText(text, false);
        ((ArrayAdapter<?>) combo.autoCompleteTextView.getAdapter()).getFilter().filter(text, combo.autoCompleteTextView);
    }
}
