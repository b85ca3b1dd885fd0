/*
 * A list menu fragment that lets the user switch, through a two-button radio toggle, between the
 * full menu and a name-sorted list of the items marked favorite. In full mode, the letter-range
 * buttons (allButton, afButton and the rest) can narrow the list to a slice kept in subMenu.
 * populateMenuItems loads the items and builds favoritesList from their flags. The toggle listener
 * flips viewingFavorites and hands the matching list to getNewAdapter, which re-initialises the
 * one injected adapter. That adapter draws a favorite toggle on each row and calls back into
 * toggleFavorite, which flips the item, stores it through ItemManager and updates favoritesList.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritableMenuFragment extends MenuFragment
{

	/**
	 * One adapter instance is shared: each getNewAdapter call re-initialises it in place, so rows
	 * always show whichever list was passed last.
	 */
	@Inject FavoritableMenuAdapter adapter;
	
	private final String TAG = "FavoritableMenuFragment";
	
	private List<Item> items;
	
	private List<Item> favoritesList;
	
	/**
	 * True while the right-hand favorites button is checked; it decides which list row positions
	 * index into in toggleFavorite and handleItemClick.
	 */
	private boolean viewingFavorites;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_favoritable);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Runs here rather than in onCreateView because setupToggle finds its buttons through
		// getView(), which is only set after onCreateView returns.
		setupToggle();
		viewingFavorites = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Only when hosted by MainActivity; in other hosts the alpha bar is updated when
		// setUserVisibleHint reports the fragment as visible.
		if (getActivity() instanceof MainActivity)
		{
			initiateView();
		}
	}
	
	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            initiateView();
        }
    }
	
	public void initiateView()
	{
		// setUserVisibleHint can arrive before the view exists, so getView() may be null here.
		if(getView() != null)
		{
			LinearLayout alphaBar = (LinearLayout)getView().findViewById(R.id.alpha_bar);
			// In favorites mode the letter bar is hidden; in full mode it is shown only when
			// allButton exists, and otherwise its visibility is left unchanged.
			if (viewingFavorites)
			{
				alphaBar.setVisibility(View.GONE);
			}
			else if(allButton != null)
			{
				alphaBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void showInitialList()
	{
		Log.d(TAG, "show all favorite menu");
		if (viewingFavorites)
		{
			setListAdapter(getNewAdapter(favoritesList));	
		}
		else
		{
			setListAdapter(getNewAdapter(menuItems));
		}
	}
	
	/**
	 * In favorites mode this shows the favorites list instead of re-applying the selected letter
	 * button.
	 */
	public void setSelectedButton()
	{
		if (viewingFavorites)
		{
			setListAdapter(getNewAdapter(favoritesList));	
		}
		else
		{
			super.setSelectedButton();
		}
	}
	
	/**
	 * Copies menuItems[start, end) and, when the first loaded item is a header, puts it back on
	 * top; e.g. header at 0 and the range (1, 4) gives [header, row1, row2, row3], while start ==
	 * end gives just the header, or an empty list.
	 */
	protected List<Item> getSubMenu(int start, int end)
	{
		Log.d(TAG, "getSubMenu: " + start + " / " + end);
		Item firstItem = items.get(0);
		
		boolean addHeader = false;
		
		if (firstItem.getItemType().equalsIgnoreCase("header"))
		{
			addHeader = true;
		}
		
		// The slice is copied into a new list, so inserting the header does not change menuItems.
		List<Item> menu = new ArrayList<Item>(menuItems.subList(start, end));
		
		if (addHeader)
		{
			menu.add(0, firstItem);
		}
		
		return menu;
	}
	
	@Override
	public List<Item> populateMenuItems(int id)
	{
		Log.d(TAG, "populate menu items with id " + id);
		
		// An explicit "SubItems" id array in the arguments takes priority; without one, the menu
		// under id is loaded together with each item's favorite flag.
		int[] subItems = getArguments().getIntArray("SubItems");
		
		if (subItems != null)
		{
			items = ItemManager.getItemsForIds(toList(subItems));
		}
		else
		{
			items = ItemManager.getMenuItemsWithFavoriteStatus(id);	
		}
		
		// favoritesList is rebuilt from items on each populate, so it always follows the freshly
		// loaded flags.
		populateFavorites();
		
		return items;
	}
	
	private void populateFavorites()
	{
		favoritesList = new ArrayList<Item>();
		Log.d(TAG, "populating favorites, have " + items.size() + " items");
		for (Item item : items)
		{
			if (item.isFavorite())
			{
				favoritesList.add(item);
			}
		}
		
		sortFavorites();
	}
	
	private void addToFavorites(Item item)
	{
		// Appends and then re-sorts, which keeps the header first and the other rows in name
		// order.
		favoritesList.add(item);
		sortFavorites();
	}
	
	private void sortFavorites()
	{
		// Header rows sort first and the rest by name ignoring case; e.g. "banana", "Apple"
		// becomes "Apple", "banana".
		Collections.sort(favoritesList, new Comparator<Item>()
		{
			public int compare(Item item1, Item item2)
			{

				if (item1.getItemType().equalsIgnoreCase("header"))
				{
					return -1;
				}
				else if (item2.getItemType().equalsIgnoreCase("header"))
				{
					return 1;
				}
				else
				{
					return item1.getName().compareToIgnoreCase(item2.getName());
				}
			}
		});
	}
	
	private void setupToggle()
	{
		RadioButton leftButton = (RadioButton) getView().findViewById(R.id.leftButton); 
		RadioButton rightButton = (RadioButton) getView().findViewById(R.id.rightButton);
		
		leftButton.setText(getArguments().getString("Name"));
		rightButton.setText(R.string.favorites_header);
			
		RadioGroup toggle = (RadioGroup) getView().findViewById(R.id.toggle);

		toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
	
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{	
				// Any checked id other than leftButton counts as the favorites side.
				if (checkedId == R.id.leftButton)
				{			
					viewingFavorites = false;
				}
				else
				{
					viewingFavorites = true; 
				}
					
				if (viewingFavorites)
				{
					setListAdapter(getNewAdapter(favoritesList));
				}
				else
				{
					// Going back to the full list re-applies whichever letter range is selected,
					// not always the whole menu.
					setSubAdapter();
				}
				
				LinearLayout alphaBar = (LinearLayout)getView().findViewById(R.id.alpha_bar);
				if(viewingFavorites)
					alphaBar.setVisibility(View.GONE);
				else if(allButton != null)
					alphaBar.setVisibility(View.VISIBLE);
				
			}
		});
		
	}
	
	public void setupListAdapter()
	{
		Log.d(TAG, "setup image list adapter. numItems:" + menuItems.size());
		setListAdapter(getNewAdapter(menuItems));
			
		ListView lv = getListView();
		lv.setDividerHeight(0);
		// cch is only logged; the hint actually set is fully transparent, so the list background
		// shows through while scrolling.
		int cch = AppDomain.getResID(LibraryApplication.context, "cache_color_hint", "drawable");
		Log.d("MenuActivity", "Cache color hint is " + cch);
		
		lv.setCacheColorHint(Color.argb(0, 0, 0, 0));
		
		setupOnItemClickListener();
	}
	
	private void toggleFavorite(int position)
	{
		Item row;

		// The position is resolved against the same list the adapter is showing (favorites, the
		// current letter slice, or the full menu), so these branches must match the ones used when
		// building the adapter.
		if (viewingFavorites)
		{
			row = favoritesList.get(position);
		}
		else if (allButton != null && !allButton.isSelected())
		{
			row = subMenu.get(position);
		}
		else
		{
			row = menuItems.get(position);
		}
			
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		
		// ListView children hold only the laid-out rows: position 12 with first visible 10 is
		// child 2. When the row is off screen this is null and only the data changes.
		View eventCell = getListView().getChildAt(position - firstVisiblePosition);

		if (eventCell != null)
		{
			ToggleButton favoriteToggle = (ToggleButton)eventCell.findViewById(R.id.favorite);
			favoriteToggle.toggle();	
		}
		
		// Flip, persist, then keep favoritesList in step: the item is removed when unfavorited and
		// inserted in sorted order when favorited.
		row.setFavorite(!row.isFavorite());
		ItemManager.setFavorite(row.getId(), row.isFavorite());
		
		Log.d(TAG, "set " + row.getName() + " to favorite status:" + row.isFavorite());
	
		if (!row.isFavorite())
		{
			Log.d(TAG, "removing from favorites list");
			favoritesList.remove(row);
		}
		else
		{
			Log.d(TAG, "add to favorites");
			addToFavorites(row);
		}
		
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	protected void showAll()
	{
		setListAdapter(getNewAdapter(menuItems));
		allButton.setSelected(true);
	}
	
	/**
	 * Letter ranges are marked by gStart, mStart and sStart, each the list's size when no row
	 * reaches its letter. Rows between the header and gStart are the A–F range.
	 */
	protected void showAF()
	{
		// A gStart of 0 means no rows come before the G range, so only the header, if there is
		// one, is shown.
		if (gStart != 0)
		{
			Log.d(TAG, "show af: " + gStart);
			// Starting at 1 when index 0 is a header stops getSubMenu, which re-adds the header,
			// from showing it twice; e.g. a header plus rows with gStart 5 slices 1..5.
			subMenu = getSubMenu(menuItems.get(0).getItemType().equalsIgnoreCase("header") ? 1 : 0, gStart);
			setListAdapter(getNewAdapter(subMenu));
		}
		else
		{
			ArrayList<Item> emptyList = new ArrayList<Item>();
			Item firstItem = menuItems.get(0);
			
			if (firstItem.getItemType().equalsIgnoreCase("header"))
			{
				emptyList.add(0, firstItem);
			}
			
			subMenu = emptyList;
			setListAdapter(getNewAdapter(emptyList));
		}
		afButton.setSelected(true);
	}
	
	protected void showGL()
	{
		// When neither branch runs, the range is empty, so only the header, if any, is shown.
		if (gStart < mStart)
		{
			Log.d(TAG, "show gl: " + gStart + " " + mStart);
			subMenu = getSubMenu(gStart, mStart);
		}
		else
		{
			subMenu = getSubMenu(gStart, gStart);
		}
		
		setListAdapter(getNewAdapter(subMenu));
		glButton.setSelected(true);
	}
	
	protected void showMR()
	{
		if (mStart < sStart)
		{
			Log.d(TAG, "show mr: " + mStart + " " + sStart);
			subMenu = getSubMenu(mStart, sStart);
		}
		else
		{
			subMenu = getSubMenu(mStart, mStart);
		}
		
		setListAdapter(getNewAdapter(subMenu));
		mrButton.setSelected(true);
	}
	
	protected void showSZ()
	{
		if (sStart < menuItems.size())
		{
			Log.d(TAG, "show sz: " + sStart + " " + menuItems.size());
			// The S–Z range runs from sStart to the end of the list.
			subMenu = getSubMenu(sStart, menuItems.size());
		}
		else
		{
			subMenu = getSubMenu(sStart, sStart);
		}
		
		setListAdapter(getNewAdapter(subMenu));
		szButton.setSelected(true);
	}

	private void setSubAdapter()
	{
		Log.d(TAG, "favorites sub adapter");
		// When none of the A–F, G–L or M–R buttons is selected, the S–Z range is assumed.
		if (allButton != null && !allButton.isSelected())
		{
			if (afButton.isSelected())
			{
				showAF();
			}	
			else if (glButton.isSelected())
			{
				showGL();
			}
			else if (mrButton.isSelected())
			{
				showMR();
			}
			else
			{
				showSZ();
			}
		}
		else // the all button is selected
		{
			setListAdapter(getNewAdapter(menuItems));
		}
	}
	
	private FavoritableMenuAdapter getNewAdapter(List<Item> list)
	{
		// Passes the current viewingFavorites, so the flag must already be set before this is
		// called.
		adapter.init(this.getActivity(), this, list, viewingFavorites);
		return adapter;
	}
	
	@Override
	public void handleItemClick(long id, int position)
	{
		if (viewingFavorites)
		{
			// The click id is used directly as an index into favoritesList.
			Item item = favoritesList.get((int) id);
			Factory.getNavigationManager().handleItemClickAndLoadActivity(this.getActivity(), mapId, item);
		}
		else
		{
			super.handleItemClick(id, position);
		}
	}
	
	/**
	 * Draws the favorite control on each row: a delete drawable when showing favorites, and
	 * otherwise a check-arrow whose checked state mirrors the item's flag. A click on it is passed
	 * to the fragment's toggleFavorite.
	 */
	public static class FavoritableMenuAdapter extends MenuAdapter
	{
		
		private final String TAG = "FavoritableMenuAdapter";
		
		private boolean isFavorites;
		
		private FavoritableMenuFragment fragment;
		
		@Inject protected Provider<ImageLoader> providerForImageLoader;
		
		@Inject
		public FavoritableMenuAdapter(Activity activity)
		{
			super(activity);
		}
		
		public void init(Activity activity, FavoritableMenuFragment fragment, List<Item> items, boolean isFavorites)
		{
			super.init(activity, fragment.getRootItem(), items, MenuAdapter.MenuType.FAVORITE, R.layout.cell_favorite);
			this.isFavorites = isFavorites;
			this.fragment = fragment;
			
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			// Rows whose tag is not a MenuViewHolder are returned as built, with no favorite
			// control wired up.
			if (!(view.getTag() instanceof AmpAdapter.MenuViewHolder)) {
				return view;
			}
			final AmpAdapter.MenuViewHolder menuHolder = (AmpAdapter.MenuViewHolder) view.getTag();
			
			if (isFavorites)
			{
				Log.d(TAG, "looking at my favorites");
				menuHolder.favorite.setButtonDrawable(R.drawable.delete_btn);
			}
			else
			{
				menuHolder.favorite.setVisibility(View.VISIBLE);
				menuHolder.favorite.setButtonDrawable(LibraryApplication.context.getResources().getDrawable(R.drawable.event_checkarrow));
				
				// items is the list given to init, so position indexes the same list the fragment
				// uses in toggleFavorite.
				Item row = items.get(position);
				
				Log.d(TAG, "is row " + row.getName() + " favorited?: " + row.isFavorite());
				
				if (row.isFavorite())
				{
					menuHolder.favorite.setChecked(true);
				}
				else
				{
					menuHolder.favorite.setChecked(false);
				}
			}
			
			// A new listener is set on every bind, so the captured position matches the row a
			// recycled view is showing now.
			menuHolder.favorite.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.d(TAG, "clicked delete");
					menuHolder.favorite.toggle();
					
					fragment.toggleFavorite(position);
				}
			});
			
			return view;
		}

	}
}
