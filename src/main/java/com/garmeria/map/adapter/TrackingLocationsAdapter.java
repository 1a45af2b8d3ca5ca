/*
 * Shows each tracked user's latest location in single-select mode, with a status icon coloured by
 * the age of the location and a history button. The button calls onHistoryClicked only when the
 * listener is this class's Listener, and it does not change the selection.
 */
package com.garmeria.map.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.map.fragment.TrackingFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * The last locations of the tracked users, one selectable. A row shows the user, the job place,
 * the time and a colour for its age (green live, blue today, orange this week, red older), and a
 * button for the user's history.
 */
public class TrackingLocationsAdapter extends TrackingBaseAdapter<TrackingLocation, TrackingLocationsAdapter.TrackingLocationViewHolder> {

    public interface Listener extends TrackingBaseAdapter.Listener<TrackingLocation> {
        void onHistoryClicked(TrackingLocation item);
    }

    public static class TrackingLocationViewHolder extends RowViewHolder {
        TrackingLocationViewHolder(View view) {
            super(view);
        }
    }

    public TrackingLocationsAdapter() {
        singleSelection = true;
    }

    public void setListener(Listener listener) {
        super.setListener(listener);
    }

    @NonNull
    @Override
    public TrackingLocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrackingLocationViewHolder(inflateRow(parent));
    }

    @Override
    protected void bind(TrackingLocationViewHolder holder, final TrackingLocation item, boolean selected) {
        holder.title.setText(item.getUserFullNameLastFirst());
        holder.subtitle.setText(item.getJobLocationName() + "  " + item.getPersianDateTime());

        // Age is measured against local midnight of today, recomputed on every bind, not against
        // the current time.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Date created = item.getCreationDateTime();
        // The first matching case wins: live, then created after midnight, then created less than
        // seven days' worth of milliseconds before midnight, else the last colour, which also
        // covers a missing time. Example: a location that is not live and was created yesterday at
        // 15:00 fails the second test and passes the third.
        String color = item.getIsLive() ? "#ff4caf50" : created != null && created.after(today.getTime()) ? "#ff2196f3" :
                created != null && created.getTime() > today.getTimeInMillis() - 7 * 86400000L ? "#ffff9800" : "#fff44336";
        holder.status.setVisibility(View.VISIBLE);
        // TrackingFragment.getIcon builds the icon drawable from the chosen colour string.
        holder.status.setImageDrawable(TrackingFragment.getIcon(holder.itemView.getContext(), color));

        holder.history.setVisibility(View.VISIBLE);
        holder.history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener instanceof Listener)
                    ((Listener) listener).onHistoryClicked(item);
            }
        });
    }
}
