/*
 * Shows one information page in a WebView, built from the fragment's arguments. onCreateView reads
 * the arguments and picks the content. It then loads that content into the WebView at once and
 * reloads it when a background WebViewManager pass returns different HTML. A second background
 * task works out whether a Map action belongs in the menu and then invalidates the menu so
 * onCreateOptionsMenu adds it. An optional button sends the page by email or shares preset text to
 * Facebook or Twitter, and their callbacks report the result.
 */
package com.zenvevia.amp.lib.web;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.base.BaseActivityHelper;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;
import com.zenvevia.amp.lib.photoshare.PhotoshareConstants;
import com.zenvevia.amp.lib.res.ResourceUtils;
import com.zenvevia.amp.lib.sn.facebook.FacebookPostListener;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class PageFragment extends AmpFragment implements PhotoshareConstants,
        TwitterHelper.TweetDelegate, AbstractWebviewManager.WebviewManagerDelegate,
        FacebookPostListener {
	private static final String TAG = "PageFragment";
	/**
	 * Argument key whose "true"/"false" string is passed to the web client's setLeaveApp; empty or
	 * missing leaves the client unchanged.
	 */
	public static final String IEP_EXTERNAL_LINKS = "externallinks";
	/**
	 * MAP and TOUR_MAP are used as menu item ids, so onOptionsItemSelected switches on these
	 * values.
	 */
	protected static final int MAP = 2;
	protected static final int DIRECTIONS = 3;
	protected static final int TOUR_MAP = 3;

	@Inject
	protected AmpWebViewClient webClient;

	private WebView webview;
	/**
	 * -1 means no landmark yet; setupLandmarkId fills it in on the CheckMapTask background thread.
	 */
	private int landmarkId = -1;
	private boolean showMapItem;
	private boolean showEmail;
	private boolean showShare;
	/**
	 * Text posted by both handleTwitterShare and handleFacebookShare; it is only read from
	 * arguments when the email button is off.
	 */
	private String shareContent;
	private String itemType;
	private boolean shareByTweet;
	private View progressIndicator;
	/**
	 * Kept as a field so the dialog click listener can map the clicked position back to an option
	 * name.
	 */
	private List<String> shareItems;
	private String title;
	private String content;
	/**
	 * Id given to the added Map menu item, either MAP or TOUR_MAP, chosen by CheckMapTask.
	 */
	private int mapItemId;
	private int tourId;
	private final String FACEBOOK = "Facebook", TWITTER = "Twitter",
			EMAIL = "Email";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = onCreateView(inflater, container, savedInstanceState,
				R.layout.page);
		return view;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int viewId) {
		// Order matters below: itemType must be set before CheckMapTask and setupContent, which
		// both read it, and setupContent must run before setupWebview, which hands content to the
		// web client.
		View view = super.onCreateView(inflater, container, savedInstanceState,
				viewId);
		progressIndicator = view.findViewById(R.id.webview_progress);
		rootId = getArguments().getInt("Id", -1);
		// Pages flagged "unknown" get no content setup at all; onShowedAndCreated shows an update
		// alert for them instead.
		if (!getArguments().getBoolean("unknown")) {
			String htmlFile = this.getArguments().getString("Html");
			if (htmlFile != null && htmlFile.equalsIgnoreCase("eula")) {
				this.hideOptionsMenu = true;
			}
			itemType = getArguments().getString("ItemType");
			title = getArguments().getString("Name");
			CheckMapTask task = new CheckMapTask();
			task.execute();
			LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.scrollview);
			setupBackground(layout);
			setupContent(getArguments().getString("Content"));
			setupWebview(view);
			setupEmailButton(view);
			if (getActivity().getTitle() == null) {
				getActivity().setTitle(getString(R.string.information));
			}
		}
		return view;
	}

	public void setLandmarkId(int input) {
		landmarkId = input;
	}

	public int getLandmarkId() {
		return landmarkId;
	}

	/**
	 * A "Location" item is its own landmark; any other item, or a location whose id is not
	 * positive, is resolved through LocationInfoManager from rootId.
	 */
	public void setupLandmarkId() {
		if (itemType.equalsIgnoreCase("Location")) {
			landmarkId = rootId;
		}
		if (landmarkId <= 0) {
			landmarkId = LocationInfoManager.getLocationIdForId(rootId);
		}
	}

	public void onShowedAndCreated() {
		if (getArguments().getBoolean("unknown")) {
			NavigationManagerImpl.showUpdateAlert(getActivity());
		}
	}

	/**
	 * Email wins over sharing: when "emailbutton" parses as true, sharecontent is never read.
	 * Boolean.parseBoolean treats a missing value as false, and whitespace-only share text hides
	 * the button.
	 */
	private void setupEmailButton(View view) {
		LinearLayout emailLayout = (LinearLayout) view
				.findViewById(R.id.email_layout);
		if (emailLayout != null) {
			showEmail = false;
			showShare = false;
			shareContent = null;
			showEmail = Boolean.parseBoolean(getArguments().getString(
					"emailbutton"));
			if (!showEmail) {
				shareContent = getArguments().getString("sharecontent");
				if (shareContent != null && shareContent.trim().length() > 0)
					showShare = true;
			}
			if (!showEmail && !showShare) {
				emailLayout.setVisibility(View.GONE);
			} else {
				emailLayout.setVisibility(View.VISIBLE);
				Button emailButton = (Button) view
						.findViewById(R.id.email_button);
				emailButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (showEmail) {
							handleEmailIntent();
						} else {
							handleShareIntent();
						}
					}
				});
			}
		}
	}

	private void handleEmailIntent() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/html");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		// The HTML content is converted to styled text so mail apps receive readable text rather
		// than raw markup.
		i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(content));
		startActivity(i);
	}

	private void handleShareIntent() {
		// String.valueOf turns a missing setting into the text "null", which matches no option, so
		// no dialog appears. Matching ignores case and keeps the setting's order, e.g.
		// "twitter,Email" lists Twitter, Email, Cancel.
		String[] shareOptionsArray = String.valueOf(LibraryApplication
				.getAppDomainSetting("shareoptions")).split(",");
		shareItems = new ArrayList<String>();
		for (String option : shareOptionsArray) {
			if (option.equalsIgnoreCase(FACEBOOK)) {
				shareItems.add(FACEBOOK);
			} else if (option.equalsIgnoreCase(TWITTER)) {
				shareItems.add(TWITTER);
			} else if (option.equalsIgnoreCase(EMAIL)) {
				shareItems.add(EMAIL);
			}
		}
		if (shareItems.size() != 0) {
			final String[] shareItemsArray = new String[shareItems.size()];
			// Cancel is appended only after the emptiness check, so a dialog with nothing but
			// Cancel is never shown.
			shareItems.add("Cancel");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select Share Option");
			builder.setItems(shareItems.toArray(shareItemsArray),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int pos) {
							String item = shareItems.get(pos);
							if (item.equalsIgnoreCase(FACEBOOK)) {
								handleFacebookShare();
							} else if (item.equalsIgnoreCase(TWITTER)) {
								handleTwitterShare();
							} else if (item.equalsIgnoreCase(EMAIL)) {
								handleEmailIntent();
							} else {
								dialog.dismiss();
							}
						}
					});
			builder.show();
		}
	}

	protected void handleTwitterShare() {
		// When not logged in, the Login button opens the item that NavigationManager names for
		// social networks, instead of posting.
		if (!TwitterHelper.sharedHelper(getActivity()).loggedIn) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("");
			builder.setMessage(R.string.twitter_share_login_message);
			builder.setPositiveButton(R.string.login,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Item item = ItemManager.getItemForId(Factory
									.getNavigationManager().getIdForSN());
							Factory.getNavigationManager()
									.handleItemClickAndLoadActivity(
											getActivity(), 0, item);
						}

					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
		} else {
			// Marks that a tweet was started here, so handleTweetResult only reports results of
			// this fragment's own posts.
			shareByTweet = true;
			TwitterHelper.sharedHelper(getActivity()).postTweet(shareContent,
					this);
		}
	}

	protected void handleFacebookShare() {
		// Mirrors the Twitter flow; the post result comes back through finishedFacebookRequest.
		if (!Factory.fbSessionActive()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("");
			builder.setMessage(R.string.fb_share_login_message);
			builder.setPositiveButton(R.string.login,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Item item = ItemManager.getItemForId(Factory
									.getNavigationManager().getIdForSN());
							Factory.getNavigationManager()
									.handleItemClickAndLoadActivity(
											getActivity(), 0, item);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
		} else
			// No need to prompt the user again
			Factory.getFacebookHelper(getActivity()).postWithoutPrompt(
					shareContent, this);
	}

	public void setupContent(String newContent) {
		content = newContent;
		if (itemType.equalsIgnoreCase("form")) {
			// Rewrites form methods from POST to GET, ignoring case and an optional quote, e.g.
			// method = 'POST' becomes method = 'get'.
			content = content.replaceAll("(?i)(method\\s*=\\s*[\"']?)post\\b", "$1get");
		}
	}

	public void setupWebview(View view) {
		if (webview == null) { // If it is already assigned, don't reassign it.
			webview = (WebView) view.findViewById(R.id.webview);
		}
		webview.setHorizontalScrollBarEnabled(false);
		webview.getSettings().setJavaScriptEnabled(true);
		// Page script can call amp.playMedia(url) through this bridge; JavaScript is enabled on
		// the line above.
		webview.addJavascriptInterface(new JavascriptInterface(), "amp");
		webview.setWebChromeClient(new WebChromeClient());
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.setWillNotCacheDrawing(true);
		webview.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The web client receives the content before any load is started by loadWebviewContent at
		// the end of this method.
		webClient.init(getActivity(), content);
		webview.setWebViewClient(webClient);

		String leaveAppString = getArguments().getString(IEP_EXTERNAL_LINKS);
		if (leaveAppString != null && !"".equals(leaveAppString)) {
			boolean leaveApp = Boolean.parseBoolean(leaveAppString);
			webClient.setLeaveApp(leaveApp);
		}

		loadWebviewContent(view);
	}

	private void showProgressIndicator() {
		if (progressIndicator != null) {
			progressIndicator.setVisibility(View.VISIBLE);

		}
	}

	private void hideProgressIndicator() {
		if (progressIndicator != null) {

			// On API 12 and above the indicator fades out instead of being hidden.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
				animateIndicatorApi12();

			} else {
				progressIndicator.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Only called on API 12 and above.
	 */
	@TargetApi(12)
	private void animateIndicatorApi12() {
		// Fades alpha to 0 over one second; visibility stays VISIBLE.
		progressIndicator.animate().alpha(0).setDuration(1000);
	}

	/**
	 * Three sources, checked in order: a named raw HTML file, a parking page built from content,
	 * or content itself.
	 */
	public void loadWebviewContent(View view) {
		String htmlFile = this.getArguments().getString("Html");
		if (htmlFile != null) {
			// Any Html name other than eula or attribution leaves data null, so an empty page is
			// shown.
			String htmldata = "<html><body></body></html>";
			String data = null;
			if (htmlFile.equalsIgnoreCase("eula")) {
				data = ResourceUtils.loadResToString(R.raw.eula, getActivity());
			} else if (htmlFile.equalsIgnoreCase("attribution")) {
				data = ResourceUtils.loadResToString(R.raw.attribution,
						getActivity());
				// The Play Services license text is wrapped in a pre with normal white-space so
				// long lines wrap inside the page.
				data += "Google Play Services "
						+ "<pre style=\"white-space:normal;\">"
						+ GooglePlayServicesUtil
								.getOpenSourceSoftwareLicenseInfo(
										getActivity()) + "</pre>";
			}

			if (data != null) {
				// The raw file is shown at once and the background task later replaces it with the
				// processed result.
				UpdateWebviewTask task = new UpdateWebviewTask(view);
				task.execute(data);
				htmldata = data;
			}
			loadWebviewContent(htmldata, view);
		} else if (this.getArguments().get("parkingPercentFull") != null) {
			// Generate the content for the free Lots; the value comes as a String or an int
			String percentFull = String.valueOf(this.getArguments().get(
					"parkingPercentFull"));
			String data = this.content;
			// Both the plain and the entity-encoded placeholder are replaced, e.g. 75 becomes
			// "75&#37;", which renders as 75%.
			String percentString = percentFull + "&#37;";

			data = data.replace("%i%", percentString).replace("&#37;i&#37;",
					percentString);

			WebViewManager man = new WebViewManager(rootId);
			// Parking pages are processed synchronously on the calling thread with false as the
			// third argument; the background task passes true.
			data = man.getHtmlContent(this, data, false, itemType);
			loadWebviewContent(data, view);
		} else {
			loadCachedFile(true, view);
		}
	}

	// Load the file from the cache then update
	private void loadCachedFile(boolean firstLoad, View view) {
		// The unprocessed content shows immediately; the task reloads only if its processed result
		// differs.
		UpdateWebviewTask task = new UpdateWebviewTask(view);
		task.execute(content);
		loadWebviewContent(content, view);
	}

	private void loadWebviewContent(String content, View view) {
		if (view != null) {
			// Looks up the WebView inside the given view instead of using the webview field, so it
			// draws into whichever layout is passed.
			WebView webview = (WebView) view.findViewById(R.id.webview);
			// Transparent, so the background set by setupBackground shows through the page.
			webview.setBackgroundColor(Color.TRANSPARENT);
			// Relative references in the HTML resolve against the app's drawable resources through
			// this base URL.
			webview.loadDataWithBaseURL("file:///android_res/drawable/",
					content, "text/html", "UTF8", null);
		}

	}

	/**
	 * Runs getHtmlContent off the UI thread using rootId and itemType, and reloads the given view
	 * with the result.
	 */
	private class UpdateWebviewTask extends AsyncTask<String, Void, String> {
		private View view;

		public UpdateWebviewTask(View view) {
			this.view = view;
		}

		@Override
		protected String doInBackground(String... params) {
			WebViewManager man = new WebViewManager(rootId);
			String newContent = man.getHtmlContent(PageFragment.this,
					params[0], true, itemType);
			return newContent;
		}

		@Override
		protected void onPostExecute(String newContent) {
			super.onPostExecute(newContent);
			// Compared with the fragment's content field, not with the text passed to execute.
			if (!newContent.equals(content))
				loadWebviewContent(newContent, view);

		}
	}

	/**
	 * Sets showMapItem, mapItemId and tourId in the background. A landmark with a map whose
	 * "showlocations" setting is false gets MAP. A mapId that is not a map gets TOUR_MAP,
	 * overriding MAP, with tourId set to that id.
	 */
	private class CheckMapTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			setupLandmarkId();
			int mapId = LocationInfoManager.getMapId(landmarkId);
			if (landmarkId >= 0 && mapId > 0) {
				Boolean mapShowlocationsIep = SettingsManager
						.getBooleanSetting(mapId, "showlocations", false);
				if (!mapShowlocationsIep) {
					showMapItem = true;
					mapItemId = MAP;
				}
			}
			if (mapId > 0 && !LocationInfoManager.isMap(mapId)) {
				tourId = mapId;
				showMapItem = true;
				mapItemId = TOUR_MAP;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The fragment may have been detached while the task ran; otherwise the menu is
			// rebuilt to pick up the Map item.
			if (getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();
			}
		}
	}

	public final class JavascriptInterface {
		public JavascriptInterface() {
		}

		@android.webkit.JavascriptInterface
		public void playMedia(String mediaAddress) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(mediaAddress), "audio/mpeg");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Error when starting player activity");
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Set for the eula page, so that page shows no menu items.
		if (this.hideOptionsMenu) {
			menu.clear();
		} else {
			super.onCreateOptionsMenu(menu, inflater);

			// The first menu build happens before CheckMapTask finishes, so the Map item only
			// appears after the invalidation in its onPostExecute.
			if (showMapItem) {
				// Remove the getLocations option
				menu.removeItem(BaseActivityHelper.GPS_ID);

				// The add the appropriate option
				MenuItem mapItem = menu.add(Menu.NONE, mapItemId, 1, "Map")
						.setIcon(getResources().getDrawable(R.drawable.map_option));

				// Always show mapItem in the action bar
				mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean wasHandled = true;
		Intent intent;
		switch (item.getItemId()) {
		case MAP:
			// The target map comes from the landmark; the landmark name is taken from the activity
			// intent's "Name" extra.
			intent = Factory.getNavigationManager().getIntentForItem(
					LocationInfoManager.getMapId(landmarkId));
			intent.putExtra("LandmarkId", landmarkId);
			intent.putExtra("LandmarkName", getActivity().getIntent()
					.getStringExtra("Name"));
			startActivity(intent);
			break;
		case TOUR_MAP:
			intent = Factory.getNavigationManager().getIntentForItem(
					LocationInfoManager.getTourMap(rootId));
			intent.putExtra("TourId", tourId);
			intent.putExtra("LandmarkId", landmarkId);
			intent.putExtra("isTourLocation", true);
			// The activity's position is passed on minus one, e.g. 4 becomes 3; a missing extra
			// gives -1, which becomes -2.
			int pos = getActivity().getIntent().getIntExtra("TourPosition", -1);
			pos--;
			intent.putExtra("TourPosition", pos);
			intent.putExtra("StartTour", true);
			startActivity(intent);
			break;

		default:
			// Other items are passed to the superclass, but this method reports false for them
			// whatever the superclass did.
			super.onOptionsItemSelected(item);
			wasHandled = false;
		}
		return wasHandled;
	}

	@Override
	public void handleTweetResult(boolean success) {
		if (shareByTweet) {
			if (success) {
				Toast.makeText(getActivity(), R.string.twitter_share_success,
						Toast.LENGTH_SHORT).show();
			} else {
				AlertService.presentAlert(getActivity(),
						getString(R.string.tweet_error_title),
						getString(R.string.tweet_error_message));
			}
		}
	}

	@Override
	public void reloadWebview(String content) {
		// Called back by the webview manager; cache and view are cleared so the new content
		// replaces the old page.
		webview.clearCache(false);
		webview.clearView();
		loadWebviewContent(content, getView());
	}

	@Override
	public void finishedFacebookRequest(final String response) {
		// The callback may arrive off the UI thread, so alerts and toasts are posted to the
		// activity. A null response counts as a failed post.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (response == null) {
					AlertService.presentAlert(getActivity(),
							getString(R.string.fb_post_error_title),
							getString(R.string.fb_post_error_message));
				} else {
					Toast.makeText(getActivity(), R.string.fb_share_success,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onCompleteImageDownload() {
		// Image download callbacks drive the progress indicator: show on start, fade out on
		// completion.
		hideProgressIndicator();
	}

	@Override
	public void onStartImageDownload() {
		showProgressIndicator();
	}

}
