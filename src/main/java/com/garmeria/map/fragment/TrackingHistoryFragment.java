/*
 * Shows the tracked history of one location's topic over a time window, in a list with a count,
 * and lets the user change either end of the window. setLocation and onCreateView both call load,
 * which does its work only once both the view and the location exist, sets the window from the
 * location's creation time, then calls loadHistory. loadHistory refreshes the labels, cancels any
 * running query and starts a GetLocationsTask whose result fills the adapter and goes to the
 * listener. Picking a new date or time in the dialog goes through setDateTime, which replaces one
 * bound and queries again.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeria.common.JalaliCalendar;
import com.garmeria.datepicker2.DialogFragmentWindow;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.adapter.TrackingHistoryAdapter;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.GetLocationsTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackingHistoryFragment extends BaseFragment {

	/**
	 * Null until setLocation; its topic and creation time decide what load queries.
	 */
	TrackingLocation location;
	View root;
	String topic;
	/**
	 * Bounds of the query window, set by load and then replaced one at a time by setDateTime.
	 */
	Date from, to;
	TextView fromDate, fromTime, toDate, toTime;
	TrackingHistoryAdapter adapter;
	/**
	 * Kept so that the next loadHistory can cancel a query that is still running.
	 */
	AsyncTask task;
	Listener listener;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		root = inflater.inflate(R.layout.fragment_map_tracking_history, container, false);
		root.findViewById(R.id.close).setOnClickListener(new
				 View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 if (listener != null)
							 listener.onClose();
					 }
				 });

		adapter = new TrackingHistoryAdapter();
		adapter.setListener(new TrackingHistoryAdapter.Listener() {
			@Override
			public void onItemClick(TrackingLocation item) {
				if (listener != null)
					listener.onItemClick(item);
			}

			@Override
			public void onSelectionChanged(List<TrackingLocation> items, List<TrackingLocation> selectedItems) {

			}
		});

		RecyclerView recycler = root.findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(getContext()));
		recycler.setAdapter(adapter);

		// Covers the case where setLocation ran before this view existed; if the location is still
		// unset, load returns at once.
		load();
		return root;
	}

	protected void load(){
		// Whichever of onCreateView and setLocation comes second passes this guard; each later
		// setLocation rebinds the listeners and resets the window.
		if (root == null || location == null)
			return;

		this.topic = location.getTopic();
		((TextView)root.findViewById(R.id.name)).setText(location.getUserFullNameLastFirst());

		fromDate = root.findViewById(R.id.from_date);
		fromTime = root.findViewById(R.id.from_time);
		toDate = root.findViewById(R.id.to_date);
		toTime = root.findViewById(R.id.to_time);

		root.findViewById(R.id.from).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDateTime(true);
			}
		});
		root.findViewById(R.id.to).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDateTime(false);
			}
		});

		// Example: a creation time of 10:00:00.000 gives from = 09:00:00.000 and to =
		// 10:00:00.001, so the window reaches just past the creation instant.
		Calendar cal = Calendar.getInstance();
		cal.setTime(location.getCreationDateTime());
		cal.add(Calendar.HOUR, -1);
		from = cal.getTime();
		// add changed the calendar in place, so it is reset to the creation time before the second
		// offset.
		cal.setTime(location.getCreationDateTime());
		cal.add(Calendar.MILLISECOND, 1);
		to = cal.getTime();

		loadHistory();
	}

	protected void loadHistory(){
		// Labels are refreshed first so they show the window being queried while the result is
		// pending.
		updateUI();

		// A query still running for an earlier window is cancelled before the new one starts.
		if (task != null)
			task.cancel(true);

		final ProgressBar progress = root.findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
		task = new GetLocationsTask(cookie, user, permissions, topic, from, to, new BaseAsyncTask.Callbacks<List<TrackingLocation>>() {
			@Override
			public void onComplete(List<TrackingLocation> result, int totalResult) {
				// With no context the fragment is detached, so the views and the toast are left
				// alone.
				if (getContext() == null)
					return;

				progress.setVisibility(View.GONE);

				// Null marks a failed query; an empty list is a success and shows a count of 0.
				if (result != null){
					update(result);
					if (listener != null)
						listener.onHistoryLoaded(result);
				}
				else {
					Toast.makeText(getContext(), "خطا در دریافت سوابق", Toast.LENGTH_SHORT).show();
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected void update(List<TrackingLocation> result){
		if (root != null){
			TextView count = root.findViewById(R.id.count);
			count.setText(String.valueOf(result == null? 0 : result.size()));
		}

		// Null is passed as the selected items.
		adapter.setItems(result, null);
	}

	protected void updateUI(){
		// The month is shifted by one for display, so a month of 0 appears as 1; the labels are
		// skipped while load has not yet found them.
		JalaliCalendar.YearMonthDate jFrom = from == null? null : JalaliCalendar.gregorianToJalali(from);
		if (fromDate != null)
			fromDate.setText(from == null? "" : String.format(Locale.US, "%d/%d/%d", jFrom.getYear(), jFrom.getMonth() + 1, jFrom.getDate()));
		if (fromTime != null)
			fromTime.setText(from == null? "" : new SimpleDateFormat("HH:mm", Locale.US).format(from));

		JalaliCalendar.YearMonthDate jTo = to == null? null : JalaliCalendar.gregorianToJalali(to);
		if (toDate != null)
			toDate.setText(to == null? "" : String.format(Locale.US, "%d/%d/%d", jTo.getYear(), jTo.getMonth() + 1, jTo.getDate()));
		if (toTime != null)
			toTime.setText(to == null? "" : new SimpleDateFormat("HH:mm", Locale.US).format(to));
	}

	/**
	 * The dialog opens at the current bound; the date callback dismisses it, but the time callback
	 * does not.
	 */
	protected void getDateTime(final boolean isFrom) {
		final DialogFragmentWindow dialog = new DialogFragmentWindow();

		Bundle bundle = new Bundle();
		bundle.putSerializable("arg.initial.date.time", isFrom? from : to);
		dialog.setArguments(bundle);

		dialog.setCallbacks(new DialogFragmentWindow.OnTimeSetListener() {
			@Override
			public void OnTime(String time) {
				setDateTime(null, time, isFrom);
			}
		}, new DialogFragmentWindow.OnDateSetListener() {
			@Override
			public void OnDate(String date) {
				setDateTime(date, null, isFrom);
				dialog.dismiss();
			}
		});
		dialog.show(getFragmentManager(), null);
	}

	/**
	 * Only one part is picked at a time; the other part is taken from the current bound. Example:
	 * picking the time 08:15 for from keeps from's day and gives 08:15:00.000 on it. Any parse
	 * failure is caught, so the bound stays as it was and no new query runs.
	 */
	protected void setDateTime(String strDate, String strTime, boolean isFrom){
		try {

			// strDate is in Jalali Calendar
			String onlyDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(strDate != null? new JalaliCalendar().getGregorianDate(strDate) : (isFrom? from : to));

			// A picked "HH:mm" time gets seconds and milliseconds appended. E.g. "14:30" becomes
			// "14:30:00.000".
			String onlyTime = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(strTime != null? new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).parse(strTime + ":00.000") : (isFrom? from : to));

			// Date and time are joined and parsed together in the local zone, so the result has the
			// picked or kept day with the picked or kept time at that day's local offset.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(onlyDate + " " + onlyTime);
			if (isFrom)
				from = date;
			else
				to = date;

			// Each accepted change starts a new query for the updated window.
			loadHistory();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public void setListener(Listener listener){
		this.listener = listener;
	}

	public void setLocation(TrackingLocation location){
		this.location = location;
		load();
	}

	public interface Listener{
		void onClose();
		void onItemClick(TrackingLocation item);
		void onHistoryLoaded(List<TrackingLocation> result);
	}
}
