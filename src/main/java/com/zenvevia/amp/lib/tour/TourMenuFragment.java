package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;

import java.util.List;

/**
 * Menu of tours: row 0 is an HTML header, row 1 is the user's own tour, and the remaining rows are
 * the tour items shifted down by two.
 */
public class TourMenuFragment extends AbstractMenuFragment {

	private final String TAG = getClass().getName();
	
	@Inject TourMenuAdapter adapter;
	
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Rebuilt on every resume so the "My Tour" row picks up changes made in
    	// CustomTourActivity; the first time, the list is set up once the items are loaded.
    	if (menuItems != null) {
    		setupListAdapter();
    	}
    }
    
    @Override
	public List<Item> populateMenuItems(int rootId) {
		List<Item> menuItems = ItemManager.getMenuItems(rootId);
		return menuItems;
	}
        
    @Override
    public  void setupListAdapter() { 
    	Log.d(TAG, "setup tour list adapter. numItems:" + menuItems.size());
    	
    	final String contentString = "Create your own custom tour of the National Mall and Memorial Parks, or choose one of the many pre-defined tours created by the National Park Service.";
    	
    	// The adapter keeps a reference to menuItems, so it must be populated before this call; an
    	// empty list still yields the header and "My Tour" rows.
    	adapter.init(this.getActivity(), getRootItem(), menuItems, contentString);
        setListAdapter(adapter);

        ListView lv = getListView();
        lv.setDividerHeight(1);
        // A transparent cache hint keeps the list background from flashing a solid colour while
        // scrolling.
        lv.setCacheColorHint(Color.argb(0, 0, 0,0));
        
        setupOnItemClickListener();

    }
 
    /**
     * Positions follow the adapter layout: 0 is the header and does nothing, 1 opens the custom
     * tour editor, and 2 onward map to menuItems[position - 2].
     */
    public void handleItemClick(long id, int position) {
		// handle header bar user clicks
		// instead of the normal clicking of list elements
		if (position == 1) {
			// the custom tour takes the header, map and pin settings of this tour menu
			Intent intent = Factory.getNavigationManager().getIntentForItem(getRootItem());
			intent.setClass(this.getActivity(), CustomTourActivity.class);
			startActivity(intent);
		} else if (position >= 2) {
			Log.d(TAG, "onItemClick");
			// get actual position in list	
			position = position - 2;
			// For example, a click at position 4 opens menuItems.get(2).
			Item item = menuItems.get(position);
			Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
		}
    }

    
    
    
    
    /**
     * Adapter with two view types, the WebView header at position 0 and menu cells everywhere
     * else, so convertView for one type is never handed to the other.
     */
    public static class TourMenuAdapter extends AmpAdapter {

    	public static final String TAG = "TourMenuAdapter";
	    
	    private LayoutInflater mInflater;

	    private List<Item> menuItems;

	    private String indImageName;
	    
	    String headerString;
	     

	    @Inject
	    public TourMenuAdapter(Context ctx) {
    		super(ctx);
	    }
	    
		public void init(Activity context, Item rootItem, List<Item> menuItems, String headerString) {
			super.init(rootItem);
	    	this.menuItems = menuItems;
			this.mInflater = LayoutInflater.from(context);
			this.headerString = headerString;
		}

        @Override
        public int getCount() {
            // For example, 3 tours give 5 rows.
            return menuItems.size() + 2; // add 2 for header, and my tour row rows
        }
        
        @Override
        public int getViewTypeCount() {
        	return 2;
        }
	
        @Override
        public Object getItem(int position) {
            // Returns the position itself and not an Item; callers resolve the item through
            // menuItems.
            return position;
        }
 
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public int getItemViewType(int position){
            // Must agree with getViewTypeCount, since the value is used as an index into the
            // recycler's type buckets and has to be below 2.
            if (position == 0)
            {
                return 0;
            }
            return 1;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

    		if (position == 0) {
    			// header
    			Log.d(TAG, "setting up header");
    			convertView = setupHeader(convertView);
    		} else {
    	    	Item row = null;
    	    	
    	    	if (position == 1) {
    	    		// get the first node in the custom tour.  the name icon and name
    	    		// will be displayed based on the first node.
    	    		row = TourManager.getCustomTourFirstItem();
    	    		// An empty custom tour has no first item, so a placeholder carries just the
    	    		// icon file and base URL for loadIcon.
    	    		if (row == null) {
    	    			// there is no item yet for this (empty) tour,
						// create a new blank item, only store the
    	    			// image name and url
    	    			row = new Item();
    	    			row.setImageFileName("custom_tour_icon.jpg");
    	    			row.setImageUrl("images.example/");
    	    		}
    	    		// The name and type are overwritten even on the real first node, so that row
    	    		// always reads "My Tour" and never hits the "NoItems" branch.
    	    		row.setName("My Tour");
    	    		row.setItemType("Tour");
    	    	} else {
    	    		row = menuItems.get(position - 2);  	// substract 2 for header and my tour rows
    	    	}
        	
	        	final MenuViewHolder menuHolder;
	        
	            if (convertView == null) {
	                convertView = mInflater.inflate(R.layout.cell_menu, null);
	     
	                // Creates a ViewHolder and stores references to the child views
	                // we want to bind in code.
	                menuHolder = new MenuViewHolder();
	                menuHolder.text = (TextView) convertView.findViewById(R.id.name);
	                menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
	    			menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);
	                convertView.setTag(menuHolder);
	            } else {
	                // Get the ViewHolder back to get fast access to the child views.
	                menuHolder = (MenuViewHolder) convertView.getTag();
	            }
	                 
	            // Bind the data with the Views.
	            menuHolder.text.setText(row.getName());
	            
	            // getItemType() must be non-null for every menu item, or this throws.
	            if (row.getItemType().equalsIgnoreCase("NoItems"))
	            {
	            	menuHolder.icon.setImageDrawable(null);
	            	menuHolder.nextarrow.setImageDrawable(null);
	            }
	            else
	            {
	    			loadIcon(position, row, -1, menuHolder.icon);
	    			// indImageName is never assigned in this class, so the default arrow resource
	    			// is what gets shown.
	    			if (indImageName == null)
	    			{
	    				menuHolder.nextarrow.setImageResource(R.drawable.com_nextarrow);
	    			}
	    			else
	    			{
	    				menuHolder.nextarrow.setImageDrawable(ImageFinder.getDrawable(indImageName, row.getImageUrl()));
	    			}
	            }
    		}
            return convertView;
        }

        /**
         * Binds the header WebView, inflating it only when no recycled view is passed in.
         */
        private View setupHeader(View convertView) {
        	
        	final HeaderViewHolder headerHolder;
            
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_header, null);
     
                // Creates a ViewHolder and stores a reference to the web view
                // we want to bind in code.
                headerHolder = new HeaderViewHolder();
                headerHolder.webview = (WebView) convertView.findViewById(R.id.webview);
                convertView.setTag(headerHolder);
            } else {
                // Get the ViewHolder back to get fast access to the web view.
            	headerHolder = (HeaderViewHolder) convertView.getTag();
            }
            

    		headerHolder.webview.setHorizontalScrollBarEnabled(false);
    		
    		// swallow touches on the header so it does not scroll
    		headerHolder.webview.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
		        	Log.d(TAG, "Touched header. don't move!");
					// Consuming every touch keeps the WebView from scrolling or taking gestures,
					// so the header stays fixed in place.
					return true;  // always returns true.  don't move!
				}
    		});
            
            // The stored field is wrapped into a local copy, so the header gets the same single
            // div each time getView runs for position 0.
            String wrappedHeader = "<div style=\"color:#FFFFFF\"><p>" + headerString + "</p></div>";
            
        	Log.d(TAG, "headerString:" + headerString);
            
        	WebViewManager wvMan = new WebViewManager(-1);
        	String html = wvMan.reformatHtml(wrappedHeader, "tour");

        	Log.d(TAG, "setting background color");
    		// The transparent colour is cleared first, and then the resource background supplies
    		// the bar colour.
    		headerHolder.webview.setBackgroundColor(0x00000000);
    		headerHolder.webview.setBackgroundResource(R.color.tour_bar_color);
    		headerHolder.webview.setPadding(10, 10, 10, 10);
    		// The drawable base URL lets the header HTML refer to bundled drawables by relative
    		// name.
    		headerHolder.webview.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
        	
            return convertView;
        }
        

        /**
         * Holder for the list items. 
         */
        class MenuViewHolder{
            TextView text;
            ImageView icon;
            ImageView nextarrow;
        }

        /**
         * Holder for the list headers. 
         */
        class HeaderViewHolder{
            WebView webview;
        }

    }
   
}
