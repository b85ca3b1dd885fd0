/*
 * Builds and shows a list of locations sorted by distance from the device. populateMenuItems reads
 * an optional comma-separated keyword filter from the root item's "FilterKeywords" property, loads
 * the matching locations, drops those at 0,0, and, when a current location is known, stores each
 * item's distance and sorts the list ascending. If location services are off, it shows an alert on
 * the UI thread and leaves the items unsorted and without new distances. The nested adapter shows
 * at most LOCATION_LIMIT rows, each with its name, icon and distance in miles.
 */
package com.zenvevia.amp.lib.locations;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NearestLocationFragment extends AbstractMenuFragment {
	private final String TAG = "NearestLocationFragment";
	@Inject
	NearestLocationAdapter adapter;
	@Inject
	AmpLocationManager locationManager;
	/**
	 * Cap on rows the adapter reports; with a known location the list is sorted first, so these
	 * are the nearest ones.
	 */
	private static int LOCATION_LIMIT = 20;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId){
		// Delegates to the three-argument superclass version before inflating the caller-supplied
		// layout, which is returned unattached.
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG, "onCreateView nearestlocationfragment");
		View view = inflater.inflate(layoutId, container, false);
		return view;
	}

	@Override
	public void handleItemClick(long id, int position) {
		// The click id is used directly as an index into menuItems, so ids must match list
		// positions.
		Item item = menuItems.get((int)id);
		Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), LocationInfoManager.getMapId(rootId), item);
	}

	@Override
	public List<Item> populateMenuItems(int rootId){
		// This fix may be discarded below when location services are disabled.
		Location currLocation = locationManager.getLastLocation();
		if(!locationManager.locationServicesEnabled()){
			// this runs on the loading task's thread; the alert has to be shown on the UI thread
			final Activity activity = this.getActivity();
			final String title = super.getResources().getString(R.string.location_unknown);
			final String message = super.getResources().getString(R.string.location_not_enabled);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertService.presentAlert(activity, title, message);
				}
			});
			// With no current location, no distances are computed and the list keeps the order the
			// query returned.
			currLocation = null;
		}
		String[] keywords = getKeywords();
		List<Item> allLocationItems;
		if(keywords == null){
			allLocationItems = LocationInfoManager.getAllLocationsAsItems();
		}else{
			allLocationItems = LocationInfoManager.getAllLocationsAsItems(keywords);
		}

		List<Item> actualLocationItems = new ArrayList<Item>();
		for(Item item:allLocationItems){
			AmpLocation loc = item.getLocation();
			Location locLocation = loc.getLocation();
			if(locLocation != null){
				// A location at exactly 0,0 is treated as having no coordinates and is left out;
				// any other point, such as 0,10, is kept.
				if((locLocation.getLatitude() != 0 || locLocation.getLongitude() != 0)){
					if(currLocation != null)
						loc.setDistance(currLocation.distanceTo(locLocation));
					actualLocationItems.add(item);
				}
			}
		}
		if(currLocation != null)
			sortByDistance(actualLocationItems);

		return actualLocationItems;
	}

	private void sortByDistance(List<Item> nearbyItems){
		Collections.sort(nearbyItems, new Comparator<Item>(){
			public int compare(Item object1, Item object2){
				AmpLocation loc1 = object1.getLocation();
				AmpLocation loc2 = object2.getLocation();
				// Ascending distance; equal distances give 0, and since Collections.sort is
				// stable, tied items keep their query order.
				return (loc1.getDistance() < loc2.getDistance() ? -1 : (loc1.getDistance() > loc2.getDistance() ? 1 : 0));
			}
		});
	}

	@Override
	public void setListAdapter() {
		adapter.init(getActivity(), getRootItem(), menuItems, rootId);
		setListAdapter(adapter);
	}

	/**
	 * Looking for property with name FilterKeywords on rootItem
	 */
	private String[] getKeywords(){
		// Lock and unlock wrap the property read, and the finally block releases the lock even if
		// the read throws.
		DatabaseService svc = Factory.getMainDatabase();
		String [] keywords = null;
		try{
			svc.lock();
			String keywordString =  svc.getItemExtraProperty(rootId, "FilterKeywords");
			Log.d(TAG, "rootId:" + rootId);
			Log.d(TAG, "have keywords:" + keywordString);
			if(keywordString != null && keywordString.trim().length()>0){
				// For example, "food,drink" gives {"food","drink"}; parts are not trimmed, so
				// "food, drink" keeps the leading space in " drink".
				keywords = keywordString.split(",");
			}
		}finally{
			svc.unlock();
		}
		return keywords;
	}

	/**
	 * Shows at most LOCATION_LIMIT locations together with their distance in miles
	 */
	public static class NearestLocationAdapter extends MenuAdapter{
		@Inject public NearestLocationAdapter(Context ctx){
			super(ctx);
		}

		public void init(Activity activity, Item rootItem, List<Item> items, int rootId){
			super.init(activity, rootItem, items, MenuType.ITEM);
		}

		@Override
		public int getCount(){
			// For example, with 35 items the count is 20, and with 8 items it is 8.
			return items.size() > LOCATION_LIMIT ? LOCATION_LIMIT : items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Item row = items.get(position);
			// Rows typed "Header", in any case, are drawn by setupHeader and skip the location
			// cell layout.
			if(row.getItemType().equalsIgnoreCase("Header")){
				convertView = setupHeader(convertView, row);
			}else{
				LocViewHolder menuHolder;
				
				// A new cell is inflated only when no recycled view is supplied; otherwise its
				// holder comes from the view tag.
				if (convertView == null) {
					convertView = getInflater().inflate(R.layout.cell_location, parent, false);
					menuHolder = new LocViewHolder();
					menuHolder.text = (TextView)convertView.findViewById(R.id.name);
					menuHolder.distance = (TextView)convertView.findViewById(R.id.distance);
					menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
					menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);
					convertView.setTag(menuHolder);
				} else {
					menuHolder = (LocViewHolder) convertView.getTag();
				}
				
				menuHolder.text.setText(row.getName());

				float distance = row.getLocation().getDistance();
				// "#.00" has no required integer digit, so 0.5 miles shows as ".50 miles" and
				// 12.345 as "12.35 miles".
				DecimalFormat format = new DecimalFormat("#.00");
				menuHolder.distance.setText(format.format(DistanceConverter.toMiles(distance)) + " miles");
				// Zero distance is shown as ".00 miles" and hidden. The view is recycled, so any
				// other distance sets it back to VISIBLE.
				if(menuHolder.distance.getText().toString().equals(".00 miles"))
					menuHolder.distance.setVisibility(View.GONE);
				else
					menuHolder.distance.setVisibility(View.VISIBLE);
				
				// A "NoItems" placeholder row clears both images so a recycled view shows neither
				// an icon nor an arrow.
				if(row.getItemType().equalsIgnoreCase("NoItems")){
					menuHolder.icon.setImageDrawable(null);
					menuHolder.nextarrow.setImageDrawable(null);
				}else{
					Log.d("MenuAdapter", "icon name:" + row.getImageFileName());
					// A blank name or a "spacer.gif" image hides the icon instead of loading it.
					if(row.getImageFileName() != null && row.getImageFileName().trim().length() > 0 && !row.getImageFileName().contains("spacer.gif")){
						menuHolder.icon.setVisibility(View.VISIBLE);
						loadIcon(position, row, -1, menuHolder.icon);
					}else{
						menuHolder.icon.setVisibility(View.GONE);
					}
					setDisclosureInd(row, menuHolder);
				}

				// The returned view is reassigned here and after setupRowHeight, so either helper
				// may replace it.
				convertView = setBackground(row, convertView);

				//Setup text

				setTextColor(row, menuHolder);

				//size rows
				convertView = setupRowHeight(convertView, row, menuHolder);
			}
			return convertView;
		}
		
		/**
		 * Adds the distance text view to the shared menu holder fields.
		 */
		class LocViewHolder extends com.zenvevia.amp.lib.base.AmpAdapter.MenuViewHolder{
			TextView distance;
		}
	}
}
