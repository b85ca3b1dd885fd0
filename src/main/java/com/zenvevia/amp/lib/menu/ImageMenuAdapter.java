/*
 * Supplies the rows for a menu list. Each Item becomes either a header row, rendered as HTML in a
 * WebView, or a menu row with a lazily loaded image and a name. The item list, inflater and
 * activity are set by setupAdapter, reached from the two-argument constructor or from init after
 * injection, and one of these must run before the list asks for counts or views. Headers are view
 * type 0 and other rows type 1, so each branch of getView is only handed recycled views of its own
 * layout. Row text turns grey when the injected BillingManager reports the item's product as not
 * purchased.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPListActivity;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class ImageMenuAdapter extends AmpAdapter {
	
	public static final String TAG = "ImageMenuAdapter";
	private List<Item> menuItems;
	private DisplayImageOptions options;
	private ImageParams params;
	/**
	 * setupAdapter sets this to true only for a MenuActivity with a nonzero root id. A zero root
	 * id leaves the current value as it is, and any other activity sets it to false.
	 */
	private boolean isTypeColor = false;
	private Activity ctx;
	/**
	 * One listener instance is shared by every image request this adapter makes.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	@Inject
	private BillingManager billingManager;
	private LayoutInflater mInflater;
	@Inject
	protected Provider<ImageLoader> providerForImageLoader;
	
	
	public ImageMenuAdapter(Activity context, List<Item> menuItems) {
		super(context);
		setupAdapter(context, menuItems);
	}

	
	/**
	 * Guice uses this constructor, and it leaves menuItems unset, so init must run before the
	 * adapter is attached because getCount reads the list.
	 */
	@Inject
	public ImageMenuAdapter(Context context) {
		super(context);
	}

	public void init(Activity context, Item item, List<Item> menuItems, int rootId) {
		super.init(item);
		setupAdapter(context, menuItems);
	}
	
	private void setupAdapter(Activity context, List<Item> menuItems) {
		this.menuItems = menuItems;
		mInflater = LayoutInflater.from(context);
		ctx = context;
		
		if (context instanceof MenuActivity) {
			MenuActivity menuActivity = (MenuActivity)ctx;
			if (menuActivity.getRootId() != 0) {
				this.setTypeColor(true);
			}
		} else {
			this.setTypeColor(false);
		}
		
	}
	
	public int getCount() {
		return menuItems.size();
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Returns the boxed position rather than the Item, so callers index the list themselves.
	 */
	public Object getItem(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		Item row = menuItems.get(position);
		
		// The type check is case-insensitive, and its two results match the count of 2 from
		// getViewTypeCount.
		return row.getItemType().equalsIgnoreCase("Header") ? 0 : 1;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	private String getHeaderHtml(Item row) {
		return AMPListActivity.getHeaderHtml(row.getId(), row.getContent(), ctx);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Item row = menuItems.get(position);
		
		if (row.getItemType().equalsIgnoreCase("Header")) {
			HeaderViewHolder holder;
			if (convertView == null) {
				
				// The cell is inflated without a parent, and the holder stored in its tag lets a
				// recycled header view skip the lookups.
				convertView = (View)mInflater.inflate(R.layout.cell_header, null);
			    
				holder = new HeaderViewHolder();
				holder.webview = (WebView)convertView.findViewById(R.id.webview);

				convertView.setTag(holder);
				
			}  else {
				holder = (HeaderViewHolder)convertView.getTag();
			}
			
			holder.webview.setVerticalScrollBarEnabled(false);
			holder.webview.setHorizontalScrollBarEnabled(false);
			holder.webview.setBackgroundColor(0x00000000);
			// Consuming every touch stops the header WebView from scrolling or reacting. A new
			// listener replaces the old one each time the row is bound.
			holder.webview.setOnTouchListener(new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
			        Log.d(TAG, "Touched header. don't move!");
			        return true;
			     }
			});
			
			String html = getHeaderHtml(row);
			// The header HTML is reloaded on every bind, including binds of recycled views.
			holder.webview.loadData(html, "text/html", "utf-8");
		} else {
		
			MenuViewHolder holder;
			if (convertView == null) {
				
				convertView = (View)mInflater.inflate(R.layout.cell_image_menu, null);
			    
				holder = new MenuViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.image);
				holder.text = (TextView)convertView.findViewById(R.id.name);
				
				convertView.setTag(holder);
				
			}  else {
				holder = (MenuViewHolder)convertView.getTag();
			}
			
			
			// NoItems rows get a cleared icon and make no image request.
			if (row.getItemType().equalsIgnoreCase("NoItems")) {
				holder.icon.setImageDrawable(null);
			} else {
				
				// getWidth is the laid-out width, which is 0 for a view that has not been measured
				// yet. The first call to getOptions may therefore fix the cached width at 0.
				providerForImageLoader.get().displayImage(row.getImageUrl(),
						holder.icon, 
						getOptions(holder.icon.getWidth()), 
						animateFirstListener);
				
				holder.text.setText(row.getName());
				
				String productId = row.getItemExtraProperty("AndroidProductId");
				if (productId != null) {
					// if there is a productid
					
					if (!billingManager.isPurchased(productId)) {
						// This is a semi-transparent grey (alpha 200, RGB 136,136,136). Purchased
						// items and items without a product id use getTextColor instead.
						holder.text.setTextColor(Color.argb(200, 136, 136, 136));
					} else {
						holder.text.setTextColor(getTextColor(row));
					}
				} else {
					holder.text.setTextColor(getTextColor(row));
				}
				
				// The row, its text and its icon all get the item name as their accessibility
				// description.
				convertView.setContentDescription(row.getName());
				holder.text.setContentDescription(row.getName());
				holder.icon.setContentDescription(row.getName());
			}
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return convertView;
	}
	
	
	/**
	 * The first call fixes params and options to that width, so a matching width returns the
	 * stored options. Any other width builds fresh options on every call.
	 */
	public DisplayImageOptions getOptions(int width) {
		
		if (params == null) {
			params = new ImageParams(width, -1, false);
			options = params.createNewOptions();
		}
		
		DisplayImageOptions displayOptions = options;
		if (width != params.getWidth()) {
			
			// only create new options if the width is different
			ImageParams paramsNew = new ImageParams(width, -1, false);
			displayOptions = paramsNew.createNewOptions();
		}
		
		return displayOptions;
	}
	
	public void setTypeColor(boolean isTypeColor) {
		this.isTypeColor = isTypeColor;
	}
	
	public boolean isTypeColor() {
		return isTypeColor;
	}
	
	/**
	 * Stored with setTag on each inflated menu cell, so recycled rows reuse the found child views.
	 */
	static class MenuViewHolder {
		ImageView icon;
		TextView text;
	}
	
	static class HeaderViewHolder {
		WebView webview;
	}
}
