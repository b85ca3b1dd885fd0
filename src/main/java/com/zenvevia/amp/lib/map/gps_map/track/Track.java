package com.zenvevia.amp.lib.map.gps_map.track;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class Track {
    private final String TAG = "Track";
    
    // id
    private int id;
    
    // The user assigned name for this track
    private String name;

    private double distance = 0;
    private double avgSpeed = 0;
    private double maxSpeed = 0;
    
    // Lookups for calculating the total
    // duration as we go
    private final int SECONDS_IN_DAY = 86400;
    private final int SECONDS_IN_HOUR = 3600;
    private final int SECONDS_IN_MINUTE = 60;
    
    // Starting time for location
    private Calendar startTime;

    // End time for location
    private Calendar endTime;
    
    // List of points, sequential
    private List<TrackPoint> points = new ArrayList<TrackPoint>();

    // Add notes
    private String notes = "";
    
    // Timezone
    private String timezoneId;
    
    // Is the track visible on the map?
    private boolean visible;
    
    // Does the track contain any photos?
    private boolean hasPhotos;
    
    // Total track duration in seconds
    private int durationSeconds;

    public Track() {
        // By default the track is visible and contains no photos
        id = 0;
        name = "";
        // A new GregorianCalendar holds the current time in the device's default zone, which
        // becomes the track's timezone.
        startTime = new GregorianCalendar();
        
        // Set the timezone as soon as possible
        TimeZone tz1 = startTime.getTimeZone();
        String df = tz1.getID();
        timezoneId = startTime.getTimeZone().getID();
        
        // Init notes to empty
        notes = "";
        
        // Init some fields
        distance = 0;
        avgSpeed = 0;
        maxSpeed = 0;
        
        visible = true;
        hasPhotos = false;
    }
    
    /**
     * The id for the track
     * @return
     */
    public int getId() {
        return id;
    }

    /**
     * The id for the track
     * @param id
     */
    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * The user assigned name for the track
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Set the track name
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * The track start time
     * @return
     */
    public Calendar getStartTime() {
        return startTime;
    }
    
    /**
     * Set the track start time
     * @param date
     */
    public void setStartTime(Calendar date) {
        startTime = date;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
    
    /**
     * Get the raw list of points for further processing
     * @return
     */
    public List<TrackPoint> getPoints() {
        return points;
    }
    
    /**
     * A valid track is one where we have at least one point
     * @return
     */
    public boolean isValid() {
        return points.size() > 0 ? true : false;
    }
    
    /**
     * Return the first point
     */
    public TrackPoint getStartPoint() {
        // On an empty track this returns a fresh placeholder at 0,0 stamped with the current time,
        // never null, so callers should check isValid first.
        return points.size() > 0 ? points.get(0) : new TrackPoint(new GeoPoint(0,0), new Date(), 0, 0, 0, 0);
    }

    /**
     * Return the last point
     */
    public TrackPoint getEndPoint() {
        return points.size() > 0 ? points.get(points.size()-1) : new TrackPoint(new GeoPoint(0,0), new Date(), 0, 0, 0, 0);
    }
    
    /**
     * Set the list of points
     * @param points
     */
    public void setPoints(List<TrackPoint> points) {
    	// Replaces the list reference without recomputing distance or speeds.
    	this.points = points;
    }
    
    /**
     * Add a new point
     * @param point
     */
    public void addNewPoint(TrackPoint point) {
        // Update the speed if the point is higher than the current max
        if(point.getSpeed() > maxSpeed)
        {
            maxSpeed = point.getSpeed();
        }
        
        // Now calculate the new average as we go
        if(points.size() > 0 && point.getSpeed() >= 0)
        {
            // Running mean over the points already stored; size()-1 is the count before the newest
            // one, so with 3 stored points and avg 10, a speed of 16 gives (10*2+16)/3 = 12. The
            // new point is appended after this, so the sample it weights is one behind its own.
            avgSpeed = (avgSpeed * (points.size()-1) + point.getSpeed()) / points.size();
        }

        // Increase total distance
        distance += point.getDistance();
                
        // Add the point to the list
        points.add(point);
    }
    
    /**
     * Add a new point
     * @param point
     */
    public void addPoint(TrackPoint point) {
        // Add the point to the list
        points.add(point);
    }
    
    /**
     * Set total track distance
     * @param distance
     */
    public void setDistance(float distance) {
        this.distance = distance;
    }
    
    /**
     * Get the total track distance
     * @return
     */
    public double getDistance() {
        return distance;
    }
    
    /**
     * Set the average speed
     * @param avgSpeed
     */
    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }
    
    /**
     * Get the average speed
     * @return
     */
    public double getAvgSpeed() {
        return avgSpeed;
    }

    /**
     * Set the max speed
     * @param maxSpeed
     */
    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }
    
    /**
     * Get the max speed
     * @return
     */
    public double getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Set the end time when the track recording ended
     * @param endTime
     */
    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }
    
    /**
     * Get the end time when the track recording ended
     * @return
     */
    public Calendar getEndTime() {
        return endTime;
    }
    
    /**
     * Set the timezone ID
     * @param tzId
     */
    public void setTimezoneId(String tzId) {
        this.timezoneId = tzId;
    }
    
    /**
     * Get the timezone ID
     * @return
     */
    public String getTimezoneId() {
        return timezoneId;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
    
    public boolean isVisible()
    {
        return visible;
    }

    public void setHasPhotos(boolean hasPhotos)
    {
        this.hasPhotos = hasPhotos;
    }
    
    public boolean hasPhotos()
    {
        return hasPhotos;
    }

    public long getElapsedTime() {
        
        if(endTime != null)
        {
            // Milliseconds; when no end time is set the track is treated as still recording and
            // measured up to now.
            return endTime.getTimeInMillis() - startTime.getTimeInMillis();
        }
        else
        {
            // Assume we are running, so return now.
            return new Date().getTime() - startTime.getTimeInMillis();
        }
    }

    /**
     * Set the duration of the track
     */
    public void setDurationSeconds (int seconds)
    {
        durationSeconds = seconds;
    }
    
    /**
     * Return a formatted string representing at most two of the total days, hours
     * and minutes taken to complete this track.
     * 
     * @return
     */
    public String getDurationString() 
    {
        StringBuilder elapsed = new StringBuilder();
        
        int num = 0;        // The number of sections of elapsed time we have fetched so far
        // Uses the stored durationSeconds, not the start and end times, so it reads 0 until
        // setDurationSeconds is called.
        int seconds = durationSeconds;
        
        // First do days
        if (seconds >= SECONDS_IN_DAY)
        {
            int days = seconds / SECONDS_IN_DAY;
            seconds = seconds % SECONDS_IN_DAY;
            elapsed.append(days + " day ");
            num++;
        }
        
        // Now do hours
        if (seconds >= SECONDS_IN_HOUR)
        {
            int hours = seconds / SECONDS_IN_HOUR;
            seconds = seconds % SECONDS_IN_HOUR;
            elapsed.append(hours + "  hour ");
            num++;
        }

        // Now do minutes, but only if we don't already have 2 sets of data
        if (num < 2)
        {
            if (seconds >= SECONDS_IN_MINUTE)
            {
                int minutes = seconds / SECONDS_IN_MINUTE;
                seconds = seconds % SECONDS_IN_MINUTE;
                elapsed.append(minutes + "  minute ");
                num++;
            }
        }
        
        return elapsed.toString();
    }

    @Override
    public String toString() {
        return "Track [TAG=" + TAG + ", id=" + id + ", startTime=" + startTime
                + ", endTime=" + endTime + ", points=" + points
                + ", distance=" + distance + ", avgSpeed=" + avgSpeed
                + ", maxSpeed=" + maxSpeed + "]";
    }
}
