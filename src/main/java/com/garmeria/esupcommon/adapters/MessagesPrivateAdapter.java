/*
 * Adapter for private messages. On each bind it checks whether the signed-in user sent the item
 * and shows the up or down arrow to match. For a sent item it replaces the sender name with the
 * receiver's: the receiver's UUID is parsed from the scheduled message's address after the
 * private-messages topic prefix. The name is then taken from a cache, or fetched by a background
 * user search whose result is cached and applied only if the holder still shows a matching item.
 */
package com.garmeria.esupcommon.adapters;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.notifications.Message;
import com.garmeria.esupcommon.contracts.notifications.Notification;
import com.garmeria.esupcommon.fragments.MessagesFragment;
import com.garmeria.esupcommon.tasks.SearchUsersPagingTask;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.cookie.Cookie;

public class MessagesPrivateAdapter extends MessagesBaseAdapter {
    /**
     * GUID-to-User cache, filled only from search results and never cleared. It is read and
     * written on the UI thread.
     */
    private HashMap<UUID, User> users = new HashMap<>();

    class MessagesPrivateHolder extends MessagesBaseHolder {
        MessagesPrivateHolder(View view) {
            super(view);
        }
    }

    /**
     * Runs the user search off the UI thread. The callback is called on the UI thread both on
     * completion and on cancellation, so the caller hears back either way.
     */
    static class UserSearchTask extends AsyncTask<Void, Void, User> {
        Cookie cookie;
        UUID id;
        Callbacks callbacks;

        interface Callbacks {
            void onComplete(User user);
        }

        UserSearchTask(Cookie cookie, UUID id, Callbacks callbacks) {
            this.cookie = cookie;
            this.id = id;
            this.callbacks = callbacks;
        }

        @Override
        protected User doInBackground(Void... params) {
            return SearchUsersPagingTask.search(cookie, id);
        }

        @Override
        protected void onPostExecute(User user) {
            super.onPostExecute(user);
            if (callbacks != null)
                callbacks.onComplete(user);
        }

        @Override
        protected void onCancelled(User user) {
            super.onCancelled(user);
            if (callbacks != null)
                callbacks.onComplete(user);
        }
    }

    public MessagesPrivateAdapter(Cookie cookie, User user) {
        super(cookie, user);
    }

    @Override
    public MessagesPrivateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessagesPrivateHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_messages_message, parent, false));
    }

    @Override
    public void onBindViewHolder(final MessagesBaseHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        Notification notification = (Notification) notifications.get(position);
        // The signed-in user's GUID is compared with the notification's sender id; user must be
        // non-null.
        boolean isFromMe = user.getGUID().equals(notification.getUserId());

        holder.up.setVisibility(isFromMe ? View.VISIBLE : View.GONE);
        holder.down.setVisibility(isFromMe ? View.GONE : View.VISIBLE);

        if (isFromMe) {
            final UUID receiverId = getReceiverId(notification);
            // A sent item with no receiver in its address clears the sender name set by the base
            // class.
            if (receiverId == null)
                holder.user.setText("");
            else if (!users.containsKey(receiverId)) {
                // The raw UUID is shown until the lookup finishes. Binds of the same uncached id
                // before any result arrives each start their own search.
                holder.user.setText(String.valueOf(receiverId));

                new UserSearchTask(cookie, receiverId, new UserSearchTask.Callbacks() {
                    @Override
                    public void onComplete(User result) {
                        if (result != null) {
                            if (!users.containsKey(result.getGUID()))
                                users.put(result.getGUID(), result);

                            // The holder may have been recycled or unbound meanwhile (position
                            // -1). The current item is rechecked to still be a sent message to
                            // this receiver before its text is set.
                            int position = holder.getAdapterPosition();
                            if (position >= 0) {
                                Notification notification = (Notification) notifications.get(position);
                                if (user.getGUID().equals(notification.getUserId()) && result.getGUID().equals(getReceiverId(notification)))
                                    holder.user.setText(result.getFullName());
                            }
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
                holder.user.setText(users.get(receiverId).getFullName());
        }
    }

    private UUID getReceiverId(Notification notification) {
        if (notification != null) {
            Message message = notification.getScheduledMessage();
            if (message != null) {
                String address = message.getAddress();
                // For an address of the topic prefix followed by "<uuid>/more", the part after the
                // prefix splits on "/" and its first segment is parsed. That segment must be a
                // UUID string, otherwise UUID.fromString throws IllegalArgumentException.
                if (!TextUtils.isEmpty(address) && address.startsWith(MessagesFragment.getTopicMessagesPrivate())) {
                    String[] tokens = address.substring(MessagesFragment.getTopicMessagesPrivate().length()).split("/");
                    if (tokens.length > 0)
                        return UUID.fromString(tokens[0]);
                }
            }
        }
        return null;
    }
}
