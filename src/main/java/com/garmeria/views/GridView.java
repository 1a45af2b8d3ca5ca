/*
 * Builds a scrollable table from a GridAdapter: setHeader stores column labels, then setAdapter
 * takes row 0's view as a template for column widths, builds a header row with sort and resize
 * handles, and splits every adapter row into a left column of button views and a horizontally
 * scrolling row of cells, all inside a vertical ScrollView. setHeader has to run before
 * setAdapter, which reads itemsHeader and fills resizeHandles. Sorting swaps rows in
 * adapter.values, adapter.objects and adapter.statesBase together, then newAdapter rebuilds only
 * the rows under the kept header. ascdecState carries the sorted column and direction across these
 * rebuilds, including the full rebuild newItem performs.
 */
package com.garmeria.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garmeria.datepicker.JDate;

import java.util.ArrayList;
import java.util.HashMap;

public class GridView extends LinearLayout {

    /**
     * The adapter of the latest setAdapter call; refresh, deleteItem and newItem all work on it.
     */
    public GridAdapter adapterBase;
    TextView buttonView;
    ScrollView scrollView;
    LinearLayout[] cellLayouts;
    HorizontalScrollView horizontalScrollView;
    public LinearLayout[] buttonsLayout;
    /**
     * Layout width of each data cell in row 0's view, indexed by column; a cell whose type check
     * or cast fails keeps 0.
     */
    int[] columnWidths;
    String[] itemsHeader;
    LinearLayout[] headerCells;
    TextView[] cellTexts;
    /**
     * Per-column toggle for header clicks: false means the next click sorts ascending, true means
     * it sorts descending.
     */
    boolean[] ascdescCheck;
    TextView[] headerTexts;
    ArrowView[] arrows;
    ResizeHandleView[] resizeHandles;
    Context contextbase;
    /**
     * Row views returned by the adapter in setAdapter, one per row, after their children were
     * moved into cellLayouts and buttonsLayout.
     */
    private ViewGroup[] rowGroups;
    LinearLayout table;
    TableLayout tableLayout;
    private LinearLayout linearBaseHorizontal;
    /**
     * Stays 0 until setAdapter sets it to the column count; setHeader uses the nonzero value to
     * tell that header TextViews already exist.
     */
    int headerCount = 0;
    /**
     * viewChilds is the child count of row 0's view and adapterChilds the number of data columns;
     * the children before the last adapterChilds are not data cells.
     */
    int viewChilds = 0;
    int adapterChilds = 0;
    /**
     * Sum of the layout widths of row 0's children that come before the data cells.
     */
    int buttonHeader = 0;
    /**
     * Shared sort state: [0] is the fillTableBase key of the sorted column, empty when unsorted;
     * [1] is "asc" or "dec"; [2] is "yes" while newItem wants the next setAdapter to redraw that
     * column's arrow, and "no" otherwise.
     */
    public String ascdecState[] = { "", "", "no" };
    boolean touch = false;
    boolean click = true;
    /**
     * Copied into each adapter before it builds rows; setHeader also uses it to decide whether the
     * blank leading cell is shown.
     */
    public boolean enableButtons = true;
    /**
     * Header text size; setHeader applies it in dp and setAdapter in sp.
     */
    private int fontSize = 16;
    /**
     * Set by newItem so the next setAdapter focuses the last cell of the last row; that build
     * clears it right after focusing.
     */
    private boolean isFocusLastNewItem = false;
    private TableRow[] tableRows;
    /**
     * Vertical column holding each row's button strip, left of the horizontal scroller; newAdapter
     * replaces it with a new instance on every rebuild.
     */
    private LinearLayout buttonsLayoutFix;
    /**
     * Horizontal container of buttonsLayoutFix and horizontalScrollView; it is the only child of
     * scrollView.
     */
    private LinearLayout scrollContent;
    private float mInitialX;
    private float mInitialY;

