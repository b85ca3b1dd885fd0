/*
 * Turns the RSS feed at the "Content" fragment argument into menu rows, one Item of type "RssPage"
 * per article. Each row carries the title, the description as content, and the article URL in the
 * image-url slot. The list must be filled before setupListAdapter hands menuItems to the adapter.
 * The divider colour comes from a per-root database property, falling back to resources. A tap
 * opens LocalRssActivity with the tapped row's fields as extras.
 */
package com.zenvevia.amp.lib.rss;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.widget.ListView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;
import com.tmm.android.rssreader.reader.RssReader;
import com.tmm.android.rssreader.util.Article;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LocalRssMenuFragment extends AbstractMenuFragment {
	
	@Inject
	MenuAdapter adapter;
	
	private final String TAG = "LocalRssMenuFragment";
	
	@Override
	public List<Item> populateMenuItems(int featureId) {
		menuItems = new ArrayList<Item>();
		
		// The feed URL arrives in the fragment arguments under "Content", the same key that
		// carries links elsewhere.
		String link = getArguments().getString("Content");
		
		Log.d(TAG, "new rss link is: " +  link);
		List<Article> temp = new ArrayList<Article>();
		temp = RssReader.getLatestRssFeed(link);
		
		for(Article job : temp){
			Item row = new Item();						
			row.setName(job.getTitle());
						  
			row.setContent(job.getDescription());
			// The article URL is kept in the image-url field; handleItemClick reads it back as the
			// "Link" extra. A null URL becomes "", which keeps the full-article button from being
			// shown.
			URL urlTemp = job.getUrl();
			String imageUrl = (urlTemp==null)?"":urlTemp.toString();
			row.setImageUrl(imageUrl);
			
			row.setItemType("RssPage");
			menuItems.add(row);
		}
		return menuItems;
	}

	@Override
	public void setupListAdapter() {
		Log.d(TAG, "setupListAdapter menuItems size:" + menuItems.size());
		adapter.init(this.getActivity(), getRootItem(), menuItems, MenuAdapter.MenuType.ITEM, R.layout.cell_rss_menu);
		this.setListAdapter(adapter);
		ListView lv = getListView();
		DatabaseService database = Factory.getMainDatabase();
		String div = null;
		// The lock is held only around the single property read, and finally releases it even if
		// the read throws.
		try{
			database.lock();
			div = database.getItemExtraProperty(rootId,"separatorrgbstring");
		}finally{database.unlock();}
		Log.d("MenuActivity","div is "+div);
		// A per-root separator colour wins with a fixed 1-pixel height. Otherwise both colour and
		// height come from resources, and the height string must parse as an integer.
		if(div != null){										
			ColorDrawable divcolor = new ColorDrawable(ColorService.getColorInt(div, null));
			lv.setDivider(divcolor);
			lv.setDividerHeight(1);
		}else{
			int dividerHeight=Integer.parseInt(getString(R.string.divider_height));
			ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.menu_divider_color));
			lv.setDivider(divcolor);
			lv.setDividerHeight(dividerHeight);
		}		 							
		final int cch = AppDomain.getResID(LibraryApplication.context,"cache_color_hint", "drawable");						
		Log.d("MenuActivity","Cache color hint is "+cch);
		// A transparent cache colour hint lets the list's background show through while it
		// scrolls.
		lv.setCacheColorHint(Color.TRANSPARENT);
		setupOnItemClickListener();
	}
	
	@Override
	public void handleItemClick(long id, int position) 
	{
		// The position indexes menuItems directly, so the adapter must show the rows in the same
		// order as the list.
		Item item = menuItems.get(position);
		
		Intent intent = new Intent(LibraryApplication.context,LocalRssActivity.class);
		// The "Name" argument serves as both the screen title and the "Name" extra.
		intent.putExtra("PageTitle",this.getArguments().getString("Name"));
		intent.putExtra("RssTitle", item.getName());
		intent.putExtra("RssContent", item.getContent());
		intent.putExtra("Link", item.getImageUrl());
		intent.putExtra("Name", this.getArguments().getString("Name"));

		startActivity(intent);		
	}

}
