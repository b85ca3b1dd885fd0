/*
 * Shows one item's static map image in a StaticMapView inside a fragment. onCreateView takes the
 * item id from the "Id" argument, restores a saved centre and zoom if the state bundle holds them,
 * places the view in the map frame, reads the item's "MapUrl" property from the database under
 * lock and loads that image into the view; onDestroy frees the bitmap. getMap is a separate static
 * helper that loads the image unscaled.
 */
package com.zenvevia.amp.lib.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.persistance.DatabaseService;

public class StaticMapFragment extends AmpFragment {

	private StaticMapView mapView;
	private int id_2;
	private static final String TAG = "StaticMapActivity";
	private MyPoint savedMapPxl = null;
    /**
     * Zero means no saved zoom, which setBitmap treats as keeping the view's current zoom.
     */
    private double savedZoomLevel = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.static_map);
		
		// Defaults to 0 when the arguments carry no "Id".
		id_2 = this.getArguments().getInt("Id",0);
		mapView = new StaticMapView(LibraryApplication.context);
		
    	// Saved values are used only when the bundle has "mapPxlX"; otherwise null and 0 let
    	// setBitmap centre the image and let onDraw choose the zoom.
    	if (savedInstanceState != null && savedInstanceState.containsKey("mapPxlX")) {     		
    		savedZoomLevel = savedInstanceState.getDouble("zoom");
    		savedMapPxl = new MyPoint(savedInstanceState.getDouble("mapPxlX"), savedInstanceState.getDouble("mapPxlY"));
    	}
		
		FrameLayout mapFrame = (FrameLayout) view.findViewById(R.id.map_frame);
		mapFrame.setBackgroundResource(AppDomain.getResID(LibraryApplication.context,
				LibraryApplication.context.getResources().getString(R.string.background_image_default),"drawable"));
		mapFrame.addView(mapView);
		TextView statusText = (TextView) view.findViewById(R.id.status_text);
		// addView put the map on top, so the status text is raised above it.
		mapFrame.bringChildToFront(statusText);
		
 		DatabaseService db = Factory.getMainDatabase();
		String mapUrl = null;
		try{
			// The lock covers only the property read, and finally releases it if the read throws.
			db.lock();
			mapUrl = db.getItemExtraProperty(id_2, "MapUrl");
		} finally {
			db.unlock();
		}
		
		if (mapUrl != null) {
            String[] parts = mapUrl.split("/");
            // The last path segment names the image; for example, "a/b/map.jpg" gives "map.jpg".
            String iconName = parts[parts.length - 1];
            Bitmap map = ImageFinder.getBitmap(LibraryApplication.context,
                    iconName,
                    mapUrl);
		
			if (map != null) {
				mapView.setBitmap(map, savedMapPxl, savedZoomLevel, true);
			} else {
				Log.w(TAG, "Map bitmap could not be fetched (is null)");
			}
		} else {
			Log.w(TAG, "Map URL was not found (is null)");
		}
		
		return view;
    }
	
	public static Bitmap getMap(Context mCtx, String mapUrl) {
    	Bitmap map = null;
		if (mapUrl != null) {
    		String[] parts = mapUrl.split("/");
    		String iconName = parts[parts.length-1];
    		// The ".jpg" swap happens after the name is taken, so "a/map.zip" is loaded from
    		// "a/map.jpg" under the name "map.zip".
    		mapUrl = mapUrl.replace(".zip", ".jpg");
    		map = ImageFinder.getBitmapNoScale(mCtx.getApplicationContext(), iconName, mapUrl);
    	}
    	return map;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycles the bitmap held by the view; System.gc only asks the runtime to collect.
        mapView.releaseMap();
        System.gc();
    }
    
    private void unbindDrawables(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        } 
    }
	
}
