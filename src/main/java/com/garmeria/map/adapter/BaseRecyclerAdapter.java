/*
 * Keeps items in one list that grows by whole arrays and is emptied by clearItems, with a full
 * notifyDataSetChanged after each change. Subclasses bind the views and call raiseItemClick or
 * raiseItemDelete. These forward to the single listener, or do nothing when none is set.
 */
package com.garmeria.map.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A paged list's adapter: pages are appended, and item clicks and deletes go to one listener.
 */
public abstract class BaseRecyclerAdapter<T, H extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<H> {

    public interface Listener<T> {
        void onItemClick(T item);

        void onItemDelete(T item);
    }

    protected List<T> items = new ArrayList<>();
    protected Listener<T> listener;

    public void setListener(Listener<T> listener) {
        this.listener = listener;
    }

    /**
     * A null array throws, while an empty one still triggers a refresh.
     */
    public void addItems(T[] newItems) {
        items.addAll(Arrays.asList(newItems));
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Throws for any position outside 0 to size minus 1.
     */
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected void raiseItemClick(T item) {
        if (listener != null)
            listener.onItemClick(item);
    }

    protected void raiseItemDelete(T item) {
        if (listener != null)
            listener.onItemDelete(item);
    }
}
