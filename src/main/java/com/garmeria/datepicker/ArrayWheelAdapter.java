/*
 * Shows each array element's toString text as a wheel item.
 */
package com.garmeria.datepicker;

import android.content.Context;

/**
 * The items of an array as wheel items.
 */
public class ArrayWheelAdapter<T> extends WheelTextAdapter {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		// The array is held, not copied, so later changes to its elements are read on the next
		// lookup.
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return items[index].toString();
	}
}
