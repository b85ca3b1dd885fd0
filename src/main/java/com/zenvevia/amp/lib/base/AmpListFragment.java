/*
 * Provides a base list fragment that builds its screen from its arguments bundle, app-wide
 * settings and resources. A subclass inflates its own layout through the four-argument
 * onCreateView and then calls the setup helpers for background, divider, text and button colors,
 * and a static header. Page-view analytics and in-app billing setup run from lifecycle callbacks
 * and from setIsShowing/setIsHidden. These share the isShowing and isCreated flags stored in the
 * arguments. The bundle is the shared state: intent extras are merged into it in
 * onActivityCreated, and most lookups read it before falling back to app-domain settings and then
 * to resources.
 */
package com.zenvevia.amp.lib.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ServiceManager;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.billing.IabHelper;
import com.zenvevia.amp.lib.billing.Purchase;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.bugsense.trace.BugSenseHandler;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * Tab pages are tracked by flags in the arguments bundle: a tab logs its page view only once it is
 * both created and showing, while a non-tab page logs on every resume.
 */
public class AmpListFragment extends RoboSherlockListFragment implements
MainActivity.ShowedFragment, MainActivity.HideFragment, AbstractWebviewManager.WebviewManagerDelegate {

	/**
	 * Argument key set by setIsShowing and cleared by setIsHidden; when absent it reads as not
	 * showing.
	 */
	private static final String IS_SHOWING = "isShowing";
	/**
	 * Argument key set in onCreate so that setIsShowing knows whether the page may log its start
	 * yet.
	 */
	private static final String IS_CREATED = "isCreated";
	private static final String TAG = "AMPListFragment";
	
	public static IabHelper mBillingService;
	public int INFO_ID = 101;
	/**
	 * True while the list container, rather than the progress container, is visible; setListShown
	 * returns early when asked for the state already held.
	 */
	boolean mListShown;
	View mProgressContainer;
	View mListContainer;
	AlertDialog alert;

	String productTitle;
	String productPrice;
	boolean purchased;
	/**
	 * Item id from the "Id" argument, 0 when absent; it is also the key under which
	 * setupButtonColors reads its settings.
	 */
	public int rootId;
	private boolean canShowBar;
	/**
	 * Captured by handleInfoContent and read by setupInfoBar and showInfoContent, so
	 * handleInfoContent has to run first.
	 */
	private String infoContent;

	@Inject
	BillingManager billingManager;

	@Inject
	protected Provider<ImageLoader> providerForImageLoader;

	@Inject
	ServiceManager serviceManager;

	@Inject
	AnalyticsManager flurryManager;

	private Item rootItem;

	/**
	 * Only the most recent dialog is kept; a second showLoadingDialog call replaces this
	 * reference.
	 */
	private ProgressDialog pd; 
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getArguments() != null) {
			// Marking the bundle as created lets a later setIsShowing call log the page; a tab
			// already flagged as showing logs it right away.
			getArguments().putBoolean(IS_CREATED, true);
			Boolean isTab = getArguments().getBoolean("isTab", false);
			if (isTab && getArguments().getBoolean(IS_SHOWING, false)) {
				handlePageStartedAndShowing();
			}
		}
		//else...we have no page tracking

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs before the intent extras are merged below, so Id and Item come only from the
		// original arguments.
		setupRootItem();

		Bundle activityExtras = this.getActivity().getIntent().getExtras();
		Bundle args = getArguments();
		if (args != null && activityExtras != null) {
			// putAll overwrites same-named arguments with the intent extras, so later lookups such
			// as Name, backgrounds and colors see the activity's values.
			args.putAll(activityExtras);
		}
	}

	/**
	 * Prefers a serialized Item from the arguments and otherwise looks one up by id; with no
	 * arguments rootId keeps its current value, 0 by default.
	 */
	protected void setupRootItem() {
		if (this.getArguments() != null) {
			this.rootId = this.getArguments().getInt("Id", 0);
			this.rootItem = (Item) this.getArguments().getSerializable("Item");
		}
		if (this.rootItem == null) {
			this.rootItem = ItemManager.getItemForId(rootId);
		}
	}

	/**
	 * Not an override: the extra layId parameter means subclasses call this from their own
	 * onCreateView with their layout resource. The view built by the superclass is discarded.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layId) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = this.getArguments();
		if (args != null) {
			this.rootId = args.getInt("Id", 0);
		}

		// id that ListFragment uses for its empty view
		final int INTERNAL_EMPTY_ID = 0x00ff0001;

		View root = inflater.inflate(layId, container, false);
		if (root != null) {
			if (root.findViewById(R.id.internalEmpty) != null) {
				// Giving the layout's empty view the ListFragment id lets the base class find and
				// manage it.
				root.findViewById(R.id.internalEmpty).setId(INTERNAL_EMPTY_ID);
			}
		}

		mListContainer = root.findViewById(R.id.list_container);
		mProgressContainer = root.findViewById(R.id.progressContainer);
		// Matches the freshly inflated layout, where the list container is visible, so a first
		// setListShown(true) does nothing.
		mListShown = true;

		if (args != null) {
			// Info-bar setup reads the arguments, so it is skipped when there are none.
			handleInfoContent(root);
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Services are resumed on every resume and paused and unbound again in onPause.
		serviceManager.resumeServices(this.getActivity());

		if (getArguments() != null) {
			Boolean isTab = getArguments().getBoolean("isTab", false);
			// Non-tab pages log a page view on every resume; tabs log only while flagged as
			// showing.
			if ((!isTab) || (isTab && getArguments().getBoolean(IS_SHOWING, false))) {
				handlePageStartedAndShowing();
			}
		}

		// Closes a loading dialog still open from before the pause.
		hideLoadingDialog();
	}

	@Override
	public void onPause() {
		super.onPause();
		serviceManager.pauseServices(this.getActivity());
		serviceManager.unbindServices(this.getActivity());
		
		if (getArguments() != null) {
			Boolean isTab = getArguments().getBoolean("isTab", false);

			if ((!isTab) || (isTab && getArguments().getBoolean(IS_SHOWING, false))) {
				// Ends the page view under the same condition onResume used to start it.
				logFlurryEnd();
			}

		}

	}

	/**
	 * Fades the two containers only when animation is requested and an activity is attached; a
	 * hidden list becomes INVISIBLE rather than GONE, so it keeps its layout space.
	 */
	public void setListShown(boolean shown, boolean animate) {
		if (mListShown == shown) {
			//Do nothing
			Log.d(TAG, "mListShown == shown. returning");
			return;
		}
		mListShown = shown;
		if (shown) {
			if (animate && getActivity() != null) {
				if (mProgressContainer != null) {
					mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				}
				if (mListContainer != null) {
					mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				}
			}
			if (mProgressContainer != null) {
				mProgressContainer.setVisibility(View.GONE);
			}
			if (mListContainer != null) {
				mListContainer.setVisibility(View.VISIBLE);
			}
		} else {
			if (animate && getActivity() != null) {
				if (mProgressContainer != null) {
					mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				}
				if (mListContainer != null) {
					mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				}
			}
			if (mProgressContainer != null) {
				mProgressContainer.setVisibility(View.VISIBLE);
			}
			if (mListContainer != null) {
				mListContainer.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Control whether the list is being displayed.  You can make it not
	 * displayed if you are waiting for the initial data to show in it.  During
	 * this time an indeterminant progress indicator will be shown instead.
	 *
	 * @param shown Whether the list is being displayed.
	 */
	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	/**
	 * Like {@link #setListShown(boolean)}, but no animation is used.
	 *
	 * @param shown Whether the list is being displayed.
	 */
	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	public void showLoadingDialog(String loadingMessage) {
		// The two trailing true values make the dialog indeterminate and cancelable; the title is
		// fixed and only the message varies.
		pd = ProgressDialog.show(getActivity(), "Loading...", loadingMessage, true, true);
	}
	
	public void hideLoadingDialog() {
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}


	/**
	 * Does nothing unless the app-domain setting purchasesenabled is true; after that, each
	 * completed purchase makes the list adapter redraw its rows.
	 */
	private void setupInAppBilling() {

		boolean purchasesEnabled = LibraryApplication.getAppDomainSettingBoolean("purchasesenabled", false);
		if (!purchasesEnabled) {
			return;
		}

		billingManager.setPurchaseListener(new BillingManager.OnPurchaseListener() {

			@Override
			public void onPurchaseComplete(Purchase purchase) {
				//Just update the list adapter.
				if (AmpListFragment.this.getListAdapter() != null) {
					((BaseAdapter) AmpListFragment.this.getListAdapter()).notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * Reformats header HTML through a WebViewManager bound to rootId, using the ItemType extra of
	 * the given activity's intent.
	 */
	public static String getHeaderHtml(int rootId, String html, Activity act) {

		WebViewManager man = new WebViewManager(rootId);

		String headerFinal = man
				.reformatHtml(html, act.getIntent().getStringExtra("ItemType"));

		Log.d(TAG, "header:" + headerFinal);

		return headerFinal;
	}


	public void setupStaticHeader(ViewGroup list, Item item) {

		// Builds a header at most once per fragment, guarded by headerLayout; a headertype of
		// "image", in any case, switches to the image header, and anything else gives a web
		// header.
		if (headerLayout == null) {

			String hideIndicator = item.getItemExtraProps()
					.get("headertype");

			if (hideIndicator != null
					&& hideIndicator.equalsIgnoreCase("image")) {
				setupStaticImageHeader(list, item);
			} else {

				LayoutInflater inflator = LayoutInflater.from(this
						.getActivity());
				headerLayout = (LinearLayout) inflator
						.inflate(R.layout.cell_header, null);
				WebView wv = (WebView) headerLayout
						.findViewById(R.id.webview);
				wv.setHorizontalScrollBarEnabled(false);

				wv.setBackgroundColor(0x00000000);

				int definedHeight = 80;
				String headerHeight = item.getItemExtraProps()
						.get("headeritem");
				if (headerHeight != null) {
					// A non-numeric headeritem makes Integer.valueOf throw NumberFormatException,
					// which is not caught here.
					definedHeight = Integer.valueOf(headerHeight);
				}

				int screenWidth = LibraryApplication.getScreenWidth();
				// Heights are given for a 320-wide screen and scaled to the real width; adding 0.5
				// before the int cast rounds to nearest. For example, 80 on a 720-wide screen
				// gives 80*720/320.0 = 180.0, plus 0.5 is 180.5, cast to 180.
				double floatedHeight = (0.5 + definedHeight * screenWidth / 320.0);

				Log.d(TAG, "setting header height:" + floatedHeight);

				wv.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, (int) floatedHeight));

				//make the webview non clickable
				wv.setOnTouchListener(new View.OnTouchListener() {

					// Returning true consumes every touch, so the header web view cannot be
					// scrolled or clicked.
					public boolean onTouch(View arg0,
							MotionEvent arg1) {
						//disable touch functionality
						return true;
					}
				});

				String html = item.getContent();

				WebViewManager wvMan = new WebViewManager(-1);
				String contentFinal = wvMan.reformatHtml(html, item.getItemType());

				// The base URL points at the app's drawable resources, so relative image
				// references in the HTML resolve there.
				wv.loadDataWithBaseURL("file:///android_res/drawable/", contentFinal, "text/html", "UTF8",
						null);

				// Index 0 puts the header before every other child of list.
				list.addView(headerLayout, 0);
			}
		}
	}

	/**
	 * Also runs only once through headerLayout; the image path is the item's content, and the
	 * drawable is limited to the screen width.
	 */
	public void setupStaticImageHeader(ViewGroup list, Item item) {
		if (headerLayout == null) {
			LayoutInflater inflator = LayoutInflater.from(this
					.getActivity());
			ImageView headerImage = (ImageView) inflator.inflate(
					R.layout.cell_image_header, null);

			String headerHeight = item.getItemExtraProps()
					.get("headeritem");
			int definedHeight = 80;
			if (headerHeight != null) {
				definedHeight = Integer.valueOf(headerHeight);
			}

			int screenWidth = LibraryApplication.getScreenWidth();

			// Same 320-based scaling and default height as the web header.
			double floatedHeight = (0.5 + definedHeight * screenWidth / 320.0);

			String imagePath = item.getContent();
			headerImage.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, (int) floatedHeight));

			Drawable imageDrawable = ImageFinder.getDrawableMaxDimension(imagePath, screenWidth);

			headerImage.setImageDrawable(imageDrawable);

			// Storing the image view in headerLayout makes later calls of either header method do
			// nothing.
			headerLayout = headerImage;
			list.addView(headerLayout, 0);
		}
	}

	/**
	 * Shared by both header methods as the marker that a header already exists.
	 */
	private View headerLayout;

	/**
	 * The two string parameters are keys, looked up first in the arguments and then in app-domain
	 * settings. The order is: argument image, argument color, app-domain color (when
	 * usebackgroundcolor is on or no app-domain image is set), app-domain image, default drawable
	 * named by a string resource, and finally white.
	 */
	public void setupBackground(final View layout, String backgroundImagePathString, String backgroundColorString) {

		DisplayImageOptions options = new ImageParams(LibraryApplication.getScreenWidth(), LibraryApplication.getScreenHeight(), true)
		.createNewOptions();

		ImageLoader loader = providerForImageLoader.get();
		ImageLoadingListener lis = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The image arrives asynchronously, and getResources needs an attached fragment,
				// so a result that arrives after detaching is dropped.
				if (AmpListFragment.this.isAdded()) {
					setBackgroundDrawable(layout, new BitmapDrawable(AmpListFragment.this.getResources(), loadedImage));
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};

		String backgroundImagePath = this.getArguments().getString(backgroundImagePathString);
		if (backgroundImagePath != null) {
			// When an argument image path exists, the color settings are never consulted, even if
			// the load fails, because onLoadingFailed does nothing.
			loader.loadImage(backgroundImagePath, options, lis);
		} else {
			String backgroundColor = this.getArguments().getString(backgroundColorString);
			if (backgroundColor != null) {
				try {
					setBackgroundColor(layout, backgroundColor);
					// Returning skips the app-domain fallbacks; a malformed argument color falls
					// through to them instead.
					return;
				} catch (NumberFormatException e) {
					Log.e(TAG, "could not split as number:" + backgroundColor, e);
				}
			}

			backgroundColor = LibraryApplication.getAppDomainSetting(backgroundColorString);
			backgroundImagePath = LibraryApplication.getAppDomainSetting(backgroundImagePathString);

			boolean useBackgroundColor = LibraryApplication.getAppDomainSettingBoolean("usebackgroundcolor", false);

			// Blank strings count as absent here; the app-domain color wins over an app-domain
			// image only when usebackgroundcolor is set.
			if (backgroundColor != null
					&& backgroundColor.trim().length() > 0
					&& (useBackgroundColor
							|| backgroundImagePath == null || backgroundImagePath
							.trim().length() == 0)) {
				try {
					setBackgroundColor(layout, backgroundColor);
				} catch (NumberFormatException e) {
					Log.e(TAG, "could not split as number:" + backgroundColor, e);
				}
			} else {
				if (backgroundImagePath != null
						&& backgroundImagePath.trim().length() > 0) {
					loader.loadImage(backgroundImagePath, options, lis);

				} else {

					// Resolves a drawable whose name is stored in a string resource; an id of 0 is
					// treated as not found and gives a white background.
					int bgdResId = AppDomain
							.getResID(
									LibraryApplication.context,
									LibraryApplication.context
									.getResources()
									.getString(
											R.string.background_image_default),
											"drawable");
					if (bgdResId != 0) {
						layout.setBackgroundResource(bgdResId);
					} else {

						layout.setBackgroundColor(android.graphics.Color.WHITE);
					}
				}
			}
		}
	}

	private void setBackgroundColor(View layout, String backgroundColor)
			throws NumberFormatException {

		// Expects "r,g,b" decimal components, e.g. "255,128,0"; alpha is always 255. Fewer than
		// three parts also throws NumberFormatException, which setupBackground handles.
		String[] colorArray = backgroundColor.split(",");
		if (colorArray.length < 3) {
			throw new NumberFormatException("expected r,g,b: " + backgroundColor);
		}
		int color = android.graphics.Color.argb(255,
				Integer.parseInt(colorArray[0]),
				Integer.parseInt(colorArray[1]),
				Integer.parseInt(colorArray[2]));

		layout.setBackgroundColor(color);

	}

	private void setBackgroundDrawable(View layout,
			Drawable backgroundImage) {
		DrawableWrapper.setBackgroundDrawable(layout, backgroundImage);
	}

	public void setupBackground(View layout) {
		// Uses the default keys bgimagepath and backgroundcolor for both the argument and
		// app-domain lookups.
		this.setupBackground(layout, "bgimagepath", "backgroundcolor");
	}

	public boolean hasInfoContent() {
		String information = this.getArguments().getString("information");
		// Whitespace-only information counts as none.
		if (information != null && information.trim().length() > 0) {
			return true;
		}
		return false;
	}
	public String getInfoContent() {
		return this.getArguments().getString("information");
	}

	public void handleInfoContent (View view){
		//Get item info content, if not null 
		//Show info content then
		infoContent = getInfoContent();	
		// Stores canShowBar and infoContent; the bar is hidden when can_show_info_bar is false or
		// use_action_bar is true.
		canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
		boolean isActionBar = getResources().getBoolean(R.bool.use_action_bar);
		if(this.canShowBar && !isActionBar) {
			setupInfoBar(view);
		} else {
			View infoBar = view.findViewById(R.id.info_bar);
			if(infoBar != null) {
				infoBar.setVisibility(View.GONE);
			}
		}
	}

	public void setupInfoBar(View view) {
		// The bar is shown when at least one button becomes visible: the info button for non-blank
		// infoContent, the alert button when the showSOS argument is true. The resource flags are
		// read again here, so direct calls also respect them.
		boolean showBar = false;
		RelativeLayout infoBar = (RelativeLayout) view.findViewById(R.id.info_bar);
		boolean canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
		boolean isActionBar = getResources().getBoolean(R.bool.use_action_bar);
		if(canShowBar && !isActionBar && infoBar != null) {			
			Button alertButton = (Button) view.findViewById(R.id.alert_button);

			Button infoButton = (Button) view.findViewById(R.id.info_button);
			if(infoButton != null) {
				if(canShowBar && infoContent != null && infoContent.trim().length() > 0) {
					showBar = true;
					infoButton.setVisibility(View.VISIBLE);
				} else {
					infoButton.setVisibility(View.INVISIBLE);
				}
			}
			if(alertButton != null) {
				boolean showSOS = getArguments().getBoolean("showSOS", false);
				if(showSOS) {
					showBar = true;					
					alertButton.setVisibility(View.VISIBLE);
				} else {
					alertButton.setVisibility(View.INVISIBLE);
				}	
			}
			if(showBar) {
				infoBar.setVisibility(View.VISIBLE);
			} else {
				infoBar.setVisibility(View.GONE);
			}
			// Both listeners are set even when the buttons are hidden; a button missing from the
			// layout is skipped.
			if (infoButton != null) {
				this.setupInfoButton(infoButton);
			}
			if (alertButton != null) {
				this.setupAlertButton(alertButton);
			}

		} else {
			Log.d(TAG, "bar IS null");
		}

	}

	private void setupAlertButton(Button alertButton) {
		alertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The SOS alert appears only when the is_pbn resource is true; otherwise the click
				// does nothing.
				boolean is_pbn = getResources().getBoolean(R.bool.is_pbn);

				if(is_pbn) {									
					Factory.showSosAlert(AmpListFragment.this.getActivity());
				}

			}
		});
	}

	private void showInfoContent() {

		// Opens infoContent as a page named Info in PageActivity.
		Intent intent = new Intent().setClass(getActivity(), PageActivity.class);

		intent.putExtra("Content", infoContent);
		intent.putExtra("Name", "Info");
		intent.putExtra("ItemType", "Page");
		startActivity(intent);
	}

	@Override
	public void onHideFragment() {
		//do nothing for now
	}
	@Override
	public void onShowedFragment(int id) {
		//do nothing for now
	}

	public void setupInfoButton(Button infoButton) {
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showInfoContent();
			}
		});
	}

	public void setupDivider(ListView list) {
		// Tries the separatorcolor argument, then the app-domain setting; a configured color gets
		// a 1-pixel divider, otherwise resources give both color and height, and a non-numeric
		// divider_height throws NumberFormatException.
		String div = this.getArguments().getString("separatorcolor");

		if (div == null || div.trim().length() == 0) {
			div = LibraryApplication.getAppDomainSetting("separatorcolor");
		}

		if (div != null && div.trim().length() > 0) {
			ColorDrawable divcolor = new ColorDrawable(ColorService.getColorInt(div, null));
			list.setDivider(divcolor);
			list.setDividerHeight(1);
		} else {
			int dh = Integer.parseInt(this.getString(R.string.divider_height));

			ColorDrawable divcolor = new ColorDrawable(this.getResources().getColor(R.color.menu_divider_color));
			list.setDivider(divcolor);
			list.setDividerHeight(dh);
		}
	}

	public void setTextColor(TextView tv) {
		// A null view is ignored; the color comes from the itemtextcolor argument, then the
		// ItemTextColor setting, then the text_color resource.
		if (tv != null) {

			String textColorString = this.getArguments().getString(
					"itemtextcolor");

			if (textColorString == null
					|| textColorString.trim().length() == 0) {
				textColorString = LibraryApplication
						.getAppDomainSetting("ItemTextColor");
			}

			int textColor;
			if (textColorString != null
					&& textColorString.trim().length() > 0) {
				textColor = ColorService.getColorInt(textColorString);
			} else {
				textColor = this.getResources().getColor(
						R.drawable.text_color);
			}

			tv.setTextColor(textColor);
		}
	}

	public void setupButtonColors(Button button) {
		if (button != null) {

			DatabaseService dbService = Factory.getMainDatabase();

			try {
				// The four settings are read for rootId with "" as default while the database is
				// locked; the finally block releases the lock even if color parsing throws.
				dbService.lock();

				String buttonColorString = SettingsManager
						.getStringSetting(rootId,
								"ButtonColor", "", dbService);

				String buttonPressedColorString = SettingsManager
						.getStringSetting(rootId,
								"ButtonPressedColor", "", dbService);

				String buttonTextColorString = SettingsManager
						.getStringSetting(rootId,
								"ButtonTextColor", "", dbService);

				String buttonPressedTextColorString = SettingsManager
						.getStringSetting(rootId,
								"ButtonPressedTextColor", "", dbService);

				Log.d(TAG, "button color:" + buttonColorString
						+ " button pressed color:" + buttonPressedColorString);

				int buttonColor = ColorService.getColorInt(buttonColorString);
				int buttonPressedColor = ColorService
						.getColorInt(buttonPressedColorString);


				int buttonTextColor = ColorService.getColorInt(buttonTextColorString);
				int buttonPressedTextColor = ColorService
						.getColorInt(buttonPressedTextColorString);

				// create a new gradient for unpressed

				GradientDrawable buttonUnpressedDrawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
								buttonColor,
								buttonColor });
				buttonUnpressedDrawable.setStroke(
						1, 0xFF000000);
				buttonUnpressedDrawable.setCornerRadius(6);

				GradientDrawable buttonPressedDrawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] {
								buttonPressedColor,
								buttonPressedColor });
				buttonPressedDrawable.setStroke(
						1, 0xFF000000);
				buttonPressedDrawable.setCornerRadius(6);

				// Generate state-based list from color
				StateListDrawable bkgStates = new StateListDrawable();

				if (buttonUnpressedDrawable != null
						&& buttonPressedDrawable != null) {
					// StateListDrawable uses the first entry that matches, so the empty state set
					// must come last; pressed and focused share the pressed drawable.
					bkgStates.addState(
							new int[] { android.R.attr.state_pressed },
							buttonPressedDrawable);
					bkgStates
					.addState(
							new int[] { android.R.attr.state_focused },
							buttonPressedDrawable);
					bkgStates.addState(
							new int[] {}, buttonUnpressedDrawable);
				}

				DrawableWrapper.setBackgroundDrawable(button,
						bkgStates);

				// do the button text the same way
				ColorStateList textColors = new ColorStateList(
						new int[][] {
								new int[] { android.R.attr.state_pressed },
								new int[] { android.R.attr.state_focused },
								new int[] {} },
				new int[] {
								buttonPressedTextColor,
								buttonPressedTextColor,
								buttonTextColor });

				button.setTextColor(textColors);

			} finally {
				dbService.unlock();
			}
		}
	}

	/**
	 * Logs the page view and a breadcrumb under the Name argument and sets up billing; it is
	 * reached from onCreate, onResume and setIsShowing.
	 */
	private void handlePageStartedAndShowing() {

		String name = this.getArguments().getString("Name");

		flurryManager.logPageView(name);

		BugSenseHandler.leaveBreadcrumb(name);

		this.setupInAppBilling();
	}

	private void logFlurryEnd() {


		// Uses the same Name argument as the start, so the two analytics events pair up.
		flurryManager.logEndPageView( this.getArguments().getString("Name"));

	}

	@Override
	public void onStartImageDownload() {
		//Do nothing

	}

	@Override
	public void onCompleteImageDownload() {
	}

	@Override
	public void reloadWebview(String content) {
	}

	@Override
	public void setIsShowing() {
		// When the fragment is not created yet, nothing is logged here; onCreate logs instead once
		// it sees the showing flag.
		getArguments().putBoolean(IS_SHOWING, true);

		if (getArguments().getBoolean(IS_CREATED, false)) {
			Log.d(TAG, "setisShowing, log");

			handlePageStartedAndShowing();		
		}
	}

	@Override
	public void setIsHidden() {		
		getArguments().putBoolean(IS_SHOWING, false);
		// Ends the page view every time the page is hidden, whatever the created flag says.
		logFlurryEnd();
	}

	public Item getRootItem() {
		return rootItem;
	}


}
