/*
 * Reuses the slide menu fragment outside the drawer. When the host activity implements
 * DrawerHandledListener it becomes the listener; otherwise no listener is set here.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;

import com.zenvevia.amp.lib.slider.DrawerHandledListener;
import com.zenvevia.amp.lib.slider.SlideMenuFragment;

/**
 * The settings rows of the slide menu shown as a screen (or a home tab) of its own.
 */
public class SettingsFragment extends SlideMenuFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof DrawerHandledListener) {
			setDrawerListener((DrawerHandledListener) activity);
		}
	}
}
