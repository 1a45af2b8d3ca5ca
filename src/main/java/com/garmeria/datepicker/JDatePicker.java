/*
 * Dialog with year, month and day wheels and three buttons for choosing a Persian date. The year
 * wheel spans NoOfYear years either side of the preset year, or either side of the current Iranian
 * year when the preset year is 1000 or less. Any change of year or month calls updateDays, which
 * rebuilds the day wheel and computes the selected date. Done sends that computed date to the
 * listener, Today sends the current date without reading the wheels, and none of the handlers here
 * dismisses the dialog.
 */
package com.garmeria.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garmeria.common.jdate.JDF;
import com.garmeria.common.jdate.JPersianDate;
import com.garmeria.datepicker2.utils.PersianCalendarUtils;

/**
 * The simple date picker dialog
 */
public class JDatePicker extends Dialog implements IValidation {

	public interface DatePickerListener {
		public void OnDoneButton(Dialog datePickerDialog, JPersianDate date);

		public void OnCancelButton(Dialog datePickerDialog);

		void OnTodayButton(Dialog dialog, JPersianDate currentTime);
	}

	/**
	 * Half-width of the year range, and also the year wheel's starting index, because the preset
	 * year sits NoOfYear places above the range start.
	 */
	private int NoOfYear = 40;

	private Context mContext;
	/**
	 * Both fields refer to the same presettedDate object, so a later SetYear on it also changes
	 * the base year updateDays uses.
	 */
	private JPersianDate CurPersianDate;
	private JPersianDate _JPersianDate;

	public JDatePicker(Context context, JPersianDate presettedDate,
			final DatePickerListener pickerListener) {
		super(context);

		_JPersianDate = presettedDate;

		CurPersianDate = presettedDate;
		mContext = context;

		LinearLayout lytMain = new LinearLayout(mContext);
		lytMain.setOrientation(LinearLayout.VERTICAL);
		LinearLayout wheels = new LinearLayout(mContext);
		LinearLayout buttonsLayout = new LinearLayout(mContext);

		JButton done = new JButton(mContext);
		JButton cancel = new JButton(mContext);
		JButton today = new JButton(mContext);
		
		done.setText("انتخاب");
		cancel.setText("انصراف");
		today.setText("امروز");

		final WheelView month = new WheelView(mContext);
		final WheelView year = new WheelView(mContext);
		final WheelView day = new WheelView(mContext);

		wheels.addView(year, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		wheels.addView(month, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT, 0.8f));

		wheels.addView(day, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT, 1.2f));
		
		buttonsLayout.addView(today, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		buttonsLayout.addView(cancel, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		buttonsLayout.addView(done, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		buttonsLayout.setPadding(10, 5, 10, 5);
		lytMain.addView(wheels);
		lytMain.addView(buttonsLayout);
		setContentView(lytMain);

		getWindow().setLayout(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Shared by the year and month wheels only; the day wheel has no listener, since the day
		// count does not depend on it.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(year, month, day);
			}
		};

		// Converts the 1-based month (1..12) into the month wheel's 0-based index.
		int monthIndex = presettedDate.GetMonth() - 1;
		String[] iranianMonthNames = { "فروردین", "اردیبهشت", "خرداد", "تیر",
				"مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند" };

		month.setViewAdapter(new DateArrayAdapter(context, iranianMonthNames,
				monthIndex));
		month.setCurrentItem(monthIndex);
		month.addChangingListener(listener);

		// Example: preset 1402 gives a range of 1362..1442, and index 1402 - 1362 = 40 selects the
		// preset year.
		if (presettedDate.GetYear() > 1000) {
			year.setViewAdapter(new DateNumericAdapter(context,
					presettedDate.GetYear() - NoOfYear,
					presettedDate.GetYear() + NoOfYear, NoOfYear));

			year.setCurrentItem(CurPersianDate.GetYear()
					- (presettedDate.GetYear() - NoOfYear));
			year.addChangingListener(listener);
		} else {
			// This changes the caller's presettedDate object; CurPersianDate follows it, so the
			// index computed below is again NoOfYear.
			presettedDate.SetYear(new JDF().getIranianYear());
			
			year.setViewAdapter(new DateNumericAdapter(context,
					presettedDate.GetYear() - NoOfYear, presettedDate
							.GetYear() + NoOfYear, NoOfYear));
			year.setCurrentItem(CurPersianDate.GetYear()
					- (presettedDate.GetYear() - NoOfYear));
			year.addChangingListener(listener);
		}

		// Builds the day adapter before the preset day index is applied, so the wheel already has
		// items to select.
		updateDays(year, month, day);
		day.setCurrentItem(presettedDate.GetDay() - 1);

		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads the wheels again at click time instead of relying on a stored value, so
				// the date matches what is currently shown.
				pickerListener.OnDoneButton(JDatePicker.this, updateDays(year, month, day));
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickerListener.OnCancelButton(JDatePicker.this);
			}
		});

		today.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				JDF j = new JDF();
				
				// Ignores the wheels entirely and reports today's Iranian date from JDF.
				JPersianDate d = new JPersianDate(j.getIranianYear(), j.getIranianMonth(), j.getIranianDay());
				pickerListener.OnTodayButton(JDatePicker.this, d);
			}
		});

	}

	/**
	 * Example: base year 1402 and year index 38 give 1400. The day wheel is rebuilt on each call
	 * with the month's days, and the selected day is clamped to at most that many.
	 */
	JPersianDate updateDays(WheelView year, WheelView month, WheelView day) {

		int selectedYear = CurPersianDate.GetYear() + year.getCurrentItem()
				- NoOfYear;
		int selectedMonth = month.getCurrentItem() + 1;

		// Months 1-6 have 31 days, 7-11 have 30, and Esfand 30 in a leap year, else 29.
		int maxDays = selectedMonth <= 6 ? 31 : selectedMonth <= 11 || PersianCalendarUtils.isPersianLeapYear(selectedYear) ? 30 : 29;
		day.setViewAdapter(new DateNumericAdapter(mContext, 1, maxDays, 19));
		// Example: day 31 selected and month changed to Mehr (7) gives min(30, 31) = 30.
		int selectedDay = Math.min(maxDays, day.getCurrentItem() + 1);
		day.setCurrentItem(selectedDay - 1, true);

		return new JPersianDate(selectedYear, selectedMonth, selectedDay);
	}

	/**
	 * getItem records the requested index in currentItem before delegating to the superclass. When
	 * configureTextView then runs for that item, it can compare the index with currentValue and
	 * colour the matching entry opaque blue.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
			setTextSize(20);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
			    view.setTextColor(0xFF0000F0);
			}
			// Uses the static JCommon context, so the font applies only once MContext is set or
			// the font has already been loaded.
			view.setTypeface(JCommon.GetFontFamily(), Typeface.BOLD);
			
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Adapter for string array
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		/**
		 * Constructor
		 */
		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
			setTextSize(20);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
			    view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(JCommon.GetFontFamily(), Typeface.BOLD);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	@Override
	public boolean IsValid() {
		return true;
	}
}
