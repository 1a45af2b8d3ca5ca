/*
 * Draws a horizontally scrollable table: a header row of column titles above a vertical
 * RecyclerView whose rows come from DataGridAdapter. Header cells are built from the adapter's
 * columns with the same width rule and text size as the row cells, so headers line up with their
 * columns. A scroll listener reports when the last row comes into view, for loading more data.
 * Setting an adapter rebuilds the header and then jumps the view to its right edge.
 */
package com.garmeria.esupcommon.views;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.Utils;

@SuppressWarnings("WeakerAccess")
public class DataGridView extends HorizontalScrollView {
    /**
     * Column name for the 1-based row-number column, which the adapter fills from the position.
     */
    public static final String COLUMN_INDEX = "index";

    protected RecyclerView recyclerView;
    protected LinearLayout header;
    protected DataGridViewListener listener;

    public DataGridView(Context context) {
        this(context, null);
    }

    public DataGridView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DataGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // Wrap-content width lets the container grow to the sum of the column widths, which is
        // what the horizontal scroll moves across.
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(container);

        header = new LinearLayout(context);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setBackgroundColor(ContextCompat.getColor(context, R.color.md_indigo_400));
        container.addView(header);

        recyclerView = new RecyclerView(context);
        // Zero height with weight 1 makes the list fill the height left below the header.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        lp.weight = 1;
        recyclerView.setLayoutParams(lp);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                llm.getOrientation()));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls are ignored; a dy of 0 still runs the check.
                if (dy >= 0) {
                    LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int totalItemCount = llm.getItemCount();
                    int firstVisibleItem = llm.findFirstVisibleItemPosition();
                    int visibleItemCount = llm.getChildCount();

                    // E.g. 20 items, first visible 12 and 8 child views gives 20 >= 20, so the end
                    // is reported; this can fire again on each further scroll while the end stays
                    // in view.
                    boolean endReached = (firstVisibleItem + visibleItemCount) >= totalItemCount;
                    if (endReached && listener != null)
                        listener.onEndOfList();
                }
            }
        });

        container.addView(recyclerView);
    }

    public void setDataGridViewListener(DataGridViewListener listener) {
        this.listener = listener;
    }

    public void setAdapter(DataGridAdapter adapter) {
        recyclerView.setAdapter(adapter);
        // The header is rebuilt from the new adapter's columns so titles match the row cells.
        setHeader(adapter);
        requestLayout();

        // After the layout pass, so the new widths count. Smooth scrolling is turned off so the
        // jump to the right edge happens at once, then turned back on.
        post(new Runnable() {
            @Override
            public void run() {
                setSmoothScrollingEnabled(false);
                fullScroll(View.FOCUS_RIGHT);
                setSmoothScrollingEnabled(true);
            }
        });
    }

    private void setHeader(DataGridAdapter adapter) {
        header.removeAllViews();
        // A null adapter leaves the header empty.
        if (adapter != null) {
            // The adapter is used as a raw type, so each column comes back as Object and is cast.
            for (Object column : adapter.getColumns())
                header.addView(createHeaderCell((DataGridColumn) column));
        }
    }

    private LinearLayout createHeaderCell(DataGridColumn column) {
        TextView textView = new TextView(getContext());
        textView.setText(column.getHeader());
        textView.setMaxLines(1);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dip2pix(getContext(),
                DataGridAdapter.CELL_DEFAULT_TEXT_SIZE));
        LinearLayout cellHolder = new LinearLayout(getContext());
        // Same width rule as the adapter's cells: -1 selects the default width, so header and row
        // cells line up.
        LinearLayout.LayoutParams cellParams =
                new LinearLayout.LayoutParams(Utils.dip2pix(getContext(),
                        column.getWidth() > -1 ? column.getWidth() : DataGridAdapter.CELL_DEFAULT_WIDTH),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // 4 dp of padding on every side, converted to pixels.
        cellHolder.setPadding(Utils.dip2pix(getContext(), 4),
                Utils.dip2pix(getContext(), 4),
                Utils.dip2pix(getContext(), 4),
                Utils.dip2pix(getContext(), 4));
        cellHolder.setLayoutParams(cellParams);
        cellHolder.setGravity(Gravity.CENTER);
        cellHolder.addView(textView);
        return cellHolder;
    }

    /**
     * Told when scrolling reaches the last row.
     */
    public interface DataGridViewListener {
        void onEndOfList();
    }
}
