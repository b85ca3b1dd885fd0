package com.zenvevia.amp.lib.ff;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

public class FriendFinderManager {

	public static final String ADS_STATIC_FRIEND_IDS = "staticfriendids";
	private static final String TAG = "FriendFinderManager";

	@Inject
	private HostProvider hostProvider;

	/**
	 * Gets a friend matching the specified pin value
	 *
	 * @param pin
	 * @return the matching Friend, or null
	 */
	public Friend getFriend(int pin) {
		// Callers that hold the database lock may call this too; lock() is expected to allow the
		// same thread back in, as followFriend locks before calling saveFriend.
		DatabaseService database = Factory.getMainDatabase();
		Friend friend = null;
		try {
			database.lock();

			// read the rows with the given pin into a cursor
			final String sqlString = "SELECT * FROM Friends WHERE pin=" + pin;
			final Cursor cursor = database.rawQuery(sqlString);
			// iterate through each matching row
			while (cursor.moveToNext()) {
				final String name = cursor.getString(cursor.getColumnIndex("Name"));

				friend = new Friend(name);
				friend.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
				friend.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
				friend.setPin(cursor.getInt(cursor.getColumnIndex("Pin")));
				// Booleans are stored as text, so only the string "true" (any case) reads as true;
				// any other value or null yields false.
				friend.setSessionTimedOut(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("SessionTimedOut"))));
				friend.setLogTime(cursor.getString(cursor.getColumnIndex("LogTime")));
				friend.setImageUrl(cursor.getString(cursor.getColumnIndex("IconUrl")));
			}
			cursor.close();
		} finally {
			database.unlock();
		}

		// Null when no row has this pin.
		return friend;
	}

	/**
	 * Gets all friends saved in the database from the server
	 *
	 * @return List<Friend>
	 */
	public List<Friend> getFriends() {
		List<Friend> friends = new ArrayList<Friend>();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();

			// read the entire data table into a cursor
			final String sqlString = "SELECT * FROM Friends";
			final Cursor cursor = database.rawQuery(sqlString);
			// iterate through each row in the table
			while (cursor.moveToNext()) {
				final String name = cursor.getString(cursor.getColumnIndex("Name"));

				Friend friend = new Friend(name);
				friend.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
				friend.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
				friend.setPin(cursor.getInt(cursor.getColumnIndex("Pin")));
				friend.setSessionTimedOut(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("SessionTimedOut"))));
				friend.setLogTime(cursor.getString(cursor.getColumnIndex("LogTime")));
				friend.setImageUrl(cursor.getString(cursor.getColumnIndex("IconUrl")));

				friends.add(friend);
			}
			cursor.close();
		} finally {
			database.unlock();
		}

		return friends;
	}

	/**
	 * Returns every stored pin, static friends included, in table order; an empty table gives an
	 * empty list.
	 */
	public List<Integer> getFriendIds(){
		List<Integer> ids = new ArrayList<Integer>();
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			final String sqlString = "SELECT Pin FROM Friends";
			final Cursor cursor = database.rawQuery(sqlString);
			while(cursor.moveToNext()){
				ids.add(cursor.getInt(0));
			}

			cursor.close();
		}finally{
			database.unlock();
		}


		return ids;
	}

	/**
	 * Returns a list of Friend objects that are in the Friends table, excluding static friends
	 *
	 * @return the non-static friends
	 */
	public List<Friend> getNonstaticFriends(Context ctx) {
		List<Friend> friends = new ArrayList<Friend>();
		DatabaseService database = Factory.getMainDatabase();
		// Read before taking the lock, since it only reads app settings and never touches the
		// database.
		ArrayList<Integer> staticFriendIds = getStaticFriendIds(ctx);
		try {
			database.lock();

			// read the entire data table into a cursor
			final String sqlString = "SELECT * FROM Friends";
			final Cursor cursor = database.rawQuery(sqlString);
			// iterate through each row in the table
			while (cursor.moveToNext()) {
				Integer pin = cursor.getInt(cursor.getColumnIndex("Pin"));
				// contains() compares Integer values, so a pin is skipped only when it equals one
				// of the static ids.
				if (!staticFriendIds.contains(pin)) {

					final String name = cursor.getString(cursor.getColumnIndex("Name"));
					Friend friend = new Friend(name);
					friend.setPin(pin);
					friend.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
					friend.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
					friend.setSessionTimedOut(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("SessionTimedOut"))));
					friend.setLogTime(cursor.getString(cursor.getColumnIndex("LogTime")));
					// IconUrl is read only when the column exists, so rows from a table without it
					// still load, leaving the image URL unset.
					if(cursor.getColumnIndex("IconUrl") != -1){
						friend.setImageUrl(cursor.getString(cursor.getColumnIndex("IconUrl")));
					}

					friends.add(friend);
				}

			}
			cursor.close();
		} finally {
			database.unlock();
		}

		return friends;
	}

	/**
	 * Persists the friend in database
	 *
	 * @param friend
	 */
	public void saveFriend(Friend friend) {
		// Pin is the key used both to look for an existing row and to pick the row to update.
		final int pin = friend.getPin();

		DatabaseService database = Factory.getMainDatabase();

		boolean friendExists = false;
		// This check runs without taking the lock; callers are expected to hold it so the check
		// and the write below stay together.
		Cursor cursor = database.rawQuery("SELECT Pin FROM Friends WHERE Pin=" + pin);
		while (cursor.moveToNext()) {
			friendExists = true;
		}
		cursor.close();

		final ContentValues values = new ContentValues();
		values.put("Pin", pin);
		values.put("Name", friend.getName());
		values.put("Latitude", friend.getLatitude());
		values.put("Longitude", friend.getLongitude());
		values.put("SessionTimedOut", friend.getSessionTimedOut());
		// LogTime is stored as epoch milliseconds here, while the readers above take it back as a
		// string.
		values.put("LogTime", friend.getLogDate().getTime());
		String iconUrl = friend.getImageUrl();
		// A null or blank URL leaves IconUrl out of the values, so an update keeps the icon
		// already stored.
		if(iconUrl != null && iconUrl.trim().length() > 0){
			values.put("IconUrl", iconUrl);
		}

		if (friendExists) {
			database.update("Friends", values, "Pin=?", Integer.toString(pin));
		} else {
			database.insert("Friends", values);
		}
	}

	/**
	 * Fetches the friend's current status from the server and, if the friend has a name,
	 * saves it in the database
	 *
	 * @param pin
	 * @return Friend if the pin is valid, or null
	 */
	public Friend followFriend(Context ctx, int pin) {
		FriendStatusTo friendStatus = handleFriendStatusUpdate(pin);

		Friend f = null;
		if (friendStatus != null) {
			// A status with no name counts as unknown and nothing is saved; null is then returned
			// just as when the request failed.
			boolean update = friendStatus.getName() != null;
			if (update) {
				AnalyticsManager.followFriend();
				f = new Friend(friendStatus, pin);
				final DatabaseService database = Factory.getMainDatabase();
				try {
					database.lock();
					saveFriend(f);
				} finally {
					database.unlock();
				}
			}
		}
		return f;
	}

	/**
	 * Parses the comma-separated static pin setting, e.g. " 12, x,0,7" gives [12, 7]: entries that
	 * fail to parse and pins of zero or less are dropped. A missing setting gives an empty list.
	 */
	public ArrayList<Integer> getStaticFriendIds(Context ctx) {
		String staticFriends = LibraryApplication.getAppDomainSetting(ADS_STATIC_FRIEND_IDS);
		ArrayList<Integer> friendIds = new ArrayList<Integer>();

		if (staticFriends != null) {
			String[] pins = staticFriends.split(",");
			Log.i(TAG, "Found " + pins.length + " static friends.");
			for (String s : pins) {
				try {
					int pin = Integer.parseInt(s.trim());
					if (pin > 0) {
						friendIds.add(pin);
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return friendIds;
	}


	public void followStaticFriends(Context ctx) {
		ArrayList<Integer> staticFriendIds = getStaticFriendIds(ctx);
		// Pins already in the table are skipped so a static friend is fetched only once.
		List<Integer> allFriendPins = getFriendIds();

		if (staticFriendIds != null) {
			for (final Integer pin : staticFriendIds) {
				if (!allFriendPins.contains(pin)) {
					Friend f = followFriend(ctx, pin);
					if (f != null) {
						// followFriend has already saved the friend; it is saved again so the icon
						// URL fetched here is stored too.
						FriendInfoTO info = handleFriendInfo(pin, ctx);
						if (info != null) {
							f.setImageUrl(info.getIconUrl());
						}
						final DatabaseService database = Factory.getMainDatabase();
						try {
							database.lock();

							saveFriend(f);
						} finally {
							database.unlock();
						}
						Log.i(TAG, "Following static friend with PIN " + pin + ": " + f.getName());
					} else {
						Log.i(TAG, "Static friend with PIN " + pin + " not found on remote service!");
					}
				} else {
					Log.i(TAG, "Static friend not added. Already following PIN " + pin);
				}
			}
		}
	}


	/**
	 * Retrieves friend's info, such as the icon URL, from the server
	 *
	 * @param pin
	 * @param ctx
	 * @return the friend's info, or null on connection timeout or a reply that is not JSON
	 */
	public FriendInfoTO handleFriendInfo(int pin, Context ctx) {
		// The app domain id must be numeric, or parseInt throws NumberFormatException.
		final int appDomain = Integer.parseInt(AppDomain.getAppDomainID());
		String serviceUrl = hostProvider.getFFServiceUrl() + "app/" + appDomain + "/session/";
		final String url = serviceUrl + pin + "/info";
		final HttpAmpService service = new HttpAmpService(url);
		JsonReader reader;
		try {
			reader = service.getReader();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return null;
		}

		final GsonBuilder builder = new GsonBuilder();
		// set the client to use FieldNamingPolicy.UPPER_CAMEL_CASE
		builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
		final Gson parser = builder.create();
		// UPPER_CAMEL_CASE maps a Java field such as iconUrl to the JSON key IconUrl.
		try {
			return parser.fromJson(reader, FriendInfoTO.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null on timeout, on any non-200 status, on a reply that is not JSON, or when no
	 * reader was obtained; a RuntimeException from getReader is logged and then handled by the
	 * status check.
	 */
	public FriendStatusTo handleFriendStatusUpdate(int pin) {
		FriendStatusTo result = null;

		final int appDomain = Integer.parseInt(AppDomain.getAppDomainID());
		String serviceUrl = hostProvider.getFFServiceUrl() + "app/" + appDomain + "/session/";
		final String url = serviceUrl + pin + "/currentlocation";
		final HttpAmpService service = new HttpAmpService(url);
		JsonReader reader = null;
		try {
			reader = service.getReader();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return result;

		} catch (RuntimeException e) {
			Log.d(TAG, "RuntimeException", e);
		}
		if (service.getStatusCode() != 200) {
			Log.d(TAG, "bad status:" + service.getStatusCode());
		} else {
			final GsonBuilder builder = new GsonBuilder();
			//set the client to use FieldNamingPolicy.UPPER_CAMEL_CASE
			builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
			final Gson parser = builder.create();
			if (reader != null) {
				try {
					result = parser.fromJson(reader, FriendStatusTo.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Gets the location for each friend from the server and updates the friend's info in the database
	 */
	public void updateFriends() {
		final DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();

			// read the pins of the entire data table into a cursor
			final Cursor cursor = database.query("Friends", new String[]{"Pin"}, null, null, null, null, null);
			while (cursor.moveToNext()) {

				Integer pin = cursor.getInt(cursor.getColumnIndex("Pin"));

				// Runs a network request for each row while the database lock is held, so other
				// database users wait until every request finishes.
				final FriendStatusTo status = handleFriendStatusUpdate(pin);


				if (status != null) {
					saveFriend(new Friend(status, pin));
				} else {
					// A friend whose status can't be fetched, for any reason including a timeout,
					// is removed from the table.
					database.delete("Friends", "Pin=" + pin.toString());
				}
			}
			cursor.close();
		} finally {
			database.unlock();
		}
	}

	/**
	 * Deletes all friends from the friends table that are not static friends
	 */
	public void deleteAllNonStaticFriends(Context ctx) {

		DatabaseService database = Factory.getMainDatabase();
		ArrayList<Integer> staticFriendIds = getStaticFriendIds(ctx);
		try {
			database.lock();
			// With no static ids the clause "1" matches every row, so the whole table is cleared.
			if (staticFriendIds.size() == 0) {
				Log.d(TAG, "static friends size is 0");
				int deletedRows = database.delete("Friends", "1");
				Log.d(TAG, "removed " + deletedRows + " real friends from Friends table");
			} else {
				//We are using NOT IN so that we are able to delete all real friends
				//delete from Friends table where pin NOT IN (staticIds list)
				StringBuilder sb = new StringBuilder();
				sb.append("Pin NOT IN (");
				for (int pin : staticFriendIds) {
					sb.append(pin).append(",");
				}
				// Replaces the trailing comma with the closing bracket, e.g. [12, 7] gives "Pin
				// NOT IN (12,7)".
				sb.setCharAt(sb.length() - 1, ")".toCharArray()[0]);
				Log.d(TAG, "delete all friends sql where clause: " + sb.toString());

				int deletedRows = database.delete("Friends", sb.toString());
				Log.d(TAG, "removed " + deletedRows + " records from Friends table");
			}


		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.unlock();
		}
	}

	/**
	 * Always returns an Item; when no FriendFinder row exists its fields stay at their defaults.
	 */
	public Item getItemForFriendFinder() {
		final Item item = new Item();

		final DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();

			// Only the first matching row is used.
			final String sqlString = "SELECT * FROM Item WHERE ItemType Like \"FriendFinder\"";
			final Cursor cursor = database.rawQuery(sqlString);
			// use the first matching row
			if (cursor.moveToNext()) {
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
				item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
			}
			cursor.close();
		} finally {
			database.unlock();
		}

		return item;
	}


}
