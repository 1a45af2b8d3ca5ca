/*
 * Binds one row per layer-tree node and treats a node whose getLayer() is null as a group. A group
 * row shows only its open marker and opens on a row click. A layer row shows its check box and the
 * options and clear-cache buttons, plus edit when its layer allows editing. Every action goes to a
 * single MapLayersListener. With no listener, clicks do nothing, except that the check box still
 * changes the node's selection.
 */
package com.garmeria.map.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garmeria.map.R;
import com.garmeria.map.contract.MapLayerNode;

import java.util.List;

/**
 * One level of the layers tree. A group row opens the group; a layer row has a check box that
 * switches the layer on and off and buttons for its options, its tile cache and editing (the last
 * only for editable layers).
 */
public class LayersAdapter extends ArrayAdapter<MapLayerNode> {

    public interface MapLayersListener {
        void onNodeLoadChildren(MapLayerNode node);

        void onNodeUpdated(MapLayerNode node);

        void onNodeLoadOptions(MapLayerNode node);

        void onNodeClearCache(MapLayerNode node);

        void onNodeEdit(MapLayerNode node);
    }

    protected MapLayersListener mapLayersListener;

    public LayersAdapter(Context context, int resource, List<MapLayerNode> objects) {
        super(context, resource, objects);
    }

    public void setMapLayersListener(MapLayersListener mapLayersListener) {
        this.mapLayersListener = mapLayersListener;
    }

    /**
     * Notifying is switched off so that clear and addAll do not each refresh the list, and one
     * notifyDataSetChanged follows. In ArrayAdapter that call also turns notify-on-change back on.
     */
    public void setItems(List<MapLayerNode> items) {
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Rows are recycled, so every visibility, state and listener below is set again for each
        // position, not only when a row is inflated.
        View view = convertView != null ? convertView :
                LayoutInflater.from(getContext()).inflate(R.layout.row_map_layer, parent, false);
        final MapLayerNode node = getItem(position);
        boolean group = node.getLayer() == null;

        ((TextView) view.findViewById(R.id.title)).setText(node.getTitle());
        CheckBox check = view.findViewById(R.id.check);
        // Clearing any checked-change listener first means the setChecked below fires none. User
        // toggles go through the click listener, which setChecked does not trigger.
        check.setOnCheckedChangeListener(null);
        check.setVisibility(group ? View.GONE : View.VISIBLE);
        check.setChecked(node.getSelected());
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The node takes the box's new state before the listener is told, so onNodeUpdated
                // sees the updated selection.
                node.setSelected(((CheckBox) v).isChecked());
                if (mapLayersListener != null)
                    mapLayersListener.onNodeUpdated(node);
            }
        });
        view.findViewById(R.id.open).setVisibility(group ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.options).setVisibility(group ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.clear_cache).setVisibility(group ? View.GONE : View.VISIBLE);
        // The group test comes first so that getLayer() is never called on a group's null layer.
        view.findViewById(R.id.edit).setVisibility(!group && node.getLayer().isAllowEdit() ? View.VISIBLE : View.GONE);

        // Layer rows get null, which removes a group click listener that a recycled view may still
        // carry.
        view.setOnClickListener(group ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapLayersListener != null)
                    mapLayersListener.onNodeLoadChildren(node);
            }
        } : null);
        // These buttons get listeners even when hidden; views set to GONE receive no clicks.
        view.findViewById(R.id.options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapLayersListener != null)
                    mapLayersListener.onNodeLoadOptions(node);
            }
        });
        view.findViewById(R.id.clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapLayersListener != null)
                    mapLayersListener.onNodeClearCache(node);
            }
        });
        view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapLayersListener != null)
                    mapLayersListener.onNodeEdit(node);
            }
        });
        return view;
    }
}
