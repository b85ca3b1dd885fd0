/*
 * Reads trails from the main database, pairs each with a visibility flag kept in the user
 * database, and parses each trail's stored KML text into a NavigationDataSet with a SAX parser.
 * The listing methods first load all visibility rows into a map. They then query items of type
 * geographicannotation tagged with a park id, and add a "True" visibility row for any trail not
 * yet in the map. Every database access sits between lock and unlock on the DatabaseService, with
 * unlock in a finally block. Parse failures are logged and returned as null, not thrown.
 */
package com.zenvevia.amp.lib.map.gps_map.trail;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TrailManager
{
	private static final String TAG = "TrailManager";
	
	/**
	 * Because of LIMIT 1 the cursor holds at most one row, so moveToNext alone tells whether a
	 * match exists. The park id is bound as text, so parkId 12 is compared to Value as "12".
	 */
	public static boolean hasTrails(int parkId)
	{
		boolean found = false;
		String query = "SELECT Item.* FROM ItemExtraProperties JOIN Item ON ItemExtraProperties.ItemId = Item._id " +
			       	   "WHERE PropertyName = 'parkid' AND ItemType = 'geographicannotation' AND Value = ? LIMIT 1"; 
		
		Log.d(TAG, "query is " + query);
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
	    	Cursor cursor = database.rawQuery(query, Integer.toString(parkId));
		
	    	Log.d(TAG, "getTrailsForPark has " + cursor.getCount() + " results");			
			if (cursor.moveToNext())
			{
				found = true;
			}
			cursor.close();
		} finally
		{
			database.unlock();
		}
		return found;
	}
	
	/**
	 * Nothing filters on park here, but the inner join still needs the item to have at least one
	 * ItemExtraProperties row to be counted.
	 */
	public static boolean hasTrails()
	{
		boolean found = false;
		String query = "SELECT Item.* FROM ItemExtraProperties JOIN Item ON ItemExtraProperties.ItemId = Item._id " +
			       	   "WHERE ItemType = 'geographicannotation' LIMIT 1"; 
		
		Log.d(TAG, "query is " + query);
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
	    	Cursor cursor = database.rawQuery(query);
		
	    	Log.d(TAG, "getTrailsForPark has " + cursor.getCount() + " results");			
			if (cursor.moveToNext())
			{
				found = true;
			}
			cursor.close();
		} finally
		{
			database.unlock();
		}
		return found;
	}

	public static List<Trail> getTrailsForPark(int parkId)
	{
		// Taken before the main query runs, so rows inserted inside the loop below do not appear
		// in this map.
		Map<Integer, TrailHolder> visibleTrails = getTrailVisibility();
		List<Trail> trails = new ArrayList<Trail>();
		
		String query = "SELECT Item.* FROM ItemExtraProperties JOIN Item ON ItemExtraProperties.ItemId = Item._id " +
		       		   "WHERE PropertyName = 'parkid' AND ItemType = 'geographicannotation' AND Value = ?"; 

		Log.d(TAG, "query is " + query);
		DatabaseService database = Factory.getMainDatabase();
		DatabaseService userDatabase = Factory.getUserDatabase();
		try
		{
			// Both databases stay locked for the whole loop, because the loop reads the main
			// database and may insert into the user database.
			database.lock();
			userDatabase.lock();

			Cursor cursor =  database.rawQuery(query, Integer.toString(parkId));

			Log.d(TAG, "getTrailsForPark has " + cursor.getCount() + " results");
	    	while (cursor.moveToNext())
			{
				String kmlData = cursor.getString(cursor.getColumnIndex("Content"));
				// This is null when the KML cannot be parsed, and the Trail is still built and
				// returned with it.
				NavigationDataSet dataSet = getNavigationDataSet(kmlData);
				String name = cursor.getString(cursor.getColumnIndex("Name"));
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				Trail trail = new Trail(id, name, dataSet);
				// A trail with no visibility row yet gets one marked "True" and starts visible.
				// Later reads parse that text case-insensitively, so it still counts as true.
				if (!visibleTrails.containsKey(id))
				{
					ContentValues cv = new ContentValues();
					cv.put("ItemId", Integer.valueOf(id));
					cv.put("Visible", "True");
					userDatabase.insert("TrailVisibility",  cv);
					trail.setVisible(true);
				}
				else
				{
					TrailHolder old = visibleTrails.get(id);
					trail.setVisible(old.visible);
				}
				String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
				String imageFileName = cursor.getString(cursor.getColumnIndex("ImageFileName"));
				trail.setImageUrl(imageUrl);
				trail.setImageFileName(imageFileName);
				trails.add(trail);
			}
	    	cursor.close();
		}finally
		{
			database.unlock();
			userDatabase.unlock();
		}
		return trails;
	}
		
	/**
	 * The null where clause updates every TrailVisibility row. Trails that have never been listed
	 * have no row, so they are left out until a listing method creates one.
	 */
	public static void setAllTrailVisibility(boolean visible)
	{
		DatabaseService database = Factory.getUserDatabase();
		
		try
		{
			database.lock();
			ContentValues cv = new ContentValues();
	    	// Boolean.toString writes lowercase "true" or "false", while the listing methods
	    	// insert "True". Boolean.parseBoolean ignores case, so both forms read the same.
	    	cv.put("Visible", Boolean.toString(visible));
			database.update("TrailVisibility", cv, null);
		} finally
		{
			database.unlock();
		}
	}
	
	public static void setTrailVisibility(int trailId, boolean visible)
	{
    	Log.d(TAG, "setting trail: " + trailId + " visibility:" + visible);
    	DatabaseService database = Factory.getUserDatabase();
    	try{    	
    		database.lock();

			ContentValues cv = new ContentValues();
	    	cv.put("Visible", Boolean.toString(visible));
    	
	    	// If the trail has no row yet, no rows are updated and none is inserted, so the next
	    	// listing will seed it as visible.
	    	int rowsUpdated = database.update("TrailVisibility", cv, "ItemId=?", Integer.toString(trailId));
	    	Log.d(TAG, "updated " + rowsUpdated + " rows");
    	} finally
    	{
    		database.unlock();
    	}
	}
	
	/**
	 * Same query and seeding as getTrailsForPark, but only trails whose flag is true are returned.
	 * Trails seeded during this call start visible, so they are included.
	 */
	public static List<Trail> getVisibleTrails(int parkId)
	{
		Map<Integer, TrailHolder> visibleTrails = getTrailVisibility();
		List<Trail> trails = new ArrayList<Trail>();
		
		String query = "SELECT Item.* FROM ItemExtraProperties JOIN Item ON ItemExtraProperties.ItemId = Item._id " +
		       		   "WHERE PropertyName = 'parkid' AND ItemType = 'geographicannotation' AND Value = ?"; 

		DatabaseService database = Factory.getMainDatabase();
		DatabaseService userDatabase = Factory.getUserDatabase();
		try
		{
			database.lock();
			userDatabase.lock();
	    
			Cursor cursor =  database.rawQuery(query, Integer.toString(parkId));
	    	
	    	while (cursor.moveToNext())
			{
				String kmlData = cursor.getString(cursor.getColumnIndex("Content"));
				NavigationDataSet dataSet = getNavigationDataSet(kmlData);
				String name = cursor.getString(cursor.getColumnIndex("Name"));
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				Trail trail = new Trail(id, name, dataSet);
				if (!visibleTrails.containsKey(id))
				{
					ContentValues cv = new ContentValues();
					cv.put("ItemId", Integer.valueOf(id));
					cv.put("Visible", "True");
					userDatabase.insert("TrailVisibility",  cv);
					trail.setVisible(true);
				}
				else
				{
					TrailHolder old = visibleTrails.get(id);
					trail.setVisible(old.visible);
				}
				String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
				String imageFileName = cursor.getString(cursor.getColumnIndex("ImageFileName"));
				trail.setImageUrl(imageUrl);
				trail.setImageFileName(imageFileName);
				if (trail.isVisible()) 
				{
					trails.add(trail);
				}
		}
	    	cursor.close();
		}finally
		{
			database.unlock();
			userDatabase.unlock();
		}
		return trails;
	}
	
	/**
	 * Builds a map from ItemId to its flag, read from column positions 0 and 1 in the order the
	 * SELECT names them. If an ItemId appears twice, the later row wins. A null or unrecognised
	 * Visible value parses as false.
	 */
	public static Map<Integer, TrailHolder> getTrailVisibility()
	{
		Map<Integer, TrailHolder> oldTrails = new HashMap<Integer, TrailHolder>();
		String visQuery = "Select ItemId, Visible from TrailVisibility";
		
		DatabaseService userDatabase = Factory.getUserDatabase();
		try
		{
			userDatabase.lock();
			Cursor vis = userDatabase.rawQuery(visQuery);
			while (vis.moveToNext())
			{
				TrailHolder holder = new TrailHolder();
				holder.itemId = vis.getInt(0);
				holder.visible = Boolean.parseBoolean(vis.getString(1));
				oldTrails.put(holder.itemId, holder);
			}
			vis.close();
		} finally
		{
			userDatabase.unlock();
		}
		return oldTrails;
	}
	
	/**
	 * Plain holder whose fields are package-private and set directly by getTrailVisibility.
	 */
	public static class TrailHolder
	{
		int itemId;
		boolean visible;
	}
	
	/**
	 * A null kmlData makes the StringReader constructor throw, and a null result from
	 * getParsedData makes the toString call throw. Both are caught below, so callers receive null
	 * in either case.
	 */
	public static NavigationDataSet getNavigationDataSet(String kmlData)
	{
		NavigationSaxHandler navSax2Handler = null;
		InputSource in = null;
		SAXParser sp = null;
		SAXParserFactory spf = null;
		XMLReader xr = null;
		NavigationDataSet navigationDataSet = null;
		Log.d(TAG, "string -->> " + kmlData);
		Log.d(TAG, "----------");
		Log.d(TAG, "----------");

		try
		{
			// INITIALIZE SAX
			spf = SAXParserFactory.newInstance();
			sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			// Must come before parse so the reader does not resolve external entities declared in
			// the stored text.
			disableExternalEntities(xr);

			// INITIALIZE HANDLER
			navSax2Handler = new NavigationSaxHandler();

			// The handler collects the parse state, so a new one is made on each call and read
			// back only after parse returns.
			xr.setContentHandler(navSax2Handler);

			in = new InputSource();
			in.setCharacterStream(new StringReader(kmlData));
			xr.parse(in);
			
			// GET THE TOTAL PARSED XML
			navigationDataSet = navSax2Handler.getParsedData();
			Log.d(TAG, "navigationDataSet: " + navigationDataSet.toString());
			Log.d(TAG, "xxxxxxxxxxxxxxxxxxxxxxxxxxx");
			Log.d(TAG, "xxxxxxxxxxxxxxxxxxxxxxxxxxx");
		}
		catch (Exception ex)
		{
			Log.e(TAG, "error with kml xml", ex);
			navigationDataSet = null;
		}
		return navigationDataSet;
	}
	
	public static Map<String, NavigationStyle> getNavigationStyle(String styleData)		
	{
		NavigationStyleSaxHandler navStyleSax2Handler = null;
		InputSource in = null;
		SAXParser sp = null;
		SAXParserFactory spf = null;
		XMLReader xr = null;
		Map<String, NavigationStyle> navigationStyleList = null;

		// SAX needs a single root element, so the style fragment, which may hold several sibling
		// elements, is wrapped in a kml root before parsing.
		styleData = "<kml>" + styleData + "</kml>";
		
		Log.d(TAG, "string -->> " + styleData);
		Log.d(TAG, "----------");
		Log.d(TAG, "----------");

		try
		{
			// INITIALIZE SAX
			spf = SAXParserFactory.newInstance();
			sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			disableExternalEntities(xr);

			// INITIALIZE HANDLER
			navStyleSax2Handler = new NavigationStyleSaxHandler();

			xr.setContentHandler(navStyleSax2Handler);

			in = new InputSource();
			in.setCharacterStream(new StringReader(styleData));
			xr.parse(in);
			
			// GET THE TOTAL PARSED XML
			navigationStyleList = navStyleSax2Handler.getParsedData();
			Log.d(TAG, "navigationStyleList: " + navigationStyleList.toString());
			Log.d(TAG, "xxxxxxxxxxxxxxxxxxxxxxxxxxx");
			Log.d(TAG, "xxxxxxxxxxxxxxxxxxxxxxxxxxx");
		}
		catch (Exception ex)
		{
			Log.e(TAG, "error with kml xml", ex);
			navigationStyleList = null;
		}
		return navigationStyleList;
	}
	
	/**
	 * Turns off the SAX features for external general entities and external parameter entities. A
	 * parser that rejects either call throws, and that exception is swallowed below.
	 */
	private static void disableExternalEntities(XMLReader xr)
	{
		try
		{
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception ex)
		{
			// parser does not support these features; keep its defaults
		}
	}
}
