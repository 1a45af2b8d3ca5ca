package com.garmeria.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.common.jdate.JDF;
import com.garmeria.common.jdate.JPersianDate;

import java.util.Locale;

/**
 * A date field: shows a Persian date as "yyyy/MM/dd" in _text and opens JDatePicker on a tap, preset to the date
 * shown (or today when the text is no such date). The picked date, or today's, is written into _text.
 */
public class JDate extends LinearLayout {
	public TextView _text;

	public JDate(Context context) {
		super(context);
		_text = new TextView(context);
		_text.setTextColor(Color.BLACK);
		_text.setGravity(Gravity.CENTER);
		_text.setTypeface(JCommon.GetFontFamily(context));
		addView(_text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		OnClickListener open = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPicker();
			}
		};
		setOnClickListener(open);
		_text.setOnClickListener(open);
	}

	@Override
	public void setGravity(int gravity) {
		super.setGravity(gravity);
		if (_text != null)
			_text.setGravity(gravity);
	}

	void showPicker() {
		new JDatePicker(getContext(), getDate(), new JDatePicker.DatePickerListener() {
			@Override
			public void OnDoneButton(Dialog datePickerDialog, JPersianDate date) {
				setDate(date);
				datePickerDialog.dismiss();
			}

			@Override
			public void OnCancelButton(Dialog datePickerDialog) {
				datePickerDialog.dismiss();
			}

			@Override
			public void OnTodayButton(Dialog dialog, JPersianDate currentTime) {
				setDate(currentTime);
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * The date in _text, or today when it holds no "yyyy/MM/dd" date.
	 */
	JPersianDate getDate() {
		String[] parts = _text.getText().toString().trim().split("/");
		try {
			return new JPersianDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch (Exception e) {
			JDF today = new JDF();
			return new JPersianDate(today.getIranianYear(), today.getIranianMonth(), today.getIranianDay());
		}
	}

	void setDate(JPersianDate date) {
		_text.setText(String.format(Locale.US, "%04d/%02d/%02d", date.GetYear(), date.GetMonth(), date.GetDay()));
	}
}
