/*
 * Lists domain code strings as single-line rows, with the code as the title and the subtitle
 * hidden. Because singleSelection stays false, several codes can be checked at once, and a code
 * counts as selected when a selected string equals it.
 */
package com.garmeria.map.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

/**
 * The domain codes of the tracked locations, several selectable.
 */
public class TrackingDomainsAdapter extends TrackingBaseAdapter<String, TrackingDomainsAdapter.DomainViewHolder> {

    public static class DomainViewHolder extends RowViewHolder {
        DomainViewHolder(View view) {
            super(view);
        }
    }

    @NonNull
    @Override
    public DomainViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DomainViewHolder(inflateRow(parent));
    }

    @Override
    protected void bind(DomainViewHolder holder, String item, boolean selected) {
        holder.title.setText(item);
        holder.subtitle.setVisibility(View.GONE);
    }
}
