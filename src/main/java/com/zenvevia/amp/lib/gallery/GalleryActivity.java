/*
 * Builds a two-type grid from the item list loaded once in onCreate. That list is the single
 * source for both the adapter and the click listener, and grid positions index straight into it.
 * Headers are plain TextViews that cannot be selected. Media cells are square ImageViews sized in
 * density-independent units and filled by the injected image loader or by the placeholder.
 */
package com.zenvevia.amp.lib.gallery;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A gallery menu: the header and media children of the item in a grid, headers as their name,
 * media as their image. A tap on a media cell opens the item.
 */
public class GalleryActivity extends AMPActivity {

	private static final String TAG = "GalleryActivity";
	/**
	 * Cell side in dp; getView converts it to pixels.
	 */
	private static final float THUMB_SIZE = 100.0f;

	@Inject
	protected Provider<ImageLoader> providerForImageLoader;

	private List<Item> galleryItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		// Without a Name extra the activity keeps its default title.
		String title = getIntent().getStringExtra("Name");
		if (title != null) {
			setTitle(title);
		}

		// A missing Id extra asks for item 0.
		galleryItems = ItemManager.getMediaItemsWithHeader(getIntent().getIntExtra("Id", 0));
		// A null answer becomes an empty list, so the grid shows no cells instead of failing in
		// getCount.
		if (galleryItems == null) {
			galleryItems = new ArrayList<Item>();
		}
		GridView grid = (GridView) findViewById(R.id.gallery_grid);
		grid.setAdapter(new GalleryAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Item item = galleryItems.get(position);
				// isEnabled already blocks header taps; this check guards the listener as well.
				if (!isHeader(item)) {
					Factory.getNavigationManager().handleItemClickAndLoadActivity(GalleryActivity.this, 0, item);
				}
			}
		});
	}

	/**
	 * The comparison ignores case, and an item with a null type counts as media.
	 */
	private static boolean isHeader(Item item) {
		return "header".equalsIgnoreCase(item.getItemType());
	}

	private class GalleryAdapter extends BaseAdapter {

		public int getCount() {
			return galleryItems.size();
		}

		public Object getItem(int position) {
			return galleryItems.get(position);
		}

		public long getItemId(int position) {
			return galleryItems.get(position).getId();
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two values getItemViewType returns, so the grid only hands back a
			// recycled view of the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return isHeader(galleryItems.get(position)) ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			return !isHeader(galleryItems.get(position));
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = galleryItems.get(position);
			if (isHeader(item)) {
				// The instanceof checks still decide reuse, so an unexpected recycled view is
				// replaced rather than cast.
				TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(GalleryActivity.this);
				text.setText(item.getName());
				return text;
			}
			ImageView imageView;
			if (convertView instanceof ImageView) {
				imageView = (ImageView) convertView;
			} else {
				imageView = new ImageView(GalleryActivity.this);
				// Rounds dp to pixels: at density 1.5, 100 * 1.5 + 0.5 = 150.5, which is cut to
				// 150.
				int pixels = (int) (THUMB_SIZE * getResources().getDisplayMetrics().density + 0.5f);
				imageView.setLayoutParams(new GridView.LayoutParams(pixels, pixels));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Also set on reused views, so the description follows the item now shown.
			imageView.setContentDescription(item.getName());
			String url = item.getImageUrl();
			// A null or empty url shows the placeholder, which also replaces any image a recycled
			// view still holds.
			if (url != null && url.length() > 0) {
				providerForImageLoader.get().displayImage(url, imageView);
			} else {
				imageView.setImageResource(R.drawable.placeholder);
			}
			return imageView;
		}
	}
}
