/*
 * Turns content items (rows of the Item table and their extra properties) into Intents that open
 * the matching screen, and starts those screens. A click goes through
 * handleItemClickAndLoadActivity, which checks purchase and then login rules. It then runs a
 * PushActivityTask, which builds the intent on a worker thread through loadActivityHelper and
 * getIntentForItem and starts it in onPostExecute. getIntentForItem chooses an activity class from
 * the item type and its extra properties and copies those properties into extras. An unknown type
 * sets the instance flag updateRequired, which the task reads and clears to show an update dialog
 * instead of navigating. The other helpers look up items by id, name or type in the main database,
 * locking it before each query and unlocking it in a finally block, and build schedule intents and
 * fragment arguments.
 */
package com.zenvevia.amp.lib.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.NavigationManager;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsActivity;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.auth.AuthManager;
import com.zenvevia.amp.lib.auth.Credentials;
import com.zenvevia.amp.lib.auth.LoginActivity;
import com.zenvevia.amp.lib.auth.LoginDialog;
import com.zenvevia.amp.lib.auth.MemberCardActivity;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.ff.FriendFinderActivity;
import com.zenvevia.amp.lib.gallery.GalleryActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.NearestLocationActivity;
import com.zenvevia.amp.lib.map.AmpMapActivity;
import com.zenvevia.amp.lib.map.StaticMapActivity;
import com.zenvevia.amp.lib.map.ar.ArMapActivity;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;
import com.zenvevia.amp.lib.map.gps_map.parking.AdvancedParkingMapActivity;
import com.zenvevia.amp.lib.map.gps_map.tile.AbstractTileMapActivity;
import com.zenvevia.amp.lib.map.parking.ExpressParkingMapActivity;
import com.zenvevia.amp.lib.map.parking.GpsParkingMapActivity;
import com.zenvevia.amp.lib.map.tiled.TileMapActivity;
import com.zenvevia.amp.lib.media.ImageViewActivity;
import com.zenvevia.amp.lib.menu.FavoritableMenuActivity;
import com.zenvevia.amp.lib.menu.GridMenuActivity;
import com.zenvevia.amp.lib.menu.ImageMenuActivity;
import com.zenvevia.amp.lib.menu.KeywordGroupActivity;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.zenvevia.amp.lib.menu.RotatingImageMenuActivity;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.photoshare.PhotoShareActivity;
import com.zenvevia.amp.lib.poi.PoiGroup;
import com.zenvevia.amp.lib.poi.StandardPoiActivity;
import com.zenvevia.amp.lib.postcard.PostcardActivity;
import com.zenvevia.amp.lib.qrcode.QrCaptureActivity;
import com.zenvevia.amp.lib.radio.AudioPlayerActivity;
import com.zenvevia.amp.lib.rss.LocalRssMenuActivity;
import com.zenvevia.amp.lib.schedule.CalendarActivity;
import com.zenvevia.amp.lib.schedule.CategoriesActivity;
import com.zenvevia.amp.lib.schedule.DayEventActivity;
import com.zenvevia.amp.lib.schedule.Event;
import com.zenvevia.amp.lib.schedule.EventActivity;
import com.zenvevia.amp.lib.schedule.EventLocationActivity;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.schedule.MultipleDaysActivity;
import com.zenvevia.amp.lib.schedule.MyScheduleActivity;
import com.zenvevia.amp.lib.schedule.ScheduleActivity;
import com.zenvevia.amp.lib.schedule.ShiftedCalendarActivity;
import com.zenvevia.amp.lib.score.ScoreButtonManager;
import com.zenvevia.amp.lib.score.ScoringMenuActivity;
import com.zenvevia.amp.lib.score.ScoringPageActivity;
import com.zenvevia.amp.lib.search.SearchActivity;
import com.zenvevia.amp.lib.sn.PbnProfileActivity;
import com.zenvevia.amp.lib.sn.ProfilePostModActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterHashTagActivity;
import com.zenvevia.amp.lib.survey.SurveyActivity;
import com.zenvevia.amp.lib.tour.CustomTourActivity;
import com.zenvevia.amp.lib.tour.SocialTourIntroActivity;
import com.zenvevia.amp.lib.tour.TourActivity;
import com.zenvevia.amp.lib.tour.TourMenuActivity;
import com.zenvevia.amp.lib.video.VideoViewActivity;
import com.zenvevia.amp.lib.weather.WeatherActivity;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Several methods are public and non-final and return an unchanged or empty result here
 * (setupCustomIntentForItem, setupCustomContentPointer, setNearestLocationFinderClass,
 * setGpsMapClass), so a subclass can redirect individual item types without copying the dispatch
 * in getIntentForItem.
 */
public class NavigationManagerImpl implements NavigationManager {
	private static final String TAG = "NavigationManagerImpl";
	/**
	 * Consulted only when the app domain setting "purchasesenabled" is true, so with purchases off
	 * the billing manager is never called during navigation.
	 */
	@Inject private BillingManager billingManager;
	
	// IEP definitions
	public final static String IEP_MEMBER_CARD_YEAR_TEXT = "memberyeartext";
	/**
	 * Extra property keys that getIntentForItem reads from the item's property map and puts back
	 * under the same key; these keys are lower case, the same case getDoubleForValue uses for its
	 * lookups.
	 */
	public final static String IEP_KEYWORD_FILTER = "keywordfilter";
	/**
	 * Per-item setting name; for Location items its value overrides the bypass_location_page
	 * resource default in loadActivityHelper.
	 */
	public final static String IEP_BYPASS_LOCATION_PAGE = "BypassLocationPage";
	//END IEP DEFINITIONS

	private boolean updateRequired = false;
	/**
	 * Static, so one dialog reference is shared by every instance; each showLoadingDialog call
	 * replaces it, and hideLoadingDialog dismisses only the most recently shown dialog.
	 */
	private static ProgressDialog progressDialog;

	@Inject EventService eventSvc;

	public final static int UPGRADE_RESULT = 1;

