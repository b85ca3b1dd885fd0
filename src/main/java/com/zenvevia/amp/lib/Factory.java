/*
 * Static locator that creates and caches shared services: the content syncer, Facebook helper,
 * connection mode service and the main and user databases. For the syncer, the Facebook helper and
 * the SOS alert it first tries a Pbn class loaded by name through reflection, and when that fails
 * it falls back to the base class or does nothing. Single-domain apps keep one main and one user
 * database for good, while multi-domain apps pass through getDatabase on each call. There the main
 * database is rebuilt when the app domain id changes, and the user database when its name changes.
 * navManager comes only from Guice static injection, and getHomeActivity picks the launch intent
 * from the navigation-style setting.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.home.HomeActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.persistance.DatabaseServiceImpl;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sync.ContentSyncer;
import com.facebook.Session;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class Factory {
	private static final String TAG = "Factory";
	private static ConnectionModeService connectionModeService;
	private static ContentSyncer contentSyncer;
	private static DatabaseService database;
	private static FacebookHelper facebook;
	/**
	 * Filled only through the static injection requested by AmpModule.configureCustom;
	 * getNavigationManager returns null until an injector with that module has been created.
	 */
	@Inject private static NavigationManager navManager;
	private static Session session;
	private static DatabaseService userDatabase;
	/**
	 * Each latch starts at 1 and is counted down when its database is created, so it opens on the
	 * first creation and stays open.
	 */
	private static CountDownLatch myMainDatabaseReady = new CountDownLatch(1);
	private static CountDownLatch myUserDatabaseReady = new CountDownLatch(1);


	public static ContentSyncer getContentSyncer(){
		// Built on the first call and reused after that; the Pbn subclass is preferred and the
		// plain ContentSyncer is the fallback.
		if(contentSyncer == null){
			contentSyncer = getPbnContentSyncer();
			if(contentSyncer == null){
		    	Log.d(TAG,"contentSyncer is still null. getting standard");
		    	contentSyncer = new ContentSyncer();		    	
		    }
		}
		return contentSyncer;
	}

	private static ContentSyncer getPbnContentSyncer() {
		ContentSyncer contentSync = null;
    	try{        
    		// Loaded by name, so the subclass is used only when it is on the classpath; any
    		// Throwable, such as a missing class, a failed instantiation or a failed cast, gives
    		// null.
    		Class<?> contentSyncer = Class.forName("com.zenvevia.amp.pbn.PbnContentSyncer"); 
    		
    		Log.d(TAG,"Loading PbnContentSyncer");
			contentSync = (ContentSyncer) contentSyncer.newInstance();
		 	
		}catch(Throwable t){
         System.err.println(t);
		}
    	return contentSync;
	}
	public static FacebookHelper getFacebookHelper(Activity act){
		return getFacebookHelper(act, true);
	}
	
	/*
	 * Ensure session is an active fb session
	 */
	public static boolean fbSessionActive(){
		 // Also stores the active Session in the static field; no session counts as inactive.
		 session = Session.getActiveSession();
		return (session == null) ? false : session.isOpened();
	}
	   
	public static FacebookHelper getFacebookHelper(Activity act, boolean logIn){
		// Cached after the first call, so once a helper exists the act and logIn of later calls
		// are ignored.
		if(facebook == null){
			facebook = getPbnFacebookHelper(act, logIn);
			if(facebook == null){
		    	Log.d(TAG,"facebook is still null. getting standard");
		    	facebook = new FacebookHelper(act);		    	
		    }
		}
		return facebook;
	}

	private static FacebookHelper getPbnFacebookHelper(Activity act, boolean logIn) {
		FacebookHelper fb = null;
    	try{        
    		Class<?> encFBHelp = Class.forName("com.zenvevia.amp.pbn.sn.PbnFacebookHelper"); 
    		
    		// Matches the public (Activity, boolean) constructor; boolean.class is needed for the
    		// primitive parameter, and Constructor.newInstance unboxes the Boolean argument.
    		Class<?>[] partypes = new Class[2];
    		partypes[0] = Activity.class; 
    		partypes[1] = boolean.class;
    		Constructor<?> ct = encFBHelp.getConstructor(partypes);
    		
    		Object[] arglist = new Object[2];
    		arglist[0] = act;
    		arglist[1] = new Boolean(logIn);
    		Log.d(TAG,"using PbnFacebookHelper");
    		fb = (FacebookHelper) ct.newInstance(arglist);
		 	
		}catch(Throwable t){
			System.err.println(t);
		}
    	return fb;
	}

	public static NavigationManager getNavigationManager() {
		return navManager;
	}

	/**
	 * Call this method to grab a reference to the current connection mode service. A new one is created
	 * if the connection mode has not yet been initialized.
	 *
	 */
	public static ConnectionModeService getConnectionMode() {
		if(connectionModeService == null){
			Log.d(TAG,"generating connectionMode");
			connectionModeService = new ConnectionModeService();
		}
		return connectionModeService;
	}

	public static ConnectionModeService createNewConnectionMode() {
		// Replaces the cached service every time, so later getConnectionMode calls return this new
		// one.
		connectionModeService = new ConnectionModeService();
		return connectionModeService;
	}

    private static boolean isMultiDomain() {
        Context ctx = LibraryApplication.context;
        return ctx.getResources().getBoolean(R.bool.has_multiple_domains);
    }

    public static DatabaseService getUserDatabase() {
        // Single-domain apps get the cached instance, while multi-domain apps re-check the current
        // app domain on every call.
        return getDatabaseInstance(true, isMultiDomain());
    }

    public static DatabaseService getMainDatabase() {
        return getDatabaseInstance(false, isMultiDomain());
    }

    public static synchronized DatabaseService getDatabase(boolean isUserDatabase) throws IOException{
        DatabaseService db = null;
        // The app domain id must parse as an integer, or Integer.valueOf throws
        // NumberFormatException.
        Integer appDomain = Integer.valueOf(AppDomain.getAppDomainID());
        // Only the main database is tied to the domain marker: once a domain has been started and
        // the current id differs from it, the marker moves to the new id and a new main database
        // is created.
        if((!isUserDatabase && DatabaseServiceImpl.lastDomainStarted != null) && appDomain != DatabaseServiceImpl.lastDomainStarted.get()){
            // the app domain changed, so the main database has to be recreated
            DatabaseServiceImpl.lastDomainStarted =  new AtomicInteger(appDomain);
            db = createMainDatabase();

        }else if(isUserDatabase){
            // The cached user database is reused only while its name equals user_ plus the current
            // db name, which can change with the domain because getDBName resolves through
            // AppDomain.
            if(userDatabase != null && userDatabase.getDatabaseName().equals(getUserDbName()))
            {
                db = userDatabase;
            }else{
                db = createUserDatabase();
            }

        }else{
            if(database != null)
            {
                db = database;
            }else{
                db = createMainDatabase();
            }
        }
        return db;
    }


	// used for single domain apps only, never for multi domain apps
   private static synchronized DatabaseService getDatabaseInstance(boolean isUserDatabase){

       // first check for existing database
       if (isUserDatabase && userDatabase != null) {
           return userDatabase;
       } else if(!isUserDatabase && database != null) {
           return database;
       }
       // no db set, so we need to initialize it
       try {
           // Reached only when the matching cache is empty; if creation throws IOException the
           // trace is printed and a RuntimeException follows.
           return getDatabase(isUserDatabase);
       } catch (IOException el) {
           el.printStackTrace();
       }
       throw new RuntimeException("Database has not been initialized");

   }
    private static synchronized DatabaseService getDatabaseInstance(boolean isUserDatabase, boolean isMultiDomain){

        DatabaseService db = null;
        // Unlike the single-domain path, an IOException here is printed and null is returned.
        if(isMultiDomain){
            try {

                db = getDatabase(isUserDatabase);

            } catch (IOException el) {
                el.printStackTrace();

            }
        }else {
            db = getDatabaseInstance(isUserDatabase);
        }
        return db;
    }



	private static String getDBName(){
        // In multi-domain apps AppDomain.getResID first looks for a db_name_ resource with the
        // domain id appended (db_name_5 for domain 5), so each domain can have its own database
        // file.
        int id = AppDomain.getResID(LibraryApplication.context, "db_name");
        return LibraryApplication.context.getResources().getString(id);
	}
	
	public static String getUserDbName(){
		String dbName = getDBName();
		// For example, a db name of events.db gives user_events.db.
		return "user_" + dbName;
	}

	// private factory methods that hide the DatabaseService constructor from the outside world
    private static synchronized DatabaseService createUserDatabase() throws IOException{
        // The schema version comes from the sql properties resource, and is 0 when it can't be
        // read.
        int version = getSqlProperty("sql.user.version");
        userDatabase = new DatabaseServiceImpl(LibraryApplication.context, getUserDbName(), version, false);
        myUserDatabaseReady.countDown();
        return userDatabase;
    }
    private static synchronized DatabaseService createMainDatabase() throws IOException{
            String dbName = getDBName();
            int version = getSqlProperty("sql.version");
            database = new DatabaseServiceImpl(LibraryApplication.context, dbName, version, true);
            myMainDatabaseReady.countDown();
            return database;
    }
	
	private static int getSqlProperty(String propName){ //get property from the raw sql properties resource (e.g. "sql.user.version" or "sql.version")
		Resources resources = LibraryApplication.context.getResources();
		InputStream rawResource;
		try {
			// R.raw.sql is found by reflection, so an app without that resource still builds;
			// NoSuchFieldException then leads to a result of 0.
			Field fld = R.raw.class.getField("sql");
			int id = fld.getInt(null);
			if(id > 0){
				rawResource = resources.openRawResource(id);
			} else{
				return 0;
			}
			
				Properties properties = new Properties();
				properties.load(rawResource);
				// A missing property makes parseInt(null) throw NumberFormatException, which is
				// caught without output, so the method returns 0.
				return Integer.parseInt(properties.getProperty(propName));
			
		} catch (NumberFormatException e) {
		}catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return 0; //if fails return 0 so no errors are thrown/catch failed databaseservice constructor

	}
	
    public static void showSosAlert(Activity activity) {
 	   try{        
		   // Builds the SOS service with the activity and calls its no-argument showSosAlert; any
		   // failure, including the class being absent, only prints a stack trace.
		   Class<?> c = Class.forName("com.zenvevia.amp.pbn.map.gps_map.sos.SosService"); 
		   
		   Class<?>[] partypes = new Class<?>[1];
		   partypes[0] = Activity.class; 
		   Constructor<?> ct = c.getConstructor(partypes);
		   
		   Object[] arglist = new Object[1];
		   arglist[0] = activity;
		   
		   Method m = c.getMethod("showSosAlert");
		   Object obj = ct.newInstance(arglist);
		   m.invoke(obj);
					
		}catch(Throwable t){
         t.printStackTrace();
		}
	}
    
    public static Intent getHomeActivity(){
    	Intent intent = null;
		String navStyle = LibraryApplication.getAppDomainSetting("appnavigationstyle");
		Log.d(TAG,"navStyle:"+navStyle);
    	// A null or unknown style falls through to the last branch, which chooses by the
    	// use_action_bar flag.
    	if(navStyle != null && navStyle.equalsIgnoreCase("sublevel")){
			intent = new Intent(LibraryApplication.context, HomeActivity.class);
    	}
    	else if (navStyle != null && navStyle.equalsIgnoreCase("slider")) {    		
    		// get the top level items
    		List<Item> items = ItemManager.getRootItems();

    		// Slider style opens the first root item in AmpFragmentActivity; setClass keeps the
    		// extras already on the navigation manager's intent, and with no root items
    		// MainActivity is used instead.
    		if (items.size() > 0) {
    			intent = getNavigationManager().getIntentForItem(items.get(0));
    			intent.putExtra("IsTopLevel", true);
    			intent.putExtra("Item", items.get(0));
    			Log.d(TAG,"returning AmpFragment as Home activity. I added item to extras");
    			intent.setClass(LibraryApplication.context, AmpFragmentActivity.class);
    		} else {
    			intent = new Intent(LibraryApplication.context, MainActivity.class);
    		}
    	} else{
    		//see if using legacy tabs & drawer or ActionBar
    		//this flag is set with app domain properties when building the specific app
    		if(LibraryApplication.context.getResources().getBoolean(R.bool.use_action_bar)){
    			intent = new Intent(LibraryApplication.context, MainActivity.class);
    		}
    		else{
    			intent = new Intent(LibraryApplication.context, MainLegacyTabsActivity.class);
    		}
    	}
    	return intent;
    }
}
