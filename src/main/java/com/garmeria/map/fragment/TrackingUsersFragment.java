/*
 * Shows users in a list, giving TrackingBaseFragment a TrackingUsersAdapter and this layout; all
 * other list behaviour comes from the base class.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.R;
import com.garmeria.map.adapter.TrackingUsersAdapter;

public class TrackingUsersFragment extends TrackingBaseFragment<User, TrackingUsersAdapter.UserViewHolder>{

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The adapter is set after super.onCreateView and before the layout is inflated.
		adapter = new TrackingUsersAdapter();
		return inflater.inflate(R.layout.fragment_map_tracking_users, container, false);
	}
}
