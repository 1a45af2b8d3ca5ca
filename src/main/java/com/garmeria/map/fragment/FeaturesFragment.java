/*
 * Shows the features of one map layer as a paged grid, where the layer node and WKT strings come
 * in through the arguments bundle. onCreateView starts loadHeader, whose callback builds the grid
 * columns, replaces the adapter and calls load. load clears the rows and requests page 0; each
 * time the grid reports the end of the list, another page is requested. Only one page request runs
 * at a time, tracked in getExtendedPropTask, while page and endOfList carry the paging state
 * between callbacks. A tap on a row is passed to featuresListener.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.esupcommon.views.DataGridAdapter;
import com.garmeria.esupcommon.views.DataGridColumn;
import com.garmeria.esupcommon.views.DataGridView;
import com.garmeria.map.R;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.clsF;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.GetExtendedPropTask;
import com.garmeria.map.task.GetLayerExtendFieldHeaderTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeaturesFragment extends BaseFragment {
    public static final String ARG_NODE = "arg.node";
    public static final String ARG_WKT_ARRAY = "arg.wkt.array";

    /**
     * Index of the next page to request; it is passed to the task when the task is built.
     */
    protected int page = 0;
    /**
     * Set once a page comes back shorter than the page size; after that, end-of-list events are
     * ignored until load resets it.
     */
    protected boolean endOfList = false;

    protected ProgressBar progressBar;
    protected TextView total;
    protected TextView count;
    protected TextView layer;
    protected DataGridView grid;
    protected DataGridAdapter<clsF> adapter;

    protected MapLayerNode node;
    protected String[] wktList;

    public void setFeaturesListener(FeaturesListener featuresListener) {
        this.featuresListener = featuresListener;
    }

    protected FeaturesListener featuresListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        node = new Gson().fromJson(getArguments().getString(ARG_NODE), MapLayerNode.class);
        wktList = getArguments().getStringArray(ARG_WKT_ARRAY);
        // Placeholder adapter with no column list, so the grid has an adapter before the header
        // arrives; loadHeader replaces it.
        adapter = new DataGridAdapter<>(getContext(), cookie, clsF.class, null);
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_map_features, container, false);
        progressBar = view.findViewById(R.id.progress);

        grid = view.findViewById(R.id.grid);
        grid.setDataGridViewListener(new DataGridView.DataGridViewListener() {
            @Override
            public void onEndOfList() {
                if (!endOfList)
                    loadNextPage();
            }
        });
        grid.setAdapter(adapter);

        total = view.findViewById(R.id.total);
        total.setText("0");

        count = view.findViewById(R.id.count);
        count.setText("0");

        String textLayer = node.getLayer().getID() + " " + node.getTitle().trim();
        layer = view.findViewById(R.id.layer);
        layer.setText(textLayer);

        loadHeader();

        return view;
    }

    protected void loadHeader() {
        // The callback runs only after the task finishes, so the first page is loaded after the
        // columns exist, never before.
        GetLayerExtendFieldHeaderTask task = new GetLayerExtendFieldHeaderTask(cookie, user, permissions, node, new BaseAsyncTask.Callbacks<LayerExtendFieldHeader[]>() {
            @Override
            public void onComplete(LayerExtendFieldHeader[] model, int totalResult) {
                List<DataGridColumn> columns = null;
                // A null header leaves columns null, which gives the same column setup as the
                // placeholder adapter.
                if (model != null) {
                    columns = new ArrayList<>();
                    // Headers are walked from last to first, and the row-number column is appended
                    // after them.
                    for (int i = model.length - 1; i >= 0; i--) {
                        String name = model[i].getFeildName();
                        // A field name such as "FFArea" becomes "Area" here, and the column is
                        // added only if clsF declares a field named "Area"; headers with no
                        // matching field are dropped.
                        if (name.startsWith("FF"))
                            name = name.substring(2);
                        for (Field field : clsF.class.getDeclaredFields()) {
                            if (field.getName().equals(name)) {
                                columns.add(new DataGridColumn(name, model[i].getFeildHeader(), -1));
                            }
                        }
                    }
                    columns.add(new DataGridColumn("index", "ردیف", -1));
                }

                // A null context means the fragment is no longer attached, so its views are not
                // touched.
                if (getContext() != null) {
                    // A new adapter starts empty, so any rows in the old adapter are dropped; load
                    // then resets the counters and fetches page 0.
                    adapter = new DataGridAdapter<>(getContext(), cookie, clsF.class, columns);
                    adapter.setDataGridListener(new DataGridAdapter.DataGridListener<clsF>() {
                        @Override
                        public void onItemClick(clsF item) {
                            if (featuresListener != null)
                                featuresListener.onFeatureShow(item);
                        }
                    });
                    grid.setAdapter(adapter);
                    load();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected GetExtendedPropTask getExtendedPropTask;

    /**
     * The progress bar is shown on every call, but a new request starts only when none is running.
     */
    protected void loadNextPage() {
        progressBar.setVisibility(View.VISIBLE);
        if (getExtendedPropTask == null) {
            getExtendedPropTask = new GetExtendedPropTask(cookie, user, permissions, node, wktList, page, new BaseAsyncTask.Callbacks<clsF[]>() {
                @Override
                public void onComplete(clsF[] result, int totalResult) {
                    if (getContext() != null) {
                        // The page number advances only with a result, so a failed page is asked
                        // for again at the next end of the list.
                        if (result != null) {
                            page++;
                            if (result.length > 0) {
                                adapter.addItems(Arrays.asList(result));
                                // The total count is read from the first row of each returned
                                // page.
                                total.setText(String.valueOf(result[0].getTotalRow()));
                                count.setText(String.valueOf(adapter.getItemCount()));
                            }

                            // With a page size of 20, a page of 7 rows ends the list, and so does
                            // an empty page. A full page of 20 leaves paging open, so one more
                            // request is made, which may come back empty.
                            if (result.length < GetExtendedPropTask.pageSize)
                                endOfList = true;
                        }

                        // Clearing the field lets the next end-of-list event start a new request.
                        getExtendedPropTask = null;
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            getExtendedPropTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Resets the paging state and counters before requesting the first page again.
     */
    protected void load() {
        adapter.clearItems();
        page = 0;
        endOfList = false;
        total.setText("0");
        count.setText("0");
        loadNextPage();
    }

    interface FeaturesListener {
        // events
        void onFeatureShow(clsF feature);
    }
}
