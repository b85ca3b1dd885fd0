// Stand-in for com.commonsware.cwac.tlv.TouchListView (CWAC TouchListView, not served): a
// ListView whose rows are dragged by their grabber view. Lifting the finger on another row
// reports drop(from, to); sliding a row sideways by more than half the list width reports
// remove(which). No floating drag image is drawn.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private int itemHeight = -1;
	private int grabberId = -1;
	private int removeMode = -1;

	private int dragFrom = INVALID_POSITION;
	private float downX;

	/**
	 * attrs only reaches ListView here. The CWAC class reads the row height, grabber and remove
	 * mode from these attributes, which this stub needs from setAttrs.
	 */
	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	/**
	 * itemHeight: the row height in pixels; grabberId: the id of the view in a row that starts a
	 * drag; removeMode: below zero rows cannot be removed by sliding them sideways.
	 */
	public void setAttrs(int itemHeight, int grabberId, int removeMode) {
		this.itemHeight = itemHeight;
		this.grabberId = grabberId;
		this.removeMode = removeMode;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION && isOnGrabber(position, ev)) {
				dragFrom = position;
				downX = ev.getX();
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP) {
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			// Every removeMode from zero up acts alike here, unlike CWAC's separate fling and
			// slide modes.
			if (removeMode >= 0 && removeListener != null && Math.abs(ev.getX() - downX) > getWidth() / 2) {
				removeListener.remove(from);
			} else if (dropListener != null) {
				int to = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (to == INVALID_POSITION) {
					to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
				}
				if (to != INVALID_POSITION && to != from) {
					dropListener.drop(from, to);
				}
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			dragFrom = INVALID_POSITION;
		}
		return true;
	}

	private boolean isOnGrabber(int position, MotionEvent ev) {
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null) {
			return false;
		}
		View grabber = grabberId != -1 ? row.findViewById(grabberId) : null;
		if (grabber == null) {
			return false;
		}
		Rect hit = new Rect();
		grabber.getHitRect(hit);
		hit.offset(row.getLeft(), row.getTop());
		return hit.contains((int) ev.getX(), (int) ev.getY());
	}
}
