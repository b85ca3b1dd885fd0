/*
 * Shows a menu list with an optional bar that filters it alphabetically. After the items download,
 * setupAlphaFilter checks the "hasalphabeticalsections" argument. When it is on, menuItems is
 * sorted with the header first and then by name, markAlphaSections records where G, M and S start,
 * and five buttons switch the adapter between the full list and the sublists A–F, G–L, M–R and
 * S–Z. Each sublist is a copy of a range that gets the header back on top. The list on screen is
 * kept in subMenu so that handleItemClick can turn a row back into an Item. Resource flags turn on
 * a cached-map reminder dialog and an adapter reload on resume.
 */
package com.zenvevia.amp.lib.menu;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.photoshare.EmailPhotoActivity;
import com.zenvevia.amp.lib.userguide.UserGuideManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MenuFragment extends AbstractMenuFragment {
	/**
	 * This is the SharedPreferences file that stores the "showCacheReminder" flag.
	 */
	public static final String PREFS_NAME = "CacheMaps";

	private static final String TAG = "MenuFragment";
	protected Button allButton, afButton, glButton, mrButton, szButton;	
	/**
	 * These are indices into the sorted menuItems, set by markAlphaSections and used as subList
	 * bounds by the show methods.
	 */
	protected int gStart, mStart, sStart;
	/**
	 * Holds the last filtered list given to the adapter; showAll leaves it unchanged.
	 */
	protected List<Item> subMenu;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
			boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
			if(isPbn){
				// The reminder appears only when rootId maps to a location id above zero.
				int mapId = LocationInfoManager.getLocationIdForId(rootId);
				if(mapId>0){
				    showCacheReminder();
				}
			}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// allButton is non-null only once setupAlphaButtons has run, so on resume the filter is
		// reapplied only to a bar that was already set up.
		if(menuItems !=null && menuItems.size() > 0 && allButton != null){
			setupAlphaButtons();
		}
		if(getActivity().getResources().getBoolean(R.bool.has_billing)){
		
			ListView lv = (ListView) getActivity().findViewById(android.R.id.list);
			if(lv != null){
				Log.d(TAG,"lv is not null");
			 
			    lv.invalidate();
			    lv.invalidateViews();
			    ListAdapter mAdapter = lv.getAdapter();
			    if(mAdapter != null){
					Log.d(TAG,"mAdapter not null");
					    // The items are reloaded from rootId and the list adapter is rebuilt
					    // before the view is told its data changed.
					    menuItems = populateMenuItems(rootId);
					    setupListAdapter();
					    ((MenuAdapter) lv.getAdapter()).notifyDataSetChanged();
			    }
			}
		}
	}

	@Override
	public void executePostItemDownloadTasks() {
		super.executePostItemDownloadTasks();
		
		// The filter runs after the parent's download tasks, because it sorts and indexes
		// menuItems.
		setupAlphaFilter();
				
	}
	
	public void setupAlphaFilter(){

		if(getArguments() != null && getView() != null){
			String alphaBoolean = getArguments().getString("hasalphabeticalsections");
			// Boolean.parseBoolean is true only for "true" in any case, so a missing argument or
			// any other text hides the bar.
			boolean showAlphaBar = Boolean.parseBoolean(alphaBoolean);
			LinearLayout alphaBar = (LinearLayout) getView().findViewById(R.id.alpha_bar);
			if(showAlphaBar){
				
				alphaBar.setVisibility(View.VISIBLE);
				
				// now i need to sort the menuItems based on name
				Collections.sort(menuItems,new Comparator<Item>(){
					
					@Override
					public int compare(Item item1,Item item2) {
						// A header always sorts before any named row, which keeps it at index 0
						// for the show methods and getSubMenu.
						if(item1.getItemType().equalsIgnoreCase("header")){
							return -1; 
						}else if(item2.getItemType().equalsIgnoreCase("header")){
							return 1;
						}
						return item1.getName().compareToIgnoreCase(item2.getName());
					}
				});
				
			
				// The sort must come first, because the section starts are indices into the sorted
				// order.
				markAlphaSections();
				setupAlphaButtons();
				
			}else{
				if(alphaBar != null)
			    alphaBar.setVisibility(View.GONE);
			}
		}
	}
	
	
	
	/**
	 * Records, for 'g', 'm' and 's', the index of the first row past the header whose name starts
	 * at or after that letter, or the list's size when there is none. The list is sorted with the
	 * header first, so each boundary moves past the header and every row before its letter.
	 * Names must be non-empty, because charAt(0) is read. The fields are never reset, so calling
	 * this again keeps the earlier indices.
	 */
	protected void markAlphaSections(){
		int i =0; 
		for(Item item : menuItems){
			// the header sorts before every letter
			char first = item.getItemType().equalsIgnoreCase("header") ? 0 : item.getName().toLowerCase().charAt(0);
			// Every boundary still at this row is tested, so one item can start several sections.
			// For example, names a,h,s,z give gStart=1, mStart=2, sStart=2.
			if(gStart == i && first < 'g'){
				gStart = i + 1;
			}
			if(mStart == i && first < 'm'){
				mStart = i + 1;
			}
			if(sStart == i && first < 's'){
				sStart = i + 1;
			}
			i++;
		}
		Log.d(TAG,"sections: " + gStart + " " + mStart + " " + sStart);
		
	}
	
	/**
	 * The buttons are looked up again on each call, the shared listener is attached, and then
	 * whichever filter was selected is reapplied to the current menuItems.
	 */
	protected void setupAlphaButtons(){
		allButton = (Button) getView().findViewById(R.id.all_button);
		afButton = (Button) getView().findViewById(R.id.af_button);
		glButton = (Button) getView().findViewById(R.id.gl_button);
		mrButton = (Button) getView().findViewById(R.id.mr_button);
		szButton = (Button) getView().findViewById(R.id.sz_button);
		
		allButton.setOnClickListener(alphaClickListener);
		afButton.setOnClickListener(alphaClickListener);
		glButton.setOnClickListener(alphaClickListener);
		mrButton.setOnClickListener(alphaClickListener);
		szButton.setOnClickListener(alphaClickListener);
		
		
		setSelectedButton();
		
	}
	/**
	 * Button selection persists across calls, so the user's choice is kept after a reload. When no
	 * letter button is selected, All is selected and shown.
	 */
	public void setSelectedButton(){
		if(afButton.isSelected()){
			showAF();
		}else if(glButton.isSelected()){
			showGL();
		}else if(mrButton.isSelected()){
			showMR();
		}else if(szButton.isSelected()){
			showSZ();
		}else{
			allButton.setSelected(true);
			showAll();
		}
	}
	private View.OnClickListener alphaClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every button is cleared first, and then the matching show method selects its own
			// button, so exactly one button ends up selected.
			Log.d(TAG,"CLICK");
			allButton.setSelected(false);
			afButton.setSelected(false);
			glButton.setSelected(false);
			mrButton.setSelected(false);
			szButton.setSelected(false);
			
			if( v == allButton){
				showAll();
			}else if (v == afButton){
				showAF();
			}else if (v == glButton){
				showGL();
			}else if (v == mrButton){
				showMR();
			}else if (v == szButton){
				showSZ();
			}else{
				Log.d(TAG,"i don't know what button you clicked");
			}
		}
		
	};


	protected void showAll() {
		adapter.update(menuItems);
		allButton.setSelected(true);
	}

	protected void showAF() {
		
		
		// This range starts after the header. With a header followed by b, d and h, start is 1 and
		// gStart is 3, so the rows b and d are shown under the header.
		int start = 0;
		// if the first entry is a header, i need to have a start at 1
		if(menuItems.get(0).getItemType().equalsIgnoreCase("header")){
			start = 1;
		}
		
		if(gStart != start ){
			Log.d(TAG,"show af: " + gStart);
			subMenu = getSubMenu(start,gStart);
			adapter.update(subMenu);	
		}else{
			
			// gStart equal to start means no name falls before G.
			ArrayList<Item> emptyList = new ArrayList<Item>();
			// keep the header in an otherwise empty list
			Item firstItem = menuItems.get(0);
			if(firstItem.getItemType().equalsIgnoreCase("header")){
				emptyList.add(0,firstItem);
			}
			subMenu = emptyList;
			adapter.update(emptyList);
		}
		afButton.setSelected(true);

	}
	
	protected void showGL() {
		// When neither branch matches, the range is empty, so only the header, if any, is shown.
		if(gStart < mStart ){
			Log.d(TAG,"show gl: " + gStart + " " + mStart);
			subMenu = getSubMenu(gStart,mStart);
		}else{
			subMenu = getSubMenu(gStart,gStart);
		}
	
		adapter.update(subMenu);	
		glButton.setSelected(true);

	}
	
	protected void showMR() {
		if(mStart < sStart ){
			Log.d(TAG,"show mr: " + mStart + " " + sStart);
			subMenu = getSubMenu(mStart,sStart);
		}else{
			subMenu = getSubMenu(mStart,mStart);
		}
		
		adapter.update(subMenu);	
		mrButton.setSelected(true);

	}
	
	protected void showSZ() {
		
		// sStart equals the list size when no name starts at S or later, and the else branch then
		// produces an empty range.
		if(sStart < menuItems.size()){
			Log.d(TAG,"show sz: " + sStart + " " + menuItems.size());
			subMenu = getSubMenu(sStart,menuItems.size());
		}else{
			subMenu = getSubMenu(sStart,sStart);
		}
		adapter.update(subMenu);	
		szButton.setSelected(true);

	}
	
	/**
	 * Copies menuItems from start up to, but not including, end into a new list, so changes made
	 * through the adapter leave menuItems alone. The header is put back in front. For example,
	 * header, a, b, h with the range 1 to 3 gives header, a, b. menuItems must not be empty, and
	 * the range must satisfy 0 ≤ start ≤ end ≤ size, or subList throws IndexOutOfBoundsException.
	 */
	protected List<Item> getSubMenu(int start,int end){
		Item firstItem = menuItems.get(0);
		boolean addHeader = false;
		if(firstItem.getItemType().equalsIgnoreCase("header")){
			addHeader = true;
		}
		
		List<Item> menu = new ArrayList<Item>(menuItems.subList(start, end));
		if(addHeader) menu.add(0,firstItem);
		return menu;
	}
	
	
	private void showPhotoView() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), EmailPhotoActivity.class);
		startActivity(intent);
	}

	
	private void showCacheReminder(){ 
		
		final SharedPreferences mapPrefs = LibraryApplication.context.getSharedPreferences(PREFS_NAME, 0);
		// The flag defaults to true, so the reminder shows until the user picks "Don't Remind Me
		// Again".
		boolean showReminder = mapPrefs.getBoolean("showCacheReminder", true);
    	if(showReminder){
			final String[] items = {"More Information","Don't Remind Me Again","OK"};
			
		     LayoutInflater factory = LayoutInflater.from(getActivity());
		     final View textEntryView = factory.inflate(R.layout.dialog_remember_cache, null);
		     
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("");
			builder.setView(textEntryView);
			
			ListView lv = (ListView) textEntryView.findViewById(R.id.list);
			lv.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, items));
			
			// The dialog is created before the row listener so that the listener can dismiss it.
			final AlertDialog dialog = builder.create();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Row 0 opens the user guide and leaves the dialog open, row 1 saves the
					// opt-out and closes it, and any other row just closes it.
					if(position == 0){
						Intent intent = UserGuideManager.getUserGuideIntent(getActivity());
						// load automatically to our tutorial
						intent.putExtra("bookmark", "cached_maps_instructions");
						startActivity(intent);
					}else if(position == 1){
						
						SharedPreferences settings = LibraryApplication.context.getSharedPreferences(PREFS_NAME, 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("showCacheReminder", false);
						// commit writes the flag synchronously before the dialog closes.
						editor.commit();
						dialog.dismiss();

					}else{
						dialog.dismiss();
					}
					
				}
				
			});
			dialog.show(); 

	    }
	}



	@Override
	public List<Item> populateMenuItems(int id) {
		Log.d(TAG,"populate menu items iwth id "  + id);
		int [] subItems = getArguments().getIntArray("SubItems");
		
		// When the "SubItems" id array is present, those items are loaded and id is ignored;
		// otherwise the children of id are loaded.
		return subItems != null ? ItemManager.getItemsForIds(toList(subItems)) :ItemManager.getMenuItems(id);
		
		
		
	}

	protected List<Integer> toList(int[]array){
		List<Integer> list = new ArrayList<Integer>(array.length);
		for(int i =0; i < array.length; i++){
			list.add(array[i]);
		}
		return list;
		
	}
	@Override
	public void handleItemClick(long id, int position) {
		// check for all button
		Item item = null;
		// When the bar exists and a letter filter is selected, the row id indexes subMenu, the
		// list the adapter is showing. Otherwise it indexes the full menuItems.
		if(allButton != null && ! allButton.isSelected()){
			item = subMenu.get((int) id);
		}else{
			item = menuItems.get((int) id);
		}
		Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), mapId, item);
		
	}
	

}
