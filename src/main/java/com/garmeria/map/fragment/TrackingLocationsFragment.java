/*
 * Lists tracked locations with a sort spinner, a count label and a per-item history action, on top
 * of TrackingBaseFragment. onCreateView creates the adapter and inflates the layout, onViewCreated
 * connects the adapter's callbacks, and refresh updates the count after the base refresh. Sort
 * changes and history requests go to this class's Listener, and selection changes go to
 * onRecyclerSelectionChanged.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.map.R;
import com.garmeria.map.adapter.TrackingLocationsAdapter;

import java.util.List;

public class TrackingLocationsFragment extends TrackingBaseFragment<TrackingLocation, TrackingLocationsAdapter.TrackingLocationViewHolder>{

	protected Listener listener;
	/**
	 * Starts at 0, so a selection equal to the current value, such as the first spinner item at
	 * start, is not reported.
	 */
	int sortType;
	Spinner sort;
	TextView count;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The adapter is created here, so it exists when onViewCreated sets its listener.
		adapter = new TrackingLocationsAdapter();
		View root = inflater.inflate(R.layout.fragment_map_tracking_locations, container, false);

		sort = root.findViewById(R.id.sort);
		sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (sortType != position){
					sortType = position;
					if (listener != null)
						listener.onSortChanged(sortType);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		count = root.findViewById(R.id.count);
		return root;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// The adapter field is declared with the base type, so it is cast to reach
		// TrackingLocationsAdapter.setListener.
		super.onViewCreated(view, savedInstanceState);

		((TrackingLocationsAdapter)adapter).setListener(new TrackingLocationsAdapter.Listener() {

			@Override
			public void onHistoryClicked(TrackingLocation item) {
				if (listener != null)
					listener.onHistoryRequested(item);
			}

			@Override
			public void onSelectionChanged(List<TrackingLocation> items, List<TrackingLocation> selectedItems) {
				// The adapter reports all its items, then the selected ones; the selection is passed on.
				onRecyclerSelectionChanged(selectedItems);
			}
		});
	}

	@Override
	public void refresh(List<TrackingLocation> items, List<TrackingLocation> itemsSelected){
		super.refresh(items, itemsSelected);

		// The count is read from the adapter after super.refresh has run.
		if (count != null)
			count.setText(String.valueOf(adapter.getItemCount()));
	}

	/**
	 * The listener is stored in the base and here, where its type gives access to the sort and
	 * history callbacks.
	 */
	public void setListener(Listener listener){
		super.setListener(listener);
		this.listener = listener;
	}

	public interface Listener extends TrackingBaseFragment.Listener<TrackingLocation>{
		void onSortChanged(int sort);
		void onHistoryRequested(TrackingLocation item);
	}
}
