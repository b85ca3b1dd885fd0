/*
 * Replaces a button's background and text colour with state lists built from colour strings
 * through ColorService. Pressed and focused use the same colour, and that colour falls back to the
 * normal one when blank.
 */
package com.zenvevia.amp.lib.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.image.DrawableWrapper;

/**
 * A button coloured from "r,g,b[,a]" settings, with its own colours while pressed or focused.
 * A colour that is not set leaves that part of the button as it is.
 */
public class AmpButton extends Button {

	public AmpButton(Context context) {
		super(context);
	}

	public AmpButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmpButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBackground(String color, String pressedColor) {
		if (isBlank(color)) {
			return;
		}
		int normal = ColorService.getColorInt(color);
		// For example, a blank pressedColor makes the pressed, focused and normal states all use
		// color.
		int pressed = isBlank(pressedColor) ? normal : ColorService.getColorInt(pressedColor);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, shape(pressed));
		states.addState(new int[] { android.R.attr.state_focused }, shape(pressed));
		// The first matching entry wins, so the empty state set must be added last; otherwise it
		// would match in every state.
		states.addState(new int[] {}, shape(normal));
		DrawableWrapper.setBackgroundDrawable(this, states);
	}

	public void setTextColor(String color, String pressedColor) {
		if (isBlank(color)) {
			return;
		}
		int normal = ColorService.getColorInt(color);
		int pressed = isBlank(pressedColor) ? normal : ColorService.getColorInt(pressedColor);
		// The rows of states line up with the colours by index: pressed, focused, then the
		// default.
		setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_focused }, new int[] {} },
				new int[] { pressed, pressed, normal }));
	}

	/**
	 * Each state needs its own drawable. Both gradient ends are the same colour, so the fill is
	 * flat, with a 1 px black border and 6 px corners.
	 */
	private static GradientDrawable shape(int color) {
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { color, color });
		drawable.setStroke(1, 0xFF000000);
		drawable.setCornerRadius(6);
		return drawable;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
