/*
 * Shows a point of interest as a tabbed screen whose sections (overview, info, album, events) run
 * as embedded child activities inside one frame. onCreate reads the poi id and name from the
 * launching intent and looks up the poi's landmark id. It then builds one intent per section from
 * the poi's menu items, wires the radio buttons and the add-to-tour button, and shows the overview
 * first. Picking a radio button starts the matching child through the local activity manager and
 * swaps its window's decor view into the frame. When a landmark id is found, the options menu
 * offers map and directions, both opened through the navigation manager with the landmark's map
 * id.
 */
package com.zenvevia.amp.lib.poi;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.rss.LocalRssMenuActivity;
import com.zenvevia.amp.lib.tour.TourManager;
import com.zenvevia.amp.lib.web.PageActivity;

import java.util.List;

public class PoiGroup extends ActivityGroup{
	
	/**
	 * Set in onCreate to the instance being created, so it refers to the most recently created
	 * group.
	 */
	public static PoiGroup group;
	
	/**
	 * Each section intent stays null when the poi has no menu item of that name, and a null intent
	 * is how the radio listener knows to do nothing.
	 */
	private Intent overviewIntent;
	private Intent albumIntent;
	private Intent eventsIntent;
	private Intent infoIntent;
	
	Item overview;
	Item events;
	Item album;
	Item info;
	
	String title;
	
	/**
	 * The poi id from the launching intent; this id, not any section item's id, is what gets added
	 * to the tour.
	 */
	private int poiId;
	
	//landmark id: joins this landmark information with information from a map
	protected int landmarkId = -1;
	
	/**
	 * Menu item ids checked in onOptionsItemSelected; they need only be distinct from each other.
	 */
	protected static final int MAP = 2;
	protected static final int DIRECTIONS = 3;
	
	public FrameLayout frame;
	
	private final String TAG = "PoiGroup";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    group = this;
	    
	    // Defaults to 0 when the launching intent carries no "Id" extra.
	    poiId = getIntent().getIntExtra("Id", 0);
	    
	    Log.d(TAG, "poi id is " + poiId);
	    
	    // Must run before setupPoiItems, because setupIntents copies landmarkId into the overview
	    // intent; a negative value later hides the options menu.
	    landmarkId = LocationInfoManager.getLocationIdForId(poiId);
	    
	    Log.d(TAG, "landmark id is " + landmarkId);
	    
	    setContentView(R.layout.poi_group);
	    
	    title = getIntent().getStringExtra("Name");
	    
	    Log.d(TAG, "title is " +title);
	    
	    setTitle(title);
	    
	    //Get list of menu items that are being displayed for this location
	    setupPoiItems();
	    
	    // The frame must be found before the overview child is shown below, since replaceView
	    // writes into it.
	    frame = (FrameLayout) findViewById(R.id.group_content);
	    
	    setupRadioGroup();
	    
	    setupAddButton();
	    