	/**
	 * Item type names in lower case; getIntentForItem compares types ignoring case, so these match
	 * stored types such as "Map" or "RssFeed".
	 */
	private String[] itemTypes = new String[] { "map", "nearestlocationfinder",
			"tour", "menu", "rssfeed", "scorecard", "keywordgroup",
			"postcard", "myschedule", "schedule", "scheduleview", "location",
			"page", "event", "form", "twitter", "url", "media", "header", "footer",
			"profile", "friendfinder", "survey", "weather",
			"accessopurchasemenu", "accessopurchaselookup",
			"pointofinterest", "loginscreen", "membercard", "search",
			"qrcodescanner", "settings", "applaunch", "customcontentpointer" };

	@Override
	public String[] getItemTypes() {
		// Returns the field itself, so changes a caller makes to the array are seen by later
		// callers of this instance.
		return itemTypes;
	}

	@Override
	public Intent getIntentForGpsMapButton(int rootId) {
		Intent intent = new Intent();
		
		// The activity class comes from the overridable setGpsMapClass, which by default picks
		// GoogleMapActivity.
		intent = setGpsMapClass(intent);

		// The advanced map id is sent as "Id" only when a location is found below; otherwise the
		// intent has no "Id" extra.
		int id = LocationInfoManager.getAdvancedMapId();

		MyLog.d(TAG, "root id:" + rootId);

		// Maps the root item to its location; a value above zero means a location exists and its
		// extra properties can be read.
		int locId = LocationInfoManager.getLocationIdForId(rootId);
		MyLog.d(TAG, "location id: " + locId);
		// "parkId" is always put, even when no location was found and the value is zero or
		// negative.
		intent.putExtra("parkId", locId);
		if (locId > 0) {
			DatabaseService database = Factory.getMainDatabase();
			try {
				// The lock is held across all four property reads, and the finally block releases
				// it even when Double.parseDouble throws NumberFormatException on a malformed
				// value.
				database.lock();
				// get latsetting
				// lonsetting
				// spansetting/radiussetting
				String latString = database.getItemExtraProperty(locId,
						"latsetting");
				String lonString = database.getItemExtraProperty(locId,
						"lonsetting");
				MyLog.d(TAG, "setting center:" + latString + "," + lonString);

				String spanString = database.getItemExtraProperty(locId,
						"spansetting");
				String radiusString = database.getItemExtraProperty(locId,
						"radiussetting");

				// The center is sent only when both coordinates exist. One span value feeds three
				// extras; for example a spansetting of "0.05" gives latitudeRange 0.05,
				// longitudeRange 0.05 and span 0.05.
				if (latString != null && lonString != null) {
					intent.putExtra("centerLat", Double.parseDouble(latString));
					intent.putExtra("centerLon", Double.parseDouble(lonString));
				}
				if (spanString != null) {
					intent.putExtra("latitudeRange",
							Double.parseDouble(spanString));
					intent.putExtra("longitudeRange",
							Double.parseDouble(spanString));
					intent.putExtra("span", Double.parseDouble(spanString));
				}
				if (radiusString != null) {
					intent.putExtra("radius",
							Double.parseDouble(radiusString));
				}
				intent.putExtra("Id", id);
			} finally {
				database.unlock();
			}
		} else {
			// location not found
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}

		return intent;
	}

	@Override
	public void handleItemClickAndLoadActivity(Activity ctx, int mapId, int id) {
	}

	/**
	 * Delegates with loadMainActivity false; the overloads all end in the five-argument version,
	 * which sets the defaults loadMainActivity false and extras null when not given.
	 */
	@Override
	public void handleItemClickAndLoadActivity(Activity ctx, int mapId, Item item){
		handleItemClickAndLoadActivity(ctx, mapId, item, false);
	}
	
	@Override
	public void handleItemClickAndLoadActivity(Activity ctx, int mapId, Item item, boolean loadMainActivity){
		handleItemClickAndLoadActivity(ctx, mapId, item, loadMainActivity, null);
	}	
	
	@Override
	public void handleItemClickAndLoadActivity(Activity ctx, int mapId, Item item, Bundle extras){
		handleItemClickAndLoadActivity(ctx, mapId, item, false, extras);
	}

