/*
 * Sends usage events to Flurry. An instance tracks timed page views, while the static methods fire
 * one-off events with fixed names. logPageView starts a timed "Page View" event and a timed event
 * named after the screen, and logEndPageView ends both. The waitingPageViews list, shared by the
 * two, stops a screen from being started twice before it is ended.
 */
package com.zenvevia.amp.lib.analytics;

import com.zenvevia.amp.lib.schedule.Event;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsManager {	
	
	/**
	 * Screens whose timed events are open. It is held per instance and has no synchronization.
	 */
	private List<String> waitingPageViews = new ArrayList<String>();
	
	@Inject
	public AnalyticsManager() {}
		
	public void logPageView(String screenName) {
		// A repeat call for a screen that is still open is ignored, so no second pair of timed
		// events starts.
		if (!waitingPageViews.contains(screenName)) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("Page Title", screenName);
	    	
	    	FlurryAgent.onPageView();
	    	FlurryAgent.logEvent("Page View", parameters, true);
	    	FlurryAgent.logEvent(screenName, true);
	    	waitingPageViews.add(screenName);
		}
	}

	public void logEndPageView(String screenName) {
		// Ends both timed events and frees the name so a later logPageView logs again. Removing a
		// name that is not in the list changes nothing.
		FlurryAgent.endTimedEvent("Page View");
		FlurryAgent.endTimedEvent(screenName);
    	waitingPageViews.remove(screenName);
	}
	
	/**
	 * The event name travels as the "Event Name" parameter, so event must not be null.
	 */
	public static void addMyScheduleEvent(Event event) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Event Name", event.getName());
		FlurryAgent.onEvent("Event added to Schedule", parameters);
	}
	
	public static void followFriend() {
		FlurryAgent.onEvent("New Friend Being Followed");
	}
	
	public static void createPin() {
		FlurryAgent.onEvent("User Requested a PIN");
	}
	
	public static void nearMePressed() {
		FlurryAgent.onEvent("Near Me Pressed");
	}
	
	public static void selectParkingLot(String parkingLotName) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Lot Name", parkingLotName);
		FlurryAgent.onEvent("Parking Lot Selected", parameters);
	}
	
	public static void snComment() {
		FlurryAgent.onEvent("Social Network Post Made");
	}
	
	public static void snPhotoPosted() {
		FlurryAgent.onEvent("Facebook Photo Post");
	}

	public static void facebookLogin() {
		FlurryAgent.onEvent("User Logged into Facebook");
	}
	
	public static void twitterLogin() {
		FlurryAgent.onEvent("User Logged into Twitter");
	}
	
}
