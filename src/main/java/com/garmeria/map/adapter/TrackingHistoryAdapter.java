/*
 * Shows one user's tracked points, each row holding the formatted creation time and the
 * coordinates, in single-select mode so that a tap replaces the selection. A tap first updates the
 * selection through the base class. Then, when the listener is this class's Listener, it also
 * reports the tapped point.
 */
package com.garmeria.map.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.TrackingLocation;

import java.util.Locale;

/**
 * The points of a user's history: time and position; a tap selects the point and reports it.
 */
public class TrackingHistoryAdapter extends TrackingBaseAdapter<TrackingLocation, TrackingHistoryAdapter.TrackingHistoryViewHolder> {

    public interface Listener extends TrackingBaseAdapter.Listener<TrackingLocation> {
        void onItemClick(TrackingLocation item);
    }

    public static class TrackingHistoryViewHolder extends RowViewHolder {
        TrackingHistoryViewHolder(View view) {
            super(view);
        }
    }

    public TrackingHistoryAdapter() {
        singleSelection = true;
    }

    public void setListener(Listener listener) {
        super.setListener(listener);
    }

    @NonNull
    @Override
    public TrackingHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrackingHistoryViewHolder(inflateRow(parent));
    }

    @Override
    protected void bind(TrackingHistoryViewHolder holder, TrackingLocation item, boolean selected) {
        // A point with no creation time gets an empty title.
        holder.title.setText(item.getCreationDateTime() == null ? "" : Utils.getPersianDateTime(item.getCreationDateTime()));
        // Longitude comes before latitude, with six decimals each; Locale.US keeps a dot as the
        // decimal mark, so 51.4 and 35.7 show as "51.400000  35.700000".
        holder.subtitle.setText(String.format(Locale.US, "%.6f  %.6f", item.getLng(), item.getLat()));
    }

    @Override
    protected void onItemClick(TrackingLocation item) {
        super.onItemClick(item);
        if (listener instanceof Listener)
            ((Listener) listener).onItemClick(item);
    }
}
