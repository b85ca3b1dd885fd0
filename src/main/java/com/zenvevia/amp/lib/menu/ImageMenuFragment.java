/*
 * Shows an image menu list above a home image that keeps fading through six drawables.
 * onActivityCreated finds the front and back image views and loads the image descriptions.
 * onResume posts the rotation task on a Handler and onPause removes it, so the fading runs only
 * while the fragment is resumed. The list is filled from ItemManager and bound through the
 * injected ImageMenuAdapter, and a click opens whatever intent the navigation manager returns for
 * that item.
 */
package com.zenvevia.amp.lib.menu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.util.List;

public class ImageMenuFragment extends AbstractMenuFragment {
	
	private final String TAG = ImageMenuFragment.class.getSimpleName();
	
	private ImageView frontImage;
	private ImageView backImage;
	/**
	 * Index of the drawable the front view takes at the next swap. Starting at 1 means the first
	 * swap shows the second drawable. imageDescriptions needs at least as many entries as the
	 * array.
	 */
	private volatile int homeImageIndex = 1;
	private int homeImageImages[] = { R.drawable.homepage_image1, R.drawable.homepage_image2, R.drawable.homepage_image3, R.drawable.homepage_image4, R.drawable.homepage_image5, R.drawable.homepage_image6 };
	private int alpha;
	private String[] imageDescriptions;
	
	/**
	 * The counter drops by 20 every 50 ms. From 1500 it takes 63 ticks (about 3.15 s) to fall
	 * below 255, and then 12 more ticks (from 240 down to 0, about 0.6 s) to fade out, so each
	 * image holds for roughly 3.75 s.
	 */
	private int MAX_ALPHA_TIMER = 1500;
	private Handler mHandler;
	@Inject ImageMenuAdapter imageMenuAdapter;

    public ImageMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return super.onCreateView(inflater, container, savedInstanceState, R.layout.image_menu);
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
		frontImage = (ImageView) getView().findViewById(R.id.homepage_top);
		backImage = (ImageView) getView().findViewById(R.id.homepage_bottom);
		alpha = MAX_ALPHA_TIMER;
		imageDescriptions = getResources().getStringArray(R.array.home_images_description);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if (mHandler == null) {
    		mHandler = new Handler();
    	}
    	// Removing the task first keeps repeated resumes from queuing a second loop.
    	mHandler.removeCallbacks(mRotateImageTask);
    	mHandler.postDelayed(mRotateImageTask, 10);
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	if (mHandler != null) {
    		mHandler.removeCallbacks(mRotateImageTask);
    	}
	}

    private Runnable mRotateImageTask = new Runnable() {
		public void run() {
			alpha -= 20;
			if (alpha < 0)
				alpha = 0;

			if (alpha < 255) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The int alpha value runs from 0 to 255, so the fade only becomes visible
						// once the counter drops below 255.
						frontImage.setAlpha(alpha);
						if (alpha == 0) {
							// At alpha 0 the front view takes the image the back view already
							// shows, so making it fully opaque causes no visible jump. The back
							// view then loads the next image for the next fade.
							frontImage.setImageResource(homeImageImages[homeImageIndex]);
							frontImage.setContentDescription(imageDescriptions[homeImageIndex]);
							Log.d(TAG, "frontImage height:" + frontImage.getHeight() + " width:" + frontImage.getWidth());
							alpha = MAX_ALPHA_TIMER;
							
							frontImage.setAlpha(255);

							Log.d(TAG, "set front Image:" + homeImageIndex);

							// Wraps to 0 after the last drawable, so the six images cycle.
							homeImageIndex++;
							if (homeImageIndex >= homeImageImages.length)
								homeImageIndex = 0;

							backImage.setImageResource(homeImageImages[homeImageIndex]);
							Log.d(TAG, "set back image:" + homeImageIndex);
						}
					}
				});

			}
			
			// The task reposts itself every 50 ms without a condition, and only removeCallbacks in
			// onPause stops it.
			mHandler.postDelayed(this, 50);
		}
	};
    
    @Override
	public List<Item> populateMenuItems(int id) {
		return ItemManager.getMenuItems(id);
	}
    
    

	public void setupListAdapter() {
		
		// menuItems and rootId come from the superclass.
		imageMenuAdapter.init(getActivity(), getRootItem(), menuItems, rootId);
		setListAdapter(imageMenuAdapter);
		
		ListView listView = getListView();
		
		DatabaseService db = Factory.getMainDatabase();
		String div = null;
		try {
			// The lock covers only the property read and is released in finally even if the read
			// throws.
			db.lock();
			div = db.getItemExtraProperty(rootId, "separatorrgbstring");
		} finally { db.unlock(); }
		
		Log.d("MenuActivity", "div is " + div);
		listView.setDividerHeight(0);
		
		int resId = AppDomain.getResID(LibraryApplication.context, "cache_color_hint", "drawable");
		
		Log.d("MenuActivity", "Cache color hint is " + resId);
		// A fully transparent cache colour hint keeps the list from drawing a solid colour behind
		// the rows while scrolling.
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		
		setupOnItemClickListener();
	}
	

	public void handleItemClick(long id, int position) {
		Intent myIntent = new Intent();

		// The id is used as the list index. ImageMenuAdapter.getItemId returns the position, so id
		// and position are equal.
		Item row = menuItems.get((int) id);
		
		myIntent = Factory.getNavigationManager().getIntentForItem(row);
		
		// A null intent from the navigation manager makes the click do nothing.
		if (myIntent != null) {
			showLoadingDialog(myIntent.getStringExtra("Name"));
			
			startActivity(myIntent);
		}
	}
}
