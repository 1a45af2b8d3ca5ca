/*
 * Binds each saved parcel to Android's two-line list item, with the name on the first line and the
 * map code on the second.
 */
package com.garmeria.Criterion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of FeaturesFragment's list: a saved parcel's name, with its map code under it.
 */
public class FeatureAdaptor extends ArrayAdapter<Feature> {

    public FeatureAdaptor(Context context, ArrayList<Feature> features) {
        super(context, android.R.layout.simple_list_item_2, features);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds simple_list_item_2's text1 and text2, so only its texts are
        // reset; otherwise a new row is inflated without attaching it, because the list attaches
        // it itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        Feature feature = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(feature.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(feature.getMapCode());
        return view;
    }
}
