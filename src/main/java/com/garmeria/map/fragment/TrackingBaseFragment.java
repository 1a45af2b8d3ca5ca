/*
 * Shows a list of items in a RecyclerView whose selection is driven by a TrackingBaseAdapter, and
 * reports selection changes to an optional Listener. Subclasses must assign adapter before
 * onViewCreated runs, because that method wires the adapter's callback and attaches it to the
 * R.id.recycler view. refresh stores the lists and pushes them to the adapter, and onResume pushes
 * them again.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.adapter.TrackingBaseAdapter;

import java.util.List;

public class TrackingBaseFragment<T, H extends RecyclerView.ViewHolder> extends BaseFragment {

    public interface Listener<T> {

        void onSelectionChanged(List<T> selectedItems);
    }

    protected TrackingBaseAdapter<T, H> adapter;
    protected ImageButton selection;

    protected List<T> items;
    protected List<T> itemsSelected;

    protected Listener<T> listener;

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);

        adapter.setListener(new TrackingBaseAdapter.Listener<T>() {

            @Override
            public void onSelectionChanged(List<T> items, List<T> selectedItems) {

                // Routed through an overridable method so subclasses can react before the external
                // listener is notified.
                onRecyclerSelectionChanged(selectedItems);
            }
        });

        RecyclerView recyclerView = v.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        selection = v.findViewById(R.id.selection);
        // The toggle button is optional in the layout, so a layout without R.id.selection still
        // works.
        if (selection != null)
            selection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Compares only the sizes of the lists last passed to refresh: with 5 items
                    // and 5 selected it deselects all, and if either list is null it selects all.
                    boolean allItemsAreSelected = items != null && itemsSelected != null && items.size() == itemsSelected.size();
                    if (allItemsAreSelected)
                        adapter.deselectAll();
                    else
                        adapter.selectAll();
                }
            });
    }

    protected void onRecyclerSelectionChanged(List<T> selectedItems) {

        if (listener != null)
            listener.onSelectionChanged(selectedItems);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Before any refresh call both fields are null, so the adapter receives nulls here.
        refresh(items, itemsSelected);
    }

    public void setListener(Listener<T> listener) {

        this.listener = listener;
    }

    public void refresh(List<T> items, List<T> itemsSelected) {

        this.items = items;
        this.itemsSelected = itemsSelected;
        this.adapter.setItems(items, itemsSelected);
    }
}
