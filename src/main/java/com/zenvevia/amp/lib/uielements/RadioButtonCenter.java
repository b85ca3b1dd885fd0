/*
 * Draws a radio button's check image centred in the view: it keeps the drawable itself, hands the
 * base class null, and paints the image in onDraw after the normal text and background.
 */
package com.zenvevia.amp.lib.uielements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button whose button image is drawn in the middle of the view instead of at its left.
 */
public class RadioButtonCenter extends RadioButton {

	private Drawable buttonDrawable;

	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setButtonDrawable(Drawable d) {
		// Kept here because the base class receives null and does not hold the image.
		buttonDrawable = d;
		// the base class would draw it at the left
		super.setButtonDrawable(null);
		if (d != null) {
			// The callback lets an animated or state drawable ask this view to redraw;
			// verifyDrawable must accept it for that to work.
			d.setCallback(this);
			// Copies the current checked and pressed state at once, so a drawable set on an
			// already checked button shows as checked.
			d.setState(getDrawableState());
		}
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (buttonDrawable != null) {
			// The base class no longer tracks this drawable, so its state must be pushed here on
			// every change, followed by a redraw.
			buttonDrawable.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Without this, invalidations requested by the stored drawable would be ignored.
		return who == buttonDrawable || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (buttonDrawable != null) {
			int w = buttonDrawable.getIntrinsicWidth();
			int h = buttonDrawable.getIntrinsicHeight();
			// Example: a view 100 px wide and a 32 px image give left = 34; integer division drops
			// an odd leftover pixel. If the image is wider than the view, left goes negative and
			// the image is clipped evenly on both sides.
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			buttonDrawable.setBounds(left, top, left + w, top + h);
			buttonDrawable.draw(canvas);
		}
	}
}
