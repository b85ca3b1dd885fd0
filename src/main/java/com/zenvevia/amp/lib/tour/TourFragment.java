/*
 * Shows a tour as a list whose first two rows are fixed: row 0 is a WebView with the tour's HTML
 * content, and row 1 holds the Map and Start buttons, followed by one row per tour item.
 * TourFragment loads the menu items for the root id and hands them, with the content string,
 * social flag and pin path from its arguments, to an injected TourAdapter. The adapter keeps that
 * same list and offsets every item position by two. Header and button colors come from app domain
 * settings, with resource colors as fallback. Both buttons check the connection mode first and
 * then open the activity returned for the tour's map item, passing the tour id and flags as intent
 * extras.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;

import java.util.List;

/**
 * 
 * Tour Menu
 * 
 */
public class TourFragment extends AbstractMenuFragment {

	private static final String TAG = "TourFragment";
	/**
	 * Copied into the adapter by setAdapter, so setSocialTour only takes effect if it is called
	 * before the list adapter is set up.
	 */
	private boolean isSocialTour = false;
	@Inject
	TourAdapter adapter;
	/**
	 * Read from the arguments in onActivityCreated and null until then; it travels through the
	 * adapter into the map intent.
	 */
	private String pinPath;

	@Override
	public List<Item> populateMenuItems(int id) {
		return ItemManager.getMenuItems(id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pinPath = getMapPinPath();
	}
	
	protected String getMapPinPath() {
		// Requires the fragment to have an arguments bundle; returns null when the mappinpath key
		// is absent.
		return getArguments().getString("mappinpath");
	}

	@Override
	public int getRootId() {
		return rootId;
	}
	
	@Override
	public void setRootId(int rootId){
		this.rootId = rootId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState,
				R.layout.menu_editable);
	}

	/**
	 * Sets up the adapter, the divider and the item click listener of the list view
	 */
	@Override
	public void setupListAdapter() {
		setAdapter();
		ListView lv = getListView();
		setupDivider(lv);
		setupOnItemClickListener();
	}

	/**
	 * Sets the adapter
	 */
	protected void setAdapter() {
		// The Content argument becomes the header HTML. adapter.init keeps the menuItems list
		// itself, not a copy, so insert and remove calls on the adapter change this fragment's
		// list too.
		String contentString = getArguments().getString("Content");
		adapter.init(this.getActivity(), getRootItem(), contentString, menuItems,
				isSocialTour, pinPath);
		setListAdapter(adapter);
	}

	public void setSocialTour(boolean isSocialTour) {
		this.isSocialTour = isSocialTour;
	}
	
	@Override
	public void handleItemClick(long id, int position)
	{
		// List positions 0 and 1 are the header and button rows, so only positions from 2 up are
		// valid here; position 2 maps to menuItems index 0.
		Item item = menuItems.get(position-2);
		Bundle bundle = new Bundle();
		// TourPosition is the item's index in the tour list, not its row in the list view.
		bundle.putInt("TourPosition", position-2);
		Factory.getNavigationManager().handleItemClickAndLoadActivity(
				this.getActivity(), 0, item, bundle);
	}

	/**
	 * Adapter to place dynamically loaded details into list view items
	 * 
	 */
	public static class TourAdapter extends AmpAdapter {

		public static final String TAG = "TourAdapter";
		public List<Item> tourItems;
		/**
		 * Rows shown before the first tour item: the header web view and the button row.
		 */
		private final int NUM_HEADER_ROWS = 2;
		protected LayoutInflater mInflater;
		String headerString;
		int tourId;
		boolean isSurvey;
		private ConnectionModeService connectionService;
		private Activity ctx;
		private boolean isSocialTour;
		private String pinPath;
		
		@Inject
		AmpLocationManager locationManager; 

		@Inject
		public TourAdapter(Context context) {
			super(context);
		}
		
