/*
 * Binds Item rows into a list in one of four styles: plain items, surveys, bookmarks and
 * favorites. After Guice builds the adapter, one of the init overloads must set the layout, the
 * list and the MenuType. update swaps the list and refreshes the view. getView sends headers to
 * setupImageHeader or setupHeader. Other rows go through holder setup, background, text colour and
 * row height, and then setupRow. setupRow applies text size settings, greys unpurchased products
 * and fills the icon, arrow, link or favorite toggle by type. Bookmark rows report taps on their
 * delete arrow to a BookmarkDelegate together with the row position.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.web.Bookmark;
import com.google.inject.Inject;

import java.util.List;

public class MenuAdapter extends AmpAdapter {
	
	public final static String TAG = "MenuAdapter";
	
	public enum MenuType {
		ITEM,
		SURVEY,
		BOOKMARK,
		FAVORITE
	}
	
	/**
	 * Receives the list position of the bookmark row whose delete arrow was tapped.
	 */
	public interface BookmarkDelegate {
		void toggleBookmark(int position);
	}
	
	protected List<Item> items;
	@Inject BillingManager billingManager;
	
	/**
	 * Layout inflated for non-header rows. The two shorter init overloads set it to
	 * R.layout.cell_menu.
	 */
	private int layoutId;
	private MenuType menuType;
	private BookmarkDelegate bookmarkDelegate;

	@Inject
	public MenuAdapter(Context context) {
		// lets guice create the adapter on its own
		super(context);
	}
	
	/**
	 * The delegate is stored after the five-argument init, which does not touch it.
	 */
	public void init(Activity c, Item item, List<Item> items, MenuType type, BookmarkDelegate bookmarkDelegate2) {
		init(c, item, items, type, R.layout.cell_menu);
		
		this.bookmarkDelegate = bookmarkDelegate2;
	}
	
	/**
	 * Leaves any earlier bookmarkDelegate in place.
	 */
	public void init(Activity c, Item item, List<Item> items, MenuType type) {
		init(c, item, items, type, R.layout.cell_menu);
	}

	public void init(Activity c, Item item, List<Item> items, MenuType type , int menuCellId) {
		super.init(item);
		
		setLayoutId(menuCellId);
		this.items = items;
		setMenuType(type);
	}
	
	/**
	 * Replaces the list reference and asks the list view to rebind.
	 */
	public void update(List<Item> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return items.size();
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	public Object getItem(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		Item row = items.get(position);
		
		return row.getItemType().equalsIgnoreCase("Header") ? 0 : 1;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Changes the list without notifying, so the caller has to refresh the view afterwards.
	 */
	public void remove(int location) {
		items.remove(location);
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = null;
		
		Item row = items.get(position);
		
		if (row.getItemType().equalsIgnoreCase("Header")) {
			
			// Only a headertype of "image" (any case) gets an image header. A missing or different
			// value gives a normal header.
			String headerType = (String) row.getItemExtraProps().get("headertype");
			if (headerType != null && headerType.equalsIgnoreCase("image")) {

				// setup image header
				rowView = setupImageHeader(convertView, row);

			} else {
				// setup normal header
				rowView = setupHeader(convertView, row);
			}
			
		} else {
			
			MenuViewHolder holder;
			if (convertView == null) {
				
				
				// Inflating against the parent with attachToRoot false keeps the layout params
				// from the cell XML.
				rowView = getInflater().inflate(getLayoutId(), parent, false);
				holder = setupRowViewHolder(rowView);
				
			} else {
				holder = (MenuViewHolder) convertView.getTag();
				rowView = convertView;
			}
			
			// set background
			rowView = setBackground(row, rowView);
			
			// set text color
			setTextColor(row, holder);
			
			// setup row height
			rowView = setupRowHeight(rowView, row, holder);
			
			// setup rest of row
			setupRow(row, holder, position);
		}
		
		return rowView;
	}

	private MenuViewHolder setupRowViewHolder(View rowView) {
		MenuViewHolder holder;
		holder = new MenuViewHolder();
		holder.text = (TextView) rowView.findViewById(R.id.name);
		holder.icon = (ImageView) rowView.findViewById(R.id.image);
		holder.nextarrow = (ImageView) rowView.findViewById(R.id.nextarrow);

		// Only bookmark rows look up the link view and give the menubar a fixed width of 220
		// pixels with weight 1.
		if (getMenuType() == MenuType.BOOKMARK) {
			holder.link = (TextView) rowView.findViewById(R.id.link);

			LinearLayout menubar = (LinearLayout) rowView
					.findViewById(R.id.menubar);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
					220, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			menubar.setLayoutParams(lparams);

		} else if (getMenuType() == MenuType.FAVORITE) {
			// Only favorite rows look up the toggle. setupRow depends on it being set for
			// FAVORITE.
			holder.favorite = (ToggleButton) rowView.findViewById(R.id.favorite);
		}
		
		rowView.setTag(holder);
		
		return holder;
	}

	protected void setupRow(final Item row, MenuViewHolder holder, final int position) {
		holder.text.setText(row.getName());

		holder.text.setTextColor(getTextColor(row));

		// A MenuSizeLarge setting of -1 means it is unset, and then the user's text size choice is
		// ignored.
		int menuSize = LibraryApplication.getAppDomainSettingInt("MenuSizeLarge",
				-1);
		if (menuSize != -1) {
			// menusize is set
			Log.d(TAG, "have menuSize setting");
			handleTextSize(holder.text);
		} 

		String productId = row.getItemExtraProperty("AndroidProductId");
		if (productId != null) {
			// if there is a productid
			
			if (!billingManager.isPurchased(productId)) {
				// This grey overrides the colour set above. Purchased rows and rows without a
				// product id keep getTextColor.
				holder.text.setTextColor(Color.argb(200, 136, 136, 136));
			}
		}

		if (getMenuType() == MenuType.ITEM || getMenuType() == MenuType.FAVORITE) {

			// NoItems rows clear both the icon and the arrow.
			if (row.getItemType().equalsIgnoreCase("NoItems")) {
				holder.icon.setImageDrawable(null);
				holder.nextarrow.setImageDrawable(null);
			} else {
				// set icon
				if (row.getImageFileName() != null
						&& row.getImageFileName().trim().length() > 0
						&& !row.getImageFileName().contains("spacer.gif")) {

					holder.icon.setVisibility(View.VISIBLE); // don't hide it,
																// we got one
					int width = holder.icon.getLayoutParams().width;
					loadIcon(position, row, width, holder.icon);

				} else {

					// Without a spacer the icon is removed from the layout. With use_spacer its
					// current visibility is kept.
					if (!LibraryApplication.context.getResources().getBoolean(
							R.bool.use_spacer)) {
						holder.icon.setVisibility(View.GONE); // only hide
																// if we
																// don't
																// use a
																// spacer
					} // else don't hide
				}

				setDisclosureInd(row, holder);
			}

		} else if (getMenuType() == MenuType.BOOKMARK) {
			// The cast requires every row in a BOOKMARK list to be a Bookmark. The arrow becomes a
			// delete button and the icon is always hidden.
			holder.icon.setImageDrawable(null);
			holder.nextarrow.setImageResource(R.drawable.delete_btn);
			holder.icon.setVisibility(View.GONE); // always hide on bookmarks

			holder.link.setVisibility(View.VISIBLE); // always show link on
														// bookmarks
			holder.link.setText(((Bookmark) row).getUrl());
			// A new listener capturing this bind's position is attached each time, so recycled
			// rows report the position they show now.
			holder.nextarrow.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (bookmarkDelegate != null) {
						bookmarkDelegate.toggleBookmark(position);
					}
				}
			});

		}
		
		if (getMenuType() == MenuType.FAVORITE) {
			// Setting the current, on and off text to spaces keeps the toggle from showing any
			// words.
			holder.favorite.setText("   ");
			holder.favorite.setTextOn("   ");
			holder.favorite.setTextOff("   ");
			holder.favorite.setVisibility(View.VISIBLE);
		}

	}

	private void handleTextSize(TextView tv) {
		// The saved option picks which app-domain setting to use. For example, "small" reads
		// MenuSizeSmall. An unknown option, or a setting of -1, leaves the size unchanged.
		// setTextSize treats the number as scaled pixels.
		SharedPreferences settings = getContext().getSharedPreferences("ttt_prefs",
				Activity.MODE_PRIVATE);
		String selectedText = settings.getString("savedTextOption", "medium");
		int texttypeface = -1;
		Log.d(TAG, "checking desired text size. selectedText is " + selectedText);
		if (selectedText.equals("small"))
			texttypeface = LibraryApplication.getAppDomainSettingInt("MenuSizeSmall", -1);
		else if (selectedText.equals("medium"))
			texttypeface = LibraryApplication.getAppDomainSettingInt("MenuSizeMedium", -1);
		else if (selectedText.equals("large"))
			texttypeface = LibraryApplication.getAppDomainSettingInt("MenuSizeLarge", -1);

		Log.d(TAG, "setting desired text size:" + texttypeface);
		if (texttypeface != -1) {
			tv.setTextSize(texttypeface);
		}
	}

	public int getLayoutId() {
		return this.layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
		
	}

	/**
	 * Read while building holders and binding rows to choose bookmark, favorite or item handling.
	 */
	public MenuType getMenuType() {
		return menuType;
	}

	public void setMenuType(MenuType menuType) {
		this.menuType = menuType;
	}



}
