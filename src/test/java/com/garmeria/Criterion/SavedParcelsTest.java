/*
 * Robolectric test, against the stub server, of the launcher's list of saved parcels. Each search
 * adds its code to the list, named by the code until it is renamed. The test renames one parcel
 * through the context menu dialog, searches it again, opens it with a row click and deletes the
 * other one, checking the list after each step. Before the checks, the activity goes through stop
 * and restart, so the list is seen as it stands after a restart.
 */
package com.garmeria.Criterion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's saved parcels (FeaturesFragment over CitizenshipDbHelper). */
@RunWith(RobolectricTestRunner.class)
public class SavedParcelsTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * Sends a context menu choice straight to the activity. The RoboMenuItem subclass returns
     * AdapterContextMenuInfo for the given position, with that position as both position and id.
     */
    static void contextMenu(MainActivity main, int itemId, final int position) {
        final ListView list = (ListView) main.findViewById(R.id.features);
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
            }
        });
    }

    /**
     * Writes each item as name=mapCode; in order, so the expected strings follow adapter order.
     */
    static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Feature feature = (Feature) list.getAdapter().getItem(i);
            names.append(feature.getName()).append('=').append(feature.getMapCode()).append(';');
        }
        return names.toString();
    }

    @Test
    public void searchedParcelsAreKeptRenamedOpenedAndDeleted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView list = (ListView) main.findViewById(R.id.features);
        CitizenshipTest.search(main, "3", "12", "45", "7");
        // Only five parts are typed; the last two fields default to 0.
        CitizenshipTest.search(main, "3", "12", "46", "2", "1");
        controller.pause().stop().restart().start().resume();
        assertEquals("3-12-45-7-0-0-0=3-12-45-7-0-0-0;3-12-46-2-1-0-0=3-12-46-2-1-0-0;", names(list));

        contextMenu(main, R.id.action_rename, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("مغازه وکیل آباد");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued on the main looper, so the rename has taken effect before the
        // parcel is searched again.
        shadowOf(Looper.getMainLooper()).idle();
        // a renamed parcel searched again keeps its name
        CitizenshipTest.search(main, "3", "12", "46", "2", "1");
        controller.pause().stop().restart().start().resume();
        // The renamed parcel keeps its place at index 1 and its new name.
        assertEquals("3-12-45-7-0-0-0=3-12-45-7-0-0-0;مغازه وکیل آباد=3-12-46-2-1-0-0;", names(list));

        // Drops the intents the searches started, so the next intent read is the one from the row
        // click.
        shadowOf(main).clearNextStartedActivities();
        // performItemClick takes a row view, so the adapter builds a fresh one for position 1.
        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(citizenship.class.getName(), intent.getComponent().getClassName());
        assertEquals("3-12-46-2-1-0-0", intent.getStringExtra("mapcode"));

        // Deleting position 0 leaves only the renamed parcel.
        contextMenu(main, R.id.action_delete, 0);
        assertEquals("مغازه وکیل آباد=3-12-46-2-1-0-0;", names(list));
    }
}
