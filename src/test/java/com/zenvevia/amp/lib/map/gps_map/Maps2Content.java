package com.zenvevia.amp.lib.map.gps_map;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import org.robolectric.RuntimeEnvironment;

/** Content for the Google map tests (items, properties, locations) and fixes fed to the device. */
final class Maps2Content {
	private Maps2Content() {
	}

	static void item(int id, String name, String type, int parentId) {
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			insertItem(db, id, name, type, parentId);
		} finally {
			db.unlock();
		}
	}

	private static void insertItem(DatabaseService db, int id, String name, String type, int parentId) {
		ContentValues item = new ContentValues();
		item.put("_id", id);
		item.put("Name", name);
		item.put("ItemType", type);
		item.put("Content", "<p>" + name + "</p>");
		db.insert("Item", item);
		if (parentId != 0) {
			ContentValues sub = new ContentValues();
			sub.put("ParentId", parentId);
			sub.put("ChildId", id);
			sub.put("Path", "/" + parentId + "/" + id + "/");
			db.insert("ItemSubItem", sub);
		}
	}

	static void iep(int itemId, String name, String value) {
		ContentValues iep = new ContentValues();
		iep.put("ItemId", itemId);
		iep.put("PropertyName", name);
		iep.put("Value", value);
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			db.insert("ItemExtraProperties", iep);
		} finally {
			db.unlock();
		}
	}

	static void location(int id, String name, int parentId, double latitude, double longitude, String imageUrl) {
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			insertItem(db, id, name, "Page", parentId);
			insertLocation(db, id, name, latitude, longitude, imageUrl);
		} finally {
			db.unlock();
		}
	}

	private static void insertLocation(DatabaseService db, int id, String name, double latitude, double longitude,
			String imageUrl) {
		ContentValues loc = new ContentValues();
		loc.put("ItemId", id);
		loc.put("Name", name);
		loc.put("Latitude", latitude);
		loc.put("Longitude", longitude);
		if (imageUrl != null) {
			ContentValues image = new ContentValues();
			image.put("ImageUrl", imageUrl);
			db.update("Item", image, "_id=?", new String[] { Integer.toString(id) });
		}
		db.insert("Location", loc);
		if (imageUrl != null) {
			// the near-me query reaches the location's item (and its pin image) through ItemLocation
			ContentValues link = new ContentValues();
			link.put("ItemId", id);
			link.put("LocationId", id);
			db.insert("ItemLocation", link);
		}
	}

	static void gpsOn() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Makes the device's GPS report this position (last known fix and a live update). */
	static Location fix(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		return fix;
	}

	/** Runs the main looper and lets background tasks finish until the condition holds. */
	static boolean waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Lets posted work and background tasks run for a while. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	interface Condition {
		boolean holds();
	}
}
