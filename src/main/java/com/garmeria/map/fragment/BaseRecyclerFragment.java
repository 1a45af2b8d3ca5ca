package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.adapter.BaseRecyclerAdapter;

/**
 * A list loaded from the server in pages of 20. Subclasses start their page task in loadNextPage
 * when no task is running, and hand each page to OnPageLoaded.
 */
public class BaseRecyclerFragment<T, H extends RecyclerView.ViewHolder> extends BaseFragment {

    public static final int PAGE_SIZE = 20;

    public interface Listener<T> {
        void onClose();

        void onItemClick(T item);
    }

    protected BaseRecyclerAdapter<T, H> adapter;
    protected AsyncTask task;
    protected int page;
    protected boolean endOfList;
    protected ProgressBar progress;
    protected TextView total, count;

    protected void setAdapter(BaseRecyclerAdapter<T, H> adapter) {
        this.adapter = adapter;
        adapter.setListener(new BaseRecyclerAdapter.Listener<T>() {
            @Override
            public void onItemClick(T item) {
                OnItemClick(item);
            }

            @Override
            public void onItemDelete(T item) {
                OnItemDelete(item);
            }
        });
    }

    protected void OnItemClick(T item) {
    }

    protected void OnItemDelete(T item) {
    }

    /**
     * Starts again from the first page. Does nothing while the fragment has no view.
     */
    public void load() {
        if (adapter == null || getView() == null)
            return;
        adapter.clearItems();
        page = 0;
        endOfList = false;
        total.setText("0");
        count.setText("0");
        loadNextPage();
    }

    protected void loadNextPage() {
        if (progress != null)
            progress.setVisibility(View.VISIBLE);
    }

    /**
     * A page shorter than 20 ends the list. The total shown is the server's when it gives one
     * (total >= 0), otherwise the number of items loaded.
     */
    protected void OnPageLoaded(T[] items, int total) {
        task = null;
        page++;
        if (progress != null)
            progress.setVisibility(View.GONE);
        if (items != null) {
            adapter.addItems(items);
            if (items.length < PAGE_SIZE)
                endOfList = true;
        }
        if (this.total != null)
            this.total.setText(String.valueOf(total >= 0 ? total : adapter.getItemCount()));
        if (count != null)
            count.setText(String.valueOf(adapter.getItemCount()));
    }
}
