/*
 * Gives code without an adapter at hand the dp to pixel conversion of AmpAdapter by keeping a
 * single adapter instance built on the application context.
 */
package com.zenvevia.amp.lib.util;

import android.view.View;
import android.view.ViewGroup;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.base.AmpAdapter;

/**
 * Static access to the dp to pixel conversion of the list adapters.
 */
public class PxConverter {

	private static AmpAdapter converter;

	public static float convertDpToPixel(float dp) {
		if (converter == null) {
			// Built once on the first call and reused afterwards; getView only returns what it is
			// given, because the adapter is used for its conversion alone.
			converter = new AmpAdapter(LibraryApplication.context) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return convertView;
				}
			};
		}
		return converter.convertDpToPixel(dp);
	}
}