		/**
		 * Must run before the adapter is attached to a list, because getCount and getView read
		 * tourItems and mInflater set here. rootItem must be non-null because its id becomes
		 * tourId, which both buttons use to find the tour map.
		 */
		public void init(Activity context,
				Item rootItem, String contentString, List<Item> menuItems, boolean isSocialTour, String pinPath) {
			super.init(rootItem);
			this.tourItems = menuItems;
			mInflater = LayoutInflater.from(context);
			headerString = contentString;
			tourId = rootItem.getId();
			this.connectionService = Factory.getConnectionMode();
			this.ctx = context;
			this.pinPath = pinPath;
			this.isSocialTour = isSocialTour;
		}
		
		@Override
		public int getCount() {
			// Example: 5 tour items give 7 rows, the extra two being the header and the buttons.
			return tourItems.size() + NUM_HEADER_ROWS;
		}

		@Override
		public int getViewTypeCount() {
			// Three layouts (header, buttons and item cell) match the values from getItemViewType,
			// so a recycled view is only handed back to a row of the same kind.
			return 3;
		}

		@Override
		public Item getItem(int position) {
			Item item;
			// Positions 0 and 1 have no item and return null; a position p from 2 up returns
			// tourItems at p minus 2.
			if(position <= (NUM_HEADER_ROWS-1))
			{
				//The Header web view is row 0, start row is row 1
				//tour Items are 2 - x.
				item = null;
			}
			else
				item = tourItems.get(position - NUM_HEADER_ROWS);
			return item;
		}

		@Override
		public long getItemId(int position) {
			// Returns the list position itself, so the id passed to click handlers still counts
			// the two header rows.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Row 0 is type 0, row 1 is type 1, every later row is type 2; the starting value is
			// always overwritten.
			int viewType = 1;
			
			if(position == 0)
			{
				viewType = 0;
			}
			else if(position == 1)
			{
				viewType = 1;
			}
			else
			{
				viewType = 2;
			}
			
			return viewType;

		}

		/**
		 * Inserts an item in the list
		 * 
		 * @param object
		 *            The item to insert into the list.
		 * @param index
		 *            The index at which the object must be inserted.
		 */
		public void insert(Item object, int index) {
			// index is a tour list index, not a row position. This does not call
			// notifyDataSetChanged, so the caller has to trigger a refresh for the new row to
			// appear.
			tourItems.add(index, object);
		}

		/**
		 * Removes an item from the list
		 * 
		 * @param item
		 *            The item to remove from the list.
		 */
		public void remove(Item item) {
			tourItems.remove(item);
			notifyDataSetChanged();
		}

		/**
		 * position here indexes tourItems, so a list row position must be reduced by two first.
		 */
		public void remove(int position) {
			tourItems.remove(position);
			notifyDataSetChanged();
		}

		

		class HeaderViewHolder {
			WebView webview;
		}
		
		class ButtonHolder{
			Button mapButton, startButton;
		}

