/*
 * Lists users for multi-selection, with the getFullNameLastFirst text as the title and the user
 * name as the subtitle. A checked user matches a row through User equality, by way of the base
 * class's List.contains.
 */
package com.garmeria.map.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.esupcommon.contracts.User;

/**
 * The tracked users, several selectable.
 */
public class TrackingUsersAdapter extends TrackingBaseAdapter<User, TrackingUsersAdapter.UserViewHolder> {

    public static class UserViewHolder extends RowViewHolder {
        UserViewHolder(View view) {
            super(view);
        }
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserViewHolder(inflateRow(parent));
    }

    @Override
    protected void bind(UserViewHolder holder, User item, boolean selected) {
        holder.title.setText(item.getFullNameLastFirst());
        holder.subtitle.setText(item.getUserName());
    }
}
