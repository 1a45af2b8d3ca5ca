/*
 * Base RecyclerView adapter for lists of notifications; subclasses create the holders. The list
 * stays null until the first addItems or upsertItem, which lets isInitialized tell "never loaded"
 * apart from "loaded but empty". Binding fills the time as a Jalali date and time, the sender's
 * full name, and the value of the "message" entry in the notification's event data.
 */
package com.garmeria.esupcommon.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.notifications.HierarchicalData;
import com.garmeria.esupcommon.contracts.notifications.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;

public abstract class MessagesBaseAdapter<VH extends MessagesBaseAdapter.MessagesBaseHolder> extends RecyclerView.Adapter<VH> {
    /**
     * user and cookie are only stored here for subclasses to use.
     */
    User user;
    Cookie cookie;
    List<Notification> notifications;

    class MessagesBaseHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView user;
        TextView message;

        ImageView up;
        ImageView down;

        /**
         * The layout must have views with the ids time, user, message, up and down; a missing id
         * leaves its field null.
         */
        MessagesBaseHolder(View view) {
            super(view);
            time = view.findViewById(R.id.time);
            user = view.findViewById(R.id.user);
            message = view.findViewById(R.id.message);
            up = view.findViewById(R.id.up);
            down = view.findViewById(R.id.down);
        }
    }

    MessagesBaseAdapter(Cookie cookie, User user) {
        this.cookie = cookie;
        this.user = user;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.time.setText(Utils.getPersianDateTime(notifications.get(position).getCreationDateTime()));
        holder.user.setText(notifications.get(position).getUserFullName());
        holder.message.setText(getMessage(notifications.get(position)));
    }

    @Override
    public int getItemCount() {
        return notifications == null ? 0 : notifications.size();
    }

    public boolean isInitialized() {
        return notifications != null;
    }

    /**
     * A null result is ignored. An empty result still creates the list, so isInitialized turns
     * true. The whole list is redrawn.
     */
    public void addItems(List<Notification> result) {
        if (result != null) {
            if (notifications == null)
                notifications = new ArrayList<>();
            notifications.addAll(result);
            notifyDataSetChanged();
        }
    }

    public boolean upsertItem(Notification update) {
        if (notifications == null)
            notifications = new ArrayList<>();
        // Matching relies on Notification.equals. A match is replaced at the same index and false
        // is returned.
        if (notifications.contains(update)) {
            int index = notifications.indexOf(update);
            notifications.remove(index);
            notifications.add(index, update);
            notifyItemChanged(index);
            return false;
        }
        else {
            // New items go to the top. Returns true only when the new item has a scheduled message
            // with a notification id.
            notifications.add(0, update);
            notifyItemInserted(0);
            return update.getScheduledMessage() != null && update.getScheduledMessage().getNotificationId() != null;
        }
    }

    private String getMessage(Notification notification) {
        // The key is compared case-insensitively with the US locale, and the first match wins.
        // Null is returned when there is no such entry or no event data.
        if (notification != null && notification.getEventData() != null) {
            for (HierarchicalData data : notification.getEventData()) {
                // get the message text from EventData
                if (data.getKey().toLowerCase(Locale.US).equals("message"))
                    return data.getValue();
            }
        }
        return null;
    }
}
