/*
 * Base list adapter that styles menu rows from layered settings: a value on the item wins, then
 * this menu's settings, then the app-wide settings. Both settings objects come from a
 * MenuFormatter built on the root item. init must run before rows are drawn: it stores the root,
 * loads both settings through setupColors, then builds the default image options that getOptions,
 * loadIcon and getDiscIndicator rely on. The protected helpers set the background, text colour,
 * disclosure indicator and row height on a reused row view and its holder. Two header kinds are
 * built here too: HTML content in a WebView, and a full-width image whose height is scaled from a
 * 320-wide reference.
 */
package com.zenvevia.amp.lib.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuFormatter;
import com.zenvevia.amp.lib.web.AmpWebViewClient;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public abstract class AmpAdapter extends BaseAdapter
{
	private static final String TAG = AmpAdapter.class.getSimpleName();
	/**
	 * Padding in dp, scaled by density, that is taken off the row height when the icon width is
	 * derived from it.
	 */
	private static final int CELL_PADDING = 6;

	/**
	 * Shared by every header row: setupHeader re-initialises it with the context and page data on
	 * each bind.
	 */
	@Inject protected AmpWebViewClient webClient;

	private LayoutInflater mInflater;
	/**
	 * One listener instance serves every image load made by this adapter.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Both settings stay null until setupColors runs, and several helpers read them without null
	 * checks, so init must come first.
	 */
	private MenuFormatter.MenuSettings menuSettings;
	private MenuFormatter.MenuSettings appDomainSettings;

	private int rootId;
	/**
	 * Filled on first use by getMenuBackgroundImage and reused for every later row; init does not
	 * reset it.
	 */
	private Drawable menuBackground;
	private Item rootItem;

	@Inject protected Provider<ImageLoader> providerForImageLoader;
	private Context ctx;

	/**
	 * The inflater always comes from the application context; the given activity is kept only as
	 * ctx, which is later passed to the web client.
	 */
	public AmpAdapter(Activity activity) 
	{
		mInflater = LayoutInflater.from(LibraryApplication.context);
		ctx = activity;
	}

	public AmpAdapter(Context context) 
	{
		mInflater = LayoutInflater.from(LibraryApplication.context);
		ctx = context;
	}

	/**
	 * Order matters: setupColors must fill the settings before setupImageParams reads the icon
	 * width from them, and the image options must exist before any row calls loadIcon;
	 * notifyDataSetChanged then redraws with the new root.
	 */
	public void init(Item item) 
	{
		this.rootId = item.getId();
		this.rootItem = item;
		setupColors();
		setupImageParams();
		this.notifyDataSetChanged();
	}
	/**
	 * The menu icon width is used when positive; otherwise the global width is used even if it is
	 * unset as well. Height -1 and no resizing are passed.
	 */
	public void setupImageParams()
	{		
		int width = menuSettings.getChildrenMenuIconWidth();
		if (width <= 0)
		   width = appDomainSettings.getChildrenMenuIconWidth();

		setParams(width, -1, false);
	}
	/**
	 * Default ImageParams and the display options built from them, replaced together on each
	 * setParams call.
	 */
	private ImageParams params;
	private DisplayImageOptions options;

	public void setParams(int width, int height, boolean resizeImage)
	{
		params = new ImageParams(width, height,resizeImage);
		options = params.createNewOptions();		
	}
	/**
	 * The cached options are reused when the width matches, e.g. configured 48 and requested 48; a
	 * request for 32 builds new, uncached options on every call.
	 */
	protected DisplayImageOptions getOptions(int width)
	{
		// a width other than the configured one gets its own options
		if (width != params.getWidth())
		{
			ImageParams localparam = new ImageParams(width, -1, false);
			return localparam.createNewOptions();
		}

		return options;
	}

	/**
	 * Loads the row's image URL into imageView through an ImageLoader taken from the provider,
	 * using options for the given width and the shared first-display listener.
	 */
	public void loadIcon(int pos, Item row, int width, ImageView imageView)
	{
		providerForImageLoader.get().displayImage(row.getImageUrl(), imageView, getOptions(width), animateFirstListener);
	}

	/**
	 * The base versions report no rows, no items and no views; getItemId echoes the position, so
	 * ids do not stay stable when the data changes.
	 */
	public int getCount() 
	{
		return 0;
	}

	public Object getItem(int position) 
	{
		return null;
	}

	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return null;
	}

	/**
	 * Resolves the cell type, then styles convertView's background for it, and returns that same
	 * view.
	 */
	protected View setBackground(Item row, View convertView)
	{
		String cellType = getCellType(row);
		return setupCellBackground(convertView, row, cellType);
	}

	/**
	 * The TextView keeps its current colour when the resolved colour is 0.
	 */
	protected void setTextColor(Item row, MenuViewHolder holder)
	{
		int textcolor = getTextColor(row);
		if (textcolor != 0)
		{
			holder.text.setTextColor(textcolor);
		}
	}

	/**
	 * With the ShowDisclosureIndicator app setting off (the default), the indicator image is
	 * cleared so a reused row does not keep an old arrow. Rows without a nextarrow view are
	 * skipped.
	 */
	protected void setDisclosureInd(Item item, MenuViewHolder holder)
	{
		if (holder.nextarrow != null)
		{
			if (LibraryApplication.getAppDomainSettingBoolean("ShowDisclosureIndicator", false))
				getDiscIndicator(item, holder.nextarrow,holder);
			else
				holder.nextarrow.setImageDrawable(null);
		}
	}

	/**
	 * When a URL is found, the image loads straight into imageView and null is returned. Otherwise
	 * the bundled drawable is set on the view and returned.
	 */
	protected Drawable getDiscIndicator(Item item, ImageView imageView,MenuViewHolder holder)
	{
		// The width is in dp and is converted to pixels only when an image URL is loaded.
		int rawWidth = getDiscIndicatorWidth(item,holder);

		String imageUrl = item.getDisclosureUrl();
		Drawable d = null;
		
		// a null or blank url falls back to the menu setting, then to the global setting
		if (imageUrl==null|| imageUrl.trim().length()==0)
		  imageUrl = menuSettings.getChildrenDiscInd();
		
		if (imageUrl==null|| imageUrl.trim().length()==0)
			  imageUrl = appDomainSettings.getChildrenDiscInd();
		
		// without any url, use the bundled "com_nextarrow" drawable
		if (imageUrl != null )
		{
			// Options depend on the pixel width, so 20 dp at densityDpi 320 asks for 40-pixel
			// options; if that differs from the icon width, getOptions builds them anew.
			providerForImageLoader.get().displayImage(imageUrl, imageView, getOptions((int)convertDpToPixel(rawWidth)), animateFirstListener);
		}
		else
		{
			Resources resources = LibraryApplication.context.getResources();
			d = resources.getDrawable(AppDomain.getResID(LibraryApplication.context, "com_nextarrow", "drawable"));
			imageView.setImageDrawable(d);
		}
		return d;
	}

	/**
	 * Uses the same menu-then-global order as the other settings, with NOT_SET meaning unset. When
	 * both are unset, the indicator view's layout width is used, or 0 when there is no such view.
	 */
	private int getDiscIndicatorWidth(Item item,MenuViewHolder holder )
	{
		int width = menuSettings.getChildrenDiscWidth();

		if (width != MenuFormatter.MenuSettings.NOT_SET)
		{
			return width;
		}
		else 
		{
			width = appDomainSettings.getChildrenDiscWidth();

			if (width != MenuFormatter.MenuSettings.NOT_SET)
			{
				return width;
			}
		}

		// fall back to the width of the indicator view
		if (holder.nextarrow != null)  
		{
			// Both settings were already found unset above, so this resolves to the layout width
			// of the indicator view.
			return menuSettings.getChildrenDiscWidth()!=MenuFormatter.MenuSettings.NOT_SET?menuSettings.getChildrenDiscWidth():appDomainSettings.getChildrenDiscWidth()!=MenuFormatter.MenuSettings.NOT_SET?appDomainSettings.getChildrenDiscWidth():holder.nextarrow.getLayoutParams().width;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Example: 24 dp at densityDpi 320 gives 24 * 2 = 48 px; 160 dpi is the 1:1 baseline.
	 */
	public float convertDpToPixel(float dp)
	{
		Resources resources = LibraryApplication.context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * The row height is in dp; e.g. 50 at density 2.0 gives (int) 100.5 = 100 px. It is applied
	 * only when set, and only if the view already has layout params.
	 */
	protected View setupRowHeight(View convertView, Item item,RowHolder holder)
	{
		int rowHeightRawValue = getRowHeight(item);
		final float scale = LibraryApplication.context.getResources().getDisplayMetrics().density;
		int desiredHeight = (int) (rowHeightRawValue * scale + 0.5f);

		if (rowHeightRawValue != MenuFormatter.MenuSettings.NOT_SET)
		{
			ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
			if (layoutParams != null)
			{
				layoutParams.height = desiredHeight;
			}
		}
		ImageView iconImageView = holder.getIcon();
		if ( iconImageView!= null)
		{
			// A nonzero menu_icon_width dimension takes precedence over both the global icon
			// setting and the row height.
			float menuIconWidth = LibraryApplication.context.getResources().getDimension(R.dimen.menu_icon_width);
	
			int globalMenuIcondWidth = appDomainSettings.getChildrenMenuIconWidth();

			ViewGroup.LayoutParams imageLayoutParams = iconImageView.getLayoutParams();
			// A freshly inflated icon may have no layout params yet; the new ones fill the
			// parent's height.
			if (imageLayoutParams == null)
			{
				imageLayoutParams = new ViewGroup.LayoutParams((int) menuIconWidth, ViewGroup.LayoutParams.FILL_PARENT);
				iconImageView.setLayoutParams(imageLayoutParams);
			}

			if (menuIconWidth != 0)
			{
				imageLayoutParams.width = (int) menuIconWidth;
			}

			else if (globalMenuIcondWidth != MenuFormatter.MenuSettings.NOT_SET)
			{
				imageLayoutParams.width = (int) ((globalMenuIcondWidth * scale) + 0.5f);
				imageLayoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;
			}
			else if (desiredHeight > 0)
			{
				// icon fills the row height minus the cell padding
				int cellPadding = (int) (CELL_PADDING * scale + 0.5f);
				// Example: a row of 100 px and a padding of 6 at density 2.0, which gives 12 px,
				// make the icon 88 px wide.
				imageLayoutParams.width = (int) ((desiredHeight - cellPadding));
			}
		}

		return convertView;
	}

	
	/**
	 * Resolution order is item, then menu, then global, with -124 meaning unset. Returns the
	 * text_color resource when nothing is set.
	 */
	public int getTextColor(Item item)
	{
		if (item!=null&&item.getCellTxtColor() != Item.NOT_SET)
			return item.getCellTxtColor();

		else if (menuSettings != null && menuSettings.getChildrenTextColor() != MenuFormatter.MenuSettings.NOT_SET)
			return menuSettings.getChildrenTextColor();

		else if (appDomainSettings != null && appDomainSettings.getChildrenTextColor() != MenuFormatter.MenuSettings.NOT_SET)
			return appDomainSettings.getChildrenTextColor();

		return LibraryApplication.context.getResources().getColor(R.drawable.text_color);
	}
	/**
	 * Unlike the text colour, this returns 0 when nothing is set, and setBackgroundColor then
	 * applies a fully transparent colour.
	 */
	private int getBkgColor(Item item)
	{

		if (item!=null&&item.getCellBkgColor() != Item.NOT_SET)
			return item.getCellBkgColor();

		else if (menuSettings != null && menuSettings.getChildrenBkgColor() != MenuFormatter.MenuSettings.NOT_SET)
			return menuSettings.getChildrenBkgColor();

		else if (appDomainSettings != null && appDomainSettings.getChildrenBkgColor() != MenuFormatter.MenuSettings.NOT_SET)
			return appDomainSettings.getChildrenBkgColor();

		return 0;
	}

	/**
	 * A height of 0 counts as unset at every level, so it falls through to the next level and
	 * finally to NOT_SET.
	 */
	private int getRowHeight(Item item)
	{

		if (item!=null&&item.getCellHeight() != Item.NOT_SET&&item.getCellHeight()!=0)
			return item.getCellHeight();

		else if (menuSettings != null && ((menuSettings.getChildrenRowHeight() != MenuFormatter.MenuSettings.NOT_SET)&(menuSettings.getChildrenRowHeight() != 0)))
			return menuSettings.getChildrenRowHeight();

		else if (appDomainSettings != null && appDomainSettings.getChildrenRowHeight() != MenuFormatter.MenuSettings.NOT_SET&&appDomainSettings.getChildrenRowHeight()!=0)
			return appDomainSettings.getChildrenRowHeight();

		return MenuFormatter.MenuSettings.NOT_SET;
	}

	/**
	 * Builds a new MenuFormatter from the current root item on each call, replacing both settings
	 * objects.
	 */
	public void setupColors()
	{
		MenuFormatter mFormat = new MenuFormatter(rootItem);
		menuSettings = mFormat.getMenuSettings();
		appDomainSettings = mFormat.getGlobalSettings();
	}

	/**
	 * Loads the settings lazily if they are missing. Item and menu values count only when they are
	 * itembar or color, while the global value is taken as is. A valid item value overrides the
	 * rest: e.g. item color with menu itembar gives color.
	 */
	private String getCellType(Item item)
	{
		if (appDomainSettings == null)
			setupColors();

		String itemCellType = item!=null&&item.getCellType() != null && item.getCellType() != null && (item.getCellType().equals("itembar") || item.getCellType().equals("color")) ? item.getCellType() : null;

		String menudetermined = null;
		String cellType = null;
		if (menuSettings != null)
		{
			menudetermined = menuSettings.getCellType() != null && (menuSettings.getCellType().equals("itembar") || menuSettings.getCellType().equals("color")) ? menuSettings.getCellType() : null;
		}

		cellType = menudetermined;

		if (cellType == null)
			if (appDomainSettings != null)
			{
				cellType = appDomainSettings.getCellType() != null ? appDomainSettings.getCellType() : null;

			}
		if (itemCellType != null)
			cellType = itemCellType;

		return cellType;
	}

	/**
	 * A null or none cell type leaves the current background in place; the view is returned either
	 * way.
	 */
	private View setupCellBackground(View convertView, Item item, String rowCellType)
	{
		WindowManager wm = (WindowManager) LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenwidth = display.getWidth();
		// When the has_multiple_domains flag is set and the itembar_default drawable is found, it
		// replaces the background for every cell type.
		if (LibraryApplication.context.getResources().getBoolean( R.bool.has_multiple_domains ))
		{
			Resources resources = LibraryApplication.context.getResources();
			Drawable masterBkgDrawable = resources.getDrawable(AppDomain.getResID(LibraryApplication.context, "itembar_default", "drawable"));
			if ( masterBkgDrawable != null )
			{
				convertView.setBackgroundDrawable(masterBkgDrawable);
				return convertView;
			}
		}
		if (rowCellType != null)
			if (!rowCellType.equals("none"))
			{
				if (rowCellType.equals("itembar"))
				{
					Drawable bkgUrl = null;
					if (item!=null&&item.getCellBkgImagePath() != null)
					{
						String itemImage = item.getCellBkgImagePath();
						// The file name after the last slash is passed along with the full path,
						// e.g. a/b/bar.png gives bar.png; a path without a slash is passed whole.
						convertView.setBackgroundDrawable(ImageFinder.getDrawable(itemImage.substring(itemImage.lastIndexOf("/") + 1), itemImage, screenwidth));
					}
					else
					{
						bkgUrl = getMenuBackgroundImage(screenwidth);
					}
					if (bkgUrl != null)
						convertView.setBackgroundDrawable(bkgUrl);
				}
				else if (item!=null&&rowCellType.equals("color"))
				{
					// Color cells are skipped when the item is null.
					convertView.setBackgroundColor(getBkgColor(item));
				}
			}

		return convertView;
	}

	/**
	 * Computed once per adapter from the menu's child background path, or else the global one; if
	 * neither is set, both names passed to ImageFinder are null.
	 */
	private Drawable getMenuBackgroundImage(int screenwidth)
	{
		if (menuBackground == null)
		{
			String menuImage = null;
			String menuChildBackgroundImage = null;
			if (menuSettings.getChildrenBkgImagePath() != null)
			{
				menuChildBackgroundImage = menuSettings.getChildrenBkgImagePath();
				menuImage = menuChildBackgroundImage.substring(menuChildBackgroundImage.lastIndexOf("/") + 1);
			}
			else
			{
				if (appDomainSettings.getChildrenBkgImagePath() != null)
				{
					menuChildBackgroundImage = appDomainSettings.getChildrenBkgImagePath();
					menuImage = menuChildBackgroundImage.substring(menuChildBackgroundImage.lastIndexOf("/") + 1);
				}
			}

			menuBackground = ImageFinder.getDrawable(menuImage, menuChildBackgroundImage, screenwidth);
		}

		return menuBackground;
	}

	/**
	 * Holders are stored as the view tag so that recycled header views skip findViewById.
	 */
	public static class HeaderViewHolder {
		public WebView webview;
	}

	public static class ImageHeaderViewHolder {
		public ImageView imageView;
	}

	/**
	 * convertView must be one created here, because its tag is cast to HeaderViewHolder.
	 */
	protected View setupHeader(View convertView, Item row)
	{
		HeaderViewHolder holder;

		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.cell_header, null);

			holder = new HeaderViewHolder();
			holder.webview = (WebView) convertView.findViewById(R.id.webview);		

			convertView.setTag(holder);
		}
		else
		{
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// Applied on every bind: scrollbars hidden, background transparent, JavaScript enabled.
		holder.webview.setVerticalScrollBarEnabled(false);
		holder.webview.setHorizontalScrollBarEnabled(false);
		holder.webview.setBackgroundColor(0x00000000);
		holder.webview.getSettings().setJavaScriptEnabled(true);

		String contentData = row.getContent();
		WebViewManager man = new WebViewManager(row.getId());
		String data = man.reformatHtml(contentData, row.getItemType());		
		// headeritem holds a height for a 320-wide screen; e.g. 100 on a 640-pixel screen gives
		// 100 * 640 / 320 + 0.5 = 200.5, cast to 200 px. A non-numeric value makes Integer.valueOf
		// throw NumberFormatException.
		if (row.getItemExtraProps().get("headeritem") != null)
		{
			String headerheight = (String) row.getItemExtraProps().get("headeritem");
			int headerHeightInt = Integer.valueOf(headerheight);
			int screenwidth = LibraryApplication.getScreenWidth();

			// header height is given for a 320 wide screen
			double headerpxinc =((double) headerHeightInt * screenwidth / 320.0) + 0.5; 
			holder.webview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) headerpxinc));
		}

		webClient.init(ctx,  data);
		holder.webview.setWebViewClient(webClient);
		// The base URL points at the app's drawable resources, so relative references in the HTML
		// resolve there.
		holder.webview.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "UTF8", null);		

		return convertView;
	}

	/**
	 * A missing headeritem gives the same default height of 80 as the list's image header.
	 */
	protected View setupImageHeader(View convertView, Item item)
	{
		ImageHeaderViewHolder holder;

		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.cell_image_header, null);

			holder = new ImageHeaderViewHolder();
			holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ImageHeaderViewHolder) convertView.getTag();
		}

		// The item's content is treated as the image path. The height is scaled with the same
		// 320-wide rule as setupHeader, and a non-numeric value throws NumberFormatException.
		String headerheight = (String) item.getItemExtraProps().get("headeritem");
		int headerHeightInt = 80;
		if (headerheight != null) {
			headerHeightInt = Integer.valueOf(headerheight);
		}
		int screenwidth = LibraryApplication.getScreenWidth();
		double headerpxinc =((double) headerHeightInt * screenwidth / 320.0) + 0.5; 

		String pathUrl = item.getContent();
		// Without a slash, lastIndexOf returns -1, so the whole path is used as the name.
		String imageName = pathUrl.substring(pathUrl.lastIndexOf("/") + 1);

		holder.imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)headerpxinc));
		holder.imageView.setImageDrawable(ImageFinder.getDrawable(imageName,pathUrl, screenwidth));

		return convertView;
	}
	/**
	 * Row holder for menu cells; getIcon lets setupRowHeight size the icon without knowing the
	 * holder type.
	 */
	public static class MenuViewHolder implements RowHolder {
		public TextView text;
		public ImageView icon;
		@SuppressWarnings("unused")
		public TextView link;
		public ImageView nextarrow;

		public ToggleButton favorite;
		@Override
		public ImageView getIcon() {
			return icon;
		}
	}
	/**
	 * Lets setupRowHeight work with any holder that exposes an icon view.
	 */
	public static interface RowHolder
	{
		public ImageView getIcon();
	}

	public LayoutInflater getInflater() {
		return mInflater;
	}

	/**
	 * Replacing the inflater changes what both header builders inflate with.
	 */
	public void setInflater(LayoutInflater inflater) {
		this.mInflater = inflater;
	}

	public Context getContext() {
		return ctx;
	}

	public int getRootId() {
		return rootId;
	}

	/**
	 * init sets rootId from the root item; setting it here neither reloads the settings nor
	 * notifies the list.
	 */
	public void setRootId(int rootId) {
		this.rootId = rootId;
	}

}
