/*
 * Autocomplete adapter whose rows come from a server user search rather than from ArrayAdapter's
 * own storage. Typed text goes to CustomFilter, which searches usernames, first names and last
 * names on a worker thread. The found list replaces users on the UI thread, and getCount, getItem
 * and getView all read that list. Each row is a right-aligned TextView showing the user's full
 * name.
 */
package com.garmeria.esupcommon.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.UserModel;
import com.garmeria.esupcommon.tasks.SearchUsersPagingTask;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class UserSearchAdapter extends ArrayAdapter<User> {
    private Context context;
    /**
     * The layout's root must be a TextView, since getView casts the row to one.
     */
    private int resourceId;

    private Filter filter;
    private List<User> users;

    private Cookie cookie;

    class CustomFilter extends Filter {
        @Override
        public String convertResultToString(Object item) {
            return ((User) item).getFullName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint != null) {
                UserModel model = new UserModel();
                // The same typed text goes into the username, first-name and last-name fields,
                // with a fixed "Mobile" device id.
                model.setDeviceID("Mobile");
                model.setUserName(constraint.toString());
                model.setFirstName(constraint.toString());
                model.setLastName(constraint.toString());
                // Only the first page is requested, at most 50 users from offset 0; a null reply
                // counts as zero.
                List<User> found = SearchUsersPagingTask.search(cookie, model, 0, 50);
                result.values = found;
                result.count = found == null ? 0 : found.size();
            }
            return result;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // users is replaced here, on the UI thread, together with the notification.
            if (constraint != null)
                users = (List<User>) results.values;
            notifyDataSetChanged();
        }
    }

    public UserSearchAdapter(Context context, int resourceId, Cookie cookie) {
        super(context, resourceId);

        this.context = context;
        this.resourceId = resourceId;
        this.cookie = cookie;

        filter = new CustomFilter();
    }

    @Override
    public int getCount() {
        // Both methods read users instead of ArrayAdapter's internal list, which is never filled.
        return users == null ? 0 : users.size();
    }

    @Override
    @Nullable
    public User getItem(int position) {
        // An out-of-range position or an absent list gives null, and getView then leaves that
        // row's text as it was.
        return users != null && position >= 0 && position < users.size() ? users.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across searches.
        return position;
    }

    @Override
    @SuppressLint("RtlHardcoded")
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(resourceId, parent, false);

        User user = getItem(position);
        if (user != null) {
            TextView t = (TextView) convertView;
            // Gravity.RIGHT is fixed regardless of layout direction, which is why the RtlHardcoded
            // lint warning is suppressed.
            t.setGravity(Gravity.RIGHT);
            t.setText(user.getFullName());
        }

        return convertView;
    }

    @Override
    @NonNull
    public Filter getFilter() {
        return filter;
    }
}
