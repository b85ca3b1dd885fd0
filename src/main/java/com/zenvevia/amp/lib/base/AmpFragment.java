/*
 * A base screen fragment that builds its UI from its arguments bundle. It reads "Id", "Item",
 * "Name", "information", color keys and flags, and falls back to app-domain settings and resources
 * where an argument is missing. The arguments bundle doubles as shared state: onCreate records
 * IS_CREATED, setIsShowing and setIsHidden record IS_SHOWING, and onActivityCreated merges the
 * launching intent's extras into it. Page-view analytics start through onShowedAndCreated and end
 * through logPageEnd. Tab fragments log only while flagged as showing, while non-tab fragments log
 * on every resume and pause.
 */
package com.zenvevia.amp.lib.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ServiceManager;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.billing.IabHelper;
import com.zenvevia.amp.lib.button.AmpButton;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.web.AmpWebViewClient;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.bugsense.trace.BugSenseHandler;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class AmpFragment extends RoboSherlockFragment implements
		MainActivity.ShowedFragment, MainActivity.HideFragment {

	/**
	 * Argument key set by onCreate, so setIsShowing can tell whether creation already happened
	 * before it logs a page start.
	 */
	private static final String IS_CREATED = "isCreated";
	/**
	 * Argument key for whether a tab is visible; it is written by setIsShowing and setIsHidden and
	 * read by onCreate, onResume and onPause.
	 */
	private String IS_SHOWING = "isShowing";
	/**
	 * Cached webview header, so setupStaticHeader can re-add it to a new layout instead of
	 * rebuilding it; onDestroyView clears it.
	 */
	private LinearLayout headerLayout;
	/**
	 * Copied from the "Id" argument by both onCreateView variants.
	 */
	public int rootId;
	private static final String TAG = "AMPFragment";
	protected boolean hideOptionsMenu = false;
	/**
	 * Only the dialog from the latest showLoadingDialog call is dismissed by hideLoadingDialog.
	 */
	private ProgressDialog pd;
	/**
	 * Info text cached by handleInfoContent, then read by setupInfoBar and by the info button's
	 * click handler.
	 */
	private String infoContent;
	private boolean canShowBar;
	private Item rootItem;
	@Inject
	ServiceManager serviceManager;
	@Inject
	AmpWebViewClient webViewClient;
	/**
	 * Receives the page-start and page-end events written by logPageStart and logPageEnd.
	 */
	@Inject
	AnalyticsManager flurryManager;
	@Inject
	protected Provider<ImageLoader> providerForImageLoader;

	AlertDialog alert;
	public static IabHelper mBillingService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments().putBoolean(IS_CREATED, true);
		Boolean isTab = getArguments().getBoolean("isTab", false);
		if (isTab && getArguments().getBoolean(IS_SHOWING,false )){
			onShowedAndCreated();
		}
	}

	/**
	 * For subclasses that pass a layout resource: it inflates without attaching to the container,
	 * copies "Id" and "Item" from the arguments, then sets up or hides the info bar on the new
	 * view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layoutId) {
		// allow superclass to process bundle
		super.onCreateView(inflater, container, savedInstanceState);

		// get the bundle if it is sent in
		if (getArguments() != null) {
			rootId = getArguments().getInt("Id");
			rootItem = (Item) getArguments().getSerializable("Item");
		}

		// do the real work to create this list item
		View view = inflater.inflate(layoutId, container, false);
		handleInfoContent(view);

		return view;
	}

	/**
	 * Same as the layout-id variant, but for a root view the subclass has already built.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, View rootView) {
		// allow superclass to process bundle
		super.onCreateView(inflater, container, savedInstanceState);

		// get the bundle if it is sent in
		if (getArguments() != null) {
			rootId = getArguments().getInt("Id");
			rootItem = (Item) getArguments().getSerializable("Item");
		}

		handleInfoContent(rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			Bundle argsPlusExtras = getArguments();
			if (argsPlusExtras != null) {
				argsPlusExtras.putAll(extras);
			}
		}
	}


	/**
	 * Indeterminate and cancelable, with a fixed "Loading..." title.
	 */
	public void showLoadingDialog(String msg) {
		pd = ProgressDialog
				.show(getActivity(), "Loading...", msg, true, true);
	}

	public void hideLoadingDialog() {
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss(); 
			}
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Nulling the header makes the next setupStaticHeader build a fresh one instead of
		// re-adding a view tied to the destroyed hierarchy.
		headerLayout = null;
		hideLoadingDialog(); 
	}

	/**
	 * Non-tab fragments log a page start on every resume, but tab fragments only while flagged as
	 * showing. Any loading dialog still open is closed.
	 */
	public void onResume() {
		super.onResume();
		serviceManager.resumeServices(getActivity());
		Boolean isTab = getArguments().getBoolean("isTab", false);
		if (!isTab || getArguments().getBoolean(IS_SHOWING,false )){
			onShowedAndCreated(); 
		}
		hideLoadingDialog();
	}


	/**
	 * Stops and unbinds services, then closes the page view under the same condition that opened
	 * it in onResume.
	 */
	public void onPause() { 
		super.onPause();
		serviceManager.pauseServices(getActivity());
		serviceManager.unbindServices(getActivity());
		Boolean isTab = getArguments().getBoolean("isTab", false);
		if (!isTab || getArguments().getBoolean(IS_SHOWING,false )){
			logPageEnd();
		}
	}

	/**
	 * Re-adds the cached webview header when it has no parent. Otherwise it builds an image header
	 * when "headertype" equals "image" in any case, and a webview header for any other or missing
	 * value. Image headers are not cached.
	 */
	public void setupStaticHeader(ViewGroup layout, Item item) {
		if (headerLayout != null && headerLayout.getParent() == null) {
			layout.addView(headerLayout, 0);
		} else {
			String headerType = item.getItemExtraProperty("headertype");
			if (headerType != null && headerType.equalsIgnoreCase("image")) {
				setupImageHeader(layout, item);
			} else {
				setupWebviewHeader(layout, item);
			}
		}
	}
	
	private void setupImageHeader(ViewGroup layout, Item item) {
		LayoutInflater inflator = LayoutInflater.from(getActivity());
		ImageView imageView = (ImageView) inflator.inflate(R.layout.cell_image_header, null);
		// set image height
		String headerHeight = (String)item.getItemExtraProps().get("headeritem");
		// Height in base units, taken from the "headeritem" extra property or 80 by default; a
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		int height = 80;
		if (headerHeight != null) {
			height = Integer.valueOf(headerHeight);
		}
		int width = LibraryApplication.getScreenWidth();
		// the configured height is relative to a 320 base width; scale it to the screen width
		double result = (double) height * width / 320.0 + 0.5;
		String path = item.getContent();
		// The width of -1 means match parent, so the header spans the list width.
		imageView.setLayoutParams(new AbsListView.LayoutParams(-1, (int) result));
		
		ImageParams imageParams = new ImageParams(width, -1, false);
		providerForImageLoader.get().displayImage(path , imageView, imageParams.createNewOptions(), new AnimateFirstDisplayListener());
		// Inserting at index 0 puts the header above the layout's other children.
		layout.addView(imageView, 0);
	}
	
	private void setupWebviewHeader(ViewGroup layout, Item item) {
		 LayoutInflater inflator = LayoutInflater.from(getActivity());
		 // Stored in the field so setupStaticHeader can reuse it after this layout is gone.
		 headerLayout = (LinearLayout) inflator.inflate(R.layout.cell_header, null);
		 WebView webview = (WebView) headerLayout.findViewById(R.id.webview);
			webview.setHorizontalScrollBarEnabled(false);
			// Transparent, so the fragment background shows through the header.
			webview.setBackgroundColor(0);
			String content = item.getContent();

			WebViewManager wvMan = new WebViewManager(-1);
			String data = wvMan.reformatHtml(content, item.getItemType());
			// The client is initialised with the activity and raw content before it is attached to
			// the webview.
			webViewClient.init(getActivity(), content);
			webview.setWebViewClient(webViewClient);
			// This base URL lets the reformatted HTML refer to drawable resources by relative
			// path.
			webview.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "UTF8", null); 
			layout.addView(headerLayout, 0); 
		
	}

	/**
	 * Precedence: an image path in the arguments under imp, then a color in the arguments under
	 * bcp. Next come the app-domain color and image settings. The color wins when it is non-blank
	 * and either "usebackgroundcolor" is true or the image path is blank. Otherwise a non-blank
	 * image path is used, then the default drawable, then white. An unparsable color in the
	 * arguments falls through to the settings.
	 */
	public void setupBackground(final View layout, String imp, String bcp) {
		ImageParams imageParams = new ImageParams(
				LibraryApplication.getScreenWidth(),
				LibraryApplication.getScreenHeight(), true);
		DisplayImageOptions imageOptions = imageParams.createNewOptions();
		final ImageLoader imageLoader = providerForImageLoader.get();

		// This listener sets the loaded image as the layout background
		final ImageLoadingListener imageListener = new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
			};

			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			};

			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				setBackgroundDrawable(layout, new BitmapDrawable(
						getResources(), loadedImage));
			};

			public void onLoadingCancelled(String imageUri, View view) {
			};
		};

		// check the image path
		String path = getArguments().getString(imp);
		if (null != path) { 
			imageLoader.loadImage(path, imageOptions, imageListener);
		} else {
			String bgColor = getArguments().getString(bcp);
			if (null != bgColor) {
				try {
					setBackgroundColor(layout, bgColor);
					// Returning skips the app-domain fallback; a parse failure continues past the
					// catch into it.
					return;
				} catch (NumberFormatException e) {
					Log.e(TAG, "could not split as number:" + bgColor, e);
				}
			}
			bgColor = LibraryApplication.getAppDomainSetting(bcp);
			path = LibraryApplication.getAppDomainSetting(imp);

			boolean useBackgroundColor = LibraryApplication.getAppDomainSettingBoolean("usebackgroundcolor", false);
			if (null != bgColor && bgColor.trim().length() > 0 && (useBackgroundColor || null == path || path.trim().length() == 0)) {
				try {
					setBackgroundColor(layout, bgColor);
				} catch (NumberFormatException e) {
					Log.e(TAG, "could not split as number:" + bgColor, e);
				}
			} else {
				if (null != path && path.trim().length() > 0) { 
					imageLoader.loadImage(path, imageOptions, imageListener); 
				} else {
					// Looks up a drawable by the name held in R.string.background_image_default; a
					// zero id is treated as no such drawable.
					int id = AppDomain.getResID(
								LibraryApplication.context,
								LibraryApplication.context.getResources()
										.getString(
												R.string.background_image_default),
								"drawable");
					if (0 != id) {
						layout.setBackgroundResource(id);
					} else { 
						layout.setBackgroundColor(android.graphics.Color.WHITE);
					}
				}
			}

		}
	}

	private void setBackgroundColor(View layout, String bgColor)
			throws NumberFormatException {
		// The color must be "r,g,b" with decimal parts; fewer than three parts also throws
		// NumberFormatException, which the caller handles. Alpha is always fully opaque, so
		// "255,0,0" gives opaque red.
		String[] strArray = bgColor.split(",");
		if (strArray.length < 3) {
			throw new NumberFormatException("expected r,g,b: " + bgColor);
		}
		// Parts are not trimmed, so "255, 0, 0" throws on " 0", and parts past the third are
		// ignored, so "10,20,30,40" gives rgb 10,20,30.
		int color = Color.argb(255, Integer.parseInt(strArray[0]),
				Integer.parseInt(strArray[1]), Integer.parseInt(strArray[2]));
		layout.setBackgroundColor(color);
	}

	private void setBackgroundDrawable(View layout, Drawable backgroundImage) {
		DrawableWrapper.setBackgroundDrawable(layout, backgroundImage);
	}

	/**
	 * Uses the default argument and setting keys for the background image and color.
	 */
	public void setupBackground(final View layout) {
		setupBackground(layout, "bgimagepath", "backgroundcolor");
	}

	/**
	 * An "information" value that is blank or only whitespace counts as no info content.
	 */
	public boolean hasInfoContent() {
		String information = getArguments().getString("information");
		if (information != null && information.trim().length() > 0) {
			return true;
		}
		return false;
	}

	public String getInfoContent() {
		return getArguments().getString("information");
	}

	/**
	 * Sets up the info bar with its info and alert buttons, or hides the bar
	 * when it cannot be shown or the action bar is used.
	 * 
	 * @param view
	 */
	public void handleInfoContent(View view) {
		// Must run before setupInfoBar, which reads the cached infoContent. When the action bar is
		// in use, the info bar is hidden whatever the other config says.
		infoContent = getInfoContent();
		canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
		boolean showActionBar =getResources().getBoolean(R.bool.use_action_bar); 
		if (canShowBar && !showActionBar) {
			setupInfoBar(view);
		} else {
			RelativeLayout infoBar = (RelativeLayout) view
					.findViewById(R.id.info_bar);
			if (infoBar != null) { 
				infoBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The info button shows only when the config allows the bar and infoContent is non-blank, and
	 * the alert button shows only when the "showSOS" argument is true. INVISIBLE keeps a hidden
	 * button's space, while the whole bar goes GONE when neither button shows. Click listeners are
	 * attached even to hidden buttons.
	 */
	public void setupInfoBar(View view) {
		final RelativeLayout infoBar = (RelativeLayout) view
				.findViewById(R.id.info_bar);
		boolean canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
		boolean showActionBar =getResources().getBoolean(R.bool.use_action_bar);
		if ( infoBar != null && !showActionBar) {
			Button alertButton = (Button) view.findViewById(R.id.alert_button);
			Button infoButton = (Button) view.findViewById(R.id.info_button);
			boolean showInfoBar = false; 
			// show info  
			// Show this according to the config variable
			if (canShowBar && infoContent!=null && infoContent.trim().length()>0) { 
				showInfoBar = true;
				infoButton.setVisibility(View.VISIBLE); 
			} else {
				infoButton.setVisibility(View.INVISIBLE); 
			}
			// show Alert button
			boolean showSOS = getArguments().getBoolean("showSOS",
					false);
			if (showSOS) {
				showInfoBar = true;
				alertButton.setVisibility(View.VISIBLE);
			} else {
				Log.d(TAG, "alert button is invisible.");
				alertButton.setVisibility(View.INVISIBLE);
			}
			// show the bar only if one of its buttons is visible
			if (showInfoBar) {
				infoBar.setVisibility(View.VISIBLE);
			} else {
				infoBar.setVisibility(View.GONE);
			}
			setupInfoButton(infoButton);
			setupAlertButton(alertButton);
		}
	}
 
	private void setupAlertButton(Button alertButton) {
		alertButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Clicks do nothing unless the is_pbn config flag is true.
				if (getResources().getBoolean(R.bool.is_pbn)) {
					Factory.showSosAlert(getActivity());
				}
			}
		});

	}

	private void showInfoContent() {
		// Opens the info text as a page named "Info" in PageActivity.
		Intent intent = new Intent().setClass(getActivity(), PageActivity.class);
		intent.putExtra("Content", infoContent);
		intent.putExtra("Name", "Info");
		intent.putExtra("ItemType", "Page"); 
		startActivity(intent);
	}

	public void setupInfoButton(final Button infoButton) {
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showInfoContent();
			}
		});
	}
	
	/**
	 * Color order: the "itemtextcolor" argument, then the "ItemTextColor" setting, then the
	 * text_color resource. A null view is ignored.
	 */
	public void setTextColor(TextView t) {
		if (null != t) {
			String tc = getArguments().getString("itemtextcolor");
			if (tc == null || tc.trim().length() == 0) {
				tc = LibraryApplication.getAppDomainSetting("ItemTextColor");
			}
			int color = 0;
			if (tc != null && tc.trim().length() > 0) {
				color = ColorService.getColorInt(tc);
			} else {
				color = getResources().getColor(R.drawable.text_color);
			}
			t.setTextColor(color); 
		}
	}

	public void setupButtonColors(AmpButton b) {
		if (null != b) { 
			String bg = getArguments().getString("ButtonColor");
			String bgp = getArguments()
					.getString("ButtonPressedColor");
			String tc = getArguments()
					.getString("ButtonTextColor");
			String tcp = getArguments().getString(
					"ButtonPressedTextColor");
			// Raw argument strings, which may be null, are passed straight to the button, which
			// decides how to apply them.
			b.setBackground(bg, bgp);
			b.setTextColor(tc, tcp);
		}
	}

	@Override
	public void onHideFragment() {
	}

	@Override
	public void onShowedFragment(int position) {

	}

	/**
	 * Called when a tab becomes visible. The page start is logged now only if onCreate already
	 * ran; otherwise onCreate logs it.
	 */
	@Override
	public void setIsShowing() {
		getArguments().putBoolean(IS_SHOWING, true);
		if (getArguments().getBoolean(IS_CREATED,false)) {
			onShowedAndCreated();
		}
		
	}
	
	public void onShowedAndCreated(){
		logPageStart();
	}

	@Override
	public void setIsHidden() {
		// Clears the showing flag and ends the page view in both cases, whether or not a start was
		// logged.
		getArguments().putBoolean(IS_SHOWING, false); 
		logPageEnd();
	}

	private void logPageStart() {
		// The "Name" argument serves as both the analytics page name and the crash-report
		// breadcrumb.
		String name = getArguments().getString("Name");
		flurryManager.logPageView(name);
		BugSenseHandler.leaveBreadcrumb(name);
	}

	private void logPageEnd() {
		// The null check lets this run safely before injection has filled the field.
		if (flurryManager != null) {
			String name = getArguments().getString("Name");
			flurryManager.logEndPageView(name);
		}
	}

	public Item getRootItem() {
		return rootItem;
	}

	public void setRootItem(Item rootItem) {
		this.rootItem = rootItem;
	}

}
