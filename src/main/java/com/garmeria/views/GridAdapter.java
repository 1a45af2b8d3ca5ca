/*
 * Renders a list of objects as editable table rows, one horizontal LinearLayout per row with one
 * cell per named column plus a pair of action buttons, placed either in the row or in the owner
 * grid's button strip. The constructor reads the public getters (other than getClass) of every
 * object into the values table. getView then builds the row for the state held in statesBase, and
 * the button listeners change that state, call getView again to rebuild the row and, for several
 * transitions, invalidate the list. Saving reads the row's widgets, writes each column through its
 * String setter and copies what was written back into values. setCI, setDateFormatPlaces,
 * setInputType and setWidthSize affect only rows built after they are called, and newItem appends
 * a blank object in the NEW state.
 */
package com.garmeria.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.datepicker.JDate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The per-row arrays are sized from the list's length at the moment they are allocated, in the
 * constructor or in setCI and setDateFormatPlaces, and the per-column arrays by the length of
 * fillTableBase.
 */
public class GridAdapter extends BaseAdapter {
    /**
     * Starts false in the constructor and is set to true each time a DIRTY or NEW row is built,
     * after its save button has asked for focus.
     */
    boolean focusSelected;
    /**
     * Row lifecycle values kept in statesBase. From the listeners: edit moves NORMAL, CHANGED,
     * NULL and DELETED rows to DIRTY, and delete moves them to DELETED; save or cancel moves DIRTY
     * to ISCHANGED, which getView turns into CHANGED while drawing it; NEW goes to ISNEW on save
     * and to NULL on cancel; ISNEW goes back to NEW on edit and to NULL on delete.
     */
    public enum state {NORMAL, DIRTY, NEW, CHANGED, DELETED, ISCHANGED, NULL, ISNEW};
    /**
     * When false, getView still builds and wires the row's buttons but sets them to GONE, so they
     * take no space in the row or in the grid's strip.
     */
    public boolean enableButtons = true;
    /**
     * Entity class whose public getters become the value columns and whose one-String setters
     * receive edited text; newItem also instantiates it by name.
     */
    public Class entity;
    /**
     * Read once in the constructor. Class.getMethods returns public methods, inherited ones
     * included, in no fixed order, so the constructor and both save handlers walk this same array
     * to keep getter column numbers consistent between them.
     */
    public Method[] methods;
    /**
     * The row objects, one per list position; the save handlers write into them through setters
     * and newItem appends to this list.
     */
    public List<Object> objects;
    /**
     * Text of each getter per row, as values[row][column], where column is the getter's rank among
     * the getters in methods, as returned by findNumOfMethod. Null getter results are stored as
     * empty strings.
     */
    public String[][] values;
    /**
     * When true, NORMAL and CHANGED cells get a long-click listener that reports to the activity
     * through onItemClick.
     */
    public boolean isLongClick;
    /**
     * Owner grid; getView clears and fills its buttonsLayout entry for a row that already has
     * children, and the DELETED branch replaces that entry.
     */
    GridView objectGrid;
    Class buttonClass;
    /**
     * Row state keyed by the row index written as a decimal string, for example "0" or "1".
     * getView picks the layout from this value, and a row with no entry or a null value gets no
     * new content.
     */
    public HashMap<String, state> statesBase;
    /**
     * EditText per row and column, kept between renders so the DIRTY branch can carry typed text
     * into the fresh field it builds.
     */
    EditText[][] edit;
    TextView[][] txt;
    Button[] btnEdit;
    Button[] btnDelete;
    Button[] btnSave;
    Button[] btnCancel;
    /**
     * Row container returned by getView; the NORMAL, CHANGED, NULL and DELETED branches replace it
     * with a new LinearLayout, while the other branches clear and refill the existing one.
     */
    LinearLayout[] viewBase;
    /**
     * Column names shown in order; each is matched as "get" + name and "set" + name, so a name
     * must be the exact suffix of the getter and setter, case included.
     */
    String[] fillTableBase;
    String[][] valuesCopy;
    /**
     * Per-column widths from setWidthSize, passed to LayoutParams as raw pixels without the
     * density scaling that the default 180 dp width gets.
     */
    int[] widthSizes;
    boolean isSize = false;
    /**
     * Row height in dp; multiplied by the system display density wherever LayoutParams are built.
     */
    int height = 40;
    private int fontSize = 16;
    /**
     * One map per CI column from stored value (key) to shown label (value); the position in this
     * list matches the position in cIsPosition.
     */
    ArrayList<HashMap<String, String>> cIsArray;
    /**
     * Getter names in the same column order as values, filled by the constructor and searched by
     * findNumOfMethod.
     */
    String[] getMethods;
    /**
     * fillTableBase column indexes that show their value through cIsArray and are edited with a
     * spinner; entry k pairs with cIsArray.get(k) and spinnersCI[row][k].
     */
    int[] cIsPosition;
    JDate[][] datePicker;
    /**
     * fillTableBase column indexes edited with a JDate picker; entry k pairs with
     * datePicker[row][k].
     */
    int[] datePositions;
    boolean isCI = false;
    /**
     * fillTableBase column indexes whose EditText gets a number input type.
     */
    int[] arrayNumEdit;
    /**
     * Spinner per row and CI slot; DIRTY renders reuse an existing one, while NEW renders replace
     * it.
     */
    Spinner[][] spinnersCI;
    /**
     * Set from outside; getView builds spinners and date pickers with it and casts it to
     * GridViewCallbacks for the spinner and long-click callbacks.
     */
    public Activity activity;
    /**
     * Collected text per column for the save in progress; one array shared by every row and
     * overwritten column by column by each save.
     */
    String[] newDatas;
    ViewGroup parentBase;
    Context contextBase;

    @Override
    public int getCount() {
        // Live size of objects, which newItem grows, while the per-row arrays keep the size they
        // were given when allocated.
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list position itself serves as the id.
        return position;
    }

