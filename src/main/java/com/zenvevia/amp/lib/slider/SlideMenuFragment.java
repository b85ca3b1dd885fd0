/*
 * Builds the sliding navigation drawer as one list of up to three sections, for content items,
 * sync settings and about entries, each led by a non-clickable header row. setVisibleSections
 * reads app settings to decide which settings and about rows exist. GetContentTask loads the
 * content items off the main thread and only then installs SlideMenuAdapter. The adapter derives
 * each row's RowType purely from its position and those flags, and clicks use the same mapping to
 * open the chosen item, a sync dialog, a settings or version screen, or an email. getCount and
 * getRowType must agree on the layout, since both rebuild it from contentRows and the flags.
 */
package com.zenvevia.amp.lib.slider;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.settings.VersionActivity;
import com.zenvevia.amp.lib.sync.SyncNowHelper;
import com.zenvevia.amp.lib.sync.SyncSettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class SlideMenuFragment extends AmpListFragment 
{	

	private static final String TAG = "SlideMenuFragment";
	
	/**
	 * Filled by GetContentTask before the adapter exists; list row 1 holds element 0 because row 0
	 * is the content header.
	 */
	private List<Item> contentRows;
	
	/**
	 * These defaults are overwritten by setVisibleSections when the view is created.
	 */
	private boolean showSyncNow = true;
	private boolean showSyncSettings = true;
	private boolean showVersion = true;
	private boolean showFeedback = true;
	
	private boolean showSettingsSections = false;
	
	/**
	 * Receives content-row clicks; when it is null those clicks do nothing.
	 */
	private DrawerHandledListener listener;
	
	private enum RowType
	{
		CONTENT_HEADER, CONTENT, SETTINGS_HEADER, SYNC_NOW, SYNC_SETTINGS, ABOUT_HEADER, VERSION, FEEDBACK
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view;
		view = super.onCreateView(inflater, container, savedInstanceState, R.layout.slider_listview);
		
		// The list stays hidden until GetContentTask installs the adapter and shows it.
		setListShown(false);
		setVisibleSections();
		//get the content items from the database
		GetContentTask task = new GetContentTask();
		task.execute();
		
		return view;
	}
	
	public void setDrawerListener(DrawerHandledListener listener)
	{
		this.listener = listener;
	}

	private void setVisibleSections()
	{
		// With the settings screen switched off, all four optional rows are hidden whatever their
		// own settings say.
		showSettingsSections = LibraryApplication.getAppDomainSettingBoolean("AppSettingsScreenEnabled", false);
		if(!showSettingsSections)
		{
			showFeedback = false;
			showVersion = false;
			showSyncSettings = false;
			showSyncNow = false;
		}
		else
		{
			showFeedback = LibraryApplication.getAppDomainSettingBoolean("IncludeFeedbackButton", false);
			showVersion = LibraryApplication.getAppDomainSettingBoolean("IncludeVersionInfo", false);
			showSyncSettings = LibraryApplication.getAppDomainSettingBoolean("IncludeSyncSettings", false);
			showSyncNow = LibraryApplication.getAppDomainSettingBoolean("IncludeSyncNow", false);
		}
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	protected void setupRootItem()
	{
		
	}

	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		handleItemClick(position);
	}
	
	private void handleItemClick(int position)
	{
		// getItem returns the RowType rather than data, so clicks are routed by the same position
		// mapping the adapter draws with; header rows match none of the branches.
		RowType type = (RowType)getListAdapter().getItem(position);
		if(type == RowType.CONTENT)
		{
			//The first item is a header, so we want to stay one row behind that since it is not a content item
			Item item = contentRows.get(position-1);
			if(listener != null)
			{
				listener.closeDrawer();
				listener.handleItemSelected(item);
			}
		}
		else if(type == RowType.SYNC_NOW)
		{
			SyncNowHelper.showSyncAlert(getActivity());
		}
		else if(type == RowType.SYNC_SETTINGS)
		{
			Intent i = new Intent(getActivity(),SyncSettingsActivity.class);
			startActivityForResult(i, MainActivity.REQUEST_SYNC_SETTINGS);
		}
		else if(type == RowType.VERSION)
		{
			Intent i = new Intent(getActivity(), VersionActivity.class);
			startActivity(i);
		}
		else if(type == RowType.FEEDBACK)
		{
			// Recipient and subject come from the AppSettingsEmail and AppSettingsDefaultSubject
			// domain settings.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { LibraryApplication.getAppDomainSetting("AppSettingsEmail") });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					LibraryApplication.getAppDomainSetting("AppSettingsDefaultSubject"));
	
			startActivity(emailIntent);
		}
	}
	
	private class GetContentTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params)
		{
			// Starts empty so the adapter can still count rows when neither source adds items.
			contentRows = new ArrayList<Item>();
			
			String navStyle = LibraryApplication.getAppDomainSetting("appNavigationStyle");
			// Root items are included only for the slider navigation style, while jump items from
			// AppSettingsFunctions are appended in every style.
			if((navStyle != null) && navStyle.equalsIgnoreCase("slider"))
			{
				addRootItems();
			}
			addJumpItems();

			return null;
		}
		
		private void addRootItems()
		{
			// Replaces the empty list with the one ItemManager returns, so addJumpItems then
			// appends to that list.
			contentRows = ItemManager.getRootItems();
		}
		
		private void addJumpItems()
		{
			String s = LibraryApplication.getAppDomainSetting("AppSettingsFunctions");
			if(s != null)
			{
				String[] idArray = s.split(",");
				List<Integer> contentIds = new ArrayList<Integer>();
				
				// The try wraps the whole loop, so the first id that fails to parse ends parsing
				// but keeps the ids before it: "4,x,7" yields [4].
				try
				{
					for (String id : idArray)
					{
						contentIds.add(Integer.parseInt(id));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if(contentIds.size() > 0)
				{
					contentRows.addAll(ItemManager.getItemsForIds(contentIds));
				}
			}
		}
		
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			SlideMenuAdapter adapter = new SlideMenuAdapter();
			// getListView needs the fragment's view, so the divider change is skipped if the
			// fragment is no longer added when loading finishes.
			if(SlideMenuFragment.this.isAdded())
			{
				getListView().setDividerHeight(0);
			}
			setListAdapter(adapter);
			setListShown(true);
		}
	}
	
	public class SlideMenuAdapter extends BaseAdapter
	{

		private LayoutInflater inflater = LayoutInflater.from(LibraryApplication.context);
		
		private class SliderHolder
		{
			private TextView name;
		}
		
		/**
		 * For example, 2 content items, sync now only, and both version and feedback give (2+1) +
		 * (1+1) + (1+2) = 8 rows, the same layout getRowType walks.
		 */
		public int getCount()
		{
			int count = 0;
			
			//add the rows for the content
			if(contentRows.size() > 0)
				count = contentRows.size() + 1;
			
			//add the rows now for the settings sections
			if(showSyncNow || showSyncSettings)
			{
				//One row for the header
				count++;
			
				if(showSyncNow)
					count++;
				if(showSyncSettings)
					count++;
			}
			
			//add the rows for the about sections
			if(showVersion || showFeedback)
			{
				count++; //add the header row
				if(showVersion)
					count++;
				if(showFeedback)
					count++;
			}
			
			return count;
		}

		public Object getItem(int position)
		{
			return getRowType(position);
		}

		/**
		 * Headers report disabled so the ListView does not treat them as clickable.
		 */
		public boolean isEnabled(int position)
		{
			//If the item is a header, it is not enabled, otherwise it is.
			RowType type = getRowType(position);
			if(type == RowType.SETTINGS_HEADER || type == RowType.ABOUT_HEADER || type == RowType.CONTENT_HEADER)
				return false;
			
			return true;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			SliderHolder holder;
			RowType type = getRowType(position);
			if(type == RowType.SETTINGS_HEADER || type == RowType.ABOUT_HEADER || type == RowType.CONTENT_HEADER)
			{
				// A recycled view is reused only if it carries a SliderHolder; getItemViewType
				// keeps header and normal cells in separate recycle pools.
				if(convertView == null || !(convertView.getTag() instanceof SliderHolder))
				{
					convertView = inflater.inflate(R.layout.cell_slider_header, parent,false);
					holder = new SliderHolder();
					
					holder.name = (TextView)convertView.findViewById(R.id.name);
					
					convertView.setTag(holder);
				}
				else
				{
					holder = (SliderHolder)convertView.getTag();
				}
				
				//pick the text for the settings/content/about header
				if(type == RowType.SETTINGS_HEADER)
					holder.name.setText(R.string.settings_header);
				else if(type == RowType.CONTENT_HEADER)
					holder.name.setText(R.string.content_header);
				else
					holder.name.setText(R.string.about_header);
			}
			else
			{
				if(convertView == null || !(convertView.getTag() instanceof SliderHolder))
				{
					convertView = inflater.inflate(R.layout.cell_slider, parent, false);
					holder = new SliderHolder();
					
					holder.name = (TextView)convertView.findViewById(R.id.name);
					
					convertView.setTag(holder);
				}
				else
				{
					holder = (SliderHolder)convertView.getTag();
				}
				
				// Content rows are offset by one for the header, matching handleItemClick.
				if(type == RowType.CONTENT)
					holder.name.setText(contentRows.get(position-1).getName());
				else if(type == RowType.SYNC_NOW)
					holder.name.setText(R.string.sync_now);
				else if(type == RowType.SYNC_SETTINGS)
					holder.name.setText(R.string.sync_settings);
				else if(type == RowType.VERSION)
					holder.name.setText(R.string.version);
				else if(type == RowType.FEEDBACK)
					holder.name.setText(R.string.feedback);
			}
		
			return convertView;
		}

		public int getItemViewType(int position)
		{
			RowType type = getRowType(position);
			// Type 0 is the header layout and type 1 the normal cell, matching the two types that
			// getViewTypeCount declares.
			return (type == RowType.CONTENT_HEADER || type == RowType.SETTINGS_HEADER || type == RowType.ABOUT_HEADER) ? 0 : 1;
		}

		public int getViewTypeCount()
		{
			return 2;
		}
		
		/**
		 * Walks the sections in order using cumulative sizes that each include a header. With 2
		 * content items, sync now only and both about rows, contentSize is 3 and syncSettingsSize
		 * is 2, so row 0 is CONTENT_HEADER, rows 1-2 are CONTENT, 3 is SETTINGS_HEADER, 4 is
		 * SYNC_NOW, 5 is ABOUT_HEADER, 6 is VERSION and 7 is FEEDBACK.
		 */
		private RowType getRowType(int position)
		{
			int contentSize = getContentSize();
			int syncSettingsSize = getSyncSettingsSize();

			RowType type = null;

			//if this is position 0, then this is the content header
			if(position == 0 && contentSize > 0)
			{
				type = RowType.CONTENT_HEADER;
			}
			else if(position < contentSize)
			{
				type = RowType.CONTENT;
			}
			else if(position == contentSize && syncSettingsSize > 0)
			{
				type = RowType.SETTINGS_HEADER;
			}
			else if(position < syncSettingsSize + contentSize)
			{
				int settingsPos = getSettingsPosition(position);
				
				// Settings position 0 is sync now when it is shown; otherwise the only settings
				// row is sync settings.
				if(showSyncNow && settingsPos == 0)
					type = RowType.SYNC_NOW;
				else
					type = RowType.SYNC_SETTINGS;
			}
			else if(position == getSyncSettingsSize() + contentSize)
			{
				type = RowType.ABOUT_HEADER;
			}
			else
			{
				int aboutPos = getAboutPosition(position);
				
				// About position 0 is version when it is shown, and any other about row is
				// feedback.
				if(aboutPos == 0 && showVersion)
					type = RowType.VERSION;
				else
					type = RowType.FEEDBACK;
			}
			
			return type;
		}
		
		/**
		 * Number of sync rows plus one for their header, or 0 when neither is shown; for example,
		 * both shown gives 3.
		 */
		private int getSyncSettingsSize()
		{
			int count = 0;
			if(showSyncNow)
				count++;
			if(showSyncSettings)
				count++;
			
			if(count > 0)
				count++;
			
			return count;
		}
		
		/**
		 * Content items plus one header row, or 0 when there are none, so no content header is
		 * drawn.
		 */
		private int getContentSize()
		{
			int contentSize = 0;
			
			if(contentRows.size() > 0)
				contentSize = contentRows.size() + 1;
			
			return contentSize;
		}
		
		private int getSettingsPosition(int currentRow)
		{
			int contentSize = getContentSize();
			// Subtracts the content block and the settings header, so the first row after that
			// header gives 0.
			return currentRow-contentSize-1;
		}
		
		private int getAboutPosition(int currentRow)
		{
			int settingsSize = getSyncSettingsSize();
			int contentSize = getContentSize();
			// Subtracts both earlier blocks and the about header, so the first row after it gives
			// 0.
			return currentRow-contentSize-settingsSize-1;
		}
	}
}
