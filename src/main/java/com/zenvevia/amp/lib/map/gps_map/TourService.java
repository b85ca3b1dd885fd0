package com.zenvevia.amp.lib.map.gps_map;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class TourService.
 */
public class TourService {
    private static final String TAG = "TourService";
    /** The current tour of directions tracks. */
    private static List<Track> currentTour;
    /** The index in the tour the user is at */
    private static int indexInTour;
    /** The wrapper task that keeps track of progress during tour biking/walking directions */
    private static TourService.GetTourDirectionsTask directionsTask;
    /** The tour locations. */
    private static ArrayList<AmpLocation> tourLocations;
    
    /** geo location search type for example: walk, bike, drive, etc. */
    private static int directionType;
    
    /**
     * Gets the current tour.
     *
     * @return the current tour
     */
    public static List<Track> getCurrentTour() {
	return currentTour;
    }
    
    /**
     * Sets the index in tour.
     *
     * @param ndx the new index in tour
     */
    public static void setIndexInTour(int ndx) {
	indexInTour = ndx;
    }
    
    /**
     * Gets the index in tour.
     *
     * @return the index in tour
     */
    public static int getIndexInTour() {
	return indexInTour;
    }
    
    /**
     * Increment index in tour.
     */
    public static void incrementIndexInTour() {
	indexInTour++;
    }
    
    /**
     * Decrement index in tour.
     */
    public static void decrementIndexInTour() {
	indexInTour--;
    }
    
    /**
     * Sets the direction type.
     *
     * @param type the new direction type
     */
    public static void setDirectionType(int type) {
	directionType = type;
    }
    
    /**
     * Gets the direction type.
     *
     * @return the direction type
     */
    public static int getDirectionType() {
	return directionType;
    }
    
    /**
     * Restart tour. Removes the current tour directions from memory
     */
    public static void restartTour() {
	tourLocations = new ArrayList<AmpLocation>();
	// Remove all directions from the previous tour
	currentTour = new ArrayList<Track>();
	// Reset the index to the first direction
	indexInTour = -1;
    }
    
    /**
     * Setup the current tour based on the chosen direction type.
     *
     * @param md the delegate notified when loading finishes
     */
    public static void setupTour(DirectionsService.DirectionsDelegate md) {
	Log.d(TAG, "setup tour. directions mode is " + directionType);
	// Remove all directions from the previous tour
	currentTour = new ArrayList<Track>();
	// Reset the index to the first direction
	indexInTour = -1;
	// download the new tour
	Log.d(TAG, "start download task");
	// Each call starts a new task over the current tourLocations and cancels the one before, so
	// only the new task fills the tour; it is filled in asynchronously, so currentTour may still
	// be short when this method returns.
	if (directionsTask != null) {
	    directionsTask.cancel(false);
	}
	directionsTask = new GetTourDirectionsTask(md);
	directionsTask.execute((Void) null);
    }
    
    /**
     * Appends a tour location.
     *
     * @param loc the location to add
     */
    public static synchronized void addTourLocation(AmpLocation loc) {
	if (tourLocations == null) {
	    tourLocations = new ArrayList<AmpLocation>();
	}
	tourLocations.add(loc);
    }
    
    /**
     * Gets the tour start.
     *
     * @return the tour start
     */
    public static AmpLocation getTourStart() {
	if (tourLocations != null && tourLocations.size() > 0) {
	    return tourLocations.get(0);
	}
	return null;
    }
    
    /**
     * Gets the current tour location.
     *
     * @return the current tour location
     */
    public static AmpLocation getCurrentTourLocation() {
	Log.d(TAG, "current index:" + indexInTour);
	// This throws if tourLocations is still null, so addTourLocation or restartTour must run
	// first.
	if (indexInTour >= 0 && indexInTour < tourLocations.size()) {
	    return tourLocations.get(indexInTour);
	}
	return null;
    }
    
    /**
     * Gets the next tour location.
     *
     * @return the next tour location
     */
    public static AmpLocation getNextTourLocation() {
	int ndx = indexInTour + 1;
	Log.d(TAG, "next index:" + ndx);
	if (ndx < tourLocations.size()) {
	    return tourLocations.get(ndx);
	}
	return null;
    }
    
    /**
     * Gets the previous tour location.
     *
     * @return the previous tour location
     */
    public static AmpLocation getPreviousTourLocation() {
	int ndx = indexInTour - 1;
	Log.d(TAG, "prev index:" + ndx);
	// Only the lower bound is checked, so an index past the end of tourLocations throws instead of
	// returning null.
	if (ndx >= 0) {
	    return tourLocations.get(ndx);
	}
	return null;
    }
    
