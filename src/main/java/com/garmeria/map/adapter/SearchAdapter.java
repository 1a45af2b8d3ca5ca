/*
 * Binds each ClsElastic.ClsResult from BaseRecyclerAdapter's item list into a two-line row, with
 * the title above the raw WKT text, and passes the result of a tapped row to raiseItemClick.
 */
package com.garmeria.map.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.ClsElastic;
import com.garmeria.map.R;

/**
 * The search hits: title and geometry; a tap shows the hit on the map.
 */
public class SearchAdapter extends BaseRecyclerAdapter<ClsElastic.ClsResult, SearchAdapter.SearchResultViewHolder> {

    public static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        TextView title, subtitle;

        SearchResultViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }

    @NonNull
    @Override
    public SearchResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SearchResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_map_search, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultViewHolder holder, int position) {
        // The item is final so that the click listener created below reports the result bound to
        // this row. The listener is replaced on every bind because a recycled holder would
        // otherwise still carry the previous row's listener.
        final ClsElastic.ClsResult item = getItem(position);
        holder.title.setText(item.getTitle());
        // The geometry is shown as its WKT string, with no formatting.
        holder.subtitle.setText(item.getWKT());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                raiseItemClick(item);
            }
        });
    }
}
