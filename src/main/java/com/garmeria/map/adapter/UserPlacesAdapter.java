/*
 * Binds the user's saved places from BaseRecyclerAdapter's item list into rows. A row tap goes to
 * raiseItemClick and a delete-button tap goes to raiseItemDelete, each with the place bound to
 * that row.
 */
package com.garmeria.map.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.map.R;
import com.garmeria.map.contract.UserPlace;

/**
 * The user's places: name and description, a tap shows the place, the delete button deletes it.
 */
public class UserPlacesAdapter extends BaseRecyclerAdapter<UserPlace, UserPlacesAdapter.UserPlaceViewHolder> {

    public static class UserPlaceViewHolder extends RecyclerView.ViewHolder {
        TextView name, description;
        View delete;

        UserPlaceViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            description = view.findViewById(R.id.description);
            delete = view.findViewById(R.id.delete);
        }
    }

    @NonNull
    @Override
    public UserPlaceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserPlaceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_map_user_place, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UserPlaceViewHolder holder, int position) {
        // The place is final so that both listeners below report this row's place; they are set
        // again on each bind because holders are recycled.
        final UserPlace item = getItem(position);
        // TextUtils.isEmpty treats a null name and an empty name alike, and both show the fixed
        // placeholder text.
        holder.name.setText(TextUtils.isEmpty(item.getName()) ? "بدون نام" : item.getName());
        holder.description.setText(item.getDescription());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                raiseItemClick(item);
            }
        });
        // The delete button has its own listener, so a tap on it does not also count as a row tap.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                raiseItemDelete(item);
            }
        });
    }
}
