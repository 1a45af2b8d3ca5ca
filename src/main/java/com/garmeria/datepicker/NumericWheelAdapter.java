/*
 * Supplies each integer of an inclusive range as wheel text.
 */
package com.garmeria.datepicker;

import android.content.Context;

/**
 * The numbers minValue..maxValue as wheel items.
 */
public class NumericWheelAdapter extends WheelTextAdapter {
	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: 1 to 12 gives 12 items.
		return maxValue - minValue + 1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// An index maps by offset: with minValue 1, index 0 is "1" and index 11 is "12".
		return Integer.toString(minValue + index);
	}
}
