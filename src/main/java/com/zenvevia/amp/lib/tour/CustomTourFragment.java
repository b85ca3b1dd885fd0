/*
 * Shows the user's custom tour as a list that can be dragged into a new order and pruned, with a
 * row of map, edit, add and start buttons. onResume loads the items from TourManager into
 * menuItems and rebinds the injected CustomTourAdapter; onPause empties TourManager's custom tour
 * and re-adds menuItems, so the list order at pause becomes the stored order. The adapter's first
 * two rows are not tour items, so each mapping between list positions and items subtracts 2. Edit
 * mode in the adapter shows grab handles and delete icons; drags and removals from TouchListView
 * reach drop and remove.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.commonsware.cwac.tlv.TouchListView;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class CustomTourFragment extends TourFragment implements TouchListView.DropListener,
		TouchListView.RemoveListener
{
	/**
	 * One injected instance; each init call resets it, including its edit mode.
	 */
	@Inject CustomTourAdapter adapter;
	String contentString;
	private final String TAG = "CustomTourFragment";
	/**
	 * Stays 0 when the argument is missing, blank or not a number.
	 */
	private int tourMapId;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		contentString = this.getArguments().getString("Content");
		setTourMapId();
		TouchListView tlv = (TouchListView) getListView();
		tlv.setAttrs(70, R.id.grabber_icon, 1);
		setupListAdapter();
	}
	
	private void setTourMapId()
	{
		String tourMapIdString = this.getArguments().getString("tourmapid");
		// Example: "12" gives 12 and "abc" gives 0; a null or blank argument leaves the field
		// unchanged.
		if (tourMapIdString != null && tourMapIdString.trim().length() > 0)
		{
			try
			{
				tourMapId = Integer.parseInt(tourMapIdString);
			}
			catch (NumberFormatException e)
			{
				tourMapId = 0;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_editable);
	}


	/**
	 * Ignores rootId; the rows always come from the custom tour.
	 */
	@Override
	public List<Item> populateMenuItems(int rootId)
	{
		return TourManager.getCustomTourItems();
	}

	/**
	 * Reached from setupListAdapter right after init has turned editing off, so on that path the
	 * listener is always attached.
	 */
	@Override
	public void setupOnItemClickListener()
	{
		if (!adapter.isEditing())
		{
			ListView lv = getListView();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// List position 2 is the first tour item, so it maps to menuItems index 0.
					Item item = menuItems.get(position - 2);
					Factory.getNavigationManager().handleItemClickAndLoadActivity(
							getActivity(), 0, item);
				}
			});
		}
	}

	@Override
	public void drop(int from, int to)
	{
		Log.d(TAG, "dropped from " + from + " to " + to);
		// From and to are list positions; the insert override moves the target index back by 2 for
		// the leading rows.
		CustomTourAdapter adapter = (CustomTourAdapter) this.getListAdapter();
		Item item = adapter.getItem(from);
		if (item != null)
		{
			adapter.remove(item);
			adapter.insert(item, to);
		}
		// Refreshes even when no item was found, so the dragged row is redrawn either way.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void remove(int which)
	{
		CustomTourAdapter adapter = (CustomTourAdapter) this.getListAdapter();
		Item item = adapter.getItem(which);
		adapter.remove(item);
		// Takes the item out of TourManager straight away, not only at the next onPause.
		TourManager.removeItemFromTour(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Clearing first stops the re-add from duplicating entries already in the tour.
		TourManager.emptyCustomTour();
		TourManager.addAllToTour(menuItems);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Reloading here and re-running init also switches edit mode back off.
		menuItems = TourManager.getCustomTourItems();
		adapter.init(getActivity(), getRootItem(), contentString, menuItems, getMapPinPath(), tourMapId);
		setListAdapter(adapter);
	}

	@Override
	public void setupListAdapter()
	{
		if (menuItems == null)
			menuItems = new ArrayList<Item>();
		
		adapter.init(getActivity(), getRootItem(), contentString, menuItems, getMapPinPath(), tourMapId);
		setListAdapter(adapter);
		TouchListView lv = ((TouchListView) this.getListView());
		lv.setDropListener(this);
		lv.setRemoveListener(this);
		setupDivider(lv);
		// A transparent cache hint keeps the list from painting a solid color over the rows while
		// it scrolls.
		lv.setCacheColorHint(Color.argb(0, 0, 0, 0)); // transparent
		setupOnItemClickListener();
	}

	public static class CustomTourAdapter extends TourAdapter
	{
		/**
		 * Set in init and used for dialogs, toasts and starting activities, so init must run
		 * before any button is pressed.
		 */
		private Activity context;
		private boolean isEditing;
		private int tourMapId;

		@Inject
		public CustomTourAdapter(Context context)
		{
			super(context);
		}

		public void init(Activity context, Item rootItem, String contentString, List<Item> items, String mapPinPath,
				int tourMapId)
		{
			super.init(context, rootItem, contentString, items, false, mapPinPath);
			this.context = context;
			isEditing = false;
			this.tourMapId = tourMapId;
		}

		public void setEditing(boolean isEditing)
		{
			this.isEditing = isEditing;
		}

		public boolean isEditing()
		{
			return isEditing;
		}

		@Override
		public void insert(Item object, int index)
		{
			// Converts a list position to an item index: 5 becomes 3, and 0 or 1 are clamped to 0
			// so nothing is inserted before the first item.
			if (index >= 2)
				super.insert(object, index - 2);
			else
				super.insert(object, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi = super.getView(position, convertView, parent);
			// Rows below 2 come straight from TourAdapter and get no item handling.
			if (position >= 2)
			{
				Item row = tourItems.get(position - 2);
				ImageView image = (ImageView) vi.findViewById(R.id.image);
				image.setVisibility(View.GONE);
				ImageView grabber = (ImageView) vi.findViewById(R.id.grabber_icon);
				ImageView delete = (ImageView) vi.findViewById(R.id.nextarrow);
				delete.setImageResource(R.drawable.delete_btn);
				// The click listener is re-bound on every bind so it captures the row's current
				// name, id and position.
				this.setupDeleteButton(delete, row.getName(), row.getId(), position);

				if (isEditing)
				{
					grabber.setVisibility(View.VISIBLE);
					delete.setVisibility(View.VISIBLE);
					// Fixed 100 by 100 pixel size for the delete icon while editing.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 100);
					delete.setLayoutParams(layoutParams);
				} else
				{
					grabber.setVisibility(View.GONE);
					delete.setVisibility(View.GONE);
				}
			}
			return vi;
		}

		/**
		 * Asks for confirmation; on yes it removes the item from TourManager by id and then
		 * removes the row at the captured position from this adapter.
		 */
		public void setupDeleteButton(ImageView deleteButton, final String itemName, final int itemId, final int position)
		{
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.remove_from_tour_title);
					builder.setMessage(String.format(context.getString(R.string.remove_from_tour_message), itemName));
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							TourManager.removeItemFromTour(itemId);
							Item itemToRemove = getItem(position);
							CustomTourAdapter.this.remove(itemToRemove);
						}
					});
					builder.show();
				}
			});
		}

		/**
		 * Listeners and colors are applied only when the button row is first inflated; a recycled
		 * row keeps its tagged holder and existing bindings.
		 */
		@Override
		public View setupButtons(View convertView)
		{
			Log.d("TourAdapter", "setting up button");
			CustomButtonHolder buttonHolder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.cell_button_dual, null);
				buttonHolder = new CustomButtonHolder();
				buttonHolder.mapButton = (Button) convertView.findViewById(R.id.map_button);
				buttonHolder.editButton = (Button) convertView.findViewById(R.id.edit_button);
				buttonHolder.addButton = (Button) convertView.findViewById(R.id.add_button);
				buttonHolder.startButton = (Button) convertView.findViewById(R.id.start_button);

				setupMapButton(buttonHolder.mapButton);
				setupEditButton(buttonHolder.editButton);
				setupAddButton(buttonHolder.addButton);
				setupStartButton(buttonHolder.startButton);
				// Index 0 holds the background colors and index 1 the text color.
				String[] tourColors = getTourColors();
				handleBackgroundColors(tourColors[0], convertView, buttonHolder);
				handleTextColors(tourColors[1], buttonHolder);
				convertView.setTag(buttonHolder);
			} else
			{
				buttonHolder = (CustomButtonHolder) convertView.getTag();
			}
			return convertView;
		}

		@Override
		public GradientDrawable setBackgroundColors(View convertView, ButtonHolder buttonHolder, int topColor,
				int bottomColor)
		{
			// The cast holds because setupButtons only creates CustomButtonHolder instances.
			CustomButtonHolder cbh = (CustomButtonHolder) buttonHolder;

			GradientDrawable gradientBg = super.setBackgroundColors(convertView, buttonHolder, topColor, bottomColor);
			// Gives the edit and add buttons the same gradient the base class applies to its own
			// buttons.
			DrawableWrapper.setBackgroundDrawable(cbh.editButton, gradientBg);
			DrawableWrapper.setBackgroundDrawable(cbh.addButton, gradientBg);

			return gradientBg;
		}

		@Override
		public void setTextColors(int textColor, ButtonHolder buttonHolder)
		{
			CustomButtonHolder cbh = (CustomButtonHolder) buttonHolder;
			super.setTextColors(textColor, buttonHolder);
			cbh.editButton.setTextColor(textColor);
			cbh.addButton.setTextColor(textColor);
		}

		private void setupMapButton(Button mapButton)
		{
			mapButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// An empty tour shows a toast instead of opening the map.
					if (tourItems.size() == 0)
					{
						showNoSitesToast();
					}
					else
					{
						// Opens the tour map flagged as a custom tour and passes the tour id.
						Intent intent = Factory.getNavigationManager().getIntentForItem(LocationInfoManager.getTourMap(tourId));
						intent.putExtra("CustomTour", true);
						intent.putExtra("TourId", tourId);
						context.startActivity(intent);
					}
				}
			});
		}

		private void setupStartButton(Button startButton)
		{
			startButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (tourItems.size() == 0)
					{
						showNoSitesToast();
					}
					else
					{
						// Same target as the map button, but flagged StartTour and without a
						// TourId extra.
						Intent intent = Factory.getNavigationManager().getIntentForItem(LocationInfoManager.getTourMap(tourId));
						intent.putExtra("CustomTour", true);
						intent.putExtra("StartTour", true);
						context.startActivity(intent);
					}
				}
			});
		}
		
		private void showNoSitesToast()
		{
			Toast toast = Toast.makeText(context, R.string.no_sites_toast, Toast.LENGTH_SHORT);
			toast.show();
		}

		private void setupEditButton(final Button editButton)
		{
			// The label is set only when the row is built; clicks keep it in step after that.
			if (isEditing)
				editButton.setText(R.string.done);
			else
				editButton.setText(R.string.edit);

			editButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Leaving edit mode writes the adapter's current order back to TourManager,
					// replacing the stored tour.
					if (isEditing)
					{
						TourManager.emptyCustomTour();
						TourManager.addAllToTour(tourItems);
						editButton.setText(R.string.edit);
					} else
					{
						editButton.setText(R.string.done);
					}
					isEditing = !isEditing;
					// Rebinding the rows lets getView show or hide the grab handles and delete
					// icons for the new mode.
					notifyDataSetChanged();
				}
			});
		}

		private void setupAddButton(Button addButton)
		{
			addButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(context, TourLocationsActivity.class);
					// The same tourMapId is sent under both the TourMapId and Id keys.
					intent.putExtra("TourMapId", tourMapId);
					intent.putExtra("Id", tourMapId);
					context.startActivity(intent);
				}
			});
		}

		class CustomButtonHolder extends ButtonHolder
		{
			Button editButton;
			Button addButton;
		}
	}
}
