/*
 * Shows a list of items as table rows in a RecyclerView, one cell per column, and reads each
 * cell's text by reflection through a "get" + column-name method on the item class. When no
 * columns are given, the constructor builds them from the setters the item class declares. Each
 * row is a horizontal LinearLayout whose cells are tagged with their column name, and the view
 * holder maps those tags back to views so binding can find each cell. Columns whose names start
 * with "Eum" or "CI_" become disabled spinners whose options load through EsupFactory callbacks,
 * and every other column becomes a TextView. A click on a row records its position for
 * highlighting, tells the listener and rebinds every row.
 */
package com.garmeria.esupcommon.views;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.adapters.CISpinnerAdapter;
import com.garmeria.esupcommon.adapters.EnumSpinnerAdapter;
import com.garmeria.esupcommon.contracts.CI;
import com.garmeria.esupcommon.contracts.Enum;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;

@SuppressWarnings("WeakerAccess")
public class DataGridAdapter<ItemType> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Sizes are in dp and are turned into pixels by Utils.dip2pix when cells are built.
     */
    private static final int CELL_DEFAULT_HEIGHT = 30; // DP
    /**
     * Package-private so that DataGridView sizes its header cells with the same default and the
     * header stays aligned with the rows.
     */
    static final int CELL_DEFAULT_WIDTH = 100; // DP
    static final int CELL_DEFAULT_TEXT_SIZE = 12; // DP

    private Context context;
    /**
     * Passed to EsupFactory each time spinner options are requested.
     */
    private Cookie cookie;
    private Class<ItemType> itemClass;
    private List<ItemType> items;
    private List<DataGridColumn> columns;
    /**
     * Read only when a text cell is created, so changing it affects rows built later, not views
     * that already exist.
     */
    private boolean wrapCellContents = false;
    private DataGridListener<ItemType> listener;
    /**
     * Adapter position of the last clicked row, which is drawn highlighted; -1 means no row is
     * highlighted.
     */
    private int lastClickPosition = -1;

    public DataGridAdapter(Context context, Cookie cookie, Class<ItemType> itemClass,
                           List<DataGridColumn> columns) {
        this.context = context;
        this.cookie = cookie;
        this.itemClass = itemClass;
        items = new ArrayList<>();

        this.columns = columns;
        if (this.columns == null) {
            this.columns = new ArrayList<>();
            // For example, a class declaring setName and setAge yields columns "Name" and "Age",
            // each using its name as the header and -1 for the default width; the order follows
            // getDeclaredMethods.
            List<String> fields = getFields(itemClass);
            for (String field : fields)
                this.columns.add(new DataGridColumn(field, field, -1));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view type argument is ignored, so every row is built with the same cells, in column
        // order.
        LinearLayout rowContainer = new LinearLayout(context);
        rowContainer.setGravity(Gravity.CENTER);

        for (DataGridColumn column : columns) {
            addField(rowContainer, column.getName(), column.getWidth());
        }

        // The holder is created after the cells are added so that its tag lookups find them.
        return new DataGridViewHolder<>(rowContainer, itemClass);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        final DataGridViewHolder<ItemType> holder = (DataGridViewHolder<ItemType>) viewHolder;
        // Holders are recycled, so the background is reset before the highlight check; otherwise a
        // highlight would stay on reused rows.
        holder.rowContainer.setBackgroundColor(Color.TRANSPARENT);
        if (position == lastClickPosition)
            holder.rowContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.md_indigo_a200));

        holder.rowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRowClick(holder);
            }
        });

        for (DataGridColumn column : columns) {
            try {
                String field = column.getName();
                // The index column shows the 1-based position, e.g. position 0 shows "1", rather
                // than a value from the item.
                if (field.equals(DataGridView.COLUMN_INDEX)) {
                    fillField(holder, position, field, String.valueOf(position + 1));
                    continue;
                }
                // Column "Name" calls getName() on the item, and a null result is shown as empty
                // text.
                Object value = itemClass.getMethod("get" + field).invoke(items.get(position));
                fillField(holder, position, field, (value == null) ? "" : value.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends to the current items; notifyDataSetChanged then rebinds all rows.
     */
    public void addItems(List<ItemType> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public void setColumns(List<DataGridColumn> columns) {
        // No-op: columns are fixed at construction.
    }

    /**
     * DataGridView reads this list to build the header cells in the same order as the row cells.
     */
    List<DataGridColumn> getColumns() {
        return columns;
    }

    public void setWrapCellContents(boolean wrapCellContents) {
        this.wrapCellContents = wrapCellContents;
    }

    public void setDataGridListener(DataGridListener<ItemType> listener) {
        this.listener = listener;
    }

    /**
     * getDeclaredMethods covers only methods declared on this class, not inherited ones, and the
     * length check skips a method named just "set".
     */
    private List<String> getFields(Class clazz) {
        List<String> result = new ArrayList<>();

        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods)
            if (method.getName().startsWith("set") && method.getName().length() > 3)
                result.add(method.getName().substring(3));

        return result;
    }

    /**
     * A width of -1 selects CELL_DEFAULT_WIDTH; e.g. width 150 gives dip2pix(150) pixels, and the
     * height is always the default cell height.
     */
    private void addField(LinearLayout rowContainer, String field, int width) {
        LinearLayout cellHolder = new LinearLayout(context);
        LinearLayout.LayoutParams cellParams =
                new LinearLayout.LayoutParams(Utils.dip2pix(context,
                        width > -1 ? width : CELL_DEFAULT_WIDTH),
                        Utils.dip2pix(context, CELL_DEFAULT_HEIGHT));
        cellHolder.setLayoutParams(cellParams);
        cellHolder.setGravity(Gravity.CENTER);

        View cell;
        // Uses the same prefix tests as fillField, so each cell has the view type that fillField
        // casts it to.
        if (field.startsWith("Eum") || field.startsWith("CI_")) {
            cell = createSpinnerField();
            cellHolder.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            cell = createTextField();
        }

        // The tag is the column name, which DataGridViewHolder uses to find this cell.
        cell.setTag(field);
        cellHolder.addView(cell);
        rowContainer.addView(cellHolder);
    }

    private Spinner createSpinnerField() {
        Spinner spinner = new Spinner(context);
        spinner.setGravity(Gravity.END | Gravity.TOP);
        // Disabled, so the spinner only shows the stored value and cannot be changed from the
        // grid.
        spinner.setEnabled(false);
        return spinner;
    }

    private TextView createTextField() {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // Without wrapping, text is held to a single line.
        if (!wrapCellContents) {
            textView.setSingleLine(true);
            textView.setMaxLines(1);
        }
        return textView;
    }

    private void fillField(final DataGridViewHolder holder, final int position,
                           final String field, final String value) {

        // Options load through a callback. The cell value is the getter's text parsed as a byte
        // and matched against Enum ids. The last match is selected, and with no match (or no
        // value) the selection stays unchanged.
        if (field.startsWith("Eum")) {
            EsupFactory.getEnum(context, cookie, field, new EsupFactory.GetEnumCallback() {
                @Override
                public void onResult(Enum[] result) {
                    if (result != null) {
                        // The spinner is found by column name in the holder's map, whose keys come
                        // from the item class's setter names.
                        final Spinner spinner = (Spinner) holder.cells.get(field);

                        // The adapter is subclassed only to give the shown item view the same text
                        // size as the other cells.
                        spinner.setAdapter(new EnumSpinnerAdapter(context, result) {
                            @NonNull
                            @Override
                            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                setTextSize((TextView) view);
                                return view;
                            }
                        });

                        for (int i = 0; i < result.length; i++) {
                            if (!value.isEmpty() && Byte.parseByte(value) == ((Enum) spinner.getItemAtPosition(i)).getId()) {
                                spinner.setSelection(i);
                            }
                        }
                    }
                }
            });
        } else if (field.startsWith("CI_")) {
            // Same flow as the Eum branch, but the value is parsed as an int and compared with CI
            // ids; the last match is selected.
            EsupFactory.getCI(context, cookie, field, new EsupFactory.GetCICallback() {
                @Override
                public void onResult(CI[] result) {
                    if (result != null) {
                        final Spinner spinner = (Spinner) holder.cells.get(field);

                        spinner.setAdapter(new CISpinnerAdapter(context, result) {
                            @NonNull
                            @Override
                            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                setTextSize((TextView) view);
                                return view;
                            }
                        });

                        for (int i = 0; i < result.length; i++) {
                            if (!value.isEmpty() && Integer.parseInt(value) == ((CI) spinner.getItemAtPosition(i)).getId()) {
                                spinner.setSelection(i);
                            }
                        }
                    }
                }
            });
        } else {
            // Null when no cell carries this column name as its tag or the name is not a key
            // derived from a setter, which is then logged.
            TextView textView = (TextView) holder.cells.get(field);
            if (textView != null) {
                textView.setText(value);
                setTextSize(textView);
                // A tap on the text does the same as a tap on the row.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRowClick(holder);
                    }
                });
            } else {
                Log.w("DataGridAdapter", "Bad Field : " + field);
            }
        }
    }

    /**
     * Position is read from the holder at click time, so it reflects any changes since binding;
     * the range check skips -1 and positions past the list.
     */
    private void onRowClick(DataGridViewHolder holder) {
        lastClickPosition = holder.getAdapterPosition();
        if (listener != null) {
            int position = holder.getAdapterPosition();
            if (position >= 0 && items.size() > position)
                listener.onItemClick(items.get(position));
        }
        // Rebinding every row clears the old highlight and draws the new one, even when no
        // listener is set.
        notifyDataSetChanged();
    }

    /**
     * Caches the row's cells by column name; values are null for names with no tagged view in the
     * row.
     */
    static class DataGridViewHolder<ItemType> extends RecyclerView.ViewHolder {
        LinearLayout rowContainer;
        HashMap<String, View> cells = new HashMap<>();

        DataGridViewHolder(View itemView, Class<ItemType> itemClass) {
            super(itemView);
            rowContainer = (LinearLayout) itemView;
            // The index column has no setter, so it is added to the map separately.
            cells.put(DataGridView.COLUMN_INDEX, itemView.findViewWithTag(DataGridView.COLUMN_INDEX));
            Method[] methods = itemClass.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().startsWith("set")) {
                    cells.put(method.getName().substring(3), itemView.findViewWithTag(method.getName().substring(3)));
                }
            }
        }
    }

    private void setTextSize(TextView textView) {
        // The dp size is turned into pixels and applied in pixel units, so text size follows
        // screen density like the cell sizes.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dip2pix(textView.getContext(), CELL_DEFAULT_TEXT_SIZE));
    }

    /**
     * Receives the item of the clicked row.
     */
    public interface DataGridListener<ItemType> {
        void onItemClick(ItemType item);
    }
}