	/**
	 * Purchase is checked before login. When a purchase is required, the billing manager takes
	 * over completely and this method never pushes a task itself.
	 */
	@Override
	public void handleItemClickAndLoadActivity(final 	Activity ctx,
					                                     final 	int mapId,
										                 final	Item item,
										                 final	boolean loadMainActivity,
										                 final	Bundle extras) {
		Log.d(TAG, "onItemClick. id is " + item.getId());
		// Short-circuit evaluation means requirePurchase is called only when purchases are enabled
		// for the app domain.
		if(LibraryApplication.getAppDomainSettingBoolean("purchasesenabled", false) &&
		   this.billingManager.requirePurchase(item)){
			Log.d(TAG, "require purchase");
			this.billingManager.handlePurchaseRequired(ctx, mapId, item);
		} else {
			if (AuthManager.isLoginRequired(ctx)) {
				boolean loggedIn = Credentials.isLoggedIn(ctx);
				boolean authorized = AuthManager.isAuthorized(ctx, item.getId());
				
				// Neither logged in nor authorized: the login dialog is shown on the UI thread,
				// and the method returns at once. Navigation resumes only from the dismiss
				// listener, which captures the final parameters.
				if (!loggedIn && !authorized) {
					ctx.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LoginDialog dialog = new LoginDialog(ctx);
	
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
								@Override
								public void onDismiss(DialogInterface dialog) {
									LoginDialog loginDialog = (LoginDialog) dialog;
	
									// Authorization is checked again after the dialog closes. Once
									// authorized, the original navigation proceeds. If not, and
									// the user did not cancel, the no-access dialog is shown; a
									// cancel simply returns silently.
									boolean newAuthorized = AuthManager.isAuthorized(ctx, item.getId());
									if (newAuthorized) {
										PushActivityTask task = new PushActivityTask(ctx, mapId, item, loadMainActivity, extras);
										task.execute();
									} else if (!loginDialog.getLoginCanceled()) {
										AuthManager.showNoAccessDialog(ctx);
									}
								}
							});
	
							dialog.show();
						}
					});
					return;
				} else if (!authorized) {
					AuthManager.showNoAccessDialog(ctx);
					return;
				}
			}
			// Reached when no purchase is needed and either login is not required or the user is
			// authorized.
			PushActivityTask task = new PushActivityTask(ctx, mapId, item, loadMainActivity, extras);
			task.execute();
		}
	}
	

	// Builds the intent in the background
	// On postExecute start the "intent"
	public class PushActivityTask extends AsyncTask<Void, Void, Intent> {
		int mapId;
		Item item;
		Activity activity;
		Bundle extras;
		boolean loadMainActivity = false;
		
		/**
		 * Holds everything onPostExecute needs, because the intent itself is only built later in
		 * doInBackground.
		 */
		public PushActivityTask(Activity activity, int mapId, Item item, boolean loadMainActivity, Bundle extras) {
			this.activity = activity;
			this.mapId = mapId;
			this.item = item;
			this.extras = extras;
			this.loadMainActivity = loadMainActivity;
		}

		public PushActivityTask(Activity activity, int mapId, Item item) {
			this(activity, mapId, item, false, null);
		}

		@Override
		protected Intent doInBackground(Void... params) {
			// Runs on the worker thread, so loadActivityHelper's database reads stay off the UI
			// thread. It may also set updateRequired on the enclosing manager through
			// getIntentForItem.
			return loadActivityHelper(activity, mapId, item);
		}

		@Override
		protected void onPostExecute(Intent intent) {
			super.onPostExecute(intent);
			// The flag belongs to the enclosing manager, not the task. It is cleared here so that
			// the next navigation is not blocked, and the intent built for the unknown item is
			// thrown away.
			if (NavigationManagerImpl.this.updateRequired) {
				NavigationManagerImpl.showUpdateAlert(activity);
				NavigationManagerImpl.this.updateRequired = false;
				return;
			}

			if (intent != null) {
				// Keeps every extra but retargets the intent to MainActivity.
				if(loadMainActivity == true) {
					intent.setClass(activity, MainActivity.class);
				}
				
				// Passes the given extras on to the intent
				if (this.extras != null) {
					// Caller extras are merged over the item's own extras, so on a shared key the
					// caller wins; for example item "Name"="A" with extras "Name"="B" starts the
					// screen with "B".
					Bundle currExtras = intent.getExtras();
					
					if (currExtras != null) {
						currExtras.putAll(extras);
						intent.putExtras(currExtras);
					}
					else {
						intent.putExtras(extras);
					}
				}
				
				// A null intent, such as one for a Header or Footer item or a failed lookup,
				// starts nothing.
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Has two paths. A Location item with bypass on opens its map instead. Any other item opens
	 * its own screen, with internal Url items first resolved to the item they point to.
	 */
	@Override
	public Intent loadActivityHelper(Activity ctx, int mapId, Item item) {
		Intent intent = new Intent();

		// if screenWidth is currently set to 0, it was killed, this will
		// bring back all the settings
		resetScreenInfoIfNecessary(ctx);

		Boolean bypassPage = ctx.getResources().getBoolean(
				R.bool.bypass_location_page);

		// override default from res attributes
		if (item.getItemType().equalsIgnoreCase("Location")) {
			// Per-item override; the resource value serves as the default when the item has no
			// setting.
			bypassPage = SettingsManager.getBooleanSetting(Integer.valueOf(item
					.getId()), IEP_BYPASS_LOCATION_PAGE, bypassPage);
		}

		if (item.getItemType().equalsIgnoreCase("Location") && bypassPage) {
			// A mapId of zero means the caller gave no map, so the map is found as the location's
			// parent.
			if (mapId == 0) {
				// get parent map, we know the location, we need a map
				Item mapItem = ItemManager.getParentMapForChild(item.getId());
				if (mapItem != null) {
					mapId = mapItem.getId();
				} else {
					Log.d(TAG, "still don't know what map to use");
				}
			}
			// When no map can be found, the intent stays the empty Intent created above and is
			// returned as is.
			if (mapId != 0) {
				intent = getIntentForItem(mapId);
				if (intent != null) {
					Log.d(TAG, "show map:" + mapId);
					Log.d(TAG, "Setting flag clear top");
					// setFlags replaces any flags set earlier with CLEAR_TOP only, so an existing
					// copy of the map activity in the task is brought forward and the activities
					// above it are finished. LandmarkId and LandmarkName tell the map which
					// location was chosen.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("LandmarkId", item.getId());
					intent.putExtra("LandmarkName", item.getName());
				}
			}
		} else {
			if (item.getItemType().equalsIgnoreCase("Url")
					&& item.getContent().startsWith("internal")) {
				// If it's an internal URL, then we treat it as the referenced Item
				// instead.
				String rowId = item.getContent().replaceFirst("internal://", "");
				if (rowId.endsWith("/")) {
					rowId = rowId.substring(0, rowId.length() - 1);
				}
				int itemId = ItemManager.getItemIdForItemSubItem(Integer
						.parseInt(rowId));
				Log.d(TAG, "sub item id is " + itemId);
				intent = getIntentForItem(itemId);
			} else {
				Log.d(TAG, "getting intent for normal item");
				intent = getIntentForItem(item);

				// if we're going to a ScoringPage, we need ScoringExtras.
				if (ctx instanceof ScoringMenuActivity && intent != null
						&& intent.getComponent() != null) {
					if (intent.getComponent().equals(
							new ComponentName(ctx, PageActivity.class))) {
						intent.setClass(ctx, ScoringPageActivity.class);
					} else if (intent.getComponent().equals(
							new ComponentName(ctx, MenuActivity.class))) {
						intent.setClass(ctx, ScoringMenuActivity.class);
					}
					ScoreButtonManager.populateScoreExtras(intent, ctx.getIntent());
				}

			}
			if (intent != null) {
				Log.d(TAG, "show item:" + item.getId());
				// MapId is added only when known, so screens opened without a map receive no MapId
				// extra.
				if (mapId != 0) {
					intent.putExtra("MapId", mapId);
				}
			} else {
				Log.d(TAG, "intent is null");
			}
		}

		return intent;
	}

	private void repopulateADSIfNecessary() {
		// Reloads the app domain settings when they are null, because getIntentForItem and
		// showUpdateAlert read them.
		if (LibraryApplication.getAppDomainSettings() == null) {
			LibraryApplication.populateAppDomainSettings();
		}
	}

	private void resetScreenInfoIfNecessary(Activity activity) {
		if (LibraryApplication.getScreenWidth() <= 0) {
			LibraryApplication.setScreenInfo(activity);
		}
	}

	@Override
	public void showLoadingDialog(String text, Activity ctx) {
		// Indeterminate and cancelable by the user; the reference is kept in the static field so
		// hideLoadingDialog can close it.
		progressDialog = ProgressDialog.show(ctx, "Loading...", text, true,
				true);
	}

	@Override
	public void hideLoadingDialog() {
		// The null and showing checks let hideLoadingDialog be called when nothing was shown or
		// the dialog is already closed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public Intent getIntentForItemName(Activity ctx, String name) {
		Item item = new Item();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();

			// Quotes in the name are doubled so the text stays one SQL string literal. LIKE with
			// no wildcards compares the whole name, ignoring ASCII case.
			String query = "SELECT * FROM Item WHERE Name Like '"
					+ String.valueOf(name).replace("'", "''") + "'";

			Cursor cursor = database.rawQuery(query);

			// Each row overwrites the same Item, so with several matches the last row wins. With
			// none, the blank Item goes on to getIntentForItem.
			while (cursor.moveToNext()) {
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor
						.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor
						.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item
						.setImageUrl(cursor.getString(cursor
								.getColumnIndex("ImageUrl")));
				item.setItemType(cursor.getString(cursor
						.getColumnIndex("ItemType")));
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item
						.setContent(cursor.getString(cursor
								.getColumnIndex("Content")));
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		Log.d(TAG, "Have item named " + item.getName() + " geting intent");
		return getIntentForItem(item);
	}

	/**
	 * The initial empty map is replaced by the database result; the lock is released in finally
	 * even if the lookup throws.
	 */
	private Map<String, String> getItemExtraProperties(Intent intent, int id) {
		DatabaseService database = Factory.getMainDatabase();
		Map<String, String> iepMap = new HashMap<String, String>();

		try {
			database.lock();
			iepMap = database.getItemExtraProperties(id, intent);
		} finally {
			database.unlock();
		}
		return iepMap;
	}

	@Override
	public Intent getIntentForItem(int id) {
		// The id is an int, so it is concatenated without quoting.
		return getIntentForQuery("SELECT * FROM Item WHERE _id=" + id);
	}

	/**
	 * Shared by getIntentForItem(int) and getIntentForItemType. It fills one Item from the result
	 * rows in the same way as getIntentForItemName, with the last row winning, then dispatches
	 * through getIntentForItem(Item).
	 */
	private Intent getIntentForQuery(String query) {
		DatabaseService database = Factory.getMainDatabase();
		Item item = new Item();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
			while (cursor.moveToNext()) {
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor
						.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor
						.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item
						.setImageUrl(cursor.getString(cursor
								.getColumnIndex("ImageUrl")));
				item.setItemType(cursor.getString(cursor
						.getColumnIndex("ItemType")));
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item
						.setContent(cursor.getString(cursor
								.getColumnIndex("Content")));
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		Log.d(TAG, "Have item named " + item.getName() + " geting intent");
		return getIntentForItem(item);
	}

	public boolean isNps(int id) {
		// True as soon as any keyword equals "NPS Site" ignoring case; an empty keyword list gives
		// false.
		List<String> keywords = ItemManager.getKeywordsForItem(id);
		boolean isNps = false;
		for (String s : keywords) {
			if (s.equalsIgnoreCase("NPS Site")) {
				isNps = true;
				break;
			}
		}
		return isNps;
	}

	private String getScheduleGroupBy(Item scheduleItem) {
		// Null becomes "" so callers can compare with equalsIgnoreCase without a null check.
		String groupBy = scheduleItem.getItemExtraProperty("groupby");
		if (groupBy == null) {
			groupBy = "";
		}
		return groupBy;
	}

	private String getScheduleButtonType(Item scheduleItem) {
		// Same null-to-empty rule as getScheduleGroupBy, for the calendar button type.
		String buttonType = scheduleItem.getItemExtraProperty("calendarbuttontype");
		if (buttonType == null) {
			buttonType = "";
		}
		return buttonType;
	}

	@Override
	public Intent getScheduleForCategory(Item scheduleItem, int scheduleId,
			boolean isOneDay, Calendar date, int categoryId) {
		Intent intent = new Intent();
		intent.putExtra("Id", scheduleId);
		intent.putExtra("Name", "Schedule");
		intent.putExtra("Item", scheduleItem);

		if (date != null) {
			intent.putExtra("Date", date);
		}

		intent.putExtra("isOneDay", isOneDay);

		// Resource switch that, together with the item's groupby property, decides whether a
		// category must be picked first.
		boolean categorized = LibraryApplication.context.getResources()
				.getBoolean(R.bool.categorized_schedule);

		Log.d(TAG, "category id is " + categoryId);

		// Because && binds tighter than ||, this reads: (not grouped by keywords and not
		// categorized) or a category was given. For example, categorized true with categoryId -1
		// opens CategoriesActivity, while categoryId 5 sets CategoryId 5 and goes on to the day or
		// list choice.
		if (!getScheduleGroupBy(scheduleItem).equalsIgnoreCase("keywords")
				&& !categorized || categoryId != -1) {
			intent.putExtra("CategoryId", categoryId);
		} else {
			intent.setClass(LibraryApplication.context, CategoriesActivity.class);
			return intent;
		}

		// A one-day view wins over the button type.
		if (isOneDay) {
			intent.setClass(LibraryApplication.context, DayEventActivity.class);
			return intent;
		}

		// "allevents" lists every event; any other or missing button type opens
		// MyScheduleActivity.
		if (this.getScheduleButtonType(scheduleItem).equalsIgnoreCase("allevents")) {
			intent.setClass(LibraryApplication.context, ScheduleActivity.class);
			return intent;
		} else {
			intent.setClass(LibraryApplication.context, MyScheduleActivity.class);
			return intent;
		}
	}

	@Override
	public Intent getSubScheduleIntentForItem(Item item, int scheduleId,
			boolean isOneDay, Calendar date) {
		// A categoryId of -1 means no category was chosen, so the category screen may be shown
		// first.
		return getScheduleForCategory(item, scheduleId, isOneDay, date, -1);
	}

	@Override
	public int getIdForSchedule() {
		int id = 0;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			// LIKE with no wildcards matches the type ignoring ASCII case. Only the first row is
			// read, and the id stays 0 when no Schedule item exists.
			String query = "Select _id from Item WHERE ItemType LIKE 'Schedule'";

			Cursor cursor = database.rawQuery(query);
			if (cursor.moveToNext()) {
				id = cursor.getInt(0);
			}
		} finally {
			database.unlock();
		}

		return id;
	}

	@Override
	public int getIdForSN() {
		int id = 0;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			// Same pattern as getIdForSchedule, for the first Profile item; 0 means none.
			String query = "Select _id from Item WHERE ItemType LIKE 'Profile'";

			Cursor cursor = database.rawQuery(query);
			if (cursor.moveToNext()) {
				id = cursor.getInt(0);
			}
		} finally {
			database.unlock();
		}

		return id;
	}

	private double getDoubleForValue(Map<String, String> iepMap,
			String propertyName, double defaultValue) {
		double val = defaultValue;
		// The property name is lower-cased for the lookup, so "neLat" reads key "nelat". Blank or
		// non-numeric text keeps the default; for example "abc" logs an error and returns 0.
		String valString = iepMap.get(propertyName.toLowerCase());
		if (valString != null && valString.trim().length() > 0) {
			try {
				val = Double.parseDouble(valString);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Not a number:" + valString);
			}
		}
		return val;
	}
	
	/**
	 * Public and overridable; it sets the GPS map class in place and returns the same intent for
	 * chaining.
	 */
	public Intent setGpsMapClass(Intent intent) {
		intent.setClass(LibraryApplication.context, GoogleMapActivity.class);

		return intent;
	}

	private Intent setupAdvancedGpsMapIntent(Intent intent,
			Map<String, String> ieps) {
		Log.d(TAG, "show advanced gps");
		// Class precedence: the tiled_gps_map resource first, then an AdvancedParking parking
		// type, and otherwise the GPS map class. The bound extras are added whichever class is
		// chosen.
		if (LibraryApplication.context.getResources().getBoolean(
				R.bool.tiled_gps_map)) {
			intent.setClass(LibraryApplication.context,
					AbstractTileMapActivity.class);
		} else if (new IepChecker(ieps).getParkingMapType().equalsIgnoreCase(
				"AdvancedParking")) {
			intent.setClass(LibraryApplication.context,
					AdvancedParkingMapActivity.class);
			Log.d(TAG, "show advanced parking");
		}
		else {
			intent = setGpsMapClass(intent);
		}
		// Missing corners become 0, so the four bound extras are always present, in lower-case
		// keys.
		double neLat = getDoubleForValue(ieps, "neLat", 0);
		double neLon = getDoubleForValue(ieps, "neLon", 0);
		double swLat = getDoubleForValue(ieps, "swLat", 0);
		double swLon = getDoubleForValue(ieps, "swLon", 0);

		intent.putExtra("nelat", neLat);
		intent.putExtra("nelon", neLon);
		intent.putExtra("swlat", swLat);
		intent.putExtra("swlon", swLon);
		return intent;
	}

	@Override
	public Intent getIntentForItem(Item item) {
		Log.d(TAG, "STANDARD GetIntent");
		Intent intent = null;
		// A null item yields null rather than an empty intent.
		if (item == null) {
			return intent;
		}
		String itemType = item.getItemType();
		intent = new Intent();
		// If the item doesn't have its iep map yet, we go fetch it.
		Map<String, String> ieps;

		// Make sure we have our AppDomainSettings!
		repopulateADSIfNecessary();

		// A missing or empty property map is loaded from the database and stored on the item, so
		// later calls with the same item reuse it.
		if (item.getItemExtraProps() == null
				|| item.getItemExtraProps().size() == 0) {
			ieps = getItemExtraProperties(intent, item.getId());
			item.setItemExtraProps(ieps);
		} else {
			ieps = item.getItemExtraProps();
		}
		// Every property is copied as a string extra first. The typed extras put afterwards (Name,
		// Content, ItemType, Id and the type-specific ones) replace any property with the same
		// key.
		for (String key : ieps.keySet()) {
			intent.putExtra(key, ieps.get(key));
		}
		intent.putExtra("Item", item);

		IepChecker checker = new IepChecker(ieps);

		intent.putExtra("Name", item.getName());
		intent.putExtra("Content", item.getContent());
		intent.putExtra("ItemType", itemType);
		intent.putExtra("Id", item.getId());

		// Set a constant info key which can be passed around
		String info = checker.getInfoContent();
		// Info is set only when the content is non-blank, so screens can test for the extra's
		// presence.
		if (info != null && info.trim().length() > 0) {
			intent.putExtra("Info", info);
		}

		Log.d(TAG, "item is " + item.getName() + " item type is " + itemType);
		// A null type returns null after the extras were built, so callers get no intent for such
		// rows.
		if (itemType == null) {
			return null;
		} else if (ieps.get("customcontentid") != null) {
			intent = setupCustomContentPointer(intent, ieps.get("customcontentid"));
		} else if (itemType.equalsIgnoreCase("Map")) {

			boolean locationAware = checker.getBooleanForValue(
					"locationaware", false);
			intent.putExtra("hidesponsor", true);
			intent.putExtra("isLocationAware", locationAware);

			String mapType = checker.getMapType();
			// The locations-list option wins over every map type and shows the map's locations in
			// a plain menu.
			if (checker.showLocationsForMap()) {
				intent.setClass(LibraryApplication.context, MenuActivity.class);
			} else if (mapType.equalsIgnoreCase("Gps")
					|| mapType.equalsIgnoreCase("Cartesian")) {
				boolean useLookupTable = checker.getBooleanForValue(
						"uselookuptable", false);
				boolean showMySpot = checker.getBooleanForValue(
						"showcarspot", false);
				intent.putExtra("useLookupTable", useLookupTable);
				intent.putExtra("showMySpot", showMySpot);

				// check for cartesian map.
				if (mapType.equalsIgnoreCase("Cartesian")) {
					intent.putExtra("CartesianMap", true);
					intent.setClass(LibraryApplication.context,
							AmpMapActivity.class);
				}

				if (checker.getParkingMapType().equalsIgnoreCase(
						"OnSiteParkingMap")) {
					intent.setClass(LibraryApplication.context,
							GpsParkingMapActivity.class);
				} else {
					intent.putExtra("GPSMap", true);
					intent.setClass(LibraryApplication.context,
							AmpMapActivity.class);

				}
			} else if (mapType.equalsIgnoreCase("AugmentedReality")) {
				intent.setClass(LibraryApplication.context,
						ArMapActivity.class);
			} else if (mapType.equalsIgnoreCase("advancedgps")) {
				intent = setupAdvancedGpsMapIntent(intent, ieps);
			} else if (mapType.equalsIgnoreCase("Tiled")) {
				// A Gps tiled map also needs its bounds; for a non-Gps tiled map no bound extras
				// are added.
				if (checker.getTiledMapType().equalsIgnoreCase("Gps")) {
					intent.setClass(LibraryApplication.context,
							AbstractTileMapActivity.class);

					double swlat = getDoubleForValue(ieps, "swlat", 0);
					double swlon = getDoubleForValue(ieps, "swlon", 0);
					double nelat = getDoubleForValue(ieps, "nelat", 0);
					double nelon = getDoubleForValue(ieps, "nelon", 0);

					intent.putExtra("swlat", swlat);
					intent.putExtra("swlon", swlon);
					intent.putExtra("nelat", nelat);
					intent.putExtra("nelon", nelon);

				} else {
					intent.setClass(LibraryApplication.context,
							TileMapActivity.class);
				}
			} else {
				// Any map type not handled above becomes an express parking map or a static map.
				if (checker.getParkingMapType().equalsIgnoreCase(
						"RodeoExpressParkingMap")) {
					intent.setClass(LibraryApplication.context,
							ExpressParkingMapActivity.class);
				} else {
					// A 'new' standard map type.
					intent.setClass(LibraryApplication.context,
							StaticMapActivity.class);
				}
			}
		} else if (itemType.equalsIgnoreCase("NearestLocationFinder")) {
			String viewType = checker.getValue("locationdisplayviewtype");
			// The map view is used only when the property is present and is not "list". For
			// example "map" opens the map, while a missing property or "list" opens
			// NearestLocationActivity.
			if (viewType != null
					&& (viewType == null || !viewType
							.equalsIgnoreCase("list"))) {

				intent.putExtra("Id", item.getId());
				intent.putExtra("hidesponsor", true);

				String keywordFilter = ieps.get(IEP_KEYWORD_FILTER);

				// Set Category
				if (keywordFilter != null) {
					intent.putExtra(IEP_KEYWORD_FILTER, keywordFilter);
				}

				// The rest are display options for what kind of NLF map this
				// is.
				intent.putExtra("isLocationAware", true);
				// The class comes from an overridable hook, placed between the extras so that this
				// block sets every display option together.
				this.setNearestLocationFinderClass(intent);
				intent.putExtra("showNearMe", true);
				intent.putExtra("nearMeRadius", LibraryApplication.context
						.getResources().getInteger(R.integer.near_me_radius));
				intent.putExtra("expandSideTab", false);

			} else {

				intent.setClass(LibraryApplication.context, NearestLocationActivity.class);
			}
		} else if (itemType.equalsIgnoreCase("Tour")) {
			// A custom tour is checked before the social tour type; any other tour uses
			// TourActivity.
			if (checker.isCustomTour()) {
				intent.setClass(LibraryApplication.context, CustomTourActivity.class);
			} else if (checker.getTourType().equalsIgnoreCase("social")) {
				intent.setClass(LibraryApplication.context, SocialTourIntroActivity.class);
			} else {
				intent.setClass(LibraryApplication.context, TourActivity.class);
			}
		} else if (itemType.equalsIgnoreCase("Menu")
				|| itemType.equalsIgnoreCase("RssFeed")) {
			// The first matching check wins. An RssFeed item that matches none of the earlier menu
			// kinds always reaches LocalRssMenuActivity.
			String menuType = checker.getMenuType();
			if (checker.isRotatingImageMenu()) {
				intent.setClass(LibraryApplication.context,
						RotatingImageMenuActivity.class);
			} else if (checker.isImageMap()) {
				intent.setClass(LibraryApplication.context, PageActivity.class);
			} else if (checker.isPhotoShare()) {
				intent.setClass(LibraryApplication.context, PhotoShareActivity.class);
			} else if (checker.isImageMenu()) {
				intent.setClass(LibraryApplication.context, ImageMenuActivity.class);
			} else if (checker.isFavoritableMenu()) {
				intent.setClass(LibraryApplication.context, FavoritableMenuActivity.class);
			} else if (checker.isPoiMenu()) {
				intent.setClass(LibraryApplication.context, PoiGroup.class);
			} else if (checker.isTour()) {
				Log.d(TAG, "is tour");
				intent.setClass(LibraryApplication.context, TourMenuActivity.class);
			} else if (checker.isLocalRss()
					|| itemType.equalsIgnoreCase("RssFeed")) {
				intent.setClass(LibraryApplication.context, LocalRssMenuActivity.class);
				intent.putExtra("Content", item.getContent());
			} else if (menuType != null
					&& menuType.equalsIgnoreCase("grid")) {
				intent.setClass(LibraryApplication.context, GridMenuActivity.class);
			} else if (menuType != null
					&& menuType.equalsIgnoreCase("gallery")) {
				intent.setClass(LibraryApplication.context, GalleryActivity.class);
			} else {
				Log.d(TAG, "is regular menu");
				intent.setClass(LibraryApplication.context, MenuActivity.class);
			}
		} else if (itemType.equalsIgnoreCase("ScoreCard")) {
			intent.setClass(LibraryApplication.context, ScoringMenuActivity.class);
		} else if (itemType.equalsIgnoreCase("KeywordGroup")) {
			intent.setClass(LibraryApplication.context, KeywordGroupActivity.class);
		} else if (itemType.equalsIgnoreCase("Postcard")) {
			intent.setClass(LibraryApplication.context, PostcardActivity.class);
		} else if (itemType.equalsIgnoreCase("MySchedule")) {
			intent.setClass(LibraryApplication.context, MyScheduleActivity.class);
		} else if (itemType.equalsIgnoreCase("Schedule")
				|| itemType.equalsIgnoreCase("ScheduleView")) {
			if (itemType.equalsIgnoreCase("ScheduleView")) {
				// ScheduleView items show another schedule, so the source id is passed under both
				// keys that schedule screens read.
				int scheduleSource = checker.getScheduleSourceId();
				intent.putExtra("schedulesource", scheduleSource);
				intent.putExtra("ScheduleId", scheduleSource);
			}
			String scheduleType = checker.getScheduleType();
			if (scheduleType.equalsIgnoreCase("daily")) {
				intent.setClass(LibraryApplication.context, DayEventActivity.class);
				// A daily schedule opens on the current date.
				intent.putExtra("Date", Calendar.getInstance());
			} else if (scheduleType.equalsIgnoreCase("calendar")) {
				String calendarType = checker.getCalendarType();
				if (calendarType.equalsIgnoreCase("shifted")) {
					intent.setClass(LibraryApplication.context,
							ShiftedCalendarActivity.class);
				} else {
					intent.setClass(LibraryApplication.context, CalendarActivity.class);
				}
			} else if (scheduleType.equalsIgnoreCase("multipledays")) {
				intent.setClass(LibraryApplication.context,
						MultipleDaysActivity.class);
			} else if (scheduleType.equalsIgnoreCase("locations")) {
				intent.setClass(LibraryApplication.context,
						EventLocationActivity.class);
			} else {
				intent.setClass(LibraryApplication.context, ScheduleActivity.class);
			}
		} else if (itemType.equalsIgnoreCase("Location")) {
			intent.setClass(LibraryApplication.context, PageActivity.class);
		} else if (itemType.equalsIgnoreCase("Page")
				|| itemType.equalsIgnoreCase("form")) {
			intent.setClass(LibraryApplication.context, PageActivity.class);
		} else if (itemType.equalsIgnoreCase("Event")) {
			// EventId is added only when the item object is an Event; a plain Item of type Event
			// opens EventActivity without it.
			if (item instanceof Event) {
				intent.putExtra("EventId", ((Event) item).getEventId());
			}
			intent.setClass(LibraryApplication.context, EventActivity.class);
		} else if (itemType.equalsIgnoreCase("Twitter")) {
			if (checker.isTwitterType()) {
				intent.setClass(LibraryApplication.context, TwitterHashTagActivity.class);
			} else {
				intent.setClass(LibraryApplication.context, TwitterActivity.class);
			}
		} else if (itemType.equalsIgnoreCase("Url")
				|| itemType.equalsIgnoreCase("media")) {
			// Content is checked by substring in order: ".pls" opens the audio player, then ".mp3"
			// opens VideoViewActivity with VideoUrl, before the media and url rules.
			if (item.getContent().contains(".pls")) {
				intent.setClass(LibraryApplication.context, AudioPlayerActivity.class);
			} else if (item.getContent().contains(".mp3")) {
				intent.putExtra("VideoUrl", item.getContent());
				intent.setClass(LibraryApplication.context, VideoViewActivity.class);
			} else if (itemType.equalsIgnoreCase("media")) {
				// The media type comes from settings with "" as default. Image media opens the
				// image viewer. Any other media opens UrlActivity with the mediaurl property as
				// Content, which replaces the item's own content.
				String mediaType = SettingsManager.getStringSetting(Integer
						.valueOf(item.getId()), "mediatype", "");
				if (mediaType.equalsIgnoreCase("image")) {
					intent.setClass(LibraryApplication.context, ImageViewActivity.class);
				} else {
					// remote media is opened by its url
					String content = ieps.get("mediaurl");
					intent.putExtra("Content", content);
					intent.setClass(LibraryApplication.context, UrlActivity.class);
				}
			} else {
				// An external url returns a bare ACTION_VIEW intent at once, without the item
				// extras, so another app handles the content URI.
				if (checker.getBooleanForValue("externalurl", false)) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(item.getContent()));
					return intent;
				} else {
					intent.setClass(LibraryApplication.context, UrlActivity.class);
				}
			}
		} else if (itemType.equalsIgnoreCase("Header") || itemType.equalsIgnoreCase("Footer")
				|| itemType.equalsIgnoreCase("NoItems")) {
			// headers, footers and empty placeholders open nothing
			intent = null;
		} else if (itemType.equalsIgnoreCase("Profile")) {
			// The is_pbn resource selects the profile screen; only the PbnProfileActivity path
			// adds SINGLE_TOP.
			if (LibraryApplication.context.getResources().getBoolean(
					R.bool.is_pbn)) {
				intent.setClass(LibraryApplication.context, ProfilePostModActivity.class);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClass(LibraryApplication.context, PbnProfileActivity.class);
			}

		} else if (itemType.equalsIgnoreCase("FriendFinder")) {
			intent.setClass(LibraryApplication.context, FriendFinderActivity.class);
		} else if (itemType.equalsIgnoreCase("Survey")) {
			intent.setClass(LibraryApplication.context, SurveyActivity.class);
		} else if (itemType.equalsIgnoreCase("Weather")) {
			intent.setClass(LibraryApplication.context, WeatherActivity.class);
		} else if (itemType.equalsIgnoreCase("PointOfInterest")) {
			intent.setClass(LibraryApplication.context, StandardPoiActivity.class);
		} else if (itemType.equalsIgnoreCase("LoginScreen")) {
			intent.setClass(LibraryApplication.context, LoginActivity.class);
		} else if (itemType.equalsIgnoreCase("MemberCard")) {
			intent.setClass(LibraryApplication.context, MemberCardActivity.class);
			// Defaults to "" so the extra is always present for MemberCardActivity.
			String memberCardYearText = ieps.get(IEP_MEMBER_CARD_YEAR_TEXT);
			if (memberCardYearText == null) {
				memberCardYearText = "";
			}
			intent.putExtra(IEP_MEMBER_CARD_YEAR_TEXT, memberCardYearText);
		} else if (itemType.equalsIgnoreCase("search")) {
			intent.setClass(LibraryApplication.context, SearchActivity.class);
		} else if (itemType.equalsIgnoreCase("qrcodescanner")) {
			intent.setClass(LibraryApplication.context, QrCaptureActivity.class);
		} else if (itemType.equalsIgnoreCase("settings")) {
			intent.setClass(LibraryApplication.context, SettingsActivity.class);
		} else if (itemType.equalsIgnoreCase("applaunch")) {
			// Launches the installed app named by the property. When the package has no launch
			// intent, it opens the store details page for that package in a viewer instead. Either
			// intent is returned at once without the item extras.
			String packageName = ieps.get("playstorepackagename");
			Log.d(TAG, "packageName:" + packageName);
			PackageManager pm = LibraryApplication.context.getPackageManager();
			intent = pm.getLaunchIntentForPackage(packageName);
			if (intent == null) {
				String data = "http://play.google.com/store/apps/details?id="
						+ packageName;
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
			}
			return intent;
		} else if (itemType.equalsIgnoreCase("CustomContentPointer")) {
			// Uses the same hook as the customcontentid rule above; in this class the intent comes
			// back unchanged.
			intent = setupCustomContentPointer(intent, ieps.get("customcontentid"));
		} else {
			Log.d(TAG, "setupCustom");

			// Subclass hook for types this class does not know; it returns false here.
			if (setupCustomIntentForItem(intent, item)) {
				Log.d(TAG, "have Custom");
				return intent;
			}

			// Default to we have no idea about this item:
			// flag that an update is required and fall back to
			// an unknown page.
			updateRequired = true;
			// The fallback page is returned marked unknown. When called through PushActivityTask,
			// the updateRequired flag makes onPostExecute show the update dialog instead. When
			// called directly, the flag stays set until a task clears it.
			intent = new Intent();
			intent.setClass(LibraryApplication.context, PageActivity.class);
			intent.putExtra("unknown", true);
			intent.putExtra("ItemType", "None");
			Log
					.d(TAG, "Hmm, itemType is \"" + itemType
							+ ".\"  What am I supposed to do with that?");
			return intent;
		}

		Log.d(TAG, "return intent!");
		return intent;
	}

	/**
	 * Overridable hook for the nearest location finder map class; by default it matches
	 * setGpsMapClass.
	 */
	protected void setNearestLocationFinderClass(Intent intent) {
		intent.setClass(LibraryApplication.context, GoogleMapActivity.class);
	}

	@Override
	public Intent getIntentForItemType(String itemType) {
		// The type is lower-cased and matched with '=', so only rows whose ItemType equals that
		// lower-case text are found; quotes are doubled to keep the literal intact.
		String query = "Select * FROM Item WHERE ItemType='"
				+ itemType.toLowerCase().replace("'", "''") + "'";

		Log.d(TAG, "query is " + query);

		return getIntentForQuery(query);
	}

	public static void showUpdateAlert(final Activity ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		// App domain settings override the resource strings only when they are non-blank; the same
		// rule applies to the message below.
		String title = LibraryApplication
				.getAppDomainSetting("UnknownItemAlertTitle");
		if (title == null || title.trim().length() == 0) {
			title = LibraryApplication.context.getResources().getString(
					R.string.unknown_item_title);
		}
		String message = LibraryApplication
				.getAppDomainSetting("UnknownItemAlertText");
		if (message == null || message.trim().length() == 0) {
			message = LibraryApplication.context.getResources().getString(
					R.string.unknown_item_message);
		}
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.update_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.d(TAG, "package is:"
								+ LibraryApplication.context.getPackageName());
						// Opens the store entry for this app's own package name through a market
						// URI.
						ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ LibraryApplication.context
												.getPackageName())));
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * override this with new package builds
	 * 
	 * @param intent
	 * @param item
	 * @return false
	 */
	public boolean setupCustomIntentForItem(Intent intent, Item item) {
		// Returning true makes getIntentForItem return the intent as the subclass filled it;
		// returning false leads to the unknown-item fallback.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zenvevia.amp.lib.NavigationManager#getFragment(android.content.Intent)
	 */
	@Override
	public Fragment getFragment(Intent intent) {
		// get fragment name by replacing Activity with Fragment
		String className = intent.getComponent().getClassName().replace(
				"Activity", "Fragment");

		// The intent must have a component. Every "Activity" in the fully qualified class name is
		// replaced, for example ...web.PageActivity becomes ...web.PageFragment, and a fragment
		// class of that name must exist for instantiate to succeed.
		Fragment fragment = Fragment.instantiate(LibraryApplication.context,
				className, NavigationManagerImpl.intentToFragmentArguments(intent));
		return fragment;
	}

	/**
	 * Converts an intent into a {@link Bundle} suitable for use as fragment
	 * arguments.
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		// A null intent yields an empty bundle. Otherwise the data URI goes under "_uri", the
		// action under "_action", and all extras are copied in through a clone of the extras
		// bundle.
		Bundle arguments = new Bundle();
		if (intent == null) {
			return arguments;
		}

		final Uri data = intent.getData();
		if (data != null) {
			arguments.putParcelable("_uri", data);
		}

		final String action = intent.getAction();
		if (action != null) {
			arguments.putString("_action", action);
		}

		final Bundle extras = intent.getExtras();
		if (extras != null) {
			arguments.putAll((Bundle) extras.clone());
		}

		return arguments;
	}

	@Override
	public String getMapType(Item item) {
		DatabaseService database = Factory.getMainDatabase();
		int id = item.getId();
		String mapType = null;

		try {
			database.lock();
			// Reads the "MapType" property directly from the database with "" as default, under
			// the same lock and finally-unlock pattern.
			mapType = database.getItemExtraProperty(id, "MapType", "");
		} finally {
			database.unlock();
		}
		return mapType;
	}
	
	public Intent setupCustomContentPointer(Intent intent, String customContentId) {
		// Hook for custom content pointers; here the intent is returned as given, with no class
		// set.
		return intent;
	}
	
	/* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.NavigationManager#getCachedMapsIntent()
	 */
	@Override
	public Intent getCachedMapsIntent () {
		// Always throws, so callers must not request cached maps from this class.
		throw new RuntimeException("Default Cached Maps button not supported in non-PBN Projects");
	}
}
