/*
 * Loads the items flagged for the walking tour from the main database and returns each one with
 * its map position attached. getTourLocations runs one SQL union and turns each cursor row into an
 * Item. It wraps the joined location columns in an AmpLocation keyed by the item id. The database
 * lock is taken before the query and released in a finally block, so a failure while reading rows
 * still unlocks it.
 */
package com.zenvevia.amp.lib.map;

import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

public class WalkingTourManager {
	
	
	private static String TAG = "WalkingTourManager";
	
	public static List<Item> getTourLocations(int mapId)
	{
		// TODO: This should have a mapId. needs more complex queries.
		String query = "SELECT Item.*, Location.Name AS LocationName, Location.Latitude as Latitude, Location.Longitude as Longitude FROM ItemExtraProperties " + 
			"JOIN Item on ItemExtraProperties.ItemId = Item._id " +
			"JOIN ItemLocation on Item._id = ItemLocation.ItemId " +
			"JOIN Location on ItemLocation.LocationId = Location.ItemId " + 
			"WHERE PropertyName = 'tourenabled' AND Value LIKE 'true' and (ItemType LIKE 'Page' OR ItemType LIKE 'Event') "+
			"UNION "+
			"SELECT Item.*, Location.Name AS LocationName, Location.Latitude as Latitude, Location.Longitude as Longitude FROM ItemExtraProperties " + 
			"JOIN Item on ItemExtraProperties.ItemId = Item._id " +
			"JOIN Location on Item._id = Location.ItemId " +
			"WHERE PropertyName = 'tourenabled' AND Value LIKE 'true' and ItemType LIKE 'Location' ";
		
		// Stays empty when no row matches, so callers get an empty list rather than null.
		List<Item> items = new ArrayList<Item>();
		
		DatabaseService database = Factory.getMainDatabase();

		 try 
	        {
	                database.lock();
	                Cursor cursor = database.rawQuery(query);
	            while (cursor.moveToNext()) {
	            	int id = cursor.getInt(cursor.getColumnIndex("_id"));
					Item item = new Item();
					item.setId(id);
					String itemType = cursor.getString(cursor.getColumnIndex("ItemType"));
					item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
					item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
					item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
					item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));				
					item.setItemType(itemType);
					item.setName(cursor.getString(cursor.getColumnIndex("Name")));
					item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
					Log.d(TAG,"have item named:"+item.getName());
					
					String locationName = cursor.getString(cursor.getColumnIndex("LocationName"));
					float latitude = cursor.getFloat(cursor.getColumnIndex("Latitude"));
					float longitude = cursor.getFloat(cursor.getColumnIndex("Longitude"));
					
					// Name, latitude and longitude come from the aliased Location columns, and the
					// item's own id is reused as the location's id.
					AmpLocation loc = new AmpLocation(locationName, latitude, longitude, id);
					item.setLocation(loc);
					
					items.add(item);
					
	            }
	            
	            cursor.close();
	        }
	        finally
	        {
	                database.unlock();
	        } 
		
		
		return items;
	}

}
