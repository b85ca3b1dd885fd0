/*
 * Turns a RadioButton into one segment of a segmented control. The constructor removes the check
 * circle, centres the text and installs a StateListDrawable that is blue while checked and light
 * grey otherwise. Every setChecked call then switches the text to white or black to match the
 * background.
 */
package com.zenvevia.amp.lib.uielements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.zenvevia.amp.lib.image.DrawableWrapper;

/**
 * One segment of a segmented control: a radio button without its check circle, with centred
 * text, dark while checked and light otherwise.
 */
public class SegmentedControlButton extends RadioButton {

	/**
	 * Background colours as ARGB ints with full alpha.
	 */
	private static final int CHECKED_COLOR = 0xFF3A6EA5;
	private static final int UNCHECKED_COLOR = 0xFFE6E6E6;

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Removes the check circle so that only the background and the text show.
		setButtonDrawable(null);
		setGravity(Gravity.CENTER);
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so the checked entry must come
		// before the empty state set, which matches every state; in the other order the button
		// would never turn dark.
		background.addState(new int[] { android.R.attr.state_checked }, segment(CHECKED_COLOR));
		background.addState(new int[] {}, segment(UNCHECKED_COLOR));
		// Goes through DrawableWrapper rather than the view's own setter.
		DrawableWrapper.setBackgroundDrawable(this, background);
		updateTextColor();
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Keeps the text readable against the new background after every change made through
		// setChecked.
		updateTextColor();
	}

	private void updateTextColor() {
		setTextColor(isChecked() ? Color.WHITE : Color.BLACK);
	}

	private static GradientDrawable segment(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		// Each segment has a 1 px grey border, so adjacent segments show a dividing line.
		drawable.setStroke(1, 0xFF7F7F7F);
		return drawable;
	}
}
