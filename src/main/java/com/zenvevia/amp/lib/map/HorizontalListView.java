/*
 * Lays out one child per adapter row from left to right, each as wide as it measures, shifted left
 * by the scroll offset. A drag past the touch slop is intercepted from the rows, and each move
 * changes the offset and requests a fresh layout, which re-positions every row. Adapter changes
 * drop all rows so the next layout rebuilds them.
 */
package com.zenvevia.amp.lib.map;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its rows out side by side and scrolls sideways with a drag. The rows handle
 * their own clicks; a drag wider than the touch slop is taken over for scrolling.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/**
	 * Pixels scrolled from the left edge, kept between 0 and maxOffset.
	 */
	private int scrollOffset;
	/**
	 * Recomputed on each layout from the total row width.
	 */
	private int maxOffset;
	/**
	 * lastX gives each move's step; downX measures the whole drag against the slop.
	 */
	private float lastX;
	private float downX;
	private boolean dragging;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetRows();
		}

		@Override
		public void onInvalidated() {
			resetRows();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts scrolled to the left.
		scrollOffset = 0;
		resetRows();
	}

	private void resetRows() {
		removeAllViewsInLayout();
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		int height = bottom - top;
		// Rows are rebuilt only when the count differs, without reusing old views; same-count
		// changes get here with no children because the observer cleared them.
		if (getChildCount() != adapter.getCount()) {
			removeAllViewsInLayout();
			for (int i = 0; i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, this);
				LayoutParams params = row.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(row, -1, params, true);
			}
		}
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			// Each row may be at most as wide as this view and fills its height.
			row.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			row.layout(x - scrollOffset, 0, x - scrollOffset + row.getMeasuredWidth(), row.getMeasuredHeight());
			x += row.getMeasuredWidth();
		}
		// Rows of 300, 300 and 300 px in a 600 px view give a maxOffset of 300.
		maxOffset = Math.max(0, x - (right - left));
		// If the content shrank under the current offset, the offset is clamped and laid out
		// again.
		if (scrollOffset > maxOffset) {
			scrollOffset = maxOffset;
			requestLayout();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragging = true;
			}
			break;
		default:
			break;
		}
		// Once true, the rest of the gesture comes to onTouchEvent instead of the row.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger right lowers the offset: offset 100 and a 30 px move right give
			// 70, clamped to 0..maxOffset.
			scrollOffset = Math.max(0, Math.min(maxOffset, scrollOffset - (int) (ev.getX() - lastX)));
			lastX = ev.getX();
			requestLayout();
			return true;
		default:
			// Any other action, such as up or cancel, ends the drag.
			dragging = false;
			return true;
		}
	}
}
