/*
 * Runs a horizontal menu of toggle buttons, one per slider item from a SliderMenuMap, and keeps
 * the map's shown locations in step with the selected items. launchTask starts SetupSliderTask,
 * which shows the menu with a progress bar, then in the background copies the items into
 * sliderItems, restores the saved active ids into userSliderItems and builds a SliderAdapter, and
 * finally attaches the adapter, sets up overlays and the map listener, and shows each saved
 * selection. Button presses toggle an item and add or remove its id in userSliderItems.
 * launchUpdateTask refetches locations for new map bounds and re-shows every selected id once
 * sliderItems is filled.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class SliderMenu {
	
	public class UpdateSliderLocationsTask extends AsyncTask<LatLngBounds, Void, Void>{

		@Override
		protected Void doInBackground(LatLngBounds... params) {
			// Only the first bounds passed to execute are used.
			LatLngBounds bounds = params[0];
			
			LocationInfoManager.populateLocations(sliderMenuMap.getSliderItems(), bounds);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Nothing is redrawn until SetupSliderTask has filled sliderItems.
			if(isCancelled() || sliderItems == null || sliderItems.size() <= 0) return;
			
			sliderMenuMap.setupSliderItemOverlays();
			// Values equal keys, so each selected id is shown again after the refresh.
			for(int i = 0; i < userSliderItems.size(); i++) {
				sliderMenuMap.showLocationsForSliderItem(userSliderItems.valueAt(i));
			}
		}

		
	}
	
	private class SetupSliderTask extends AsyncTask<Void, Boolean, ListAdapter> {
		private final String TAG = "SetupSliderTask";
		LinearLayout sliderMenu;
		HorizontalListView listView;
		ProgressBar progressBar;
		
		/**
		 * The menu view is looked up once; if it is absent, listView and progressBar stay null.
		 */
		public void prepareSliderMenu() {
			Log.d(TAG, "preparing slider menu");
			if (sliderMenu == null) {
				sliderMenu = (LinearLayout) sliderMenuMap.getSliderMenuView();
			}
			if (sliderMenu != null) {
				sliderMenu.setVisibility(View.VISIBLE);
				listView = (HorizontalListView) sliderMenu.findViewById(R.id.listview);
				progressBar = (ProgressBar) sliderMenu.findViewById(R.id.progressBar);
				Log.d(TAG, "done inflating slider menu");
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			prepareSliderMenu();
			progressBar.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Loads the slider item ids stored as active for this map into userSliderItems.
		 * @return an empty list
		 */
		private List<Integer> getActiveSliderItems() {
			DatabaseService dbs = Factory.getMainDatabase();
			List<Integer> result = new ArrayList<Integer>();
			try {
				// The lock is held only for the read, and finally releases it even when parseInt
				// throws on a non-numeric entry.
				dbs.lock();
				// "-1" is the default returned when nothing is stored. A stored value is a
				// comma-separated id list with optional spaces, so "3, 7" puts 3→3 and 7→7 into
				// userSliderItems.
				String activeSliderItemsStr = dbs.getItemExtraProperty(sliderMenuMap.getMapId(), "ActiveSliderItems", "-1");
				if(!activeSliderItemsStr.equals("-1")) {
					String[] activeSliderItemsStrs = activeSliderItemsStr.split("\\s*,\\s*");
					int curId;
					for(int i = 0; i < activeSliderItemsStrs.length; i++) {
						curId= Integer.parseInt(activeSliderItemsStrs[i]);
						userSliderItems.put(curId, curId);
					}
				}
			} finally {
				dbs.unlock();
			}
			return result;
		}
		
		@Override
		protected ListAdapter doInBackground(Void... params) {
			SliderAdapter sliderAdapter = null;
			// Copying the map's items into a list fixes the order in which the adapter shows them.
			sliderItems = new ArrayList<LocationInfoManager.SliderItem>(sliderMenuMap.getSliderItems().values()); 
			if(sliderItems == null || sliderItems.size() == 0) {
				return sliderAdapter;
			}

			getActiveSliderItems();
			if(userSliderItems != null && userSliderItems.size() > 0) {
				for(LocationInfoManager.SliderItem curSliderItem : sliderItems) {
					// SparseIntArray.get returns 0 for a missing key, so a nonzero result means
					// the id was saved as active.
					if(userSliderItems.get(curSliderItem.getId()) != 0) {
						curSliderItem.setSelected(true);
					}
				}
			}
			
			Activity ctx = sliderMenuMap.getMapActivity();

			// Without an activity no adapter is built, and the null result makes onPostExecute
			// hide the menu.
			if(ctx != null) {
				sliderMenuAdapter = new SliderAdapter(ctx);
				sliderAdapter = sliderMenuAdapter;
			}
			
			return sliderAdapter;
		}
		
		
		@Override
		protected void onPostExecute(ListAdapter result) {
			super.onPostExecute(result);
			if(result != null) {
				// This runs on the UI thread, so views can be changed here.
				listView.setAdapter(result);
				listView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				listView.bringToFront();
				
				if(sliderItems != null && sliderItems.size() > 0) {
					sliderMenuMap.setupSliderItemOverlays();
				}
				sliderMenuMap.setupSliderMapListener();
				
				// Show any icons the user had selected
				for(int i = 0; i < userSliderItems.size(); i++) {
					sliderMenuMap.showLocationsForSliderItem(userSliderItems.valueAt(i));
				}
			} else { // hide the slider progress bar and slider list view
				if(progressBar != null) { progressBar.setVisibility(View.GONE); }
				if(sliderMenu != null) { sliderMenu.setVisibility(View.GONE); }
			}
		}
	}
	public class SliderAdapter extends BaseAdapter {
	    private static final String TAG = "SliderAdapter";
	    private LayoutInflater mInflater; 

	    public SliderAdapter(Activity a) {
	    	mInflater = LayoutInflater.from(a);
	    }

	    
	    
	    @Override 
	    public View getView(final int position, View convertView, ViewGroup parent)
	    {   
    		final LocationInfoManager.SliderItem row = sliderItems.get(position);
	    	MenuViewHolder holder;
	    	// Rows are recycled, and the holder kept in the tag saves repeating findViewById for a
	    	// reused view.
	    	if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.cell_slidable_menu, null);
	        	
		        holder = new MenuViewHolder();
		        holder.button = (Button) convertView.findViewById(R.id.image);
	            
		        convertView.setTag(holder);
	        } else {
	            holder = (MenuViewHolder) convertView.getTag();
	        }
	    	
	    	final MenuViewHolder h = holder;
	    	// The listener is set on every bind because a recycled button may still hold the
	    	// previous row's item.
	    	holder.button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handleButtonPress(h.button, row);
				}
			});
	    	
	    	// StateListDrawable uses the first state set that matches, so the selected drawable is
	    	// added before the empty set, which matches every state.
	    	StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_selected }, row.getPressedDrawable());
			states.addState(new int[] {}, row.getUnpressedDrawable());
			DrawableWrapper.setBackgroundDrawable(holder.button, states);
			
			// reflect selection state
			if (row.isSelected()) {
				holder.button.setSelected(true);
			} else {
				holder.button.setSelected(false);
			}
			
	        Log.d(TAG, "slider item height:" + iconHeight);
	        // Each button is square, iconHeight pixels on each side.
	        holder.button.setLayoutParams(new LinearLayout.LayoutParams(iconHeight, iconHeight));
	        return convertView;
	    }
	    
	    protected class MenuViewHolder {
	        public Button button ;// button shows different colors depending on if item is selected
	    }
	    
	    public int getCount() {
    		return sliderItems.size();
	    }

	    
	    public Object getItem(int position) {
	         return sliderItems.get(position);
	    }


	    public long getItemId(int position) {
	         return sliderItems.get(position).getId();
	    }

	    private void handleButtonPress(Button b, LocationInfoManager.SliderItem item) {
	    	// The button's own selected flag decides: it is flipped and copied to the item, and
	    	// the id is added to or removed from userSliderItems while the map shows or hides its
	    	// locations.
	    	boolean selected = !b.isSelected();
	    	b.setSelected(selected);
	    	item.setSelected(selected);
	    	if(item != null) {
	    		if(selected) {
	    			sliderMenuMap.showLocationsForSliderItem(item.getId());
	    			userSliderItems.put(item.getId(), item.getId());
	    		} else {
	    			sliderMenuMap.hideLocationsForSliderItem(item.getId());
	    			userSliderItems.delete(item.getId());
	    		}
	    	}
	    } 
	}
	
	private int iconHeight;
	protected SliderAdapter sliderMenuAdapter;
	protected SliderMenuMap sliderMenuMap;
	private final String TAG = "SliderMenu";
	List<LocationInfoManager.SliderItem> sliderItems;
	private SparseIntArray userSliderItems = new SparseIntArray(); // key and value are same int representing slider item id
	/**
	 * Kept so the next launchUpdateTask can cancel a refresh still in progress.
	 */
	private UpdateSliderLocationsTask updateTask;
	
	public SliderMenu(SliderMenuMap sliderMenuMap, int iconHeight) {
		super();
		this.sliderMenuMap = sliderMenuMap;
		this.iconHeight = iconHeight;
	}

	/**
	 * Each slider item has properties related to what location tag ids would be downloaded for it and stuff like that.
	 * This task's job is to launch a query to get those and populate the map accordingly.
	 */
	public void launchTask() {
		new SetupSliderTask().execute();
	}

	public void launchUpdateTask(LatLngBounds bounds) {
		if (updateTask != null) {
			// cancel(true) also interrupts the background thread if it is running.
			updateTask.cancel(true);
		}
		updateTask = new UpdateSliderLocationsTask();
		updateTask.execute(bounds);
	}
	
	public SparseIntArray getUserSliderItems() {
		// Returns the live array, so changes made by the caller affect which items are re-shown.
		return userSliderItems;
	}
	
}
