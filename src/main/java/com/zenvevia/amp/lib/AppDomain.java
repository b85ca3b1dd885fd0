package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.debug.MyLog;

/**
 * Resolves resource ids per app domain; the domain id is process-wide static state shared by every
 * caller.
 */
public class AppDomain {
	public static final String DRAWABLE = "drawable";
	public static final String STRING = "string";
	public static final String TAG = "AppDomain";
	private static String mAppDomainID = null;
	private AppDomain(){}
	
	/**
	 * With multiple domains, "name_<domainId>" is tried first and plain "name" second; returns 0
	 * when neither exists.
	 */
	public static int getResID(Context ctx, String resString, String type){
		boolean hasMult = ctx.getResources().getBoolean(R.bool.has_multiple_domains);
		if(mAppDomainID == null){
			// Lazily seeds the domain from start_app_domain, so a later setAppDomainID call
			// replaces it.
			mAppDomainID = ctx.getResources().getString(R.string.start_app_domain); // default to the start app domain if it is not set yet
		}

		int resID = 0;
		if(hasMult && mAppDomainID != null){
			// app has multiple domains: look for a domain-specific resource first
			String appDomainID = mAppDomainID;
			resID = ctx.getResources().getIdentifier(resString + "_"+ appDomainID, type , ctx.getPackageName());
			if(resID == 0){
				MyLog.d(TAG, "Didn't find " + type);
				resID = ctx.getResources().getIdentifier(resString, type, ctx.getPackageName());
			}
		} else {
			resID = ctx.getResources().getIdentifier(resString, type, ctx.getPackageName());
		}
		
		return resID;
	}
	public static int getResID(Activity act, String resString){
		return getResID(act.getApplicationContext(), resString, STRING);
	}
	public static int getResID(Context ctx, String resString){
		return getResID(ctx, resString, STRING);
	}
	
	/**
	 * Get the app domain id. Note that this method will initialize the app domain id to the application level app domain
	 * if the id has not been set yet via the setAppDomainId method
	 */
	public static String getAppDomainID(){
		// A blank or whitespace id counts as unset, but getResID above usually seeds the field
		// first, so this branch mostly runs before any lookup.
		if(mAppDomainID == null || mAppDomainID.trim().length() == 0){
			// need to look for the single id
			
				int appDomainInt = getResID(LibraryApplication.context, "app_domain_id");
				// Throws Resources.NotFoundException if no app_domain_id string resolves, since
				// the id would be 0.
				mAppDomainID = LibraryApplication.context.getResources().getString(appDomainInt);
							
		}			
		return mAppDomainID;
	}
	/**
	 * sets the app domain id. Call this before initializing to set a default value.
	 * The app domain defaults to the application domain if it is not set prior to the getAppDomainId method call
	 * @param id
	 */
	public static void setAppDomainID(String id){		
		Log.d(TAG,"setting AppDomainID to " + id);
		// Changing the domain here makes Factory.getDatabase recreate the main database on its
		// next call in multi-domain apps.
		mAppDomainID = id;
		Log.d(TAG,"mAppDomainID is " + mAppDomainID);
	}
}