	    //Start with overview selected
	    if (overviewIntent != null) {
	        View view = getLocalActivityManager()
	            .startActivity("OverviewActivity", overviewIntent.addFlags(
	                    Intent.FLAG_ACTIVITY_CLEAR_TOP))
	            .getDecorView();
	        // Only the overview child is started here, and only when an "Overview" item exists in
	        // the menu list, since overviewIntent stays null otherwise.
	        replaceView(view);
	    }
	}
	
	List<Item> poiItems;
	
	/**
	 * Sorts the poi's menu items into the four section slots by case-insensitive name. Items with
	 * any other name are ignored, and if two items share a name the later one wins. The intents
	 * are built only after the loop so every slot is filled first.
	 */
	public void setupPoiItems(){
	    poiItems = ItemManager.getMenuItems(poiId);
	    
	    for (Item item : poiItems){
            Log.d(TAG, "item name:" + item.getName());
            
            if (item.getName().equalsIgnoreCase("Overview")){
                overview = item;
            }
            else if (item.getName().equalsIgnoreCase("Info")){
                info = item;
            }
            else if (item.getName().equalsIgnoreCase("Album")){
                album = item;
            }
            else if (item.getName().equalsIgnoreCase("Events")){
                events = item;
            }
	    }
	    
	    setupIntents();
	}
	
	/**
	 * Builds one intent per section that has an item. Each intent carries the item's id and
	 * content, an "ItemType" telling the child how to read the content, and the group's title as
	 * "Name" rather than the item's name. Only the overview intent also carries the landmark id.
	 */
	private void setupIntents(){
	    //Setup intents for poi items
	    if(overview != null){
	        //Load overview page
	        overviewIntent = new Intent(PoiGroup.this,
	                PageActivity.class);
	        overviewIntent.putExtra("Id", overview.getId());
	        overviewIntent.putExtra("Content", overview.getContent());
	        overviewIntent.putExtra("ItemType", "Page");
	        overviewIntent.putExtra("LandmarkId", landmarkId);
	        Log.d(TAG, "overview name:"+title);
            overviewIntent.putExtra("Name", title);
	    }
	    
	    if (info != null){
	        //Info Page
            infoIntent = new Intent(PoiGroup.this,
                    PageActivity.class);
            infoIntent.putExtra("Id", info.getId());
            infoIntent.putExtra("Content", info.getContent());
            infoIntent.putExtra("ItemType", "Page");
            Log.d(TAG, "info name:"+title);
            infoIntent.putExtra("Name", title);
	    }
	    
	    if (album != null){
            //Album page
            albumIntent = new Intent(PoiGroup.this,
                    PoiAlbumActivity.class);
            albumIntent.putExtra("Id", album.getId());
            albumIntent.putExtra("Content", album.getContent());
            albumIntent.putExtra("ItemType", "Album");
            Log.d(TAG, "album name:"+title);
            albumIntent.putExtra("Name", title);
	    }
	    
	    if (events != null){
            //Events feed
	        eventsIntent = new Intent(PoiGroup.this,
                    LocalRssMenuActivity.class);
	        eventsIntent.putExtra("Id", events.getId());
	        eventsIntent.putExtra("Content", events.getContent());
	        eventsIntent.putExtra("ItemType", "Rss");
	        Log.d(TAG, "events name:"+title);
	        eventsIntent.putExtra("Name", title);
	    }
	}  
	
	/**
	 * Clearing the frame first keeps exactly one section's view on screen; without it, views from
	 * earlier sections would stack up.
	 */
	public void replaceView(View v) {
        frame.removeAllViews();
        frame.addView(v);
    }
	
	/**
	 * Clicking the add button opens a two-entry dialog. Entry 0 adds the poi to the tour, and any
	 * other entry just closes the dialog.
	 */
	private void setupAddButton(){
	    ImageButton addButton = (ImageButton) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final CharSequence[] items = {"Add Site To My Tour", "Cancel" };

                AlertDialog.Builder builder = new AlertDialog.Builder(PoiGroup.this);
                builder.setTitle("");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0){
                            addToTour(poiId);
                        }
                        else{
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }

        });
	}
	
	/**
	 * The listener keeps intent and idTag as its own fields, so they persist between selections.
	 * In the unmatched branch idTag keeps its old value, but it is not used then because intent is
	 * null. The idTag string is also the id under which the local activity manager tracks the
	 * child.
	 */
	public void setupRadioGroup(){
	    RadioGroup group = (RadioGroup) findViewById(R.id.poi_group);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            Intent intent;
            String idTag;
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.overviewButton){
                    Log.d(TAG, "overview selected");
                    intent = overviewIntent;
                    idTag = "Overview";
                }
                else if (checkedId == R.id.infoButton){
                    Log.d(TAG, "info selected");
                    intent = infoIntent;
                    idTag = "Info";
                }
                else if (checkedId == R.id.albumButton){
                    Log.d(TAG, "album selected");
                    intent = albumIntent;
                    idTag = "Album";
                }
                else if (checkedId == R.id.eventsButton){
                    Log.d(TAG, "events selected");
                    intent = eventsIntent;
                    idTag = "Events";
                }
                else{
                    Log.d(TAG, "that id doesn't match anything");
                    intent = null;
                }
                
                // Skipped if the chosen section has no item, or the id is unmatched, because intent
                // is then null.
                if (intent != null) {
                    View view = getLocalActivityManager()
                            .startActivity(idTag, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                            .getDecorView();
                    replaceView(view);
                }
            }
        });
	}
	
	/**
	 * Checks membership first, so adding the same poi twice shows a message instead of a second
	 * insert. Otherwise it reports whether TourManager's insert returned true. The duration
	 * argument 0 is Toast.LENGTH_SHORT.
	 */
	private void addToTour(int itemId){
	    if (TourManager.isInTour(itemId)){
            Toast toast = Toast.makeText(this,
                    "This site has already been added to the tour.",
                    0);
            toast.show();
	    }
	    else{
            boolean result = TourManager.addItemToTour(itemId);
            if (!result){
                Toast toast = Toast.makeText(this,
                        "There was an error inserting this site in your tour. Please try again later.",
                        0);
                toast.show();
            }
            else{
                Toast toast = Toast.makeText(this,
                        "This site is now in your tour.",
                        0);
                toast.show();
            }
	    }
	}
	
	@Override
	 public boolean onCreateOptionsMenu(android.view.Menu menu) {
	  Log.d(TAG, "create options menu. landmarkId:"+landmarkId);
	  // Returning false keeps the options menu from being shown when no landmark was found for
	  // this poi.
	  if (landmarkId < 0){
	      return false;
	  }
	  
	  else{
      // The order values 1 and 2 place Map before Directions.
      MenuItem map = menu.add(Menu.NONE, MAP, 1, "Map");
      map.setIcon(getResources().getDrawable(R.drawable.map_option));
      
      MenuItem directions = menu.add(Menu.NONE, DIRECTIONS, 2, "Directions");
      directions.setIcon(android.R.drawable.ic_menu_directions);
	  }

	     return true;
	 }
	
	/**
	 * Both entries resolve the landmark's map id to an intent through the navigation manager and
	 * pass the landmark id and the poi's name along. Directions differs only by adding
	 * "WalkingDirections" set to true. Any other item id returns false so default handling can
	 * take over.
	 */
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     case MAP:
	         Intent mIntent = Factory.getNavigationManager().getIntentForItem(
	                 LocationInfoManager.getMapId(landmarkId));

	         mIntent.putExtra("LandmarkId", landmarkId);
	         mIntent.putExtra("LandmarkName", getIntent().getStringExtra("Name"));
	         startActivity(mIntent);
	         return true;
	     case DIRECTIONS:
	         mIntent = Factory.getNavigationManager().getIntentForItem(
	                 LocationInfoManager.getMapId(landmarkId));

	         mIntent.putExtra("LandmarkId", landmarkId);
	         mIntent.putExtra("LandmarkName", getIntent().getStringExtra("Name"));
	         mIntent.putExtra("WalkingDirections", true);
	         startActivity(mIntent);
	         return true;
	     }

	     return false;
	 }
}