    /**
     * Builds the values table from the getters of every object in objectList and sets the initial
     * row states. fillTable lists the column names to show, buttonClass is only stored, and
     * changedHashMap, when given, supplies the states for rows 0 to count-1, such as the
     * statesBase of an earlier adapter over the same list.
     */
    public GridAdapter(GridView grid,Context context,Class entityClass, Class buttonClass, List<Object> objectList, String[] fillTable,HashMap<String, state> changedHashMap, boolean longClick) {
        contextBase = context;
        this.buttonClass = buttonClass;
        fillTableBase = fillTable;
        entity = entityClass;
        methods = entity.getMethods();
        objects = objectList;
        getMethods = new String[methods.length];
        // Rows are as wide as the full method count, which is at least the number of getters; only
        // the leading getter columns are filled.
        values = new String[getCount()][methods.length];
        valuesCopy =  new String[getCount()][fillTable.length];
        txt = new TextView[getCount()][fillTable.length];
        edit = new EditText[getCount()][fillTable.length];
        btnEdit = new Button[getCount()];
        btnDelete = new Button[getCount()];
        btnSave = new Button[getCount()];
        btnCancel = new Button[getCount()];
        viewBase = new LinearLayout[getCount()];
        newDatas = new String[fillTable.length];
        statesBase = new HashMap<>();
        focusSelected = false;
        isLongClick = longClick;
        this.objectGrid = grid;
        // Each row starts as an empty horizontal container, which getView later treats as a first
        // render because it has no children yet.
        for (int i = 0; i < getCount(); i++) {
            viewBase[i] = new LinearLayout(contextBase);
            viewBase[i].setOrientation(LinearLayout.HORIZONTAL);
        }
        // skipped counts methods skipped so far, so j - skipped is the next free column. Example:
        // [getA, setA, getB] puts getA in column 0, skips setA (skipped = 1) and puts getB in
        // column 2 - 1 = 1.
        int skipped = 0;
        for (int j = 0; j < methods.length; j++) {
            // getClass comes from Object and is public, so it is excluded by name; any other
            // public get-prefixed method, inherited or not, becomes a column, and every other
            // method, setters included, only raises skipped.
            if (methods[j].getName().startsWith("get") && !methods[j].getName().equals("getClass")) {
                for (int i = 0; i < getCount(); i++) {
                    try {
                        // The getter runs twice for a non-null result, once for the test and once
                        // for toString.
                        if (methods[j].invoke(objects.get(i)) != null)
                            values[i][j - skipped] = methods[j].invoke(objects.get(i)).toString();
                        else
                            values[i][j - skipped] = "";

                        // The name is recorded inside the row loop, so with an empty objectList no
                        // getter names are recorded at all.
                        getMethods[j - skipped] = methods[j].getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else
                skipped++;
        }

        // With a map given, a row whose key is missing gets a null state, and getView then returns
        // that row's container unchanged.
        if(changedHashMap != null) {
            for (int j = 0; j < getCount(); j++) {
                statesBase.put(Integer.toString(j), changedHashMap.get(Integer.toString(j)));
            }
        }
        else
            for (int j = 0; j < getCount(); j++) {
                // Without a map every row starts NORMAL, drawn as read-only text with edit and
                // delete buttons.
                statesBase.put(Integer.toString(j), state.NORMAL);
            }
    }

    /**
     * Turns on the CI columns. Call it before rows are drawn: spinnersCI is sized here from the
     * current row count, and while isCI is true getView checks every column against cIsPosition
     * and reads labels from cIsArray.
     */
    public void setCI(int[] positionCI, ArrayList<HashMap<String, String>> arrayCI) {
        cIsPosition = positionCI;
        cIsArray = arrayCI;
        spinnersCI = new Spinner[getCount()][cIsPosition.length];
        isCI = true;
    }
    /**
     * Marks the columns edited through JDate pickers in DIRTY and NEW rows and sizes datePicker
     * from the current row count. Without this call datePositions stays null, which the branches
     * test before scanning it.
     */
    public void setDateFormatPlaces(int[] datePositions){
        this.datePositions = datePositions;
        datePicker = new JDate[getCount()][datePositions.length];
    }

    /**
     * Columns whose EditText accepts numbers only. Without this call the array is null; the loops
     * that read it sit inside a try whose catch drops the error, so every field keeps the default
     * input type.
     */
    public void setInputType(int[] arrayNumEdit) {
        this.arrayNumEdit = arrayNumEdit;
    }

    /**
     * Gives each column its own width in pixels; the array needs at least one entry per
     * fillTableBase column and is used from then on in place of the 180 dp default.
     */
    public void setWidthSize(int[] width) {
        widthSizes = width;
        isSize = true;
    }

    /**
     * Implemented by the activity field's object. onSpinnerClick receives the spinner that changed
     * and the spinner of the previous spinner slot in the same row, or null for the first slot.
     */
    public interface GridViewCallbacks {
        /**
         * column is the fillTableBase index of the spinner's column, and entityName is
         * entity.getName(), the entity class's full name.
         */
        void onSpinnerClick(Spinner spinnerClicked, Spinner spinnerBeforePosition, String entityName, int column);
        /**
         * Called on a long click of a read-only cell with the row's text from getter columns 12
         * and 13 of values.
         */
        void onItemClick(String pid, String nativePid);
    }

    /**
     * Maps a column name to its index in values by exact match of "get" + name in getMethods. For
     * getMethods ["getId", "getName"], findNumOfMethod("Name") returns 1, so values[row][1] holds
     * that row's name text; no match returns -1, and callers index values with the result
     * directly.
     */
    public int findNumOfMethod(String name) {
        name = "get" + name;
        for (int i = 0; i < getMethods.length; i++) {
            if (getMethods[i].equals(name))
                return i;
        }
        return -1;
    }

    /**
     * Builds or rebuilds the container for one position according to its state. The state tests
     * are separate ifs evaluated in order, so when ISCHANGED turns into CHANGED no later branch
     * matches in the same call. convertView is not used; the row's own stored container is
     * returned.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View getView(final int positionBase, View convertView, final ViewGroup parent) {
        // A row with children has been drawn before, and then the buttons go into
        // objectGrid.buttonsLayout for this position instead of into the row. This is read before
        // any branch clears the row.
        boolean buttonsInGrid = viewBase[positionBase].getChildCount() != 0;
        parentBase = parent;

        // NORMAL View
        if (statesBase.get(Integer.toString(positionBase)) == state.NORMAL || statesBase.get(Integer.toString(positionBase)) == state.CHANGED) {
            // Read-only view. The old container is emptied and a new one created, so the object
            // returned here differs from the one returned by the previous call.
            viewBase[positionBase].removeAllViews();
            viewBase[positionBase] = new LinearLayout(contextBase);
            viewBase[positionBase].setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < fillTableBase.length; i++) {
                // Finds the CI slot k whose cIsPosition entry equals this column; if the column is
                // listed twice the last match wins, and -1 means a plain text column.
                int ciSlot = -1;
                if (isCI) {
                    for (int k = 0; k < cIsPosition.length; k++) {
                        if (i == cIsPosition[k]) {
                            ciSlot = k;
                        }
                    }
                }

                txt[positionBase][i] = new TextView(contextBase);
                txt[positionBase][i].setTextColor(Color.BLACK);
                txt[positionBase][i].setGravity(Gravity.CENTER);
                // Size is in dip units, so it follows screen density but not the user's font
                // scale.
                txt[positionBase][i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                txt[positionBase][i].setSingleLine();
                // Attached to every cell of the row, so a long press anywhere on its text reports
                // the same two values.
                if(isLongClick) {
                    txt[positionBase][i].setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            try {
                                // A null activity casts to null and is skipped; an activity that
                                // does not implement GridViewCallbacks throws ClassCastException,
                                // which the catch logs, as it does when values has fewer than 14
                                // columns.
                                GridViewCallbacks grid = (GridViewCallbacks) activity;
                                if (grid != null)
                                    grid.onItemClick(values[positionBase][12], values[positionBase][13]);
                            } catch (Exception e) {
                                Log.v(null, e.getMessage());
                            }
                            // Returning false leaves the long press unconsumed.
                            return false;
                        }
                    });
                }
                // A colour int of 0 is transparent, so the cell has no fill, only a 1 px black
                // rectangular stroke.
                final GradientDrawable border = new BorderDrawable(0, 0, 0, 1, Color.BLACK, 0);
                txt[positionBase][i].setBackgroundDrawable(border);
                if (ciSlot != -1) {
                    // The stored value is the map key and its label is shown; a value missing from
                    // the map gives null, which the TextView shows as empty.
                    txt[positionBase][i].setText(cIsArray.get(ciSlot).get(values[positionBase][findNumOfMethod(fillTableBase[i])]));
                } else {
                    txt[positionBase][i].setText(values[positionBase][findNumOfMethod(fillTableBase[i])]);
                }
            }
            btnEdit[positionBase] = new Button(contextBase);
            btnEdit[positionBase].setText("ویرایش");
            btnEdit[positionBase].setTextColor(Color.BLACK);
            btnEdit[positionBase].setGravity(Gravity.CENTER);
            btnEdit[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            // Minimum width is 100 dp converted with the system display density: at density 2.0
            // that is 200 px.
            btnEdit[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            // Edit switches the row to DIRTY and rebuilds it at once. The DIRTY branch refills the
            // same container this call returned, so the list shows the edit widgets without being
            // notified.
            btnEdit[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statesBase.remove(Integer.toString(positionBase));
                    statesBase.put(Integer.toString(positionBase), state.DIRTY);
                    getView(positionBase, null, parent);
                }
            });
            btnDelete[positionBase] = new Button(contextBase);
            btnDelete[positionBase].setText("حذف");
            btnDelete[positionBase].setTextColor(Color.BLACK);
            btnDelete[positionBase].setGravity(Gravity.CENTER);
            btnDelete[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnDelete[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            // Delete marks the row DELETED, rebuilds it as a zero-height placeholder and
            // invalidates the list so that the list asks for the new container. The object stays
            // in objects; only its state records the deletion.
            btnDelete[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statesBase.put(Integer.toString(positionBase), state.DELETED);
                    getView(positionBase, null, parent);
                    notifyDataSetInvalidated();
                }
            });
            // First render: the buttons lead the row, so its children are edit, delete, then one
            // cell per column.
            if (!buttonsInGrid) {
                viewBase[positionBase].addView(btnEdit[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                viewBase[positionBase].addView(btnDelete[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            } else {
                // Later renders empty this position's strip in objectGrid first, so it holds just
                // these two buttons.
                objectGrid.buttonsLayout[positionBase].removeAllViews();
                objectGrid.buttonsLayout[positionBase].addView(btnEdit[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                objectGrid.buttonsLayout[positionBase].addView(btnDelete[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            }
            // Custom widths are applied as given, in pixels, while the height is still scaled by
            // density.
            if (isSize) {
                for (int i = 0; i < fillTableBase.length; i++) {
                    viewBase[positionBase].addView(txt[positionBase][i], new LinearLayout.LayoutParams(widthSizes[i], (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                }
            } else {
                for (int i = 0; i < fillTableBase.length; i++) {
                    // Default cell size is 180 dp by height dp: at density 2.0 that is 360 by 80
                    // px.
                    viewBase[positionBase].addView(txt[positionBase][i], new LinearLayout.LayoutParams((int) (180 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                }
            }
            //invisible buttons or no
            if (!enableButtons) {
                // GONE, unlike INVISIBLE, leaves no gap where the buttons were.
                btnEdit[positionBase].setVisibility(View.GONE);
                btnDelete[positionBase].setVisibility(View.GONE);
            }
        }

        // ISCHANGED View
        if (statesBase.get(Integer.toString(positionBase)) == state.ISCHANGED) {
            // Shown right after a save or cancel. Unlike NORMAL, the existing container is cleared
            // and refilled, so a row on screen changes in place; these cells get no long-click
            // listener.
            viewBase[positionBase].removeAllViews();
            for (int i = 0; i < fillTableBase.length; i++) {
                int ciSlot = -1;
                if (isCI) {
                    for (int k = 0; k < cIsPosition.length; k++) {
                        if (i == cIsPosition[k]) {
                            ciSlot = k;
                        }
                    }
                }
                txt[positionBase][i] = new TextView(contextBase);
                txt[positionBase][i].setTextColor(Color.BLACK);
                txt[positionBase][i].setGravity(Gravity.CENTER);
                txt[positionBase][i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                txt[positionBase][i].setSingleLine();
                GradientDrawable border = new BorderDrawable(0, 0, 0, 1, Color.BLACK, 0);
                txt[positionBase][i].setBackgroundDrawable(border);
                if (ciSlot != -1) {
                    txt[positionBase][i].setText(cIsArray.get(ciSlot).get(values[positionBase][findNumOfMethod(fillTableBase[i])]));
                } else {
                    txt[positionBase][i].setText(values[positionBase][findNumOfMethod(fillTableBase[i])]);
                }
                // Each cell also gets a 180 dp minimum width here, besides the layout width set
                // below.
                txt[positionBase][i].setMinWidth((int) (180 * Resources.getSystem().getDisplayMetrics().density));
            }
            btnEdit[positionBase] = new Button(contextBase);
            btnEdit[positionBase].setText("ویرایش");
            btnEdit[positionBase].setTextColor(Color.BLACK);
            btnEdit[positionBase].setGravity(Gravity.CENTER);
            btnEdit[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnEdit[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            btnEdit[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statesBase.remove(Integer.toString(positionBase));
                    statesBase.put(Integer.toString(positionBase), state.DIRTY);
                    getView(positionBase, null, parent);
                }
            });
            btnDelete[positionBase] = new Button(contextBase);
            btnDelete[positionBase].setText("حذف");
            btnDelete[positionBase].setTextColor(Color.BLACK);
            btnDelete[positionBase].setGravity(Gravity.CENTER);
            btnDelete[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnDelete[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            btnDelete[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statesBase.put(Integer.toString(positionBase), state.DELETED);
                    getView(positionBase, null, parent);
                    notifyDataSetInvalidated();
                }
            });
            if (!buttonsInGrid) {
                viewBase[positionBase].addView(btnEdit[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                viewBase[positionBase].addView(btnDelete[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            } else {
                objectGrid.buttonsLayout[positionBase].removeAllViews();
                objectGrid.buttonsLayout[positionBase].addView(btnEdit[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                objectGrid.buttonsLayout[positionBase].addView(btnDelete[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            }
            if (isSize) {
                for (int j = 0; j < fillTableBase.length; j++)
                    viewBase[positionBase].addView(txt[positionBase][j], new LinearLayout.LayoutParams(widthSizes[j], (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            } else {
                for (int i = 0; i < fillTableBase.length; i++)
                    viewBase[positionBase].addView(txt[positionBase][i], new LinearLayout.LayoutParams((int) (180 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            }
            // Drawn once as ISCHANGED, the row is then stored as CHANGED, so later calls take the
            // NORMAL/CHANGED branch and build a fresh container, while statesBase still tells this
            // row apart from untouched NORMAL rows.
            statesBase.remove(Integer.toString(positionBase));
            statesBase.put(Integer.toString(positionBase), state.CHANGED);
            // Asks the list to fetch its views again, so the next getView for this row goes
            // through the CHANGED branch.
            notifyDataSetInvalidated();
            //invisible buttons or no
            if (!enableButtons) {
                btnEdit[positionBase].setVisibility(View.GONE);
                btnDelete[positionBase].setVisibility(View.GONE);
            }
        }

        // Edit View
        if (statesBase.get(Integer.toString(positionBase)) == state.DIRTY) {
            // Edit form for an existing row: cancel and save buttons, then a spinner, date picker
            // or EditText per column, prefilled from values or from earlier typed text.
            viewBase[positionBase].removeAllViews();
            btnSave[positionBase] = new Button(contextBase);
            btnSave[positionBase].setText("ذخیره");
            // Save is drawn in red, the other buttons in black.
            btnSave[positionBase].setTextColor(Color.RED);
            btnSave[positionBase].setGravity(Gravity.CENTER);
            btnSave[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnSave[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            // The save button takes focus here; the focus step after the last column later moves
            // it to a child of the row.
            btnSave[positionBase].setFocusable(true);
            btnSave[positionBase].setFocusableInTouchMode(true);
            btnSave[positionBase].requestFocus();
            focusSelected = true;
            // Save gathers each column's text into newDatas, writes it into the object through the
            // column's setter, mirrors the written columns into values and redraws the row as
            // ISCHANGED.
            btnSave[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < fillTableBase.length; i++) {
                        int ciSlot = -1;
                        if (isCI) {
                            for (int k = 0; k < cIsPosition.length; k++) {
                                if (i == cIsPosition[k]) {
                                    ciSlot = k;
                                }
                            }
                        }
                        // Same slot search for date columns; a column listed both as CI and as
                        // date is treated as CI, since the date text is read only when ciSlot is
                        // -1.
                        int dateSlot = -1;
                        if(datePositions != null && datePositions.length != 0) {
                            for (int k = 0; k < datePositions.length; k++) {
                                if (i == datePositions[k]) {
                                    dateSlot = k;
                                }
                            }
                        }
                        if (ciSlot != -1) {
                            // Maps the shown label back to its stored key by scanning the whole
                            // map. With {"1":"Red","2":"Blue"} and Blue selected, newDatas[i]
                            // becomes "2"; if two keys share the label, the one met last in
                            // iteration is used, and if none matches newDatas[i] keeps what an
                            // earlier save left there.
                            for (Map.Entry<String, String> entry : cIsArray.get(ciSlot).entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                if(value.equals(spinnersCI[positionBase][ciSlot].getSelectedItem().toString()))
                                    newDatas[i] = key;
                            }

                        }
                        // Non-CI columns take the picker's text field for date columns and the
                        // EditText text otherwise.
                        if (ciSlot == -1){
                            if(dateSlot == -1)
                                newDatas[i] = edit[positionBase][i].getText().toString();
                            else
                                newDatas[i] = datePicker[positionBase][dateSlot]._text.getText().toString();
                        }

                    }
                    // A column's setter is "set" + its name, so a column named "Name" does not hit
                    // "setFirstName". Each is invoked with one String, so a setter taking another
                    // type fails, the error is only printed, and the column keeps the value it shows.
                    boolean[] written = new boolean[fillTableBase.length];
                    for (int i = 0; i < fillTableBase.length; i++) {
                        for (Method method : methods) {
                            if (method.getName().startsWith("set")) {
                                if (method.getName().equals("set" + fillTableBase[i])) {
                                    try {
                                        method.invoke(objects.get(positionBase), newDatas[i]);
                                        // Only columns whose setter ran without error are flagged,
                                        // and only those are later copied into values.
                                        written[i] = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Same getter-only column count as in the constructor, so values[row][i - skipped]
                    // lines up with the column built there. Getters are matched by the whole name
                    // too.
                    int skipped = 0;
                    for (int i = 0; i < methods.length; i++) {
                        if (methods[i].getName().startsWith("get") && !methods[i].getName().equals("getClass")) {
                            for (int j = 0; j < fillTableBase.length; j++) {
                                // For fillTableBase ["Name"] with getName at column 1, a
                                // successful setName puts newDatas[0] into values[row][1]; a
                                // column with no getter or a failed setter leaves values
                                // unchanged.
                                if (methods[i].getName().equals("get" + fillTableBase[j]) && written[j]) {
                                    values[positionBase][i - skipped] = newDatas[j];
                                }
                            }
                        } else
                            skipped++;
                    }
                    statesBase.remove(Integer.toString(positionBase));
                    // ISCHANGED makes the recursive call below draw the saved text from values
                    // into the same container and then switch the state to CHANGED.
                    statesBase.put(Integer.toString(positionBase), state.ISCHANGED);
                    getView(positionBase, null, parent);
                    notifyDataSetInvalidated();
                }
            });
            btnCancel[positionBase] = new Button(contextBase);
            btnCancel[positionBase].setText("انصراف");
            btnCancel[positionBase].setTextColor(Color.BLACK);
            btnCancel[positionBase].setGravity(Gravity.CENTER);
            btnCancel[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnCancel[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            // Cancel leaves the fields themselves alone: the row is redrawn from values as
            // ISCHANGED, and the EditTexts stay in edit with whatever was typed, which the next
            // DIRTY render brings back.
            btnCancel[positionBase].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    statesBase.remove(Integer.toString(positionBase));
                    statesBase.put(Integer.toString(positionBase), state.ISCHANGED);
                    getView(positionBase, null, parent);
                }
            });

            // Cancel comes before save here, the reverse of the edit and delete order.
            if (!buttonsInGrid) {
                viewBase[positionBase].addView(btnCancel[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                viewBase[positionBase].addView(btnSave[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            } else {
                objectGrid.buttonsLayout[positionBase].removeAllViews();
                objectGrid.buttonsLayout[positionBase].addView(btnCancel[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                objectGrid.buttonsLayout[positionBase].addView(btnSave[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            }
            for (int i = 0; i < fillTableBase.length; i++) {
                int ciSlot = -1;
                if (isCI) {
                    for (int k = 0; k < cIsPosition.length; k++) {
                        if (i == cIsPosition[k]) {
                            ciSlot = k;
                        }
                    }
                }
                int dateSlot = -1;
                if(datePositions != null && datePositions.length != 0) {
                    for (int k = 0; k < datePositions.length; k++) {
                        if (i == datePositions[k]) {
                            dateSlot = k;
                        }
                    }
                }
                // The spinner is reused across renders, so its selection survives. It is removed
                // from the parent it has (the row, or the cell strip GridView moved it into) before
                // being added again, because an Android view can have only one parent.
                if (ciSlot != -1) {  // catch if has spinner
                    // A spinner kept from an earlier render keeps its adapter and selected
                    // position, so a choice survives a redraw while editing.
                    if (spinnersCI[positionBase][ciSlot] == null)
                        spinnersCI[positionBase][ciSlot] = new Spinner(activity);
                    else if (spinnersCI[positionBase][ciSlot].getParent() != null)
                        ((ViewGroup) spinnersCI[positionBase][ciSlot].getParent()).removeView(spinnersCI[positionBase][ciSlot]);
                    // Options are the map's keys in String order, then their labels in that order.
                    // Keys "10", "2" and "1" sort as "1", "10", "2", so their labels are listed in
                    // that sequence, not in numeric order.
                    String[] list = new String[cIsArray.get(ciSlot).size()];
                    int index = 0;
                    for (Map.Entry<String, String> entry : cIsArray.get(ciSlot).entrySet()) {
                        String key = entry.getKey();
                        list[index++] = key;
                    }
                    Arrays.sort(list);
                    String[] list2 = new String[cIsArray.get(ciSlot).size()];
                    for (int j = 0; j < cIsArray.get(ciSlot).size(); j++)
                        list2[j] = cIsArray.get(ciSlot).get(list[j]);

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, list2);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The adapter is attached only once per spinner; on later renders the list
                    // built above goes unused, so a map changed after the first render does not
                    // reach a reused spinner.
                    if (spinnersCI[positionBase][ciSlot].getAdapter() == null)
                        spinnersCI[positionBase][ciSlot].setAdapter(adapter);
                    spinnersCI[positionBase][ciSlot].setGravity(Gravity.CENTER);
                    spinnersCI[positionBase][ciSlot].setBackgroundColor(Color.parseColor("#E5E5E5"));
                    spinnersCI[positionBase][ciSlot].setMinimumWidth((int) (180 * Resources.getSystem().getDisplayMetrics().density));
                    // Final copies for the listener: the CI slot and the column's fillTableBase
                    // index.
                    final int finalCiSlot = ciSlot;
                    final int positionRealCol = i;
                    // Re-attached on every render; it reports the changed spinner together with
                    // the previous slot's spinner of the same row.
                    spinnersCI[positionBase][ciSlot].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                GridViewCallbacks grid = (GridViewCallbacks) activity;
                                if (grid != null)
                                    grid.onSpinnerClick(spinnersCI[positionBase][finalCiSlot], finalCiSlot > 0 ? spinnersCI[positionBase][finalCiSlot - 1] : null, entity.getName(), positionRealCol);
                            } catch (Exception e) {
                                Log.v(null, e.getMessage());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });

                    // Preselects the label of the row's stored value. If the value is not a key,
                    // temp is null, temp.equals throws for each option and the catch selects
                    // option 0.
                    String temp = cIsArray.get(ciSlot).get(values[positionBase][findNumOfMethod(fillTableBase[i])]);
                    for (int j = 0; j < list2.length; j++) {
                        try {
                            if (temp.equals(list2[j]))
                                spinnersCI[positionBase][ciSlot].setSelection(j);
                        } catch (Exception e) {
                            spinnersCI[positionBase][ciSlot].setSelection(0);
                        }
                    }
                    // The spinner takes the column's custom pixel width, or 180 dp by default.
                    if (isSize)
                        viewBase[positionBase].addView(spinnersCI[positionBase][ciSlot], new LinearLayout.LayoutParams(widthSizes[i], (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                    else
                        viewBase[positionBase].addView(spinnersCI[positionBase][ciSlot], new LinearLayout.LayoutParams((int) (180 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                }
                if (ciSlot == -1) {   // catch if has EditText
                    if(dateSlot == -1) {
                        // Text already typed into this column's previous EditText wins over
                        // values, so a redraw while editing keeps it; an empty field falls back to
                        // values.
                        String tempText = "";
                        if (edit[positionBase][i] != null && !edit[positionBase][i].getText().toString().equals("")) {
                            tempText = edit[positionBase][i].getText().toString();
                        }
                        // A new EditText replaces the old one on each render; only its text is
                        // carried over, through tempText.
                        edit[positionBase][i] = new EditText(contextBase);
                        edit[positionBase][i].setTextColor(Color.BLACK);
                        edit[positionBase][i].setGravity(Gravity.LEFT);
                        edit[positionBase][i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

                        // All three gradient colours are the same grey, giving a solid grey fill
                        // inside a 1 px black border.
                        final GradientDrawable border = new BorderDrawable(Color.parseColor("#E5E5E5"), Color.parseColor("#E5E5E5"), Color.parseColor("#E5E5E5"), 1, Color.BLACK, 0);
                        edit[positionBase][i].setBackgroundDrawable(border);
                        if (tempText.equals(""))
                            edit[positionBase][i].setText(values[positionBase][findNumOfMethod(fillTableBase[i])]);
                        else {
                            edit[positionBase][i].setText(tempText);
                        }
                        edit[positionBase][i].setSingleLine();
                        edit[positionBase][i].setMinWidth((int) (180 * Resources.getSystem().getDisplayMetrics().density));
                        // Makes the field numeric if its column is listed in arrayNumEdit; with a
                        // null array the loop throws and the catch drops the error, leaving
                        // ordinary text input.
                        try {
                            for (int j = 0; j < arrayNumEdit.length; j++) {
                                if (i == arrayNumEdit[j])
                                    edit[positionBase][i].setInputType(InputType.TYPE_CLASS_NUMBER);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        if (isSize)
                            viewBase[positionBase].addView(edit[positionBase][i], new LinearLayout.LayoutParams(widthSizes[i], (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                        else
                            viewBase[positionBase].addView(edit[positionBase][i], new LinearLayout.LayoutParams((int) (180 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                    }else {
                        // A new JDate per render; its _text field is what the save handler reads
                        // for this column.
                        datePicker[positionBase][dateSlot] = new JDate(activity);
                        datePicker[positionBase][dateSlot].setGravity(Gravity.CENTER);
                        datePicker[positionBase][dateSlot].setBackgroundColor(Color.parseColor("#E5E5E5"));
                        datePicker[positionBase][dateSlot].setMinimumWidth((int) (180 * Resources.getSystem().getDisplayMetrics().density));
                        datePicker[positionBase][dateSlot].clearFocus();
                        // Prefilled from values only while the new picker's text is empty.
                        if(datePicker[positionBase][dateSlot]._text.getText().toString().equals(""))
                            datePicker[positionBase][dateSlot]._text.setText(values[positionBase][findNumOfMethod(fillTableBase[i])]);
                        if (isSize)
                            viewBase[positionBase].addView(datePicker[positionBase][dateSlot], new LinearLayout.LayoutParams(widthSizes[i], (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                        else
                            viewBase[positionBase].addView(datePicker[positionBase][dateSlot], new LinearLayout.LayoutParams((int) (180 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                    }
                }
                // After the last column is added, focus moves to the row's child at index i.
                // getChildAt counts every child, so when the cancel and save buttons sit in the
                // row they take indexes 0 and 1.
                if (i == fillTableBase.length - 1) {
                    viewBase[positionBase].getChildAt(i).clearFocus();
                    viewBase[positionBase].getChildAt(i).setFocusable(true);
                    viewBase[positionBase].getChildAt(i).requestFocus();
                    viewBase[positionBase].getChildAt(i).requestFocusFromTouch();
                }
            }
            //invisible buttons or no
            if (!enableButtons) {
                // Same GONE rule, applied to the save and cancel pair.
                btnSave[positionBase].setVisibility(View.GONE);
                btnCancel[positionBase].setVisibility(View.GONE);
            }
        }

        // NEW View
        if (statesBase.get(Integer.toString(positionBase)) == state.NEW) {
            // Form for an object added by newItem. Unlike DIRTY it rebuilds every spinner and
            // carries no typed text between renders; the fields start from values and show a hint
            // while empty.
            viewBase[positionBase].removeAllViews();
            btnSave[positionBase] = new Button(contextBase);
            btnSave[positionBase].setText("ذخیره");
            btnSave[positionBase].setTextColor(Color.RED);
            btnSave[positionBase].setGravity(Gravity.CENTER);
            btnSave[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnSave[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            btnSave[positionBase].setFocusable(true);
            btnSave[positionBase].setFocusableInTouchMode(true);
            // Focus is requested, cleared and requested again, and requestFocusFromTouch then asks
            // for it in touch mode; the last-column step below takes it over.
            btnSave[positionBase].requestFocus();
            btnSave[positionBase].clearFocus();
            btnSave[positionBase].setFocusable(true);
            btnSave[positionBase].requestFocus();
            btnSave[positionBase].requestFocusFromTouch();
            focusSelected = true;
            // Same collection and write-back as the edit save, but the row becomes ISNEW, drawn
            // read-only with edit and delete buttons.
            btnSave[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < fillTableBase.length; i++) {
                        int ciSlot = -1;
                        if (isCI) {
                            for (int k = 0; k < cIsPosition.length; k++) {
                                if (i == cIsPosition[k]) {
                                    ciSlot = k;
                                }
                            }
                        }
                        int dateSlot = -1;
                        if(datePositions != null && datePositions.length != 0) {
                            for (int k = 0; k < datePositions.length; k++) {
                                if (i == datePositions[k]) {
                                    dateSlot = k;
                                }
                            }
                        }
                        if (ciSlot != -1) {
                            for (Map.Entry<String, String> entry : cIsArray.get(ciSlot).entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                if(value.equals(spinnersCI[positionBase][ciSlot].getSelectedItem().toString()))
                                    newDatas[i] = key;
                            }
                        }

                        if (ciSlot == -1){
                            if(dateSlot == -1)
                                newDatas[i] = edit[positionBase][i].getText().toString();
                            else
                                newDatas[i] = datePicker[positionBase][dateSlot]._text.getText().toString();
                        }

                    }
                    boolean[] written = new boolean[fillTableBase.length];
                    for (int i = 0; i < fillTableBase.length; i++) {
                        for (Method method : methods) {
                            if (method.getName().startsWith("set")) {
                                if (method.getName().equals("set" + fillTableBase[i])) {
                                    try {
                                        method.invoke(objects.get(positionBase), newDatas[i]);
                                        written[i] = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    int skipped = 0;
                    for (int i = 0; i < methods.length; i++) {
                        if (methods[i].getName().startsWith("get") && !methods[i].getName().equals("getClass")) {
                            for (int j = 0; j < fillTableBase.length; j++) {
                                if (methods[i].getName().equals("get" + fillTableBase[j]) && written[j]) {
                                    values[positionBase][i - skipped] = newDatas[j];
                                }
                            }
                        } else
                            skipped++;
                    }
                    statesBase.remove(Integer.toString(positionBase));
                    statesBase.put(Integer.toString(positionBase), state.ISNEW);
                    getView(positionBase, null, parent);
                    notifyDataSetInvalidated();
                }
            });
            // Cancel turns the new row into NULL, blank cells at zero height, while its object
            // stays in objects.
            btnCancel[positionBase] = new Button(contextBase);
            btnCancel[positionBase].setText("انصرف");
            btnCancel[positionBase].setTextColor(Color.BLACK);
            btnCancel[positionBase].setGravity(Gravity.CENTER);
            btnCancel[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnCancel[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            btnCancel[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statesBase.remove(Integer.toString(positionBase));
                    statesBase.put(Integer.toString(positionBase), state.NULL);
                    getView(positionBase, null, parent);
                }
            });
            if (!buttonsInGrid) {
                viewBase[positionBase].addView(btnCancel[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                viewBase[positionBase].addView(btnSave[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            } else {
                objectGrid.buttonsLayout[positionBase].removeAllViews();
                objectGrid.buttonsLayout[positionBase].addView(btnCancel[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                objectGrid.buttonsLayout[positionBase].addView(btnSave[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            }
            for (int i = 0; i < fillTableBase.length; i++) {
                int ciSlot = -1;
                if (isCI) {
                    for (int k = 0; k < cIsPosition.length; k++) {
                        if (i == cIsPosition[k]) {
                            ciSlot = k;
                        }
                    }
                }
                int dateSlot = -1;
                if(datePositions != null && datePositions.length != 0) {
                    for (int k = 0; k < datePositions.length; k++) {
                        if (i == datePositions[k]) {
                            dateSlot = k;
                        }
                    }
                }
                // A new spinner per render, so a selection made before a redraw is lost. Its
                // options are the map's labels in the map's own iteration order, unsorted, and no
                // selection is set, so it starts at the adapter's first label.
                if (ciSlot != -1) {  // catch if has spinner
                    spinnersCI[positionBase][ciSlot] = new Spinner(activity);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, cIsArray.get(ciSlot).values().toArray(new String[cIsArray.get(ciSlot).size()]));
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnersCI[positionBase][ciSlot].setAdapter(adapter);
                    spinnersCI[positionBase][ciSlot].setGravity(Gravity.CENTER);
                    spinnersCI[positionBase][ciSlot].setBackgroundColor(Color.parseColor("#E5E5E5"));
                    final int finalCiSlot = ciSlot;
                    final int positionRealCol = i;
                    // Reports each selection to the activity through onSpinnerClick, with the
                    // entity's full name and the column index.
                    spinnersCI[positionBase][ciSlot].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                GridViewCallbacks grid = (GridViewCallbacks) activity;
                                if (grid != null)
                                    grid.onSpinnerClick(spinnersCI[positionBase][finalCiSlot], spinnersCI[positionBase][finalCiSlot - 1], entity.getName(), positionRealCol);
                            } catch (Exception e) {
                                Log.v(null, e.getMessage());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });

                    if (isSize)
                        viewBase[positionBase].addView(spinnersCI[positionBase][ciSlot], new LinearLayout.LayoutParams(widthSizes[i], (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                    else
                        viewBase[positionBase].addView(spinnersCI[positionBase][ciSlot], new LinearLayout.LayoutParams((int) (180 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                }
                if (ciSlot == -1){  // catch if has EditText
                    if(dateSlot == -1) {
                        edit[positionBase][i] = new EditText(contextBase);
                        edit[positionBase][i].setTextColor(Color.BLACK);
                        edit[positionBase][i].setGravity(Gravity.LEFT);
                        // The hint shows while the field is empty.
                        edit[positionBase][i].setHint("...");
                        edit[positionBase][i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                        edit[positionBase][i].setSingleLine();
                        try {
                            for (int j = 0; j < arrayNumEdit.length; j++) {
                                if (i == arrayNumEdit[j])
                                    edit[positionBase][i].setInputType(InputType.TYPE_CLASS_NUMBER);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        final GradientDrawable border = new BorderDrawable(Color.parseColor("#E5E5E5"), Color.parseColor("#E5E5E5"), Color.parseColor("#E5E5E5"), 1, Color.BLACK, 0);
                        edit[positionBase][i].setBackgroundDrawable(border);
                        // The catch swallows a failed lookup, such as a column with no getter
                        // (index -1), leaving the field empty with its hint.
                        try {
                            edit[positionBase][i].setText(values[positionBase][findNumOfMethod(fillTableBase[i])]);
                        } catch (Exception e) {}
                        edit[positionBase][i].setMinWidth((int) (180 * Resources.getSystem().getDisplayMetrics().density));
                        if (isSize)
                            viewBase[positionBase].addView(edit[positionBase][i], new LinearLayout.LayoutParams(widthSizes[i], (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                        else
                            viewBase[positionBase].addView(edit[positionBase][i], new LinearLayout.LayoutParams((int) (180 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                    } else {
                        datePicker[positionBase][dateSlot] = new JDate(activity);
                        datePicker[positionBase][dateSlot].setGravity(Gravity.CENTER);
                        datePicker[positionBase][dateSlot].setBackgroundColor(Color.parseColor("#E5E5E5"));
                        datePicker[positionBase][dateSlot].setMinimumWidth((int) (180 * Resources.getSystem().getDisplayMetrics().density));
                        datePicker[positionBase][dateSlot].clearFocus();
                        // Unlike the edit form, the picker text is set from values without testing
                        // for existing text.
                        datePicker[positionBase][dateSlot]._text.setText(values[positionBase][findNumOfMethod(fillTableBase[i])]);
                        if (isSize)
                            viewBase[positionBase].addView(datePicker[positionBase][dateSlot], new LinearLayout.LayoutParams(widthSizes[i], (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                        else
                            viewBase[positionBase].addView(datePicker[positionBase][dateSlot], new LinearLayout.LayoutParams((int) (180 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                    }
                }
                // Same last-child focus step as the edit form, here also made focusable in touch
                // mode before asking for focus.
                if (i == fillTableBase.length - 1) {
                    viewBase[positionBase].getChildAt(i).clearFocus();
                    viewBase[positionBase].getChildAt(i).setFocusable(true);
                    viewBase[positionBase].getChildAt(i).setFocusableInTouchMode(true);
                    viewBase[positionBase].getChildAt(i).requestFocus();
                    viewBase[positionBase].getChildAt(i).requestFocusFromTouch();
                }
            }
            //invisible buttons or no
            if (!enableButtons) {
                btnSave[positionBase].setVisibility(View.GONE);
                btnCancel[positionBase].setVisibility(View.GONE);
            }
        }

        // ISNEW view
        if (statesBase.get(Integer.toString(positionBase)) == state.ISNEW) {
            // Read-only view of a saved new row. Like ISCHANGED it refills the existing container,
            // but the state stays ISNEW, the list is not invalidated, and its cells get no
            // long-click listener.
            viewBase[positionBase].removeAllViews();
            for (int i = 0; i < fillTableBase.length; i++) {
                int ciSlot = -1;
                if (isCI) {
                    for (int k = 0; k < cIsPosition.length; k++) {
                        if (i == cIsPosition[k]) {
                            ciSlot = k;
                        }
                    }
                }
                txt[positionBase][i] = new TextView(contextBase);
                txt[positionBase][i].setBackgroundColor(Color.TRANSPARENT);
                txt[positionBase][i].setTextColor(Color.BLACK);
                txt[positionBase][i].setGravity(Gravity.CENTER);
                txt[positionBase][i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                txt[positionBase][i].setSingleLine();
                GradientDrawable border = new BorderDrawable(0, 0, 0, 1, Color.BLACK, 0);
                txt[positionBase][i].setBackgroundDrawable(border);
                if (ciSlot != -1) {
                    txt[positionBase][i].setText(cIsArray.get(ciSlot).get(values[positionBase][findNumOfMethod(fillTableBase[i])]));
                } else {
                    txt[positionBase][i].setText(values[positionBase][findNumOfMethod(fillTableBase[i])]);
                }
                txt[positionBase][i].setMinWidth((int) (180 * Resources.getSystem().getDisplayMetrics().density));
            }


            btnEdit[positionBase] = new Button(contextBase);
            btnEdit[positionBase].setText("ویرایش");
            btnEdit[positionBase].setTextColor(Color.BLACK);
            btnEdit[positionBase].setGravity(Gravity.CENTER);
            btnEdit[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

            btnEdit[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            // Edit reopens the row as NEW, whose fields start from values, so the saved text
            // reappears for changing and a later save returns the row to ISNEW.
            btnEdit[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statesBase.remove(Integer.toString(positionBase));
                    statesBase.put(Integer.toString(positionBase), state.NEW);
                    getView(positionBase, null, parent);
                }
            });
            btnDelete[positionBase] = new Button(contextBase);
            btnDelete[positionBase].setText("حذف");
            btnDelete[positionBase].setTextColor(Color.BLACK);
            btnDelete[positionBase].setGravity(Gravity.CENTER);
            btnDelete[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnDelete[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            // Delete on a saved new row gives NULL rather than DELETED, and the list is not
            // invalidated here.
            btnDelete[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statesBase.remove(Integer.toString(positionBase));
                    statesBase.put(Integer.toString(positionBase), state.NULL);
                    getView(positionBase, null, parent);
                }
            });
            if (!buttonsInGrid) {
                viewBase[positionBase].addView(btnEdit[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                viewBase[positionBase].addView(btnDelete[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            } else {
                objectGrid.buttonsLayout[positionBase].removeAllViews();
                objectGrid.buttonsLayout[positionBase].addView(btnEdit[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
                objectGrid.buttonsLayout[positionBase].addView(btnDelete[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            }
            if (isSize) {
                for (int j = 0; j < fillTableBase.length; j++)
                    viewBase[positionBase].addView(txt[positionBase][j], new LinearLayout.LayoutParams(widthSizes[j], (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            } else {
                for (int i = 0; i < fillTableBase.length; i++)
                    viewBase[positionBase].addView(txt[positionBase][i], new LinearLayout.LayoutParams((int) (180 * Resources.getSystem().getDisplayMetrics().density), (int) (height * Resources.getSystem().getDisplayMetrics().density)));
            }
            //invisible buttons or no
            if (!enableButtons) {
                btnEdit[positionBase].setVisibility(View.GONE);
                btnDelete[positionBase].setVisibility(View.GONE);
            }
        }

        // NULL VIEW
        if (statesBase.get(Integer.toString(positionBase)) == state.NULL) {
            // Placeholder for a new row that was cancelled or deleted: empty text cells and
            // buttons, all laid out with height 0, in a fresh container.
            viewBase[positionBase].removeAllViews();
            viewBase[positionBase] = new LinearLayout(contextBase);
            viewBase[positionBase].setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < fillTableBase.length; i++) {
                txt[positionBase][i] = new TextView(contextBase);
                txt[positionBase][i].setTextColor(Color.BLACK);
                txt[positionBase][i].setGravity(Gravity.CENTER);
                txt[positionBase][i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                GradientDrawable border = new BorderDrawable(0, 0, 0, 1, Color.BLACK, 0);
                txt[positionBase][i].setBackgroundDrawable(border);
                txt[positionBase][i].setMinWidth((int) (180 * Resources.getSystem().getDisplayMetrics().density));

            }
            btnEdit[positionBase] = new Button(contextBase);
            btnEdit[positionBase].setText("ویرایش");
            btnEdit[positionBase].setTextColor(Color.BLACK);
            btnEdit[positionBase].setGravity(Gravity.CENTER);
            btnEdit[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnEdit[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            // Edit on a NULL row opens the DIRTY form, filled from values or from text typed
            // earlier into the row's EditTexts.
            btnEdit[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statesBase.remove(Integer.toString(positionBase));
                    statesBase.put(Integer.toString(positionBase), state.DIRTY);
                    getView(positionBase, null, parent);
                }
            });
            btnDelete[positionBase] = new Button(contextBase);
            btnDelete[positionBase].setText("حذف");
            btnDelete[positionBase].setTextColor(Color.BLACK);
            btnDelete[positionBase].setGravity(Gravity.CENTER);
            btnDelete[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnDelete[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            btnDelete[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statesBase.put(Integer.toString(positionBase), state.DELETED);
                    getView(positionBase, null, parent);
                    notifyDataSetInvalidated();
                }
            });
            if (!buttonsInGrid) {
                // Height 0 collapses the buttons while their width stays 100 dp.
                viewBase[positionBase].addView(btnEdit[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), 0));
                viewBase[positionBase].addView(btnDelete[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), 0));
            } else {
                objectGrid.buttonsLayout[positionBase].removeAllViews();
                objectGrid.buttonsLayout[positionBase].addView(btnEdit[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), 0));
                objectGrid.buttonsLayout[positionBase].addView(btnDelete[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), 0));
            }
            if (isSize) {
                for (int i = 0; i < fillTableBase.length; i++) {
                    viewBase[positionBase].addView(txt[positionBase][i], new LinearLayout.LayoutParams(widthSizes[i], 0));
                }
            } else {
                for (int i = 0; i < fillTableBase.length; i++) {
                    viewBase[positionBase].addView(txt[positionBase][i], new LinearLayout.LayoutParams((int) (180 * Resources.getSystem().getDisplayMetrics().density), 0));
                }
            }
            //invisible buttons or no
            if (!enableButtons) {
                btnEdit[positionBase].setVisibility(View.GONE);
                btnDelete[positionBase].setVisibility(View.GONE);
            }
        }

        // DELETED View
        if (statesBase.get(Integer.toString(positionBase)) == state.DELETED) { //delete view element
            // Placeholder for a deleted row, built in a fresh container with empty cells and
            // zero-height children.
            viewBase[positionBase].removeAllViews();
            viewBase[positionBase] = new LinearLayout(contextBase);
            viewBase[positionBase].setOrientation(LinearLayout.HORIZONTAL);
            // The old strip for this position is emptied and a new, empty LinearLayout takes its
            // slot in objectGrid.buttonsLayout.
            objectGrid.buttonsLayout[positionBase].removeAllViews();
            objectGrid.buttonsLayout[positionBase] = new LinearLayout(contextBase);
            objectGrid.buttonsLayout[positionBase].setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < fillTableBase.length; i++) {
                txt[positionBase][i] = new TextView(contextBase);
                txt[positionBase][i].setTextColor(Color.BLACK);
                txt[positionBase][i].setGravity(Gravity.CENTER);
                txt[positionBase][i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                GradientDrawable border = new BorderDrawable(0, 0, 0, 1, Color.BLACK, 0);
                txt[positionBase][i].setBackgroundDrawable(border);
            }
            btnEdit[positionBase] = new Button(contextBase);
            btnEdit[positionBase].setText("ویرایش");
            btnEdit[positionBase].setTextColor(Color.BLACK);
            btnEdit[positionBase].setGravity(Gravity.CENTER);
            btnEdit[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnEdit[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            btnEdit[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statesBase.remove(Integer.toString(positionBase));
                    statesBase.put(Integer.toString(positionBase), state.DIRTY);
                    getView(positionBase, null, parent);
                }
            });
            btnDelete[positionBase] = new Button(contextBase);
            btnDelete[positionBase].setText("حذف");
            btnDelete[positionBase].setTextColor(Color.BLACK);
            btnDelete[positionBase].setGravity(Gravity.CENTER);
            btnDelete[positionBase].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            btnDelete[positionBase].setMinWidth((int) (100 * Resources.getSystem().getDisplayMetrics().density));
            btnDelete[positionBase].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statesBase.put(Integer.toString(positionBase), state.DELETED);
                    getView(positionBase, null, parent);
                    notifyDataSetInvalidated();
                }
            });
            if (!buttonsInGrid) {
                // Every child gets height 0, as in the NULL view.
                viewBase[positionBase].addView(btnEdit[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), 0));
                viewBase[positionBase].addView(btnDelete[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), 0));
            } else {
                objectGrid.buttonsLayout[positionBase].removeAllViews();
                objectGrid.buttonsLayout[positionBase].addView(btnEdit[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), 0));
                objectGrid.buttonsLayout[positionBase].addView(btnDelete[positionBase], new LinearLayout.LayoutParams((int) (100 * Resources.getSystem().getDisplayMetrics().density), 0));
            }
            if (isSize) {
                for (int i = 0; i < fillTableBase.length; i++) {
                    viewBase[positionBase].addView(txt[positionBase][i], new LinearLayout.LayoutParams(widthSizes[i], 0));
                }
            } else {
                for (int i = 0; i < fillTableBase.length; i++) {
                    viewBase[positionBase].addView(txt[positionBase][i], new LinearLayout.LayoutParams((int) (180 * Resources.getSystem().getDisplayMetrics().density), 0));
                }
            }
            //invisible buttons or no
            if (!enableButtons) {
                btnEdit[positionBase].setVisibility(View.GONE);
                btnDelete[positionBase].setVisibility(View.GONE);
            }
        }
        // The container built by the matching branch, or, for a state no branch handles, the
        // container as it was left.
        return viewBase[positionBase];
    }

    /**
     * Appends a blank entity instance in the NEW state. The list is not notified here, so the row
     * appears when the list next asks for its views.
     */
    public void newItem() {
        try {
            // The key is the index the object will get, because getCount() is read before
            // objects.add; with 5 rows the new row's key is "5".
            statesBase.put(Integer.toString(getCount()), state.NEW);
            // Loads the entity class by name and needs a public no-argument constructor, since
            // getConstructor finds public ones only; a failure here or in newInstance reaches the
            // outer catch, while setter failures are caught one by one inside the loop.
            Class c = Class.forName(entity.getName());
            Object obj = c.getConstructor().newInstance();
            for (int i = 0; i < fillTableBase.length; i++) {
                for (Method method : methods) {
                    if (method.getName().startsWith("set")) {
                        if (method.getName().equals("set" + fillTableBase[i])) {
                            try {
                                // Every column's setter gets "", so the new item starts with
                                // empty text fields.
                                method.invoke(obj, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // If anything above throws, no object is added and the catch takes the NEW state back.
            objects.add(obj);
        } catch (Exception e) {
            // getCount() is unchanged at this point because add is the last step of the try, so
            // this removes the same key put above.
            statesBase.remove(Integer.toString(getCount()));
            e.printStackTrace();
        }
    }

    /**
     * Cell background: a three-colour bottom-to-top gradient in a rectangle with a stroke.
     */
    private class BorderDrawable extends GradientDrawable {

        public BorderDrawable(int color1, int color2, int color3, int width, int colorStroke, float radius) {
            // Equal colours give a solid fill; zeros give a transparent one.
            super(Orientation.BOTTOM_TOP, new int[]{color1, color2, color3});
            // Stroke width is in pixels, not dp.
            setStroke(width, colorStroke);
            setShape(GradientDrawable.RECTANGLE);
            // A radius of 0 keeps square corners.
            setCornerRadius(radius);
        }
    }
}
