package com.garmeria.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Items of a WheelView as text views; subclasses give the count and the text of each item.
 */
public abstract class WheelTextAdapter {
	protected Context context;
	private int textSize = 18;

	protected WheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	protected void configureTextView(TextView view) {
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(textSize);
	}

	/**
	 * Returns null for an index outside the items.
	 */
	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount())
			return null;
		TextView view = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
		view.setText(getItemText(index));
		configureTextView(view);
		return view;
	}
}
