/*
 * A search panel that sends the typed text to an elastic search task and shows the results in a
 * paged RecyclerView. The base class holds the paging state, the running task and the result views
 * that this class binds and reads. A search starts from the keyboard action or the send button.
 * Scrolling to the end of the list fetches the next page, and loadNextPage builds each request
 * from the current page number. A result click is passed on to the SearchListener.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.ClsElastic;
import com.garmeria.esupcommon.contracts.ClsElasticRequest;
import com.garmeria.map.R;
import com.garmeria.map.adapter.SearchAdapter;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.ESearchTask;

/**
 * The adapter is set at the start of onCreateView, before the recycler is built, because the
 * recycler uses the inherited adapter field.
 */
public class SearchFragment extends BaseRecyclerFragment<ClsElastic.ClsResult, SearchAdapter.SearchResultViewHolder> {

    interface SearchListener extends BaseRecyclerFragment.Listener<ClsElastic.ClsResult> {

    }

    //Search listener
    protected SearchListener searchListener;

    //Views
    protected EditText query;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //Create adapter
        setAdapter(new SearchAdapter());

        //Setup layout
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_map_search, container, false);
        //Close listener
        layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchListener != null) {
                    searchListener.onClose();
                }
            }
        });
        //Get views
        query = layout.findViewById(R.id.query);
        //Query listener
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling still runs after the search starts.
                load();
                return false;
            }
        });
        //Search click listener
        layout.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load();
            }
        });
        progress = layout.findViewById(R.id.progress);
        //Init recycler
        RecyclerView recycler = layout.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView v, int dx, int dy) {
                // Upward scrolls never load more.
                if (dy < 0) {
                    return;
                }
                //Get layout manager
                LinearLayoutManager lm = (LinearLayoutManager) v.getLayoutManager();
                // Triggers when the last item is visible, e.g. 5 visible children starting at
                // position 15 in a list of 20 items gives 20 >= 20, unless the base class has
                // marked the end of the list.
                if (lm.getChildCount() + lm.findFirstVisibleItemPosition() >= lm.getItemCount() && !endOfList) {
                    loadNextPage();
                }
            }
        });
        total = layout.findViewById(R.id.total);
        // The counters start at zero until the first page reports its results.
        total.setText("0");
        count = layout.findViewById(R.id.count);
        count.setText("0");

        return layout;
    }

    @Override
    protected void OnItemClick(ClsElastic.ClsResult item) {
        super.OnItemClick(item);
        if (searchListener != null) {
            searchListener.onItemClick(item);
        }
    }

    @Override
    protected void OnItemDelete(ClsElastic.ClsResult item) {
        super.OnItemDelete(item);
    }

    @Override
    protected void loadNextPage() {
        super.loadNextPage();
        // A page is requested only when no task is already running, so fast repeated scrolling
        // does not send overlapping requests.
        if (task == null) {
            ClsElasticRequest request = new ClsElasticRequest();
            request.setSearchText(query.getText().toString());
            request.setSize(PAGE_SIZE);
            // The offset skips the pages already loaded, e.g. a page size of 20 on page 2 starts
            // at result 40.
            request.setFrom(PAGE_SIZE * page);
            //Get list
            task = new ESearchTask(cookie, user, permissions, request, new BaseAsyncTask.Callbacks<ClsElastic.ClsResult[]>() {
                @Override
                public void onComplete(ClsElastic.ClsResult[] result, int totalResult) {
                    // The results and the server's total go to the base class, which adds them to
                    // the list and updates the paging state.
                    OnPageLoaded(result, totalResult);
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }
}
