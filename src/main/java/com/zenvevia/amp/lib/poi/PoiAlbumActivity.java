/*
 * Shows the children of one item as a grid of thumbnails and opens PoiGalleryActivity at the
 * tapped position. onCreate reads the Id and Name extras from the launching intent, sets the
 * background for that Id, loads the items through MediaManager, and then binds them to the grid.
 * The list must be loaded before setupAlbum, because the adapter reads it for both its count and
 * its cells.
 */
package com.zenvevia.amp.lib.poi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;

import java.util.List;

public class PoiAlbumActivity extends AMPActivity {

	/**
	 * Thumbnail edge in density-independent units, converted to pixels in getView.
	 */
	private final float THUMB_SIZE = 75.0f;

	private List<MediaItem> albumContents;
	private final String TAG = "PoiAlbumActivity";

	String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_album);
		
		Intent i = getIntent();
		title = i.getStringExtra("Name");
		setTitle(title);

		setupBackground();

		// A missing Id extra falls back to 0, which is then used as the parent id for the query.
		int id = getIntent().getIntExtra("Id", 0);
		albumContents = MediaManager.getMediaItems(this, id);

		setupAlbum();
	}

	private void setupAlbum() {

		GridView gridview = (GridView) findViewById(R.id.album_grid);
		gridview.setAdapter(new ImageAdapter(this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// clicked on this cell
				Intent intent = new Intent(PoiAlbumActivity.this,
						PoiGalleryActivity.class);
				// The gallery reloads its own list from this Id and selects StartPosition, so
				// position refers to the grid's order, which is Rank order.
				intent.putExtra("Id", getRootId());
				intent.putExtra("StartPosition", position);
				intent.putExtra("Name", title);
				startActivity(intent);
			}
		});
	}

	public void setupBackground() {
		View myView = findViewById(R.id.layout);
		Drawable background = ImageFinder.getBackgroundImage(getIntent()
				.getIntExtra("Id", 0));
		// When no image is found for this Id, the drawable named by the background_image_default
		// string is looked up and used instead.
		if (background == null) {
			myView.setBackgroundResource(AppDomain.getResID(getApplicationContext(),
					getApplicationContext().getResources().getString(R.string.background_image_default), "drawable"));
		} else {
			DrawableWrapper.setBackgroundDrawable(myView, background);
		}
	}

	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;

		}

		public int getCount() {
			return albumContents.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaItem mediaItem = albumContents.get(position);
			ImageView imageView = null;
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				imageView = new ImageView(mContext);
				// Rounds to the nearest pixel: at density 1.5, 75 * 1.5 + 0.5 = 113.0, giving
				// 113-pixel square cells.
				final float scale = getResources().getDisplayMetrics().density;
				int pixels = (int) (THUMB_SIZE * scale + 0.5f);

				imageView.setLayoutParams(new GridView.LayoutParams(pixels,
						pixels));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setContentDescription(mediaItem.getAccessCaption());
			} else {
				imageView = (ImageView) convertView;
			}

			// get the image for the current index in the imageAdapter
			Drawable myDrawable = ImageFinder.getDrawable(mediaItem.getImageFileName ( ), mediaItem.getImageUrl ( ));
			imageView.setImageDrawable(myDrawable);
			return imageView;
		}

	}

}
