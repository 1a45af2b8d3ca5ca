/*
 * Edits a from and to date-time range shown as Jalali date and HH:mm time labels. refresh pushes
 * dates into the fields and labels through updateUI. Picking a value or clearing one writes the
 * label text directly, then readUI parses all four labels back into from and to, and
 * raiseOnTimeChanged reports both. After any edit the labels decide the range, so seconds and
 * milliseconds of a refreshed date are lost.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.common.JalaliCalendar;
import com.garmeria.datepicker2.DialogFragmentWindow;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TrackingTimeFragment extends BaseFragment {

	/**
	 * Null means that end of the range is open.
	 */
	protected Date from, to;

	protected TextView fromDate, fromTime, toDate, toTime;
	protected Listener listener;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_map_tracking_time, container, false);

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

		root.findViewById(R.id.from_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearDateTime(true);
			}
		});
		root.findViewById(R.id.to_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearDateTime(false);
			}
		});

		// A range set by refresh before the view existed is shown.
		updateUI();
		return root;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void refresh(Date from, Date to){
		this.from = from;
		this.to = to;

		updateUI();
	}

	/**
	 * Both labels of one end are emptied, so readUI sets that bound to null.
	 */
	protected void clearDateTime(boolean isFrom) {
		(isFrom? fromTime : toTime).setText("");
		(isFrom? fromDate : toDate).setText("");

		readUI();
		raiseOnTimeChanged();
	}

	/**
	 * The dialog gets no initial value, and the strings it returns go straight into the labels.
	 */
	protected void getDateTime(final boolean isFrom) {
		final DialogFragmentWindow dialog = new DialogFragmentWindow();

		dialog.setCallbacks(new DialogFragmentWindow.OnTimeSetListener() {
			@Override
			public void OnTime(String time) {
				(isFrom? fromTime : toTime).setText(time);

				readUI();
				raiseOnTimeChanged();
			}
		}, new DialogFragmentWindow.OnDateSetListener() {
			@Override
			public void OnDate(String date) {
				(isFrom? fromDate : toDate).setText(date);

				readUI();
				raiseOnTimeChanged();
			}
		});
		dialog.show(getFragmentManager(), null);
	}

	protected void readUI(){
		// Until all four labels exist there is nothing to parse, and from and to are left as set
		// by refresh.
		if (fromDate == null || fromTime == null || toDate == null || toTime == null)
			return;

		// Both bounds are parsed again on each edit, not just the one that changed.
		from = getDate(fromDate.getText().toString(), fromTime.getText().toString());
		to = getDate(toDate.getText().toString(), toTime.getText().toString());
	}

	protected void updateUI(){
		// The month is shifted by one for display, so a month of 0 appears as 1.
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

	protected void raiseOnTimeChanged(){
		if (listener != null)
			listener.onTimeChanged(from, to);
	}

	/**
	 * An empty date gives null whatever the time; an empty time means midnight. Example: a date
	 * with time "" becomes "<gregorian date> 00:00". A date that cannot be converted or parsed is
	 * printed and gives null.
	 */
	protected Date getDate(String jdate, String time) {
		if (!TextUtils.isEmpty(jdate)){
			try {
				String gdate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new JalaliCalendar().getGregorianDate(jdate));
				String ret = gdate + " " + (TextUtils.isEmpty(time)? "00:00" : time);
				return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(ret);
			}
			catch (Exception e){
				e.printStackTrace();
				return null;
			}
		}
		else
			return null;
	}

	public interface Listener{
		void onTimeChanged(Date from, Date to);
	}
}
