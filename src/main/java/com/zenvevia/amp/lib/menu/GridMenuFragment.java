package com.zenvevia.amp.lib.menu;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.billing.Purchase;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;

import java.util.List;

public class GridMenuFragment extends AmpFragment
{
	private static final String TAG = "GridMenuFragment";
	private GridView gridView;
	/**
	 * Non-null only while a load is pending; it stops setupUIElements from starting a second task
	 * and gives the lifecycle hooks something to cancel.
	 */
	private DownloadMenuItems downloadMenuItemsTask;
	/**
	 * Set on the background thread and then trimmed of header and footer in onPostExecute, so it
	 * is the same list that backs the grid.
	 */
	private List<Item> menuItems;
	@Inject public ImageMenuAdapter adapter;
	private Item header;
	private Item footer;
	
	@Inject private BillingManager billingManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.grid_menu);
		
		gridView = (GridView) view.findViewById(R.id.grid_view);
		
		setupUIElements(view);
		
		// The listener is attached before any items exist; the grid has no adapter until the load
		// finishes, so it reads menuItems only after that.
		setupOnItemClickListener();
				
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setupBackground(getView().findViewById(R.id.main_layout));
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// getCount counts adapter items while getChildAt covers only laid-out cells, so later
		// indexes return null and are skipped.
		int count = gridView.getCount();
		for (int i = 0; i < count; i++)
		{
			View view = gridView.getChildAt(i);
			if (view!=null)
			{
        	    ImageView imageView = (ImageView) view.findViewById(R.id.image);
        	    if(imageView != null && imageView.getDrawable() != null)
        	    	imageView.getDrawable().setCallback(null);
			}
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    if(adapter != null)
	    	adapter.notifyDataSetChanged();
	}
	   
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Cancelled from three lifecycle hooks; cancelDownloadMenuTask clears the field, so later
		// calls do nothing.
		cancelDownloadMenuTask();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		cancelDownloadMenuTask();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		cancelDownloadMenuTask();
	}
	
	private void cancelDownloadMenuTask()
	{
		if(downloadMenuItemsTask != null)
		{
			// A cancelled AsyncTask does not run onPostExecute, so a cancelled load never touches
			// the views.
			downloadMenuItemsTask.cancel(true);
			downloadMenuItemsTask = null;
		}
	}
	
	private void setupGridView(List<Item> menuItems)
	{
		adapter.init(this.getActivity(), getRootItem(), menuItems, this.rootId);
		gridView.setAdapter(adapter);
		
		// The purchase listener is only installed when the "purchasesenabled" app setting is true,
		// and it redraws the grid after each completed purchase.
		if (LibraryApplication.getAppDomainSettingBoolean("purchasesenabled", false))
		{
			billingManager.setPurchaseListener(new BillingManager.OnPurchaseListener()
			{
				public void onPurchaseComplete(Purchase purchase)
				{
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	public void setupOnItemClickListener()
	{
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    	    {
    	    	// Header and footer have already been removed from menuItems, matching the list
    	    	// given to the adapter.
    	    	Item item =  menuItems.get((int)id);
	        	Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
    	    }
    	});
	}
	
	public void setupUIElements(View view)
	{
		setupInfoBar(view);
		
		if (downloadMenuItemsTask == null)
		{
			downloadMenuItemsTask = new DownloadMenuItems();
			downloadMenuItemsTask.execute();
		}	
	}
	
	private void setupWebview(Item item, WebView webview)
	{
		String content = item.getContent();
		
		WebViewManager wvMan = new WebViewManager(-1);
		String html = wvMan.reformatHtml(content, item.getItemType());
		
		// Drawable resources are used as the base URL, so relative image paths in the HTML resolve
		// there.
		webview.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
		webview.setVisibility(View.VISIBLE);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setBackgroundColor(0);
		
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if(url.startsWith("internal"))
				{
					String rowId = url.replaceFirst("internal://", "");
					if(rowId.endsWith("/"))
						rowId = rowId.substring(0, rowId.length()-1);
					
					int itemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId));
		        	Item item = ItemManager.getItemForId(itemId);
		        	Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
				}
				else if(url.startsWith("http"))
				{
					Intent intent = new Intent(getActivity(), UrlActivity.class);
					String title = getActivity().getIntent().getStringExtra("Name");
					String urlTitle;
					if(title != null)
						urlTitle = "Info - " + title;
					else
						urlTitle = getString(R.string.information);
						
					intent.putExtra("Name", urlTitle);
					intent.putExtra("Content", url);
					startActivity(intent);
				}
		          
		        // Returning true for every URL means the WebView never navigates by itself, and
		        // links with other schemes do nothing.
		        return true;
			}
		});
	}
	
	class DownloadMenuItems extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			menuItems = ItemManager.getMenuItems(rootId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			// The view may already be gone when loading finishes
			if(getView() == null)
				return;
			
			// A header is removed only when it is first and the list is not empty, so the grid
			// never shows it.
			if (menuItems.size() > 0 && menuItems.get(0).getItemType().equalsIgnoreCase("header"))
			{
				header = menuItems.remove(0);
				ViewGroup parent = (ViewGroup) getView().findViewById(R.id.main_layout);
				if (parent != null)
				{
					setupStaticHeader(parent, header);
				}
			}
			
			// Checked after the header is removed, so a list holding only a header is empty by now
			// and this is skipped.
			if (menuItems.size() > 0 && menuItems.get(menuItems.size() - 1).getItemType().equalsIgnoreCase("footer"))
			{
				footer = menuItems.remove(menuItems.size() - 1);
				setupWebview(footer, (WebView) getView().findViewById(R.id.footer));
			}
	
	        setupGridView(menuItems);
	        // Cleared so the lifecycle hooks don't cancel a finished task and a recreated view can
	        // start a new load.
	        downloadMenuItemsTask = null;
		}
	}
}
