/*
 * Lists the stops of a social tour and renders them through the nested SocialTourAdapter. When the
 * activity is created, the fragment passes the last known location to the adapter, records the
 * tour and map ids, and loads menu colour settings into static fields that the adapter reads while
 * building rows. populateMenuItems loads the stops from SocialTourManager, and setAdapter hands
 * them, along with the "Content" argument, to the adapter. Tapping a stop opens
 * SocialTourStopActivity, and the Map action opens the intent of the tour map item. Each stop row
 * shows its next upcoming event, its distance in miles, an icon and a short description.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.menu.MenuFormatter;
import com.zenvevia.amp.lib.schedule.Event;
import com.zenvevia.amp.lib.schedule.EventService;
import com.google.inject.Inject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SocialTourMenuFragment extends TourFragment {

	private static final String TAG = "SocialTourMenuFragment";

	@Inject
	private SocialTourAdapter adapter;
	
	@Inject
	private AmpLocationManager locationManager;
	
	private static final int MAP_OPTION = Menu.FIRST;
	/**
	 * These fields are static, so they are shared by every instance and hold the values of the
	 * most recently created fragment.
	 */
	public static int tourMapId = 0;
	public static int tourId;
	/**
	 * Filled by getTourMenuColors and read by SocialTourAdapter while it builds rows, so they must
	 * be set before rows are drawn.
	 */
	public static MenuFormatter.MenuSettings menuSettings;
	public static MenuFormatter.MenuSettings globalSettings;
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setSocialTour(true);
		// The location is read once here, and nothing in this class refreshes it later.
		setCurrentLocation();
		tourId = this.rootId;
		// A root id of 0 skips the background lookup.
		if (rootId != 0)
			setBackgroundImage();
		tourMapId = LocationInfoManager.getTourMap(rootId);
		getTourMenuColors();
	}

	private void setBackgroundImage() {
		Drawable backgroundImage = ImageFinder.getBackgroundImage(this.rootId);
		FrameLayout layout = (FrameLayout) getView().findViewById(R.id.menu_layout);

		// When no background image is found, the layout keeps its existing background.
		if (backgroundImage != null) {
			DrawableWrapper.setBackgroundDrawable(layout, backgroundImage);
		}
	}
	
	public void getTourMenuColors() {
		MenuFormatter formatter = new MenuFormatter(getRootItem());
		menuSettings = formatter.getMenuSettings();
		globalSettings = formatter.getGlobalSettings();
	}
	
	@Override
	public void setupOnItemClickListener() {
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.d(TAG, "onItemClick");

				Intent intent = new Intent(getActivity(),
						SocialTourStopActivity.class);
				// The list position indexes menuItems directly, the same mapping the adapter uses
				// in getView.
				SocialTourItem item = (SocialTourItem) menuItems.get(position);
				intent.putExtra("Id", item.getId());
				// Row taps pass the instance rootId, while showMap uses the static tourId.
				intent.putExtra("TourId", rootId);
				intent.putExtra("Description", item.getShortDescription());				
				intent.putExtra("Name", item.getName());
				intent.putExtra("TourPosition", position);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		Log.d(TAG, "onCreate, MAP BUTTON");
		// The id MAP_OPTION is what onOptionsItemSelected matches to open the map.
		menu.add(Menu.NONE, MAP_OPTION, Menu.NONE, "Map").setIcon(
				android.R.drawable.ic_dialog_map).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "on OptionsItemSelected");
		if (item.getItemId() == MAP_OPTION) {
			showMap();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public void showMap() {
		// The connection mode may show its own alert, and nothing happens when the operation is
		// not allowed.
		boolean isAllowed = Factory.getConnectionMode()
				.isOperationAllowedAndShowAlert(getActivity(), "Tour Map");
		if (isAllowed) {

			Log.d(TAG, "clicked map button");

			// The map item id is looked up again from tourId, and no activity starts when no
			// intent exists for it.
			Intent intent = Factory.getNavigationManager().getIntentForItem(LocationInfoManager.getTourMap(tourId));
			if (intent != null) {

				Log.d(TAG, "touractivity root id: " + tourId);
				intent.putExtra("TourId", tourId);
				intent.putExtra("Name", "Tour Map");
				intent.putExtra("SocialTour", true);
				intent.putExtra("mappinpath", getMapPinPath());
				startActivity(intent);
			}
		}
	}

	@Override
	public List<Item> populateMenuItems(int parentId) {
		Log.d(TAG, "populating menuItems");
		return SocialTourManager.getSocialTourLocations(getActivity(), parentId);
	}
	
	private void setCurrentLocation(){
		adapter.setLastLocation(locationManager.getLastLocation());
	}

	@Override
	protected void setAdapter() {
		// The "Content" argument becomes the adapter's header string.
		String contentString = getArguments().getString("Content");
		Log.d(TAG, "init adapter with menuItems." + menuItems.size());
		adapter.init(getActivity(), this.getRootItem(), contentString, menuItems);
		setListAdapter(adapter);
	}
	
	/**
	 * Extra views of the cell_social_tour layout, stored as the row view's tag so recycled rows
	 * skip findViewById.
	 */
	public static class SocialViewHolder extends AmpAdapter.MenuViewHolder {
		public TextView description;
		public TextView distance;
		public TextView event;
		public ImageView eventIcon;
	}

	public static class SocialTourAdapter extends AmpAdapter {
		
		public static final String TAG = "TourAdapter";
		String headerString;
		private List<Item> menuItems;
		int tourId;

		@Inject
		private EventService eventService;
		
		boolean isSurvey;
		
		@Inject
		public SocialTourAdapter(Context context){
			super(context);
		}
		
		private Location lastLocation;
		
		/**
		 * The list reference is stored, not copied, so later changes to the fragment's menuItems
		 * show up in this adapter.
		 */
		public void init(Activity activity, Item rootItem, String headerString, List<Item> menuItems){
			super.init(rootItem);
			this.headerString = headerString;
			this.tourId = rootItem.getId();
			this.menuItems = menuItems;
			Log.d(TAG, "have initted adapter with menuItems." + this.menuItems.size());
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			Log.d(TAG, "count:" + menuItems.size());
			return menuItems.size();
		}

		@Override
		public int getViewTypeCount() {
			// Type 1 marks header rows and type 0 stop rows, so ListView only hands a recycled
			// view to a row of the same type, and the SocialViewHolder cast in getView holds.
			return 2;
		}
		
		@Override
		public Item getItem(int position) {
			// Positions 0 and 1 return null, and later positions return the list item.
			return (position > 1) ? this.menuItems.get(position) : null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return ((SocialTourItem) this.menuItems.get(position)).getItemType().equalsIgnoreCase("Header") ? 1 : 0;
		}
		
		public void setLastLocation(Location lastLocation){
			this.lastLocation = lastLocation;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SocialTourItem row = (SocialTourItem) this.menuItems.get(position);
			Log.d(TAG, "get View row:" + row.getName());
			if (row.getItemType().equalsIgnoreCase("Header")) {
				convertView = setupHeader(convertView, row);
			} else {
				SocialViewHolder menuHolder;
				// The holder, the optional item bar and the child text colour are set up only when
				// a view is inflated, and recycled views keep them.
				if (convertView == null) {
					convertView = getInflater().inflate(
							R.layout.cell_social_tour, parent, false);
					menuHolder = new SocialViewHolder();
					if (LibraryApplication.context.getResources().getBoolean(
							R.bool.social_tour_item_bar)){
						Drawable itemBar = LibraryApplication.context.getResources().getDrawable(R.drawable.socialtouritembar);
						if (itemBar != null){
							DrawableWrapper.setBackgroundDrawable(convertView, itemBar);
						}
					}
					
					menuHolder.text = (TextView) convertView
							.findViewById(R.id.name);
					menuHolder.description = (TextView) convertView
							.findViewById(R.id.brief_description);
					menuHolder.event = (TextView) convertView
							.findViewById(R.id.event_name);
					menuHolder.icon = (ImageView) convertView
							.findViewById(R.id.image);
					menuHolder.eventIcon = (ImageView) convertView
							.findViewById(R.id.event_icon);
					menuHolder.distance = (TextView) convertView
							.findViewById(R.id.distance);
					menuHolder.nextarrow = (ImageView) convertView
							.findViewById(R.id.nextarrow);

					if (SocialTourMenuFragment.menuSettings != null) {

						// NOT_SET leaves the colours from the layout in place.
						if ( SocialTourMenuFragment.menuSettings.getChildrenTextColor() != MenuFormatter.MenuSettings.NOT_SET) {
							int menuTextColor = SocialTourMenuFragment.menuSettings.getChildrenTextColor();
							menuHolder.text.setTextColor(menuTextColor);
							menuHolder.description.setTextColor(menuTextColor);
							menuHolder.event.setTextColor(menuTextColor);
							menuHolder.distance.setTextColor(menuTextColor);
						}

					}
					
					convertView.setTag(menuHolder);
				} else {
					menuHolder = (SocialViewHolder) convertView.getTag();
				}
				
				// setBackground and setupRowHeight may return a different view, so the result is
				// reassigned each time.
				convertView = setBackground(row, convertView);
				setTextColor(row, menuHolder);
				convertView = setupRowHeight(convertView, row, menuHolder);
				setupRow(row, menuHolder, position);
			}

			return convertView;

		}

		private void setupRow(SocialTourItem row,
				SocialViewHolder menuHolder, int position) {
			menuHolder.text.setText(row.getName());
			// "NoItems" rows clear the icon and arrow and skip the event, distance, icon and
			// description steps.
			if (row.getItemType().equalsIgnoreCase("NoItems")) {
				menuHolder.icon.setImageDrawable(null);
				menuHolder.nextarrow.setImageDrawable(null);
			} else {
				int eventLoc = row.getLocation().getItemId();
				Log.d(TAG, "eventLoc: " + eventLoc);
				// Events are fetched for the location's item id, filtered by eventsUpdated, and
				// only the first remaining one is shown.
				List<Event> events = eventService.getEventsAtLocation(eventLoc, Calendar.getInstance(), 1);
				events = SocialTourManager.eventsUpdated(events);
				Event event = null;
				
				if (events.size() > 0){
					event = events.get(0);
				}

				if (event != null) {
					menuHolder.eventIcon.setVisibility(View.VISIBLE);
					SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa");
					// Times are formatted in GMT to pair with eventsUpdated, which compares starts
					// against local wall-clock fields placed in GMT.
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					String eventName = event.getName();
					// Names over 10 characters are cut, so "Farmers Market Day" becomes "Farmers
					// Ma...".
					if (eventName.length() > 10){
						eventName = eventName.substring(0, 10) + "...";
					}
					
					Log.d(TAG, "startdate log: " + sdf.format(event.getStartDate()) );
					// A start of 12:00 AM and an end of 11:59 PM, both in GMT, is shown as " All
					// Day" instead of a time range.
					if (sdf.format(event.getStartDate()).equals("12:00 AM") && sdf.format((event.getEndDate())).equals("11:59 PM")){
						menuHolder.event.setText(eventName + " All Day");
					} else {
						menuHolder.event.setText(eventName + " " + sdf.format(event.getStartDate()) + " - " + sdf.format(event.getEndDate()));
					}
				} else {
					// The icon is hidden here and shown again for a row with an event, since views
					// are recycled.
					menuHolder.eventIcon.setVisibility(View.GONE);
					menuHolder.event.setText("");
				}

				AmpLocation location = row.getLocation();
				if (lastLocation != null && location != null) {
				    	// distanceTo returns metres, which are converted to miles. The "#.00"
				    	// pattern drops the leading zero, so half a mile prints as ".50 mi".
				    	double distanceMeters = location.getLocation().distanceTo(lastLocation);
				    	Log.d(TAG, "distance meters:" + distanceMeters);
					double distance = DistanceConverter.toMiles(distanceMeters);
					Log.d(TAG, "distance miles:" + distance);
					DecimalFormat format = new DecimalFormat("#.00");
					menuHolder.distance.setText(format.format(distance) + " mi");
				} else {
					Log.d(TAG, "is lastLocationNull?" + (lastLocation == null));
					Log.d(TAG, "is LocationNull?" + (location == null));
					menuHolder.distance.setText("");
				}

				Log.d(TAG, "icon name:" + row.getImageFileName());
				// An icon is loaded only for a non-blank file name that does not contain
				// "spacer.gif". The global icon width is used when it is non-zero, and the layout
				// width otherwise.
				if (row.getImageFileName() != null && row.getImageFileName().trim().length() > 0 && !row.getImageFileName().contains("spacer.gif")) {
					menuHolder.icon.setVisibility(View.VISIBLE);
					int adsWidth = globalSettings.getChildrenMenuIconWidth();
					int width = menuHolder.icon.getLayoutParams().width;
					Log.d(TAG, "getting icon. expected width:" + width);
					if (adsWidth != 0){
						this.loadIcon(position, row, adsWidth, menuHolder.icon);	
					} else {
						this.loadIcon(position, row, width, menuHolder.icon);
					}			
				} else if (!this.getContext().getResources().getBoolean(R.bool.use_spacer)) {
					menuHolder.icon.setVisibility(View.GONE);
				}
				// This is either Content or the non-blank tourstopdescription value chosen in
				// SocialTourManager.
				menuHolder.description.setText(row.getShortDescription());
				setDisclosureInd(row, menuHolder);
			}
		}
	}
}
