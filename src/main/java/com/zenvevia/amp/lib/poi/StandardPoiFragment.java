/*
 * Shows a point of interest as a page fragment with the poi_standard layout. onCreateView loads
 * the poi's menu items and copies the "Overview" item's id and content into the fragment's own
 * arguments, so the parent page renders that item. It also remembers the content of a "Url"-type
 * item. Once the activity exists, a visit button opens that URL through an ACTION_VIEW intent, and
 * an add button offers adding the poi to the tour. The Sherlock options menu offers map and
 * directions only when a landmark id is set, both opened through the navigation manager.
 */
package com.zenvevia.amp.lib.poi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.tour.TourManager;
import com.zenvevia.amp.lib.web.PageFragment;

import java.util.List;

public class StandardPoiFragment extends PageFragment {
    
    /**
     * Content of the last "Url"-type menu item; it stays null when there is none, and then the
     * visit button does nothing.
     */
    String buttonUrl;
    /**
     * Keeps the original poi id, because the "Id" argument may be replaced by the overview item's
     * id. Both the tour and the landmark lookup use this field.
     */
    int poiId;
    
    private final String TAG = "StandardPoiActivity";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView:"+rootId);
        
        // Defaults to 0 when the arguments hold no "Id".
        poiId = getArguments().getInt("Id", 0);
        Log.d(TAG, "poiId:"+poiId);
        
        poiItems = ItemManager.getMenuItems(poiId);
        for (Item item : poiItems){
            Log.d(TAG, "item name:" + item.getName());
            Log.d(TAG, "item type:" + item.getItemType());
            // The name test comes first, so an item named "Overview" is taken as the overview even
            // if its type is "Url".
            if (item.getName().equalsIgnoreCase("Overview")){
                overview = item;
            }
            else if (item.getItemType().equalsIgnoreCase("Url")){
                buttonUrl = item.getContent();
            }
        }
        
        //Load overview page
        // Overwrites the arguments with the overview's id and content before the parent page reads
        // them in onCreateView; without an "Overview" item the page shows the poi's own arguments.
        if (overview != null) {
            Log.d(TAG, "setting overview id to "+overview.getId());
            getArguments().putInt("Id", overview.getId());
            getArguments().putString("Content", overview.getContent());
            getArguments().putString("ItemType", "Page");
        }
        
        // Uses the original poi id stored in the field, not the overwritten argument id; set before
        // the parent page starts its map check, which keeps a landmark that is already set.
        setLandmarkId(LocationInfoManager.getLocationIdForId(poiId));
        
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.poi_standard);
        return view;
    }

    List<Item> poiItems;
    Item overview;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The null check lets a layout without a visit button work; the listener reads buttonUrl
        // at click time, not when it is set.
        Button button = (Button) getView().findViewById(R.id.visit_button);
        if (button != null){
            button.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    String url = buttonUrl;
                    if (url == null){
                        return;
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Uri.parse does not check the string, so the content is handed to the system
                    // as given.
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        }
        
        setupAddButton();
    }
    
    /**
     * Clicking the add button opens a two-entry dialog. Entry 0 adds the poi, by its original id,
     * to the tour, and any other entry just closes the dialog.
     */
    private void setupAddButton(){
        ImageButton addButton = (ImageButton) getView().findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final CharSequence[] items = {"Add Site To My Tour", "Cancel" };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
     * Checks membership before inserting, so a repeat add only shows a message. Otherwise it
     * reports TourManager's insert result. The duration 0 is Toast.LENGTH_SHORT.
     */
    private void addToTour(int itemId){
        if (TourManager.isInTour(itemId)){
            Toast toast = Toast.makeText(getActivity(),
                    "This site has already been added to the tour.",
                    0);
            toast.show();
        }
        else{
            boolean result = TourManager.addItemToTour(itemId);
            if (!result){
                Toast toast = Toast.makeText(getActivity(),
                        "There was an error inserting this site in your tour. Please try again later.",
                        0);
                toast.show();
            }
            else{
                Toast toast = Toast.makeText(getActivity(),
                        "This site is now in your tour.",
                        0);
                toast.show();
            }
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With a negative landmark id no entries are added, so map and directions are never
        // offered.
        if (getLandmarkId() >= 0){
            // MAP
            com.actionbarsherlock.view.MenuItem mapOption = menu.add(0, MAP, 1, "Map");
            mapOption.setIcon(getResources().getDrawable(R.drawable.map_option));

            // DIRECTIONS
            com.actionbarsherlock.view.MenuItem dirOption = menu.add(0, DIRECTIONS, 2, "Directions");
            dirOption.setIcon(android.R.drawable.ic_menu_directions);
        }
    }
    
    /**
     * Both entries resolve the landmark's map id through the navigation manager and pass the
     * landmark id. Directions additionally sets "WalkingDirections" to true. Any other item id
     * returns false.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
        case MAP:
            Intent mIntent = Factory.getNavigationManager().getIntentForItem(
            LocationInfoManager.getMapId(getLandmarkId()));
            mIntent.putExtra("LandmarkId", getLandmarkId());
            // "Name" comes from the arguments as passed in; the rewrite in onCreateView does
            // not change it.
            mIntent.putExtra("LandmarkName", getArguments().getString("Name"));
            startActivity(mIntent);
            return true;
        case DIRECTIONS:
            mIntent = Factory.getNavigationManager().getIntentForItem(
            LocationInfoManager.getMapId(getLandmarkId()));
            mIntent.putExtra("LandmarkId", getLandmarkId());
            mIntent.putExtra("LandmarkName", getArguments().getString("Name"));
            mIntent.putExtra("WalkingDirections", true);
            startActivity(mIntent);
            return true;
        }

        return false;
    }
}
