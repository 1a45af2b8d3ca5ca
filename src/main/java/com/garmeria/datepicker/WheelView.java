package com.garmeria.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items: the current item in the middle, with the one before it above and the one after it
 * below. Dragging up or down moves through the items; tapping the upper or lower item selects it.
 */
public class WheelView extends LinearLayout {
	private static final int VISIBLE_ITEMS = 3;
	private WheelTextAdapter viewAdapter;
	private int currentItem;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<>();
	private float lastY;
	private float downY;

	public WheelView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
	}

	public void setViewAdapter(WheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * An index outside the items is ignored. Nothing is animated: the wheel shows the new item at once.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount())
			return;
		int old = currentItem;
		currentItem = index;
		rebuild();
		if (old != index) {
			for (OnWheelChangedListener listener : new ArrayList<>(changingListeners))
				listener.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void rebuild() {
		removeAllViews();
		if (viewAdapter == null)
			return;
		for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
			View item = viewAdapter.getItem(i, null, this);
			if (item == null) {
				// an empty slot keeps the current item in the middle
				item = new View(getContext());
			} else if (i != currentItem) {
				item.setAlpha(0.4f);
			}
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		setBackgroundColor(Color.parseColor("#EEEEEE"));
	}

	private void moveBy(int steps) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count > 0)
			setCurrentItem(Math.max(0, Math.min(count - 1, currentItem + steps)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int itemHeight = Math.max(1, getHeight() / VISIBLE_ITEMS);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = downY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				int steps = (int) ((lastY - event.getY()) / itemHeight);
				if (steps != 0) {
					lastY -= steps * itemHeight;
					moveBy(steps);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (Math.abs(event.getY() - downY) < itemHeight / 4f) {
					if (event.getY() < itemHeight)
						moveBy(-1);
					else if (event.getY() > 2 * itemHeight)
						moveBy(1);
				}
				break;
		}
		return true;
	}
}
