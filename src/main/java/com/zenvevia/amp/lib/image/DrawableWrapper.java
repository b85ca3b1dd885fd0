/*
 * Uses setBackground on API level 16 and above, where it exists, and the deprecated
 * setBackgroundDrawable on older levels. The annotation silences the deprecation warning for that
 * older branch.
 */
package com.zenvevia.amp.lib.image;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Sets a view background with the call the running platform offers. A null drawable removes the
 * background.
 */
public class DrawableWrapper {

	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawable(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= 16) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}
