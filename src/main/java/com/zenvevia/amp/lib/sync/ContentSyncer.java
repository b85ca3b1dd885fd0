package com.zenvevia.amp.lib.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Methods for syncing data with the webserver, built on AbstractContentSyncer.
 */
public class ContentSyncer extends AbstractContentSyncer {

	private final static String TAG = "ContentSyncer";
	
	/**
	 * Class constructor that sets up fields necessary for download.
	 * 
	 * @throws SQLException
	 */
	public ContentSyncer() throws SQLException
	{
		// A resource value of 0 leaves the syncer's default page size unchanged.
		final int numItems = LibraryApplication.context.getResources().getInteger(R.integer.num_items_per_page);
		if (numItems != 0)
		{
			this.setNumItems(numItems);
		}
	}

	@Override
	public void setupDatabase(){
		DatabaseService database = Factory.getMainDatabase();
		setDatabase(database);
	}
	
	/**
	 * Removes events that are more than 1 + the number of days we keep in history from
	 * the database.
	 */
	@Override
	public void handleOldEvents(int daysToKeepHistory) {
		DatabaseService database = getDatabase();
		try {
			database.lock();
			
			// if the value is -1, replace it with 730
			if(daysToKeepHistory == -1){
				daysToKeepHistory = 730;
			}
			Calendar calendar = new GregorianCalendar();
			// Cutoff is one day more than the history kept, counted back from now.
			calendar.add(Calendar.DAY_OF_YEAR, (daysToKeepHistory + 1) * -1);
			
			// Remove events from db that are no longer being kept
			database.delete(
					// table name
					"Event",
					// where clause
					"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) < ?",
					// where clause args
					Long.toString(calendar.getTimeInMillis()));
		} 
		catch(NoClassDefFoundError e){
			Log.d(TAG, "Class not defined", e);
		}
		finally {
			database.unlock();
		}
	}
	
	/**
	 * Queries the local database for the max revision number of a given table.
	 * 
	 * @param serviceRevisionName
	 *            the name of the column that revisions are tracked in
	 * @param tableName
	 *            the name of the table to query
	 * @param type
	 *            The type of data to query
	 * @return the max revision number, or 0 if none was found
	 */
	@Override
	public int getMaxRevNumber(String serviceRevisionName, String tableName, int type)
	{
		// Missing names give revision 0, so the whole table is downloaded again.
		if(serviceRevisionName == null || tableName == null)
		{
			return 0;
		}
		int maxRev = 0;
		DatabaseService database = getDatabase();
		
		try 
		{
			database.lock();
			String subQuery = "SELECT MAX(" + tableName + "." + serviceRevisionName + ") FROM " + tableName;
			
			String itemJoin = " INNER JOIN Item ON Item._id=" + tableName + 
					("ItemSubitem".equalsIgnoreCase(tableName) ? ".ChildId" : ".ItemID");
			
			String eventRestriction = " WHERE Item.ItemType" +
					(type == SERVICE_TYPE_EVENT ? "" : "!") + "='event'";
			
			StringBuilder queryBuilder = new StringBuilder(subQuery);
			
			if(type != SERVICE_TYPE_NORMAL)
			{
				// Item needs no join to itself before the filter is added.
				if(!"Item".equalsIgnoreCase(tableName))
				{
					queryBuilder.append(itemJoin);
				}
				queryBuilder.append(eventRestriction);
			}
						
			Cursor result = database.rawQuery(queryBuilder.toString());
			
			while (result.moveToNext()) {
				maxRev = result.getInt(0);
			}
			
			result.close();
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		finally
		{
			database.unlock();
		}
		return maxRev;
	}

	/**
	 * When content has been successfully updated, this method can be called in
	 * order to update the database with the most recent version that was
	 * downloaded.
	 * 
	 * @param tableName
	 *            the name of the table that needs updating
	 * @param revisionNumber
	 *            the revision number to store in the database
	 */
	@Override
	public void updateMaxRevisionNumber(String tableName, int revisionNumber) {
		ContentValues contentValues = new ContentValues();
		// Stored lowercase so lookups against server table names match.
		contentValues.put("[TableName]", tableName.toLowerCase());
		contentValues.put("[MaxRevision]", revisionNumber);
		DatabaseService database = getDatabase();
		
		try
		{
			database.lock();
			database.insertOrUpdate("MaxRevisionNumbers", contentValues, "TableName");
		}
		catch(SQLiteException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			database.unlock();
		}
	}
	
	@Override
	public void syncUserData(String hostAddress){
		
	}
}
