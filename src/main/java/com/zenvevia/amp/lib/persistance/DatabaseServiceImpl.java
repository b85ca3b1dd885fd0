/*
 * Wraps one SQLite database behind a service interface whose reads and writes must run while the
 * calling thread holds a single lock. Construction builds a helper that, when no usable file
 * exists or a version change must wipe it, copies a prebuilt database assembled from asset pieces;
 * SQLiteOpenHelper then applies numbered raw SQL scripts for each version step unless wiping is
 * enabled. init then opens the database writable once so any upgrade runs immediately, and
 * releases a latch that waitForDatabaseReady blocks on. Callers use lock(), then query, insert,
 * update, delete or transaction methods (which verify the lock with ensureLocked), then unlock();
 * the handle itself is never closed here.
 */
package com.zenvevia.amp.lib.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class DatabaseServiceImpl implements DatabaseService {
	public static final String TAG="DatabaseManager";

	/**
	 * Directory holding the database files, with a trailing slash, so a file name can be appended
	 * directly.
	 */
	private String dbPath;
	
    private String dbName;
    private int versionNumber;
    /**
     * When true, any stored version different from versionNumber causes a fresh copy from assets
     * and onUpgrade runs no scripts.
     */
    private boolean wipeOldVersions;
    
    
	public static AtomicInteger lastDomainStarted = new AtomicInteger(0);
	private Context mCtx;
	private MySQLiteOpenHelper myHelper;
	/**
	 * Not reentrant in practice: lock() refuses a second acquire by the same thread, so one
	 * unlock() always fully releases it.
	 */
	private ReentrantLock myLock = new ReentrantLock();//the purpose of this lock is to lock access over DB handle objects 
	//(create, modify, destroy DB handles and transactions)
	private CountDownLatch myDatabaseReady = new CountDownLatch(1);
	/**
	 * When true, unlock() skips closeDatabase until finishHoldOpen clears it.
	 */
	private boolean myHoldDbOpen = false;
		
	public DatabaseServiceImpl(Context ctx, String pDbName, int pVersionNumber, boolean pWipeOldVersions) throws IOException{
		mCtx=ctx;
		dbName=pDbName;
		versionNumber=pVersionNumber;
		wipeOldVersions=pWipeOldVersions;
		// Runs the helper construction and the upgrade-triggering open before the object is
		// returned.
		init();
	}
	
    @Override
    public void waitForDatabaseReady() {
    	try {
			// Returns at once after init, since init always counts the latch down in its finally
			// block.
			myDatabaseReady.await();
		} catch (InterruptedException e) {
			Log.e(TAG, "waiting for database was interrupted. expect errors.", e);
		}
    }

    private void init() throws IOException {
		// Example: if the platform path is /data/.../databases/app.db, dbPath becomes
		// /data/.../databases/ and the helper later writes dbPath + dbName.
		dbPath = mCtx.getDatabasePath(dbName).getParent() + "/";
		myHelper = new MySQLiteOpenHelper(mCtx,dbPath,dbName,null, versionNumber);
		
    	//open a writable DB (followed by a close). This is in place to trigger 
    	//the calling of MyHelper.onUpgrade right here, during the init of this object.
		//note that the open/close may fail if the db files are invalid or don't exist.
    	try{
    		// Opening writable makes SQLiteOpenHelper compare versions and call onCreate or
    		// onUpgrade now instead of on the first real query.
    		myHelper.getWritableDatabase().close();
    	}catch(Exception e){
    		//Log the exception and move on. This is not 
    		//necessarily a fatal error.
        	Log.e(TAG, "exception while trying to open the database on init. expect more errors.", e);
        }
		finally {
    		//mark the db as ready 
    		//even if the open failed...
    		myDatabaseReady.countDown();
		}
    }
    
    @Override
	public final void lock() {
    	// A second lock by the owner would add a hold count, and the single unlock() in the
    	// matching caller would leave the lock still held.
    	if (myLock.isHeldByCurrentThread()) {
    		throw new RuntimeException("lock already taken by this thread. unlock could result in unlocking too early.");
    	}
		myLock.lock();
		Log.d(TAG, "taking database lock. thread=" + Thread.currentThread().getName());
	}
	
    @Override
	public final void unlock() {
		// Throws if the caller does not own the lock, so an unbalanced unlock fails loudly rather
		// than inside ReentrantLock.
		ensureLocked();
		if (!myHoldDbOpen) {
			closeDatabase();
		}
		Log.d(TAG, "releasing the database lock. thread=" + Thread.currentThread().getName());
		myLock.unlock();
	}
	
    @Override
	public final void holdOpen() {
		myHoldDbOpen = true;
	}
	
    @Override
	public final void finishHoldOpen() {
		if (!myHoldDbOpen) {
			// Guards against closing a handle that another caller expects to stay open.
			throw new RuntimeException("finishHoldOpen was called when the db was not being held open. this should never happen.");
		}
		myHoldDbOpen = false;
		closeDatabase();
	}
	
	/**
	 * Empty on purpose: the helper keeps one writable handle for the whole process, and
	 * holdOpen/finishHoldOpen only decide whether this no-op runs.
	 */
	private final void closeDatabase() {
		//the database is intentionally kept open
	}

    private final void ensureLocked() {
		if(!myLock.isHeldByCurrentThread()){
			throw new RuntimeException("Database lock is not held by this thread. Must try with lock() first.");
		}
	}
	
    private final SQLiteDatabase getDatabase() {
    	// The helper caches its handle, so repeated calls return the same open database rather
    	// than reopening it.
    	return myHelper.getWritableDatabase();
    }
    
	/** {@inheritDoc} */
	@Override
	public final String getItemExtraProperty(int itemID, String propName, String defaultPropValue) {
		// Falls back only when no row matched; a stored empty string is returned as is.
		String val = getItemExtraProperty(itemID, propName);
		if(val==null) val = defaultPropValue;
		return val;
	}
	
	/** {@inheritDoc} */
	@Override
	public final String getItemExtraProperty(int itemID, String propName){
        // Lowercased so it matches the lowercase keys produced by getItemExtraProperties; LIKE in
        // SQLite is also case-insensitive for ASCII letters.
        propName = propName.toLowerCase();
		String retVal = null;
        // Goes through query(), so the caller must hold the lock; if several rows match, the loop
        // keeps the last one.
        Cursor cur = query("ItemExtraProperties", new String[]{"ItemId","PropertyName","Value"},"PropertyName LIKE ?" + " AND ItemId=" + itemID, new String[]{propName}, null, null, null);
		while (cur.moveToNext()) {       
			retVal = cur.getString(cur.getColumnIndex("Value"));
		}
		
		cur.close();
		return retVal;
	}
		
	/** {@inheritDoc} */
	@Override
	public Map<String, String> getItemExtraProperties(int itemID){
		return getItemExtraProperties(itemID,null);
	}
	
	/** {@inheritDoc} */
	@Override
	public Map<String, String> getItemExtraProperties(int itemID, Object intent){
		Map<String,String> iepMap = new HashMap<String,String>();
		// Uses the varargs query overload, which also requires the lock.
		Cursor cur = query("ItemExtraProperties", new String[]{"PropertyName","Value"},"ItemId=?", Integer.toString(itemID));
		while (cur.moveToNext()) {       
			String propertyName=cur.getString(0).toLowerCase();
			String value=cur.getString(1);
			iepMap.put(propertyName, value);
			// The untyped parameter must be an Intent when non-null; each property is copied into
			// it as a string extra under its lowercase name.
			if(intent!=null)
				((Intent) intent).putExtra(propertyName, value);
		}                     
		cur.close();
		return iepMap;
	}
	
	/** {@inheritDoc} */
	@Override
	public final String getAppDomainSetting(String settingName){
		// Defaults to an empty string, not null, when no setting matches.
		String settingValue = "";
        Cursor cur = query("AppDomainSettings", new String[]{"Name","Value"},"Name LIKE ?", new String[]{String.valueOf(settingName)}, null, null, null);
		while (cur.moveToNext()) {       
			settingValue = cur.getString(cur.getColumnIndex("Value"));
		}
		
		cur.close();
		return settingValue;
	}
	
	/** {@inheritDoc} */
	@Override
	public final Map<String,String> getAppDomainSettings(){
		Map<String,String> settingMap = new HashMap<String,String>();
		Cursor cur = query("AppDomainSettings", new String[]{"Name","Value"});
		while (cur.moveToNext()) {       
			// Keys are lowercased, so settings differing only in case collapse into one entry and
			// the last row read wins.
			settingMap.put(cur.getString(0).toLowerCase(), cur.getString(1));
		}
		
		cur.close();
		return settingMap;
	}
	
	@Override
	public ResultSet rawQueryWithResultSet(String query) {
		return null;
	}
	
	/** {@inheritDoc} */
	@Override
	public final Cursor rawQuery(String query) {
		ensureLocked();
		// Cast to String[] so the varargs overload receives a null argument array instead of an
		// empty one.
		return rawQuery(query, (String[])null);
	}
	
	/** {@inheritDoc} */
	@Override
	public final Cursor rawQuery(String query, String... params) {
		ensureLocked();
		return getDatabase().rawQuery(query,params);
	}
	
	/** {@inheritDoc} */
	@Override
	public void attachUserDatabase(){
		// The user database is attached under the same name as its file, so its tables can be
		// referenced as name.table in SQL on this connection.
		String attachString = "attach database ? as " + Factory.getUserDbName();
		String path = dbPath+ Factory.getUserDbName();
		try{
			// The file path is passed as a bound argument; a failure is only logged at debug level
			// and the caller is not told.
			getDatabase().execSQL(attachString, new String[]{path});
		}
		catch(SQLException e){
			Log.d("DatabaseManager","Exception attaching user database");
		}
	}
	
	@Override
	public void dettachUserDatabase() {
		try{
			// Unlike attach, this does not catch non-SQL runtime errors and reports failures only
			// through a stack trace.
			getDatabase().execSQL("detach database "+Factory.getUserDbName());
		}
		catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/** {@inheritDoc} */
    @Override
	public int delete(String table, String whereClause, String... whereArgs){
		ensureLocked();
		return getDatabase().delete(table, whereClause, whereArgs);
	}
    
    /** {@inheritDoc} */
    @Override
	public int delete(String table, String whereClause){
		ensureLocked();
		return delete(table,whereClause,(String[])null);
	}
	
	/** {@inheritDoc} */
    @Override
	public int deleteAll(String table){
		ensureLocked();
		// The where clause "1" is always true, so every row is deleted and the count of removed
		// rows is returned.
		return delete(table,"1",(String[])null);
	}

	/** {@inheritDoc} */
	@Override
	public final int update(String tableName, ContentValues cv, String whereClause){
		ensureLocked();
		// With no bound arguments the where clause must be complete SQL; a null clause updates
		// every row.
		return getDatabase().update(tableName, cv, whereClause, null);
	}
	
	/** {@inheritDoc} */
	@Override
	public final int update(String table, ContentValues values, String whereClause, String... whereArgs) {
		ensureLocked();
		return getDatabase().update(table, values, whereClause,whereArgs);
	}
	
	@Override
	public long replace(String table, ContentValues values) {
		ensureLocked();
		return getDatabase().replace(table, null, values);
	}//The replace method "Guarantees" only 1 record (the new one) with the same primary key (example _id) will exists. Using replace has same limitations as using insert.

	/** {@inheritDoc} */
	@Override
	public final long insert(String tableName, ContentValues cv){
		ensureLocked();
		return getDatabase().insert(tableName, null, cv);
	}
	
	/** {@inheritDoc} */
	@Override
	public final void insert(String tableName, String cvName, String cvValue){
		ContentValues cv = new ContentValues();
		cv.put(cvName, cvValue);
		// Delegates to insert(String, ContentValues), so the lock is checked there.
		insert(tableName,cv);
	}
	
	/** {@inheritDoc} */
	@Override
	public final void insert(String tableName, String cvName, int cvValue){
		ContentValues cv = new ContentValues();
		cv.put(cvName, cvValue);
		insert(tableName,cv);
	}
	
	/** {@inheritDoc} */
	@Override
	public final void insert(String tableName, String cvName, double cvValue){
		ContentValues cv = new ContentValues();
		cv.put(cvName, cvValue);
		insert(tableName,cv);
	}

	/**
	  * if the record already exists it will update the details else it will create the record
	  * @param pTable
	  * @param pContentValues
	  */
	@Override
	public final long insertOrUpdate(String pTable, ContentValues pContentValues){
		// Defaults the key column to _id.
		return insertOrUpdate(pTable,pContentValues,"_id");
	}
	
	/** {@inheritDoc} */
	@Override
	public final long insertOrUpdate(String pTable, ContentValues pContentValues, String pColumnName){
		ensureLocked();
		//check that we have the name key in the content values
		String contentValueId = pContentValues.getAsString("["+pColumnName+"]");
		if (contentValueId == null) {
			throw new RuntimeException("["+pColumnName+"] is missing from the ContentValues.");
		}
		//use the replace approach because it guarantees the insert (in case the new ContentValue has an id that did not exists before).
		return getDatabase().replace(pTable,null,pContentValues);
	}
	
	/** {@inheritDoc} */
    @Override
	public final Cursor query(boolean distinct,String table,String[] columns,String selection,String[] selectionArgs,String groupBy,String having,String orderBy,
																	 String limit){
		ensureLocked();
		return getDatabase().query(distinct,table,columns,selection,selectionArgs,groupBy,having,orderBy,limit);
	}
	
	/** {@inheritDoc} */
    @Override
	public final Cursor query(String table,String[] columns, String selection,String[] selectionArgs, String groupBy,String having,String orderBy,String limit){
		ensureLocked();
		return getDatabase().query(table,columns,selection,selectionArgs,groupBy,having,orderBy,limit);
	}
	
	/** {@inheritDoc} */
    @Override
	public final Cursor query(String table,String[] columns,String selection,String[] selectionArgs,String groupBy,String having,String orderBy){
		ensureLocked();
		return getDatabase().query(table,columns,selection,selectionArgs,groupBy,having,orderBy);
	}
	
	/** {@inheritDoc} */
    @Override
	public final Cursor query(String table, String[] columns){
		// Passes a null selection with no arguments, returning every row of the chosen columns.
		return query(table,columns,null);
	}
	
	/** {@inheritDoc} */
    @Override
	public final Cursor query(String table,String[] columns, String selection,String... selectionArgs){
		ensureLocked();
		return getDatabase().query(table,columns,selection,selectionArgs,null,null,null);
	}
	
	/** {@inheritDoc} */
    @Override
	public final void beginTransaction(){
		ensureLocked();
		getDatabase().beginTransaction();
	}
	
	/** {@inheritDoc} */
    @Override
	public final void endTransaction(){
		ensureLocked();
		// Only ends a transaction that is open, so calling this without beginTransaction is a
		// silent no-op.
		if(getDatabase().inTransaction()){
			getDatabase().endTransaction();
		}
	}
	
    /** {@inheritDoc} */
    @Override
	public final void setTransactionSuccessful(){
		ensureLocked();
		// Same guard as endTransaction: marking success outside a transaction does nothing.
		if(getDatabase().inTransaction()){
			getDatabase().setTransactionSuccessful();
		}
	}
    
    /** {@inheritDoc} */
    @Override
    public String getDatabaseName(){
    	return dbName;
    }
    
    /** {@inheritDoc} */
    @Override
    public void deleteDatabase(){
		// Get the list of tables from the database.
		List<String> dirArray = new ArrayList<String>();
		Cursor cursor = null;
		// Runs without ensureLocked, unlike the other query methods.
		cursor = getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		while (cursor.moveToNext()) {
			String s = cursor.getString(0);
			// android_metadata holds the platform locale row and is left intact.
			if (!s.equals("android_metadata")) {
				dirArray.add(s);
			}
		}
		cursor.close();
		
		// Delete all rows from the database.
		final List<String> sArray = dirArray;
		for (final String table : sArray) {
			// Rows are removed but the tables and schema stay, so the database remains usable
			// afterwards.
			getDatabase().delete(table, null, null);
		}
    }
    
    private class MySQLiteOpenHelper extends SQLiteOpenHelper {
    	
    	SQLiteDatabase db_Read = null;
    	private String dbName;
    	private String dbPath;
    	
        /**
         * Runs inside init before the upgrade-triggering open, so a copied database is already in
         * place when onUpgrade is considered.
         */
        public MySQLiteOpenHelper(Context context,String pDbPath, String pDbName, SQLiteDatabase.CursorFactory factory, int version) throws IOException {
            super(context, pDbName, factory, version);
            
            dbPath=pDbPath;
            dbName=pDbName;
            	
            //in order to trigger the call to MyHelper.onUpgrade it is required to either use getWritableDatabase or getReadableDatabase.
            if (!checkDatabase(version)) {
            	//calling the following is to trigger a call to MySQLiteOpenHelper.onUpgrade() only if required
            	db_Read = this.getReadableDatabase();
            	db_Read.close();
                
                this.getWritableDatabase();
            	// Overwrites the freshly created file with the asset copy; the later open in init
            	// then reads the copied file's stored version.
            	this.copyDatabase();
	            
            	 this.close();
                
                Log.d(TAG, "finished initializing db:" + dbName);
            }
        }
        
        @Override
		public void onCreate(SQLiteDatabase db) {
        	// Page size only takes effect on a new, empty database, which is why it is set here in
        	// onCreate.
        	db.setPageSize(8192);
		}
 
        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	if (!wipeOldVersions) {
	        	Resources res=mCtx.getResources();
				// Applies one script per version step; for example oldVersion 2 and newVersion 4
				// runs scripts 3 and then 4.
				for (int i = oldVersion + 1; i <= newVersion; i++) {
					try {
						String fileName="";
						// Any database whose name contains "user" shares the user_amp_ script
						// prefix; others use their own name, such as name_3.
						if(dbName.contains("user")){
							fileName = "user_amp_"+i;
						}
						else{
							fileName = dbName+"_"+i;
						}
						// Resolves the raw resource by field name at runtime; a missing field
						// throws and that version step is skipped.
						int resourceId = R.raw.class.getField(fileName).getInt(null);
						if(resourceId>0){
							InputStream is =  res.openRawResource(resourceId);
							// Statements are split on every semicolon, and blank fragments such as
							// the text after the final one are skipped.
							String[] statements = (FileService.getStringForInputStream(is)).split(";");
							for (String stmt : statements) {
								if (stmt.trim().length() > 0) {
									db.execSQL(stmt);
								}
							}
						}
					} catch (Exception e) {
						// Errors are caught per version, so a failing script does not stop later
						// versions from running.
						e.printStackTrace();
					}
				}
        	}
		}
        
        //This method copies the content of the database that reside in the assets folder in to the database located in the destination path
        private void copyDatabase() throws IOException {
        	// Path to the just created empty db
            String outFileName = dbPath+dbName;
 
            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);
            // transfer bytes from the inputfile to the outputfile
            

        	char suffix = 'a';
        	try { 
        		while(true) {
        			// Pieces are read in order as dbName + "a" + suffix, for example nameaa,
        			// nameab, nameac, concatenated into one file.
        			String dbPieceName = dbName + "a" + suffix;
        			InputStream myInput = mCtx.getAssets().open(dbPieceName);

        			byte[] buffer = new byte[1024];
        			int length;

        			// read returns -1 at the end of each piece, ending the inner copy loop.
        			while ((length = myInput.read(buffer)) > 0) {
        				myOutput.write(buffer, 0, length);
        			}
        			// Moves on to the next letter; the outer loop only ends when opening the next
        			// piece throws IOException.
        			suffix++;
        			myInput.close();
        		}

        	}
        	catch (IOException ioe) {
        		// Reaching here is the normal end of copying: no further piece exists.
        		Log.e(TAG, "IOException thrown when trying to open an asset: " + ioe.getMessage());
        	} 

            // Close the streams
            myOutput.flush();
            // Runs after the catch, so the output file is closed however many pieces were found.
            myOutput.close();
        }
        
        /**
         * Returns true only when the file exists, opens read-only and its version can be read, and
         * no wipe is forced.
         */
        private boolean checkDatabase(int newVersion) {
			SQLiteDatabase checkDB = null;
			boolean exist = false;
			
			int oldVersion = 0;
			try {
				String fullPath = dbPath + dbName;
				File file = new File(fullPath);
				if (file.exists()) {
					checkDB = SQLiteDatabase.openDatabase(fullPath, null, SQLiteDatabase.OPEN_READONLY);
					// Calls the helper's onOpen hook on this separate read-only handle.
					this.onOpen(checkDB);
				}
				
			} catch (SQLiteException e) {
				Log.d(TAG, "database does't exist:" +dbName);
			}
			if (checkDB != null) {
				try {
					// The stored schema version; if it cannot be read, oldVersion stays 0 and
					// exist stays false.
					oldVersion = checkDB.getVersion();
					
					exist = true;
					
					
				} catch (SQLiteException sqlEx) {
					Log.e("TAG", "Something went wrong initializing DB.", sqlEx);
				}

				checkDB.close();
			}

			// Example: stored version 3, requested 4, wipe on: returns false so the constructor
			// recopies from assets instead of upgrading.
			if (wipeOldVersions && (newVersion != oldVersion) ) {
				exist = false;
			}

			return exist;
		}
    }

}