		/**
		 * Builds the header row, the button row or a tour item row
		 * 
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				convertView = setupHeader(convertView);
			} else if (position == 1) {
				convertView = setupButtons(convertView);
			} else {
				// Item rows reuse a recycled cell_menu view through its MenuViewHolder tag; the
				// view-type split keeps header and button views out of this branch.
				Item row = tourItems.get(position - NUM_HEADER_ROWS);
				MenuViewHolder menuHolder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.cell_menu, parent,
							false);

					menuHolder = new MenuViewHolder();

					menuHolder.text = (TextView) convertView
							.findViewById(R.id.name);
					menuHolder.icon = (ImageView) convertView
							.findViewById(R.id.image);
					menuHolder.nextarrow = (ImageView) convertView
							.findViewById(R.id.nextarrow);
					convertView.setTag(menuHolder);
				} else {
					menuHolder = (MenuViewHolder) convertView.getTag();
				}
				menuHolder.text.setText(row.getName());
				convertView = setBackground(row, convertView);
				setTextColor(row, menuHolder);
				// A recycled cell may still show the icon and arrow of an earlier row, so NoItems
				// rows clear both images explicitly.
				if(row.getItemType().equalsIgnoreCase("NoItems"))
				{
					menuHolder.icon.setImageDrawable(null);
					menuHolder.nextarrow.setImageDrawable(null);
				}
				else
				{
					loadIcon(position, row, -1, menuHolder.icon);
					menuHolder.icon.setVisibility(View.VISIBLE);
					setDisclosureInd(row, menuHolder);
				}
				convertView = setupRowHeight(convertView, row, menuHolder);

			}

			return convertView;
		}
		
		private View setupHeader(View convertView) {
			HeaderViewHolder headerHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_header, null);
				headerHolder = new HeaderViewHolder();
				headerHolder.webview = (WebView) convertView
						.findViewById(R.id.webview);
				convertView.setTag(headerHolder);
			} else {
				headerHolder = (HeaderViewHolder) convertView.getTag();
			}
			// These settings and the HTML load run on every call, including for a recycled header
			// view, so the header always reflects the current colors and content.
			headerHolder.webview.setHorizontalScrollBarEnabled(false);
			headerHolder.webview.getSettings().setJavaScriptEnabled(true);
			String[] tourColors = getTourColors();
			// This adds color to the HTML
			// The stored headerString is wrapped into a local copy, so each rebuild of the header
			// gets the same single div.
			String wrappedHeader;
			// Index 1 of getTourColors is the text color setting. When it is null or empty, the
			// text falls back to black.
			if (tourColors[1] != null && !tourColors[1].equals("")) {
				wrappedHeader = "<div style=\"color:#"
						+ ColorService.getColorHex(tourColors[1]) + "\">"
						+ headerString + "</div>";
			} else
				wrappedHeader = "<div style=\"color:#000000\">" + headerString
						+ "</div>";

			WebViewManager wvMan = new WebViewManager(-1);
			String html = wvMan.reformatHtml(wrappedHeader, "tour");

			// Index 0 is the background setting; without it the tour_bar_color resource is used.
			if (tourColors[0] != null && !tourColors[0].equals("")) {
				int bgColor = ColorService.getColorInt(tourColors[0]);
				headerHolder.webview.setBackgroundColor(bgColor);
			} else {
				headerHolder.webview.setBackgroundColor(LibraryApplication.context
						.getResources().getColor(R.color.tour_bar_color));
			}
			
			webClient.init(this.ctx, html);
			headerHolder.webview.setWebViewClient(webClient);
			// The base URL makes relative references in the HTML resolve against the app's
			// drawable resources.
			headerHolder.webview.loadDataWithBaseURL(
					"file:///android_res/drawable/", html, "text/html",
					"UTF8", null);
			return convertView;
		}

		public View setupButtons(View convertView) {
			ButtonHolder buttonHolder;
			// Colors and click listeners are set only when the button row is first inflated; a
			// recycled view keeps what it got at that first setup.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_button, null);
				setupColors(convertView);
			} else {
				buttonHolder = (ButtonHolder) convertView.getTag();
			}
			return convertView;
		}

		/**
		 * Sets up the colors for the tour
		 */
		public void setupColors(View convertView){
			// Builds the holder and wires both buttons, then applies text colors and then
			// background colors. It stores the holder as the view's tag for later reuse.
			ButtonHolder buttonHolder = new ButtonHolder();
			buttonHolder.mapButton = (Button) convertView.findViewById(R.id.map_button);
			handleMapButton(buttonHolder);
			buttonHolder.startButton = (Button) convertView.findViewById(R.id.start_button);
			handleStartButton(buttonHolder);
			String[] tourColors = getTourColors();
			handleTextColors(tourColors[1], buttonHolder);
			handleBackgroundColors(tourColors[0], convertView, buttonHolder);
			convertView.setTag(buttonHolder);
		}
		
		/**
		 * Sets the text colors of the map and start buttons
		 * @param color1
		 */
		public void handleTextColors(String color1, ButtonHolder buttonHolder){
			if (color1!= null && !color1.equals("")) {
				int textColor = ColorService.getColorInt(color1);
				setTextColors(textColor, buttonHolder);
			} else
				setTextColors(LibraryApplication.context.getResources().getColor(
						R.color.tour_bar_text_color), buttonHolder);
		}
		
		public void setTextColors(int color, ButtonHolder buttonHolder){
			buttonHolder.mapButton.setTextColor(color);
			buttonHolder.startButton.setTextColor(color);
		}
		
