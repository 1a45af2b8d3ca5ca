/*
 * Keeps a copied item list and a selection list. Rows are bound by highlighting selected items and
 * leaving the rest of the row to the subclass's bind. A tap on a row or on its checkbox goes to
 * onItemClick, which edits selectedItems and then calls onSelectionChanged to rebind every row and
 * send the listener fresh copies of both lists. setItems replaces both lists without telling the
 * listener; only taps, selectAll and deselectAll reach it.
 */
package com.garmeria.map.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.map.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracking items with a selection (several items, or one when singleSelection). Each
 * change of the selection by the user is reported with the items and the selected items.
 */
public abstract class TrackingBaseAdapter<T, H extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<H> {

    /**
     * Receives copies, so changing these lists does not touch the adapter's state.
     */
    public interface Listener<T> {
        void onSelectionChanged(List<T> items, List<T> selectedItems);
    }

    /**
     * The views of the row layout shared by the tracking lists.
     */
    public static class RowViewHolder extends RecyclerView.ViewHolder {
        CheckBox check;
        ImageView status, history;
        TextView title, subtitle;

        RowViewHolder(View view) {
            super(view);
            check = view.findViewById(R.id.check);
            status = view.findViewById(R.id.status);
            history = view.findViewById(R.id.history);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }

    /**
     * Membership in selectedItems is tested with List.contains, so a selected entry marks a row
     * only when equals matches it to that row's item.
     */
    protected List<T> items = new ArrayList<>();
    protected List<T> selectedItems = new ArrayList<>();
    protected Listener<T> listener;
    /**
     * When true, a tap replaces the whole selection and the checkbox is hidden; subclasses set
     * this in their constructor.
     */
    protected boolean singleSelection;

    public void setListener(Listener<T> listener) {
        this.listener = listener;
    }

    /**
     * Both lists are copied (either may be null or immutable).
     */
    public void setItems(List<T> items, List<T> selectedItems) {
        this.items = items == null ? new ArrayList<T>() : new ArrayList<>(items);
        this.selectedItems = selectedItems == null ? new ArrayList<T>() : new ArrayList<>(selectedItems);
        notifyDataSetChanged();
    }

    public void selectAll() {
        selectedItems = new ArrayList<>(items);
        onSelectionChanged();
    }

    public void deselectAll() {
        selectedItems = new ArrayList<>();
        onSelectionChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected static View inflateRow(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.row_map_tracking, parent, false);
    }

    protected abstract void bind(H holder, T item, boolean selected);

    @Override
    public void onBindViewHolder(@NonNull H holder, int position) {
        final T item = items.get(position);
        boolean selected = selectedItems.contains(item);
        holder.itemView.setBackgroundColor(selected ? Color.parseColor("#ffbbdefb") : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item);
            }
        });
        // Only rows built from RowViewHolder that have a check view get the checkbox. A tap on it
        // also goes through onItemClick, and the rebind that follows sets its checked state from
        // the selection.
        if (holder instanceof RowViewHolder && ((RowViewHolder) holder).check != null) {
            CheckBox check = ((RowViewHolder) holder).check;
            check.setVisibility(singleSelection ? View.GONE : View.VISIBLE);
            check.setChecked(selected);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(item);
                }
            });
        }
        bind(holder, item, selected);
    }

    /**
     * Example with items a, b and c, and a selected: in multi-select, a tap on b gives [a, b] and
     * a following tap on a gives [b]. In single-select, a tap on b gives [b], and tapping b again
     * keeps [b].
     */
    protected void onItemClick(T item) {
        if (singleSelection) {
            selectedItems = new ArrayList<>();
            selectedItems.add(item);
        } else if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
        }
        onSelectionChanged();
    }

    /**
     * notifyDataSetChanged comes first so that every row's highlight and checkbox follow the new
     * selection, including a row deselected in single-select mode.
     */
    protected void onSelectionChanged() {
        notifyDataSetChanged();
        if (listener != null)
            listener.onSelectionChanged(new ArrayList<>(items), new ArrayList<>(selectedItems));
    }
}
