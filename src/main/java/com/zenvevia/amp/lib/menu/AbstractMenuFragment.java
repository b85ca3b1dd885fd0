/*
 * Loads a fragment's menu items off the main thread and shows them in a list once they arrive.
 * onResume or becoming visible starts a DownloadMenuItems task with the "Id" argument. Its
 * background step fills menuItems through the subclass's populateMenuItems and may pull the first
 * item out as a fixed header. Its completion step marks loading finished and, if the view still
 * exists, shows the list, adds the header and binds the injected adapter. Clicks reach the
 * subclass's handleItemClick, and the task is cancelled when the view or fragment is destroyed.
 */
package com.zenvevia.amp.lib.menu;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;

import java.util.List;

public abstract class AbstractMenuFragment extends AmpListFragment {
	private final String TAG = "AbstractMenuFragment";

	private DownloadMenuItems menuTask;
	private Item staticHeader;

	@Inject
	public MenuAdapter adapter;

	private boolean finishedLoading;

	final int INFO = Menu.FIRST;
	final int SOS = Menu.FIRST + 1;
	final int GPSMAP = Menu.FIRST + 2;

	protected List<Item> menuItems = null;
	
	public int mapId;

	public AbstractMenuFragment() {
		
	}
	
	public abstract List<Item> populateMenuItems(int rootId);
	public abstract void handleItemClick(long id, int position);

	public int getRootId() {
		return rootId;
	}

	public void setRootId(int rootId) {
		this.rootId = rootId;
	}

	/**
	 * Positions index menuItems after any header removal; before a load has filled the list,
	 * menuItems is null and this call fails.
	 */
	public Item getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mapId = getArguments().getInt("MapId", 0);

		setupBackground();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Under a MainActivity host, resuming never starts the load, only refreshes the adapter;
		// there the download waits for setUserVisibleHint(true), while other hosts load on the
		// first resume.
		if (!finishedLoading && !(getActivity() instanceof MainActivity)) {
			Log.d(TAG, "not main tab");
			startMenuDownload();
		} else if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			// Items already loaded only reshow the list; the download starts only when there are
			// no items and no finished load.
			if (menuItems != null) {
				setListShown(true);
			} else if(!finishedLoading){
				startMenuDownload();
			}
		}
	}

	private void startMenuDownload() {
		// Clearing the flag marks the load as pending for onResume and setUserVisibleHint until
		// onPostExecute sets it again.
		finishedLoading = false;
		menuTask = new DownloadMenuItems(getArguments().getInt("Id"));
		menuTask.execute(new Void[0]);
	}
	
	public void setupBackground() {
		View layout = getView().findViewById(R.id.menu_layout);
		setupBackground(layout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (menuTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so executePostItemDownloadTasks never
			// runs against a destroyed view.
			menuTask.cancel(true);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (menuTask != null) {
			menuTask.cancel(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.menu);
		if(menuItems == null){
			setListShown(false);
		}
		return view;
	}

	private class DownloadMenuItems extends AsyncTask<Void, Void, Void> {
		private int id;

		public DownloadMenuItems(int id) {
			this.id = id;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// This runs on a background thread, so populateMenuItems must not touch views; the
			// header split also happens here so the list is final before onPostExecute.
			menuItems = populateMenuItems(id);
			prepareStaticHeader();	
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			finishedLoading = true;
			executePostItemDownloadTasks();
		}
	}

	public void executePostItemDownloadTasks() {
		Log.d(TAG, "start executePostItemDownloadTasks");
		// The view can be gone when loading ends; nothing is shown then, but finishedLoading is
		// already true, so a later visibility change reshows rather than reloads.
		if (getView() != null) {
			setListShown(true, true);
			
			if(staticHeader != null){
				LinearLayout layout = (LinearLayout) getView().findViewById(R.id.linear_list_container);
				setupStaticHeader(layout, staticHeader);
			}
			setupListAdapter();
		}
	}
	
	public void setListAdapter(){
		// The adapter receives the list with any header already removed, so its rows match the
		// positions handed to handleItemClick.
		this.adapter.init(getActivity(), getRootItem(), menuItems, MenuAdapter.MenuType.ITEM);
		setListAdapter(this.adapter);
		
		Log.d(TAG, "setListAdapter for id:" + rootId);
	}

	public MenuAdapter getAdapter() {
		return adapter;
	}
	
	public void setupListAdapter() {
		Log.d(TAG, "setupListAdapter menuItems size:" + menuItems.size());
		setListAdapter();

		ListView lv = getListView();
		setupDivider(lv);

		// A transparent cache hint and background let the layout background applied in
		// setupBackground show through the list.
		lv.setCacheColorHint(0x000000);
		lv.setBackgroundColor(0x00000000);
		
		Log.d(TAG, "setup onItemClick");
		setupOnItemClickListener();
	}

	private void prepareStaticHeader() {
		// Tab fragments in apps whose has_stationary_headers resource is true take the header
		// without consulting the "staticheader" argument.
		if (LibraryApplication.context.getResources().getBoolean(R.bool.has_stationary_headers) && getArguments().getBoolean("isTab", false)) {
			// The first loaded item becomes the fixed header and is taken out of the list, so list
			// positions start after it; an empty result list leaves no header.
			if (!menuItems.isEmpty()) {
				staticHeader = menuItems.remove(0);
			}
			return;
		}
		
		// A missing "staticheader" argument parses as false, so no header is taken.
		boolean useStaticHeader = Boolean.parseBoolean(getArguments().getString("staticheader"));
		if (useStaticHeader && !menuItems.isEmpty()) {
			staticHeader = menuItems.remove(0);
		}
	}

	public void setupUI() {}

	public void setupOnItemClickListener(){
		// Forward list item clicks to handleItemClick
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,final View view, 
					int position, long id) {
				handleItemClick(id,position);
			}	 
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		handleItemClick(id,position);
	}
	
	public List<Item> populateMenuItems(){
		// This overload uses rootId, not the "Id" argument that the download task passes.
		return populateMenuItems(rootId);
	}

	public boolean isFinishedLoading() {
		return finishedLoading;
	}
}