		public void handleBackgroundColors(String color1, View convertView, ButtonHolder buttonHolder){
			// hasCustomButtonColors returns the negation of the hastourbuttoncolors setting, so
			// the configured background is used only when that setting is true. In that case the
			// gradient runs from the configured color down to an 80% darker shade. Otherwise it
			// runs from a darkened tour_bar_color to a fixed bottom color.
			if (color1!= null && !color1.equals("") && !hasCustomButtonColors()) {
				int bgColor = ColorService.getColorInt(color1);
				int darkerBg = getHSV(bgColor);
				setBackgroundColors(convertView, buttonHolder, bgColor, darkerBg);
			} else
			{
				int darkerBg = getHSV(LibraryApplication.context.getResources()
						.getColor(R.color.tour_bar_color));
				int bottom = ColorService.getColorInt("105,105,105,1");
				setBackgroundColors(convertView, buttonHolder, darkerBg, bottom);
			}
		}
		
		public GradientDrawable setBackgroundColors(View convertView, ButtonHolder buttonHolder, int bgColor, int gradientBottom){
			// The row itself takes the gradient's bottom color. A single GradientDrawable, with a
			// 3 px corner radius and a 1 px stroke in the top color, is set on both buttons.
			convertView.setBackgroundColor(gradientBottom);
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] { bgColor,
							gradientBottom });
			gd.setCornerRadius(3);
			int strokeWidth = 1;
			gd.setStroke(strokeWidth, bgColor);
			DrawableWrapper.setBackgroundDrawable(buttonHolder.mapButton, gd);
			DrawableWrapper.setBackgroundDrawable(buttonHolder.startButton, gd);
			return gd;
		}
		
		public String[] getTourColors(){
			// Index 0 is the background setting and index 1 the text color setting, as read by
			// setupHeader and setupColors; either entry may be null.
			String[] tourColors = { LibraryApplication
					.getAppDomainSetting("tourcontentbackgroundcolor"),
					LibraryApplication.getAppDomainSetting("tourcontenttextcolor") };
			return tourColors;
		}
		
		public boolean hasCustomButtonColors(){
			return !LibraryApplication.getAppDomainSettingBoolean("hastourbuttoncolors", false);
		}
		
		protected int getHSV(int color){
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			// Scales brightness to 80% while hue and saturation stay the same. For example, a
			// value of 1.0 becomes 0.8, and black stays black.
			hsv[2] *= 0.8f; // value component
			int darkerBg = Color.HSVToColor(hsv);
			return darkerBg;
		}

		public void handleMapButton(ButtonHolder buttonHolder){
			buttonHolder.mapButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showMap();
				}
			});
		}
		
		public void showMap(){
			// The connection service makes the decision and shows its own alert when the operation
			// is not allowed. Nothing opens then, or when no intent exists for the tour's map
			// item.
			boolean allow = connectionService.isOperationAllowedAndShowAlert(ctx, "Tour Map");
			if(allow){
				Intent intent = Factory.getNavigationManager()
						.getIntentForItem(LocationInfoManager.getTourMap(tourId));
				if(intent != null)
				{
					intent.putExtra("TourId", tourId);
					intent.putExtra("Name", "Tour Map");
					intent.putExtra("SocialTour", isSocialTour);
					intent.putExtra("mappinpath", pinPath);
					ctx.startActivity(intent);
				}
			}
		}

		public void handleStartButton(ButtonHolder buttonHolder){
			buttonHolder.startButton.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					// Same flow as showMap, but the extras add StartTour and leave out SocialTour
					// and mappinpath.
					boolean allow = connectionService.isOperationAllowedAndShowAlert(ctx, "Start Tour");
					if(allow){
						Intent intent = Factory.getNavigationManager()
								.getIntentForItem(LocationInfoManager.getTourMap(tourId));
						if(intent != null)
						{
							intent.putExtra("TourId", tourId);
							intent.putExtra("StartTour", true);
							intent.putExtra("Name", "Tour Map");
							ctx.startActivity(intent);
						}
					}
				}
			});
		}
	}
}