    /**
     * Both public constructors come here; the context is kept because every child view is created
     * later from it, and defStyle is not passed on.
     */
    @SuppressLint("RtlHardcoded")
    private GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        contextbase = context;
    }


    public GridView(Context context) {
        this(context, null, 0);
    }


    public GridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Builds a label strip inside a new HorizontalScrollView and adds it to this layout.
     * itemsHeader must hold at least headerP.length entries, or the loop that labels the strip
     * throws.
     */
    public void setHeader(String[] headerP) {
        int sizeHeader = headerP.length;
        // Once setAdapter has run, the existing header TextViews are relabeled; this reads headerP
        // up to headerCount, so a shorter array throws ArrayIndexOutOfBoundsException.
        if (headerCount != 0) {
            for (int i = 0; i < headerCount; i++) {
                headerTexts[i].setText(headerP[i]);
            }
        }
        // Labels are stored only here, before any setAdapter call; setAdapter reads itemsHeader to
        // label its own header cells.
        if (headerCount == 0) {
            itemsHeader = headerP;
        }
        // resizeHandles is sized here but filled in setAdapter, which is why setAdapter depends on
        // a prior setHeader call.
        resizeHandles = new ResizeHandleView[sizeHeader];
        headerTexts = new TextView[sizeHeader];
        LinearLayout components = new LinearLayout(contextbase);
        components.setOrientation(LinearLayout.HORIZONTAL);
        buttonView = new TextView(contextbase);
        buttonView.setText("");
        // With buttons enabled, a blank 300 by 50 dp cell leads the strip. Sizes here multiply dp
        // by the system display density, so at density 2.0 this cell is 600 by 100 px.
        if (enableButtons) {
            components.addView(buttonView, (int) (300 * Resources.getSystem().getDisplayMetrics().density),
                    (int) (50 * Resources.getSystem().getDisplayMetrics().density));
        }
        for (int i = 0; i < sizeHeader; i++) {
            HeaderDrawable d = new HeaderDrawable(Color.parseColor("#96BEF4"), Color.parseColor("#96BEF4"), Color.parseColor("#96BEF4"), 1, Color.BLACK, 0);
            headerTexts[i] = new TextView(contextbase);
            headerTexts[i].setTextColor(Color.BLACK);
            headerTexts[i].setGravity(Gravity.CENTER);
            headerTexts[i].setSingleLine();
            headerTexts[i].setText(itemsHeader[i]);
            headerTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            LinearLayout layouts = new LinearLayout(contextbase);
            View v1 = new View(contextbase);
            View v2 = new View(contextbase);
            // Each label sits between two 30 dp blank views, making a cell its wrapped text width
            // plus 60 dp.
            layouts.addView(v1, (int) (30 * Resources.getSystem().getDisplayMetrics().density), (int) (50 * Resources.getSystem().getDisplayMetrics().density));
            layouts.addView(headerTexts[i], ViewGroup.LayoutParams.WRAP_CONTENT, (int) (50 * Resources.getSystem().getDisplayMetrics().density));
            layouts.addView(v2, (int) (30 * Resources.getSystem().getDisplayMetrics().density), (int) (50 * Resources.getSystem().getDisplayMetrics().density));
            layouts.setBackgroundDrawable(d);
            components.addView(layouts);
        }
        HeaderDrawable ds = new HeaderDrawable(Color.parseColor("#96BEF4"), Color.parseColor("#96BEF4"), Color.parseColor("#96BEF4"), 1, Color.BLACK, 0);
        setOrientation(LinearLayout.HORIZONTAL);
        components.setBackgroundDrawable(ds);
        horizontalScrollView = new HorizontalScrollView(contextbase);
        horizontalScrollView.addView(components);
        // The scroll to the right edge is posted so it runs after layout, once the strip's full
        // width is known.
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.fullScroll(ScrollView.FOCUS_RIGHT);
            }
        });
        // This strip stays on screen until removed; setAdapter clears it only when its adapter has
        // objects, and newItem clears all views before calling here.
        addView(horizontalScrollView);
    }


    /**
     * Builds the whole grid for adapter: measures columns from row 0's view, creates header cells
     * with sort and resize listeners, splits every row into a button strip and a cell strip, nests
     * them in the scroll views and registers an observer that re-sorts on invalidation. getView(0,
     * ...) is called even for an empty adapter, and its result must be a ViewGroup.
     */
    public void setAdapter(GridAdapter adapter) {
        // Set before the first getView call so the template and every row are built with the
        // grid's button setting.
        adapter.enableButtons = enableButtons;
        // Old content, including setHeader's strip, is removed only when the adapter has objects;
        // with none, the new scroll view is added beside what is already there.
        if (adapter.objects.size() != 0) {
            this.removeAllViews();
        }
        adapterBase = adapter;
        tableLayout = new TableLayout(contextbase);
        table = new LinearLayout(contextbase);
        ViewGroup view = (ViewGroup) adapter.getView(0, null, this);
        viewChilds = view.getChildCount();
        // The data columns are the last adapterChilds children. Example: a row view with 7
        // children and 5 columns puts children 2 through 6 in columns 0 through 4, and children 0
        // and 1 count toward buttonHeader.
        adapterChilds = adapter.fillTableBase.length;
        cellTexts = new TextView[adapterChilds];
        columnWidths = new int[adapterChilds];
        if (view.getChildCount() > 0) {
            // the last adapterChilds children are the data cells; read their widths
            for (int i = viewChilds - adapterChilds; i < viewChilds; i++) {
                try {
                    // The view type is picked by matching its toString text; any child that is not
                    // a TextView, Spinner or EditText is cast to JDate, and a failing cast lands
                    // in the catch below. Only TextView cells are also kept in cellTexts.
                    if (view.getChildAt(i).toString().contains("TextView")) {
                        cellTexts[i - (viewChilds - adapterChilds)] = (TextView) view.getChildAt(i);
                        columnWidths[i - (viewChilds - adapterChilds)] = cellTexts[i - (viewChilds - adapterChilds)].getLayoutParams().width;
                    } else if (view.getChildAt(i).toString().contains("Spinner")) {
                        Spinner spinner = (Spinner) view.getChildAt(i);
                        columnWidths[i - (viewChilds - adapterChilds)] = spinner.getLayoutParams().width;
                    } else if (view.getChildAt(i).toString().contains("EditText")) {
                        EditText editText = (EditText) view.getChildAt(i);
                        columnWidths[i - (viewChilds - adapterChilds)] = editText.getLayoutParams().width;
                    } else {
                        JDate date = (JDate) view.getChildAt(i);
                        columnWidths[i - (viewChilds - adapterChilds)] = date.getLayoutParams().width;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Reset first because this field persists across setAdapter calls.
            buttonHeader = 0;
            for (int i = 0; i < viewChilds - adapterChilds; i++) {
                buttonHeader += view.getChildAt(i).getLayoutParams().width;
            }
        }
        // From here on setHeader relabels existing headers instead of storing new labels.
        headerCount = adapterChilds;
        // A fresh array puts every column back at false, so the first click on any column after a
        // rebuild sorts ascending.
        ascdescCheck = new boolean[headerCount];
        headerTexts = new TextView[headerCount];
        final HeaderDrawable d = new HeaderDrawable(0, 0, 0, 1, Color.BLACK, 0);
        TableRow row = new TableRow(contextbase);
        LinearLayout components = new LinearLayout(contextbase);
        components.setOrientation(LinearLayout.HORIZONTAL);
        headerCells = new LinearLayout[headerCount];
        arrows = new ArrowView[headerCount];
        buttonView = new TextView(contextbase);
        buttonView.setText("");
        for (int j = 0; j < headerCount; j++) {
            // Final copy of the index for the listeners below, which run long after this loop has
            // ended.
            final int i = j;
            HeaderDrawable ds = new HeaderDrawable(Color.parseColor("#96BEF4"), Color.parseColor("#96BEF4"), Color.parseColor("#96BEF4"), 1, Color.BLACK, 0);
            headerTexts[i] = new TextView(contextbase);
            headerTexts[i].setTextColor(Color.BLACK);
            headerTexts[i].setGravity(Gravity.CENTER);
            headerTexts[i].setSingleLine();
            // The template cell's width is the header label's lower bound; a column whose width
            // stayed 0 gets no minimum.
            headerTexts[i].setMinWidth(columnWidths[i]);
            headerTexts[i].setMinimumWidth(columnWidths[i]);
            // An empty label array gives blank headers; otherwise it needs at least headerCount
            // entries. itemsHeader is null if setHeader never ran, and this line then throws.
            if (itemsHeader.length != 0) {
                headerTexts[i].setText(itemsHeader[i]);
            } else {
                headerTexts[i].setText("");
            }
            // Text size is set before measureWidthSize reads this view's paint below, so the
            // measured width matches the drawn text.
            headerTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            // clicking a header sorts the rows by that column, toggling between ascending and descending
            headerTexts[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("CLICK", "CLICK");
                    headerTexts[i].clearFocus();
                    headerTexts[i].setFocusable(true);
                    headerTexts[i].requestFocus();
                    headerTexts[i].requestFocusFromTouch();
                    // True means the last click on this column sorted ascending, so this one sorts
                    // descending.
                    if (ascdescCheck[i] == true) {
                        // Exchange sort: each row j is compared with every later row k and the two
                        // swap when out of order, about n*n/2 comparisons for n rows. Here a row
                        // moves up when its cell is greater, giving descending order.
                        for (int j = 0; j < adapter.getCount(); j++) {
                            for (int k = j + 1; k < adapter.getCount(); k++) {
                                // Cells compare as case-insensitive strings, so numbers sort by
                                // characters: descending puts "9" before "10". The column index
                                // comes from findNumOfMethod on the column's fillTableBase key,
                                // and a null cell throws NullPointerException.
                                if (adapter.values[j][adapter.findNumOfMethod(adapter.fillTableBase[i])].compareToIgnoreCase(adapter.values[k][adapter.findNumOfMethod(adapter.fillTableBase[i])]) < 0) {
                                    String item[] = adapter.values[j];
                                    String itemk[] = adapter.values[k];
                                    adapter.values[j] = null;
                                    adapter.values[k] = null;
                                    adapter.values[j] = itemk;
                                    adapter.values[k] = item;
                                    // The backing object swaps in the same step so it stays paired
                                    // with its values row.
                                    Object obj = adapter.objects.get(j);
                                    Object objKey = adapter.objects.get(k);
                                    adapter.objects.set(k, obj);
                                    adapter.objects.set(j, objKey);

                                    // Row states are keyed by the row index as a decimal string,
                                    // so they are swapped by key to follow their rows. A missing
                                    // state is read as null and written back as an explicit null
                                    // under the other key.
                                    HashMap<String, GridAdapter.state> statesReplace = new HashMap<>();

                                    statesReplace.put(Integer.toString(k), adapter.statesBase.get(Integer.toString(k)));
                                    statesReplace.put(Integer.toString(j), adapter.statesBase.get(Integer.toString(j)));
                                    adapter.statesBase.remove(Integer.toString(k));
                                    adapter.statesBase.remove(Integer.toString(j));
                                    adapter.statesBase.put(Integer.toString(j), statesReplace.get(Integer.toString(k)));
                                    adapter.statesBase.put(Integer.toString(k), statesReplace.get(Integer.toString(j)));

                                }
                            }
                        }
                        // Records the sort so onInvalidated can repeat it; [2] set to "no" means
                        // no arrow redraw is pending.
                        ascdecState[0] = adapter.fillTableBase[i];
                        ascdescCheck[i] = false;
                        // Slot 0 of every header cell, spacer or earlier arrow, is hidden so only
                        // the new arrow shows.
                        for (int j = 0; j < headerCount; j++) {
                            headerCells[j].getChildAt(0).setVisibility(View.INVISIBLE);
                        }
                        ascdecState[1] = "dec";
                        ascdecState[2] = "no";
                        // Header cell children are [0] spacer or arrow, [1] label, [2] resize
                        // handle; the new arrow takes slot 0 at a 40 dp square size.
                        headerCells[i].removeViewAt(0);
                        arrows[i] = new ArrowView(contextbase, ArrowView.Direction.SOUTH, true);
                        arrows[i].setBackgroundColor(0);
                        headerCells[i].addView(arrows[i], 0, new RelativeLayout.LayoutParams((int) (40 * Resources.getSystem().getDisplayMetrics().density), (int) (40 * Resources.getSystem().getDisplayMetrics().density)));
                        // Only the rows are rebuilt; the header row, with its new arrow and each
                        // column's toggle, stays in place.
                        tableLayout.removeView(table);
                        buttonsLayoutFix.removeAllViews();
                        newAdapter(adapter);
                    } else {
                        // Same sort with the comparison reversed: a row moves up when its cell is
                        // smaller, giving ascending order. Example: "b", "A", "c" becomes "A",
                        // "b", "c" after one swap of rows 0 and 1.
                        for (int j = 0; j < adapter.getCount(); j++) {
                            for (int k = j + 1; k < adapter.getCount(); k++) {
                                if (adapter.values[j][adapter.findNumOfMethod(adapter.fillTableBase[i])].compareToIgnoreCase(adapter.values[k][adapter.findNumOfMethod(adapter.fillTableBase[i])]) > 0) {
                                    String item[] = adapter.values[j];
                                    String itemk[] = adapter.values[k];
                                    adapter.values[j] = null;
                                    adapter.values[k] = null;
                                    adapter.values[j] = itemk;
                                    adapter.values[k] = item; //exchange items
                                    Object obj = adapter.objects.get(j);
                                    Object objKey = adapter.objects.get(k);
                                    adapter.objects.set(k, obj);                                  //exchange objects
                                    adapter.objects.set(j, objKey);

                                    HashMap<String, GridAdapter.state> statesReplace = new HashMap<>();

                                    statesReplace.put(Integer.toString(k), adapter.statesBase.get(Integer.toString(k)));
                                    statesReplace.put(Integer.toString(j), adapter.statesBase.get(Integer.toString(j)));
                                    adapter.statesBase.remove(Integer.toString(k));
                                    adapter.statesBase.remove(Integer.toString(j));
                                    adapter.statesBase.put(Integer.toString(j), statesReplace.get(Integer.toString(k)));
                                    adapter.statesBase.put(Integer.toString(k), statesReplace.get(Integer.toString(j)));


                                }
                            }
                        }
                        // The next click on this column will sort descending.
                        ascdescCheck[i] = true;
                        for (int j = 0; j < headerCount; j++) {
                            headerCells[j].getChildAt(0).setVisibility(View.INVISIBLE);
                        }
                        ascdecState[0] = adapter.fillTableBase[i];
                        ascdecState[1] = "asc";
                        ascdecState[2] = "no";
                        headerCells[i].removeViewAt(0);
                        arrows[i] = new ArrowView(contextbase, ArrowView.Direction.NORTH, true);
                        arrows[i].setBackgroundColor(0);
                        headerCells[i].addView(arrows[i], 0, new RelativeLayout.LayoutParams((int) (40 * Resources.getSystem().getDisplayMetrics().density), (int) (40 * Resources.getSystem().getDisplayMetrics().density)));
                        tableLayout.removeView(table);
                        buttonsLayoutFix.removeAllViews();
                        newAdapter(adapter);
                    }
                }
            });
            resizeHandles[i] = new ResizeHandleView(contextbase, Color.WHITE);
            resizeHandles[i].requestFocus();
            // dragging the handle resizes the column
            resizeHandles[i].setOnTouchListener(new OnTouchListener() {
                // Drag state kept per handle: mx is the previous event's x, with 0 meaning none,
                // and started marks that a MOVE has been seen.
                private float mx;
                private float curX;
                private boolean started = false;
                private float my;
                private float curY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    v.requestFocus();
                    // The fifth parent of the handle is horizontalScrollView (header cell, header
                    // strip, header row, linearBaseHorizontal, scroller); it and the other
                    // containers are told not to intercept, so the drag reaches this handle
                    // instead of scrolling. A detached handle makes this chain throw.
                    v.getParent().getParent().getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                    horizontalScrollView.requestDisallowInterceptTouchEvent(true);
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    tableLayout.requestDisallowInterceptTouchEvent(true);
                    curX = event.getX();
                    int dx;
                    // dx is the previous x minus the current x in the handle's own coordinates, so
                    // it is positive when the finger moves left. Example: mx 120 and x 100 give dx
                    // 20, and the column narrows by 20 px.
                    if (mx == 0)
                        dx = 0;
                    else
                        dx = (int) (mx - curX);
                    switch (event.getAction()) {

                        // On release the containers may intercept again, and refresh rebuilds the
                        // rows so the cells take the new header widths.
                        case MotionEvent.ACTION_UP:
                            horizontalScrollView.requestDisallowInterceptTouchEvent(false);
                            scrollView.requestDisallowInterceptTouchEvent(false);
                            tableLayout.requestDisallowInterceptTouchEvent(false);
                            mx = 0;
                            Log.i("ACTION_UP", "ACTION_UP");
                            refresh(i);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The first MOVE only sets started, so a width change is applied from
                            // the second MOVE onward.
                            if (started) {
                                // A move is applied only while the label would stay wider than 10
                                // px. The header cell and its label both change by dx through
                                // fresh LinearLayout.LayoutParams.
                                if (headerTexts[i].getLayoutParams().width - dx > 10) {
                                    Log.i("ACTION_MOVE", "ACTION_MOVE");
                                    headerCells[i].setLayoutParams(new LinearLayout.LayoutParams(headerCells[i].getLayoutParams().width - dx, headerCells[i].getLayoutParams().height));
                                    headerTexts[i].setLayoutParams(new LinearLayout.LayoutParams(headerTexts[i].getLayoutParams().width - dx, headerTexts[i].getLayoutParams().height));
                                }
                            } else {
                                started = true;
                            }
                            break;
                    }
                    // Keeps this x as the base for the next delta.
                    mx = curX;
                    return true;
                }
            });
            // Created after the listeners above, which read headerCells[i] only when an event
            // arrives.
            headerCells[i] = new LinearLayout(contextbase);
            View v1 = new View(contextbase);
            // Slot 0 holds a 40 by 50 dp spacer that a sort arrow later replaces.
            headerCells[i].addView(v1, new RelativeLayout.LayoutParams((int) (40 * Resources.getSystem().getDisplayMetrics().density), (int) (50 * Resources.getSystem().getDisplayMetrics().density)));
            // Columns listed in adapter.datePositions get a fixed 150 dp label, converted with
            // this context's display metrics; other columns get the pixel width their label text
            // measures.
            if (contains(adapter.datePositions,i)== true){
                int dp = 150;
                float px = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, dp, this.contextbase.getResources().getDisplayMetrics());
                headerCells[i].addView(headerTexts[i], new RelativeLayout.LayoutParams((int) px, (int) (50 * Resources.getSystem().getDisplayMetrics().density)));
            }else {
                headerCells[i].addView(headerTexts[i], new RelativeLayout.LayoutParams(measureWidthSize(headerTexts[i].getText().toString(), headerTexts[i]), (int) (50 * Resources.getSystem().getDisplayMetrics().density)));
            }

            // The resize handle takes the last 30 dp of the cell.
            headerCells[i].addView(resizeHandles[i], new RelativeLayout.LayoutParams((int) (30 * Resources.getSystem().getDisplayMetrics().density), (int) (50 * Resources.getSystem().getDisplayMetrics().density)));
            headerCells[i].setBackgroundDrawable(ds);
            // This redraws the arrow for the column sorted before a newItem rebuild. As a click
            // does, the arrow replaces the spacer in slot 0, so the next click hides it.
            if (ascdecState[2].equals("yes") && ascdecState[0].equals(adapter.fillTableBase[i])) {
                // Only one column can match, since ascdecState[0] holds a single key; setting [2]
                // to "no" stops later rebuilds from redrawing the arrow again.
                if (ascdecState[1].equals("asc")) {
                    arrows[i] = new ArrowView(contextbase, ArrowView.Direction.NORTH, true);
                    arrows[i].setBackgroundColor(0);
                    headerCells[i].removeViewAt(0);
                    headerCells[i].addView(arrows[i], 0, new RelativeLayout.LayoutParams((int) (40 * Resources.getSystem().getDisplayMetrics().density), (int) (40 * Resources.getSystem().getDisplayMetrics().density)));

                    ascdecState[2] = "no";
                }
                if (ascdecState[1].equals("dec")) {
                    arrows[i] = new ArrowView(contextbase, ArrowView.Direction.SOUTH, true);
                    arrows[i].setBackgroundColor(0);
                    headerCells[i].removeViewAt(0);
                    headerCells[i].addView(arrows[i], 0, new RelativeLayout.LayoutParams((int) (40 * Resources.getSystem().getDisplayMetrics().density), (int) (40 * Resources.getSystem().getDisplayMetrics().density)));

                    ascdecState[2] = "no";
                }
            }
            if (contains(adapter.datePositions,i)== true){
                int dp = 150;
                int width2 = 70;
                float px = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, dp, this.contextbase.getResources().getDisplayMetrics());

                // Cell width is the label width plus 70 dp, covering the 40 dp spacer and the 30
                // dp handle. Example: a date column at density 2.0 is 300 + 140 = 440 px.
                components.addView(headerCells[i], new LinearLayout.LayoutParams((int) px + (int) (width2 * Resources.getSystem().getDisplayMetrics().density), (int) (50 * Resources.getSystem().getDisplayMetrics().density)));
            }else {
                int width2 = 70;
                // Example: a label measuring 80 px at density 2.0 gives an 80 + 140 = 220 px cell.
                components.addView(headerCells[i], new LinearLayout.LayoutParams(measureWidthSize(headerTexts[i].getText().toString(), headerTexts[i]) + (int) (width2 * Resources.getSystem().getDisplayMetrics().density), (int) (50 * Resources.getSystem().getDisplayMetrics().density)));

            }

        }
        HeaderDrawable ds = new HeaderDrawable(Color.parseColor("#96BEF4"), Color.parseColor("#96BEF4"), Color.parseColor("#96BEF4"), 1, Color.BLACK, 0);
        // Holds the header row above the table, so header and cells sit in one horizontal scroller
        // and scroll sideways together.
        linearBaseHorizontal = new LinearLayout(contextbase);
        linearBaseHorizontal.setOrientation(LinearLayout.VERTICAL);
        components.setBackgroundDrawable(ds);
        row.addView(components);
        linearBaseHorizontal.addView(row);
        // Widths come from the LayoutParams set above, not from a layout pass, so they are ready
        // now; the adapter gets them before building rows so each cell can match its header.
        int[] widthSize = new int[headerTexts.length];
        for (int i = 0; i < headerTexts.length; i++) {
            widthSize[i] = headerCells[i].getLayoutParams().width;
        }
        adapter.setWidthSize(widthSize);
        TableLayout tbl = new TableLayout(contextbase);
        // One table row, cell strip and button strip per adapter row; newAdapter later reuses
        // buttonsLayout, so its length caps the row count of later rebuilds.
        tableRows = new TableRow[adapter.getCount()];
        for (int a = 0; a < adapter.getCount(); a++)
            tableRows[a] = new TableRow(contextbase);
        cellLayouts = new LinearLayout[adapter.getCount()];
        buttonsLayout = new LinearLayout[adapter.getCount()];
        for (int a = 0; a < adapter.getCount(); a++) {
            cellLayouts[a] = new LinearLayout(contextbase);
            cellLayouts[a].setOrientation(LinearLayout.HORIZONTAL);
            buttonsLayout[a] = new LinearLayout(contextbase);
            buttonsLayout[a].setOrientation(LinearLayout.HORIZONTAL);
        }
        buttonsLayoutFix = new LinearLayout(contextbase);
        buttonsLayoutFix.setOrientation(LinearLayout.VERTICAL);
        // The 50 dp top padding matches the header height, so the first button strip starts level
        // with the first data row.
        buttonsLayoutFix.setPadding(0, (int) (50 * Resources.getSystem().getDisplayMetrics().density), 0, 0);
        if (adapter.getCount() > 0) {
            rowGroups = new ViewGroup[adapter.getCount()];
            for (int i = 0; i < adapter.getCount(); i++) {
                // rowPosition follows each row as it is built and ends at the last index, count -
                // 1.
                rowPosition = i;
                rowGroups[i] = (ViewGroup) adapter.getView(i, null, this);
                ViewGroup v = rowGroups[i];
                int n = v.getChildCount();

                // buttons go to the fixed column on the left, the other cells stay in the scrolling row
                for (int b = 0; b < n; b++) {

                    View child = v.getChildAt(b);
                    int position = v.indexOfChild(child);
                    v.removeView(child);
                    // Any child whose class text contains "Button" goes to the fixed left column;
                    // all other children go to the scrolling cell strip.
                    if (child.toString().contains("Button")) {
                        buttonsLayout[i].addView(child);
                    } else {
                        cellLayouts[i].addView(child);
                        // Only when newItem asked, the last non-button child of the last row takes
                        // focus, and only once.
                        if (i == adapter.getCount() - 1 && b == n - 1 && isFocusLastNewItem == true) {
                            child.clearFocus();
                            child.setFocusable(true);
                            child.setFocusableInTouchMode(true);
                            child.requestFocus();
                            child.requestFocusFromTouch();
                            isFocusLastNewItem = false;
                        }
                    }
                    // A blank View is put back at the same index so the child count stays n and
                    // index b + 1 still names the next original child; without it, every removal
                    // would shift a child past the loop.
                    v.addView(new View(contextbase), position);

                }
                buttonsLayoutFix.addView(buttonsLayout[i]);
                // The placeholders are dropped, and the row view now wraps just the cell strip.
                v.removeAllViews();
                v.addView(cellLayouts[i]);
                tableRows[i].addView(v);
                // Rows 0, 2, 4 and so on get the #bdbdbd background; odd rows are not given one
                // here.
                if (i % 2 == 0)
                    tableRows[i].setBackgroundColor(Color.parseColor("#bdbdbd"));
                tbl.addView(tableRows[i]);
            }

        }
        table.addView(tbl);
        tableLayout.addView(table);
        linearBaseHorizontal.addView(tableLayout);


        // A new scroller replaces setHeader's one, which stays attached unless the removeAllViews
        // near the top of this method ran.
        horizontalScrollView = new HorizontalScrollView(contextbase);

        horizontalScrollView.addView(linearBaseHorizontal);
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.fullScroll(ScrollView.FOCUS_RIGHT);
            }
        });
        // Button column on the left, horizontal scroller on the right, both inside the vertical
        // ScrollView: buttons scroll up and down with their rows but never sideways.
        scrollContent = new LinearLayout(contextbase);
        scrollContent.addView(buttonsLayoutFix);
        scrollContent.addView(horizontalScrollView);
        scrollView = new ScrollView(contextbase);
        scrollView.addView(scrollContent);
        addView(scrollView);
        setOrientation(LinearLayout.HORIZONTAL);


        // Touches on the vertical ScrollView are consumed here and drive both scrollers by the
        // finger's movement since the previous event.
        scrollView.setOnTouchListener(new OnTouchListener() {

            private float mx;
            private float my;
            private float curX;
            private boolean started = false;
            private float curY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The third parent is the GridView's grandparent, which is told not to intercept
                // the gesture.
                v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                curX = event.getX();
                curY = event.getY();
                // Deltas are previous minus current position. Example: a finger moving from y 300
                // to 260 gives dy 40, and scrollBy(0, 40) reveals rows further down.
                int dx = (int) (mx - curX);
                int dy = (int) (my - curY);
                switch (event.getAction()) {

                    // Release applies the last delta and clears started so the next gesture's
                    // first MOVE does not use this gesture's old position.
                    case MotionEvent.ACTION_UP:
                        scrollView.scrollBy(0, dy);
                        horizontalScrollView.scrollBy(dx, 0);
                        started = false;
                        break;
                    // The first MOVE of a gesture only records the position, since mx and my still
                    // hold the previous gesture's last values.
                    case MotionEvent.ACTION_MOVE:
                        if (started) {

                            scrollView.scrollBy(0, dy);
                            horizontalScrollView.scrollBy(dx, 0);
                        } else {
                            started = true;
                        }
                        break;
                }

                mx = curX;
                my = curY;
                return true;
            }
        });
        // Same handling for touches on the horizontal scroller; its second parent is scrollView,
        // which is told not to intercept.
        horizontalScrollView.setOnTouchListener(new OnTouchListener() {

            private float mx;
            private float my;
            private float curX;
            private boolean started = false;
            private float curY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                curX = event.getX();
                curY = event.getY();
                int dx = (int) (mx - curX);
                int dy = (int) (my - curY);
                switch (event.getAction()) {

                    case MotionEvent.ACTION_UP:
                        scrollView.scrollBy(0, dy);
                        horizontalScrollView.scrollBy(dx, 0);
                        started = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (started) {

                            scrollView.scrollBy(0, dy);
                            horizontalScrollView.scrollBy(dx, 0);
                        } else {
                            started = true;
                        }
                        break;
                }

                mx = curX;
                my = curY;
                return true;
            }
        });


        // re-apply the current sort order when the data is invalidated
        adapter.registerDataSetObserver(
                new DataSetObserver() {
                    // Runs when the adapter reports invalidation; one such observer is registered
                    // on the adapter per setAdapter call.
                    @Override
                    public void onInvalidated() {
                        super.onInvalidated();
                        // Unsorted grids do nothing here, not even a rebuild; sorted ones repeat
                        // the recorded sort with the same exchange loop and then rebuild the rows.
                        if (!ascdecState[0].equals("")) {
                            if (ascdecState[1].equals("asc")) {
                                for (int j = 0; j < adapter.getCount(); j++) {
                                    for (int k = j + 1; k < adapter.getCount(); k++) {
                                        if (adapter.values[j][adapter.findNumOfMethod(ascdecState[0])].compareToIgnoreCase(adapter.values[k][adapter.findNumOfMethod(ascdecState[0])]) > 0) {
                                            String item[] = adapter.values[j];
                                            String itemk[] = adapter.values[k];
                                            adapter.values[j] = null;
                                            adapter.values[k] = null;
                                            adapter.values[j] = itemk;
                                            adapter.values[k] = item;
                                            Object obj = adapter.objects.get(j);
                                            Object objKey = adapter.objects.get(k);
                                            adapter.objects.set(k, obj);
                                            adapter.objects.set(j, objKey);

                                            HashMap<String, GridAdapter.state> statesReplace = new HashMap<>();

                                            statesReplace.put(Integer.toString(k), adapter.statesBase.get(Integer.toString(k)));
                                            statesReplace.put(Integer.toString(j), adapter.statesBase.get(Integer.toString(j)));
                                            adapter.statesBase.remove(Integer.toString(k));
                                            adapter.statesBase.remove(Integer.toString(j));
                                            adapter.statesBase.put(Integer.toString(j), statesReplace.get(Integer.toString(k)));
                                            adapter.statesBase.put(Integer.toString(k), statesReplace.get(Integer.toString(j)));

                                        }
                                    }
                                }
                            }
                            if (ascdecState[1].equals("dec")) {
                                for (int j = 0; j < adapter.getCount(); j++) {
                                    for (int k = j + 1; k < adapter.getCount(); k++) {
                                        if (adapter.values[j][adapter.findNumOfMethod(ascdecState[0])].compareToIgnoreCase(adapter.values[k][adapter.findNumOfMethod(ascdecState[0])]) < 0) {
                                            String item[] = adapter.values[j];
                                            String itemk[] = adapter.values[k];
                                            adapter.values[j] = null;
                                            adapter.values[k] = null;
                                            adapter.values[j] = itemk;
                                            adapter.values[k] = item;
                                            Object obj = adapter.objects.get(j);
                                            Object objKey = adapter.objects.get(k);
                                            adapter.objects.set(k, obj);
                                            adapter.objects.set(j, objKey);

                                            HashMap<String, GridAdapter.state> statesReplace = new HashMap<>();

                                            statesReplace.put(Integer.toString(k), adapter.statesBase.get(Integer.toString(k)));
                                            statesReplace.put(Integer.toString(j), adapter.statesBase.get(Integer.toString(j)));
                                            adapter.statesBase.remove(Integer.toString(k));
                                            adapter.statesBase.remove(Integer.toString(j));
                                            adapter.statesBase.put(Integer.toString(j), statesReplace.get(Integer.toString(k)));
                                            adapter.statesBase.put(Integer.toString(k), statesReplace.get(Integer.toString(j)));

                                        }
                                    }

                                }
                            }


                            // The header is kept, so the arrow from the last sort click stays
                            // visible.
                            tableLayout.removeView(table);
                            buttonsLayoutFix.removeAllViews();
                            newAdapter(adapter);
                        }
                    }
                }
        );
    }

    /**
     * Linear scan that stops at the first match; a null array counts as containing nothing.
     */
    public static boolean contains(int array[], int value) {
        if (array == null) return false;
        boolean result = false;
        for (int i : array) {
            if (i == value) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Rebuilds only the data rows and button strips for newAdapter under the existing header, then
     * re-nests all containers. It reuses the buttonsLayout array from setAdapter, so the adapter's
     * row count must not exceed that array's length. Column widths are whatever the caller last
     * gave the adapter.
     */
    public void newAdapter(GridAdapter newAdapter) {
        newAdapter.focusSelected = true;
        TableLayout tbl = new TableLayout(contextbase);
        table = new LinearLayout(contextbase);
        buttonsLayoutFix = new LinearLayout(contextbase);
        buttonsLayoutFix.setOrientation(LinearLayout.VERTICAL);
        buttonsLayoutFix.setPadding(0, (int) (50 * Resources.getSystem().getDisplayMetrics().density), 0, 0);
        // Old rows are emptied so their row views are detached before new rows are made.
        if (tableRows != null && tableRows.length != 0) {
            for (int i = 0; i < tableRows.length; i++) {
                tableRows[i].removeAllViews();
            }
        }
        tableRows = new TableRow[newAdapter.getCount()];
        for (int a = 0; a < newAdapter.getCount(); a++)
            tableRows[a] = new TableRow(contextbase);
        // These local arrays shadow the fields, so the cellLayouts and rowGroups fields keep
        // setAdapter's views while the new rows use these.
        LinearLayout[] cellLayouts = new LinearLayout[newAdapter.getCount()];
        for (int a = 0; a < newAdapter.getCount(); a++) {
            cellLayouts[a] = new LinearLayout(contextbase);
            cellLayouts[a].setOrientation(LinearLayout.HORIZONTAL);
            buttonsLayout[a].removeAllViews();
            buttonsLayout[a] = new LinearLayout(contextbase);
            buttonsLayout[a].setOrientation(LinearLayout.HORIZONTAL);
        }
        if (newAdapter.getCount() > 0) {
            ViewGroup[] rowGroups = new ViewGroup[newAdapter.getCount()];
            for (int i = 0; i < newAdapter.getCount(); i++) {
                rowGroups[i] = (ViewGroup) newAdapter.getView(i, null, this);
                int n = rowGroups[i].getChildCount();

                for (int b = 0; b < n; b++) {

                    View child = rowGroups[i].getChildAt(b);
                    int position = rowGroups[i].indexOfChild(child);
                    rowGroups[i].removeView(child);
                    // Same button split and placeholder steps as in setAdapter, without the focus
                    // step.
                    if (child.toString().contains("Button")) {
                        buttonsLayout[i].addView(child);
                    } else {
                        cellLayouts[i].addView(child);
                    }
                    rowGroups[i].addView(new View(contextbase), position);

                }
                buttonsLayoutFix.addView(buttonsLayout[i]);
                rowGroups[i].removeAllViews();
                rowGroups[i].addView(cellLayouts[i]);
                tableRows[i].addView(rowGroups[i]);
                if (i % 2 == 0)
                    tableRows[i].setBackgroundColor(Color.parseColor("#bdbdbd"));
                tbl.addView(tableRows[i]);

            }

        }
        // Every container is emptied before re-adding because a View that still has a parent
        // cannot be added elsewhere; this also lets the single-child scroll views take their
        // content again.
        table.removeAllViews();
        tableLayout.removeAllViews();
        linearBaseHorizontal.removeView(tableLayout);
        horizontalScrollView.removeAllViews();
        scrollContent.removeAllViews();
        scrollView.removeAllViews();
        this.removeAllViews();
        // Re-nests table, tableLayout below the header row, scroller, scrollContent and scrollView
        // in the same order setAdapter uses.
        table.addView(tbl);
        tableLayout.addView(table);
        linearBaseHorizontal.addView(tableLayout);
        horizontalScrollView.addView(linearBaseHorizontal, 0);
        scrollContent.addView(buttonsLayoutFix);
        scrollContent.addView(horizontalScrollView);
        scrollView.addView(scrollContent);

        addView(scrollView);
        setOrientation(LinearLayout.HORIZONTAL);

    }


    /**
     * Returns the pixel width of the glyph bounds for text drawn with view's paint; an empty
     * string gives 0.
     */
    private int measureWidthSize(String text, TextView view) {
        Rect result = new Rect();
        Paint mTextPaint = view.getPaint();
        mTextPaint.getTextBounds(text, 0, text.length(), result);
        return result.width();
    }

    /**
     * Row index used by deleteItem; setAdapter's row loop leaves it at the last row.
     */
    int rowPosition = 0;

    /**
     * Grip drawn as two vertical lines at x 20 and 25 px from y 18 to 40 px, in raw pixels not
     * scaled by density.
     */
    private class ResizeHandleView extends View {
        Paint paint = new Paint();
        Canvas canvasBase;

        public ResizeHandleView(Context context, int color) {
            super(context);
            paint.setColor(color);
        }


        /**
         * Draws on the canvas kept by the last onDraw, so it needs onDraw to have run first;
         * before that canvasBase is null.
         */
        public void changeColor(int color) {
            paint.setColor(color);
            canvasBase.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvasBase.drawLine(20, 18, 20, 40, paint);
            canvasBase.drawLine(25, 18, 25, 40, paint);
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvasBase = canvas;
            canvas.drawLine(20, 18, 20, 40, paint);
            canvas.drawLine(25, 18, 25, 40, paint);
        }
    }

    /**
     * Draws one filled triangle used as a sort arrow; its path is built once in the constructor.
     */
    private static class ArrowView extends LinearLayout {

        public enum Direction {NORTH, SOUTH, EAST, WEST}

        Path trianglePath;
        Paint trianglePaint;

        public ArrowView(Context context) {
            super(context);
        }

        public ArrowView(Context context, Direction direction, boolean isFilled) {
            super(context);
            commonConstructor(context, direction, isFilled);
        }

        public ArrowView(Context context, AttributeSet attrs, Direction direction, boolean isFilled) {
            super(context, attrs);
            commonConstructor(context, direction, isFilled);
        }

        private void commonConstructor(Context context, Direction direction, boolean isFilled) {

            trianglePaint = new Paint();
            trianglePaint.setAntiAlias(true);

            trianglePaint.setStyle(Paint.Style.FILL);
            if (isFilled) {
                trianglePaint.setColor(Color.WHITE);
            } else {
                trianglePaint.setColor(Color.WHITE);
            }
            // The first vertex sits at 10, 22 dp and sides are 18 dp. Example at density 1.0:
            // NORTH gives a base from 10,22 to 28,22 px and a tip at 19,4 px, pointing up; SOUTH
            // puts the tip at 19,40 px, pointing down inside the 40 dp square.
            Point a = new Point();
            a.x = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
            a.y = (int) (22 * Resources.getSystem().getDisplayMetrics().density);
            trianglePath = getEquilateralTriangle(a, (int) (18 * Resources.getSystem().getDisplayMetrics().density), direction);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(trianglePath, trianglePaint);
        }

        /**
         * The third point is offset by the full width, so the triangle is as tall as its base. A
         * null direction leaves the points null and throws at lineTo.
         */
        private Path getEquilateralTriangle(Point topPoint, int width, Direction direction) {

            Point pointB = null;
            Point pointC = null;

            if (direction == Direction.NORTH) {
                pointB = new Point(topPoint.x + width, topPoint.y);
                pointC = new Point(topPoint.x + width / 2, topPoint.y - width);
            } else if (direction == Direction.SOUTH) {
                pointB = new Point(topPoint.x + width, topPoint.y);
                pointC = new Point(topPoint.x + width / 2, topPoint.y + width);
            } else if (direction == Direction.EAST) {
                pointB = new Point(topPoint.x, topPoint.y + width);
                pointC = new Point(topPoint.x + width, topPoint.y + width / 2);
            } else if (direction == Direction.WEST) {
                pointB = new Point(topPoint.x, topPoint.y + width);
                pointC = new Point(topPoint.x - width, topPoint.y + width / 2);
            }

            // The path is left open; a FILL paint fills it as if it were closed.
            Path path = new Path();
            path.moveTo(topPoint.x, topPoint.y);
            path.lineTo(pointB.x, pointB.y);
            path.lineTo(pointC.x, pointC.y);
            return path;
        }
    }

    /**
     * Rebuilds the whole grid with a new adapter after adapterBase.newItem(). The new adapter is
     * built from the old one's context, entity, button class, objects, fillTableBase, statesBase
     * and long-click flag, gets the given classifications, input types, widths, activity and date
     * positions, and becomes adapterBase inside setAdapter.
     */
    public void newItem(final GridView components, final String[] headers, int[] classifications,
                        final ArrayList<HashMap<String, String>> arrayLists, Activity activity, int[] widthsize, int[] addPositions) {
        int[] inputTypes = adapterBase.arrayNumEdit;
        adapterBase.newItem();
        final GridAdapter newAdapter = new GridAdapter(this, adapterBase.contextBase, adapterBase.entity, adapterBase.buttonClass, adapterBase.objects, adapterBase.fillTableBase, adapterBase.statesBase, adapterBase.isLongClick);
        newAdapter.enableButtons = this.enableButtons;
        newAdapter.setCI(classifications, arrayLists);
        newAdapter.setInputType(inputTypes);
        newAdapter.setWidthSize(widthsize);
        newAdapter.activity = activity;
        // Asks the coming setAdapter to redraw the sorted column's arrow, because that rebuild
        // creates new header cells.
        ascdecState[2] = "yes";
        newAdapter.setDateFormatPlaces(addPositions);
        this.removeAllViews();
        this.enableButtons = newAdapter.enableButtons;
        // The coming setAdapter focuses the last cell of the last row.
        isFocusLastNewItem = true;
        // setHeader goes first because setAdapter reads itemsHeader and fills resizeHandles.
        setHeader(headers);
        setAdapter(newAdapter);
        // A second observer on the new adapter, besides the one setAdapter registers, with the
        // same re-sort and rebuild steps.
        newAdapter.registerDataSetObserver(
                new DataSetObserver() {
                    @Override
                    public void onInvalidated() {
                        super.onInvalidated();
                        if (!ascdecState[0].equals("")) {
                            if (ascdecState[1].equals("asc")) {
                                for (int j = 0; j < newAdapter.getCount(); j++) {
                                    for (int k = j + 1; k < newAdapter.getCount(); k++) {
                                        if (newAdapter.values[j][newAdapter.findNumOfMethod(ascdecState[0])].compareToIgnoreCase(newAdapter.values[k][newAdapter.findNumOfMethod(ascdecState[0])]) > 0) {
                                            String item[] = newAdapter.values[j];
                                            String itemk[] = newAdapter.values[k];
                                            newAdapter.values[j] = null;
                                            newAdapter.values[k] = null;
                                            newAdapter.values[j] = itemk;
                                            newAdapter.values[k] = item;
                                            Object obj = newAdapter.objects.get(j);
                                            Object objKey = newAdapter.objects.get(k);
                                            newAdapter.objects.set(k, obj);
                                            newAdapter.objects.set(j, objKey);

                                            HashMap<String, GridAdapter.state> statesReplace = new HashMap<>();

                                            statesReplace.put(Integer.toString(k), newAdapter.statesBase.get(Integer.toString(k)));
                                            statesReplace.put(Integer.toString(j), newAdapter.statesBase.get(Integer.toString(j)));
                                            newAdapter.statesBase.remove(Integer.toString(k));
                                            newAdapter.statesBase.remove(Integer.toString(j));
                                            newAdapter.statesBase.put(Integer.toString(j), statesReplace.get(Integer.toString(k)));
                                            newAdapter.statesBase.put(Integer.toString(k), statesReplace.get(Integer.toString(j)));

                                        }
                                    }
                                }
                            }
                            if (ascdecState[1].equals("dec")) {
                                for (int j = 0; j < newAdapter.getCount(); j++) {
                                    for (int k = j + 1; k < newAdapter.getCount(); k++) {
                                        if (newAdapter.values[j][newAdapter.findNumOfMethod(ascdecState[0])].compareToIgnoreCase(newAdapter.values[k][newAdapter.findNumOfMethod(ascdecState[0])]) < 0) {
                                            String item[] = newAdapter.values[j];
                                            String itemk[] = newAdapter.values[k];
                                            newAdapter.values[j] = null;
                                            newAdapter.values[k] = null;
                                            newAdapter.values[j] = itemk;
                                            newAdapter.values[k] = item;
                                            Object obj = newAdapter.objects.get(j);
                                            Object objKey = newAdapter.objects.get(k);
                                            newAdapter.objects.set(k, obj);
                                            newAdapter.objects.set(j, objKey);

                                            HashMap<String, GridAdapter.state> statesReplace = new HashMap<>();

                                            statesReplace.put(Integer.toString(k), newAdapter.statesBase.get(Integer.toString(k)));
                                            statesReplace.put(Integer.toString(j), newAdapter.statesBase.get(Integer.toString(j)));
                                            newAdapter.statesBase.remove(Integer.toString(k));
                                            newAdapter.statesBase.remove(Integer.toString(j));
                                            newAdapter.statesBase.put(Integer.toString(j), statesReplace.get(Integer.toString(k)));
                                            newAdapter.statesBase.put(Integer.toString(k), statesReplace.get(Integer.toString(j)));

                                        }
                                    }

                                }
                            }

                            tableLayout.removeView(table);
                            buttonsLayoutFix.removeAllViews();
                            newAdapter(newAdapter);
                        }
                    }
                }
        );
    }

    /**
     * Sends the current header cell widths, which a resize drag may have changed, to adapterBase
     * and rebuilds the rows; i is not read. It needs setAdapter to have run.
     */
    public void refresh(int i) {
        int[] widthSize = new int[headerTexts.length];
        for (int j = 0; j < headerTexts.length; j++) {
            widthSize[j] = headerCells[j].getLayoutParams().width;
        }

        adapterBase.setWidthSize(widthSize);
        tableLayout.removeView(table);
        buttonsLayoutFix.removeAllViews();
        newAdapter(adapterBase);
    }

    /**
     * Marks the row at rowPosition as DELETED in statesBase. No row is removed or rebuilt here.
     */
    public void deleteItem() {
        // The key uses the same index string the sorts swap, so the mark moves with its row in
        // later sorts.
        adapterBase.statesBase.put(Integer.toString(rowPosition), GridAdapter.state.DELETED);

    }

    /**
     * Rectangle with a bottom-to-top gradient of three colors and a stroke; every caller passes
     * three equal colors and a 1 px black stroke, giving a flat fill with a thin border.
     */
    private class HeaderDrawable extends GradientDrawable {
        public HeaderDrawable(int startColor, int midColor, int endColor, int strokeWidth, int stroke_color, float cornerDim) {
            super(Orientation.BOTTOM_TOP, new int[]{startColor, midColor, endColor});
            setStroke(strokeWidth, stroke_color);
            setShape(GradientDrawable.RECTANGLE);
            setCornerRadius(cornerDim);
        }

    }

    public enum state {
        NORMAL, DIRTY, NEW, CHANGED, DELETED
    }

}