    /**
     * Gets the current directions.
     *
     * @return the current directions
     */
    public static Track getCurrentDirections() {
	List<Track> tour = getCurrentTour();
	Log.d(TAG, "currentTour size:" + tour.size());
	Track directions = null;
	if (indexInTour >= 0 && indexInTour < tour.size()) {
	    directions = tour.get(indexInTour);
	} else {
	    Log.e(TAG, "bad tour index:" + indexInTour);
	}
	return directions;
    }
    
    /**
     * True if there are no more directions in the tour.
     *
     * @return true, if is last direction
     */
    public static boolean isLastDirection() {
	// With the index at -1 and an empty tour this returns true; with the index at 0 and three
	// tracks it returns false until the index reaches 2.
	return (indexInTour + 1 >= currentTour.size());
    }
    
    /**
     * Checks if current direction is the first direction.
     *
     * @return true, if is first direction
     */
    public static boolean isFirstDirection() {
	return (indexInTour == 0);
    }
    
    /**
     * The Class GetTourDirectionsTask.
     */
    static class GetTourDirectionsTask extends AsyncTask<Void, Track, Void> {
	
	/** The delegate notified when loading finishes. */
	private DirectionsService.DirectionsDelegate delegate;
	
	/**
	 * Instantiates a new gets the tour directions task.
	 *
	 * @param md the delegate notified when loading finishes
	 */
	public GetTourDirectionsTask(DirectionsService.DirectionsDelegate md) {
	    delegate = md;
	}
	
	/**
	 * Each track in the tour runs from location i-1 to location i, so N locations yield at most
	 * N-1 tracks, added in order.
	 */
	@Override
	protected Void doInBackground(Void... voids) {
	    // check that there are actually tour points
	    if (tourLocations.size() >= 2) {
		// Locking on the class object keeps two overlapping tasks from running their request loops
		// at the same time.
		synchronized (GetTourDirectionsTask.class) {
		    // Interlude point is the starting location for each piece of the tour.
		    // it is also the end destination for the previous piece
		    AmpLocation interludePoint = tourLocations.get(0);
		    for (int i = 1; i < tourLocations.size(); i++) {
			try {
			    // pause between segment requests when directions are requested
			    if (getDirectionType() != -1) {
				// An interrupt here is only logged; the loop goes on to request the next segment.
				Thread.sleep(400L);
			    }
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
			AmpLocation dest = tourLocations.get(i);
			Track directions = getTrack(interludePoint, dest);
			if (directions == null) {
			    // A failed segment ends the loop, so currentTour keeps only the tracks before the
			    // gap, and the later segments are never requested.
			    break;
			}
			publishProgress(directions);
			interludePoint = dest;
		    }
		}
	    }
	    return null;
	}
	
	/**
	 * Gets the tour directions.
	 *
	 * @param start the start
	 * @param dest the dest
	 * @return the tour directions
	 */
	public Track getTrack(AmpLocation start, AmpLocation dest) {
	    Track directions = null;
	    String destinationString = dest.getLatitude() + "," + dest.getLongitude();
	    if (getDirectionType() == DirectionsService.WALKING) {
		// The delegate must be a Fragment for the three directions modes, or the cast throws
		// ClassCastException.
		directions = DirectionsService.getWalkingDirections((Fragment) delegate, start,
			destinationString);
	    } else if (getDirectionType() == DirectionsService.BIKING) {
		directions = DirectionsService.getBikingDirections((Fragment) delegate, start,
			destinationString);
	    } else if (getDirectionType() == DirectionsService.DRIVING) {
		directions = DirectionsService.getDrivingDirections((Fragment) delegate, start,
			destinationString);
	    } else {
		// No directions mode, just add the two points
		directions = new Track();
		// GeoPoint takes microdegrees, so a latitude of 45.123456 becomes 45123456; the cast
		// truncates anything beyond the sixth decimal.
		int lat1 = (int) (start.getLatitude() * 1e6);
		int lng1 = (int) (start.getLongitude() * 1e6);
		TrackPoint startPoint = new TrackPoint(new GeoPoint(lat1, lng1));
		int lat2 = (int) (dest.getLatitude() * 1e6);
		int lng2 = (int) (dest.getLongitude() * 1e6);
		TrackPoint destPoint = new TrackPoint(new GeoPoint(lat2, lng2));
		directions.addNewPoint(startPoint);
		directions.addNewPoint(destPoint);
	    }
	    return directions;
	}
	
	@Override
	protected void onProgressUpdate(Track... values) {
	    if (isCancelled()) {
		return;
	    }
	    Track directions = values[0];
	    // This runs on the UI thread, so currentTour is only appended to there and grows one
	    // segment at a time while the download continues.
	    currentTour.add(directions);
	    super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Void result) {
	    super.onPostExecute(result);
	    // finishedLoading event
	    if (delegate != null) {
		delegate.finishedLoading();
	    }
	}
    }
}
