/*
 * Builds, in code, a dialog of five number pickers in two rows: Jalali year, month and day, then
 * hour and minute. Each row is followed by its own confirm button. onCreateView converts the
 * initial Date to Jalali through JalaliCalendar and reads hour and minute from a Calendar set to
 * the same Date. One shared listener on the year and month pickers keeps the day picker's maximum
 * equal to getMonthLength for the current pair. The callbacks from setCallbacks are read only when
 * a button is clicked, so they may be set before or after the view exists, and a null callback is
 * skipped.
 */
package com.garmeria.datepicker2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.garmeria.common.JalaliCalendar;
import com.garmeria.datepicker2.utils.PersianCalendarUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks a Jalali date and a time. Each confirm button reports its own part: the date as "y/m/d"
 * (1-based month) and the time as "HH:mm". The optional argument "arg.initial.date.time" (a Date)
 * sets the values shown first; without it they show now.
 */
public class DialogFragmentWindow extends DialogFragment {

    /**
     * A missing argument, or a null value under this key, falls back to the current time.
     */
    public static final String ARG_INITIAL_DATE_TIME = "arg.initial.date.time";

    public interface OnTimeSetListener {
        void OnTime(String time);
    }

    public interface OnDateSetListener {
        void OnDate(String date);
    }

    protected OnTimeSetListener onTimeSet;
    protected OnDateSetListener onDateSet;
    protected NumberPicker year, month, day, hour, minute;

    /**
     * Either listener may be null; the matching button then does nothing.
     */
    public void setCallbacks(OnTimeSetListener onTimeSet, OnDateSetListener onDateSet) {
        this.onTimeSet = onTimeSet;
        this.onDateSet = onDateSet;
    }

    /**
     * Months 1 to 6 give 31 and months 7 to 11 give 30; month 12 gives 30 when
     * PersianCalendarUtils reports a leap year and 29 otherwise. For example, month 8 gives 30. A
     * month of 0 or less returns 31, and any month above 11 is treated like 12.
     */
    public static int getMonthLength(int year, int month) {
        if (month <= 6)
            return 31;
        if (month <= 11)
            return 30;
        return PersianCalendarUtils.isPersianLeapYear(year) ? 30 : 29;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Date initial = null;
        if (getArguments() != null)
            initial = (Date) getArguments().getSerializable(ARG_INITIAL_DATE_TIME);
        if (initial == null)
            initial = new Date();
        JalaliCalendar.YearMonthDate date = JalaliCalendar.gregorianToJalali(initial);
        // The month from gregorianToJalali gets 1 added so that it matches the 1-based month
        // picker (1 to 12); the year and day are used as returned.
        int[] jalali = {date.getYear(), date.getMonth() + 1, date.getDate()};
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(initial);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout dateRow = row(root);
        // The year range is fixed at 1300 to 1500.
        year = picker(dateRow, 1300, 1500, jalali[0]);
        month = picker(dateRow, 1, 12, jalali[1]);
        // The day range is sized for the initial month before any listener exists, so a starting
        // month of 7 already caps the day at 30.
        day = picker(dateRow, 1, getMonthLength(jalali[0], jalali[1]), jalali[2]);
        // Only the day maximum is recomputed. For example, moving the month from 6 to 7 lowers it
        // from 31 to 30, and a year change matters only for month 12.
        NumberPicker.OnValueChangeListener lengthListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                day.setMaxValue(getMonthLength(year.getValue(), month.getValue()));
            }
        };
        year.setOnValueChangedListener(lengthListener);
        month.setOnValueChangedListener(lengthListener);
        // Locale.US keeps the digits ASCII, and month and day are not zero-padded, so the text
        // reads like 1402/7/9.
        button(root, "تایید تاریخ").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDateSet != null)
                    onDateSet.OnDate(String.format(Locale.US, "%d/%d/%d", year.getValue(), month.getValue(), day.getValue()));
            }
        });

        LinearLayout timeRow = row(root);
        // Hour and minute come from a default-zone Calendar set to the same initial Date as the
        // Jalali pickers.
        hour = picker(timeRow, 0, 23, calendar.get(Calendar.HOUR_OF_DAY));
        minute = picker(timeRow, 0, 59, calendar.get(Calendar.MINUTE));
        // Both parts are zero-padded to two digits, so hour 9 and minute 5 are sent as 09:05.
        button(root, "تایید ساعت").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTimeSet != null)
                    onTimeSet.OnTime(String.format(Locale.US, "%02d:%02d", hour.getValue(), minute.getValue()));
            }
        });
        return root;
    }

    /**
     * Each helper creates its view with the fragment's context, appends it to parent and returns
     * it, so the layout order is the order of the calls.
     */
    protected LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        parent.addView(row);
        return row;
    }

    /**
     * Min and max are set before the value so that the value is placed within the new range.
     */
    protected NumberPicker picker(LinearLayout parent, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        parent.addView(picker);
        return picker;
    }

    protected Button button(LinearLayout parent, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        parent.addView(button);
        return button;
    }
}
