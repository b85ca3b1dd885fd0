/*
 * Shows one image, loaded through the injected ImageLoader, with the item's name as both title and
 * content description.
 */
package com.zenvevia.amp.lib.media;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the image of a media item: its "mediaurl" property, or else its content.
 */
public class ImageViewActivity extends AMPActivity {

	private static final String TAG = "ImageViewActivity";

	@Inject
	protected Provider<ImageLoader> providerForImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view);
		setTitle(getIntent().getStringExtra("Name"));

		// "mediaurl" is preferred; when it is missing or blank, "Content" is used as the address.
		String url = getIntent().getStringExtra("mediaurl");
		if (url == null || url.trim().length() == 0) {
			url = getIntent().getStringExtra("Content");
		}
		Log.d(TAG, "image url: " + url);
		ImageView imageView = (ImageView) findViewById(R.id.media_image);
		imageView.setContentDescription(getIntent().getStringExtra("Name"));
		// With neither extra set nothing is loaded; the address is trimmed before loading.
		if (url != null) {
			providerForImageLoader.get().displayImage(url.trim(), imageView);
		}
	}
}
