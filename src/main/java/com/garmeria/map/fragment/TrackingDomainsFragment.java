/*
 * Lists tracking domains as strings by supplying a TrackingDomainsAdapter and its own layout to
 * the base fragment.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.map.R;
import com.garmeria.map.adapter.TrackingDomainsAdapter;

public class TrackingDomainsFragment extends TrackingBaseFragment<String, TrackingDomainsAdapter.DomainViewHolder> {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Created here because the base onViewCreated, which runs after onCreateView, calls the
        // adapter straight away.
        adapter = new TrackingDomainsAdapter();
        return inflater.inflate(R.layout.fragment_map_tracking_domains, container, false);
    }
}
