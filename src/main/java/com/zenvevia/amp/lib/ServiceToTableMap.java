/*
 * Holds fixed lookups from web-service names to local table names, split into non-event, event,
 * sponsor and post-startup groups, plus a startup group that merges the event and non-event
 * entries. The constructor fills every group except post-startup. Afterwards the add methods
 * extend a group, and the getters return the live maps, so a change made through either is seen by
 * every holder of this object. The startup map is a copy taken at construction, so pairs added
 * later through addEventKVPair or addNonEventKVPair never appear in it.
 */
package com.zenvevia.amp.lib;

import android.util.Log;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

public class ServiceToTableMap {

	private static final String TAG = "ServiceToTableMap";
	/**
	 * Keys are service names and values are the table names that
	 * SyncCallableService.getCallableForTableName matches; for example "images" maps to "image",
	 * which that method turns into table "Image" and path "<service>/images/since/%d".
	 */
	Map<String,String> nonEventServiceToTableMap;
	Map<String,String> eventServiceToTableMap;
	/**
	 * Empty after construction; only addPostStartupKVPair fills it.
	 */
	Map<String,String> postStartupServiceToTableMap;
	Map<String,String> sponsorServiceToTableMap;
	Map<String,String> startupMap;

	@Inject
	public ServiceToTableMap() {
		//generate a mapping of service to their respective tables (the tables have different names than our webservices)
		if(nonEventServiceToTableMap == null){
			nonEventServiceToTableMap = new HashMap<String, String>();
			nonEventServiceToTableMap.put("appdomainsettings", "appdomainsettings");
			nonEventServiceToTableMap.put("images", "image");
			nonEventServiceToTableMap.put("keywords", "keywords");
			nonEventServiceToTableMap.put("locations", "location");
			nonEventServiceToTableMap.put("locationlookup", "lookup");
			nonEventServiceToTableMap.put("noneventitems", "noneventitems");
			nonEventServiceToTableMap.put("noneventitemextraproperties", "noneventitemextraproperties");
			nonEventServiceToTableMap.put("noneventitemlocations", "noneventitemlocation");
			nonEventServiceToTableMap.put("noneventitemkeywords", "noneventitemkeywords");
			nonEventServiceToTableMap.put("noneventitemrelationships", "noneventitemrelationships");
			nonEventServiceToTableMap.put("answers", "surveyanswer");
			nonEventServiceToTableMap.put("questions", "surveyquestion");
		}

		
		if(eventServiceToTableMap == null){
			eventServiceToTableMap = new HashMap<String, String>();
			eventServiceToTableMap.put("events", "event");
			eventServiceToTableMap.put("eventitems", "eventitem");
			eventServiceToTableMap.put("eventitemkeywords", "eventitemkeywords");
			eventServiceToTableMap.put("eventitemlocations", "eventitemlocation");   
			eventServiceToTableMap.put("eventitemrelationships", "eventitemrelationships");
			eventServiceToTableMap.put("eventitemextraproperties", "eventitemextraproperties");
		}
		
		if(postStartupServiceToTableMap == null){
			postStartupServiceToTableMap = new HashMap<String, String>();
		}
		
		if(sponsorServiceToTableMap == null) {
			sponsorServiceToTableMap = new HashMap<String, String>();
			sponsorServiceToTableMap.put("sponsors", "sponsor");
			sponsorServiceToTableMap.put("sponsororder", "sponsororder");
			sponsorServiceToTableMap.put("sponsoritemsubitem", "staticsponsor");
		}
		
		if(startupMap == null){
			startupMap = new HashMap<String,String>();
			// The event and non-event groups share no keys, so the order of these two copies does
			// not change the result; a put with a key already present would replace its table
			// name.
			startupMap.putAll(eventServiceToTableMap);
			startupMap.putAll(nonEventServiceToTableMap);
		}
	}

	public Map<String,String> getSponsorMap() {
		return sponsorServiceToTableMap;
	}
	
	/**
	 * HashMap keeps one value per key, so a serviceName already present gets its table name
	 * replaced.
	 */
	public void addNonEventKVPair(String serviceName, String tableName) {
		nonEventServiceToTableMap.put(serviceName, tableName);
	}
	
	public Map<String,String> getNonEventMap() {
		Log.d(TAG,"returning map. is it null?" +(nonEventServiceToTableMap == null));
		return nonEventServiceToTableMap;
	}
	
	public void addEventKVPair(String serviceName, String tableName) {
		eventServiceToTableMap.put(serviceName, tableName);
	}
	
	public void addPostStartupKVPair(String serviceName, String tableName) {
		postStartupServiceToTableMap.put(serviceName, tableName);
	}
	
	public Map<String,String> getEventMap() {
		Log.d(TAG,"returning map. is it null?" +(eventServiceToTableMap == null));
		return eventServiceToTableMap;
	}
	
	public Map<String,String> getStartupMap() {
		return startupMap;
	}
	
	public Map<String,String> getPostStartupMap() {
		return postStartupServiceToTableMap;
	}

}
