/*
 * Holds one recorded position of a track: a GeoPoint plus its timestamp, altitude, group number,
 * speed and distance since the previous point, an optional accuracy, formatted distance text,
 * instructions and an attached polyline. The two constructors fill the core fields, and the
 * setters add the rest later. getLatLng converts the stored GeoPoint into a LatLng for the other
 * map API.
 */
package com.zenvevia.amp.lib.map.gps_map.track;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;

import java.util.Date;
import java.util.List;

public class TrackPoint {
    private GeoPoint gp;
    private Date timestamp;
    private double altitude;
    private int trackGroup;
    private double speedSinceLast;
    private double distanceSinceLast;
    private String distanceSinceLastString;
    private String instructions;
    private float accuracy;
    private List<GeoPoint> subTrack;
    
    /**
     * Distance comes before speed in the arguments, and both are stored as given. The distance
     * text, instructions and sub-track start as null.
     */
    public TrackPoint(GeoPoint gp, Date timestamp, double altitude, int trackGroup, double distance, double speed)
    {
        this.gp = gp;
        this.timestamp = timestamp;
        this.altitude = altitude;
        this.trackGroup = trackGroup;
        this.distanceSinceLast = distance;
        this.speedSinceLast = speed;
        
        // We don't have an accuracy unless it is set explicitly later
        this.accuracy = 0;
    }
    
    /**
     * Builds a point stamped with the current time, with all numeric fields zero. The string and
     * list fields stay null, as in the other constructor.
     */
    public TrackPoint (GeoPoint gp)
    {
        this.gp = gp;
        timestamp = new Date();
        altitude = 0;
        trackGroup = 0;
        distanceSinceLast = 0;
        speedSinceLast = 0;
        accuracy = 0;
    }
    
    public int getTrackGroup() {
        return trackGroup;
    }

    public void setTrackGroup(int trackGroup) {
        this.trackGroup = trackGroup;
    }

    public GeoPoint getPoint() {
        return gp;
    }
    
    public LatLng getLatLng()
    {
        // GeoPoint stores integer microdegrees, and dividing by the double 1E6 gives degrees, so
        // 51500000 becomes 51.5. A null gp throws here.
        double latitude=this.gp.getLatitudeE6()/1E6;
        double longitude=this.gp.getLongitudeE6()/1E6;
        
        return new LatLng(latitude,longitude);
    }

    public void setPoint(GeoPoint gp) {
        this.gp = gp;
    }

    public Date getTime() {
        return timestamp;
    }

    public void setTime(Date timestamp) {
        this.timestamp = timestamp;
    }

    public double getAltitude() {
        return altitude;
    }

    /**
     * The float argument is widened into the double field.
     */
    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setSpeed (double speed)
    {
        this.speedSinceLast = speed;
    }
    
    /***
     * The speed at this point
     * @return
     */
    public double getSpeed()
    {
        return speedSinceLast;
    }
    
    public void setDistance (double distance)
    {
        this.distanceSinceLast = distance;
    }
    
    /***
     * The distance traveled from the previous point
     * @return
     */
    public double getDistance()
    {
        return distanceSinceLast;
    }
    
    public void setAccuracy(float accuracy)
    {
        this.accuracy = accuracy;
    }

    public float getAccuracy()
    {
        return accuracy;
    }
    
    /***
    * Return the formatted distance string
    * @return
    */
   public String getDistanceString()
   {
       return distanceSinceLastString;
   }

    public void setDistanceString(String dss)
    {
        this.distanceSinceLastString = dss;
    }
    
    public void setInstructions(String instructions)
    {
        this.instructions = instructions;
    }

    public String getInstructions()
    {
        return instructions;
    }
    
    public void addSubTrack(List<GeoPoint> polyline)
    {
        // Keeps a reference to the caller's list rather than a copy, so later changes to that list
        // show through. It replaces any earlier sub-track.
        this.subTrack = polyline;
    }

    public List<GeoPoint> getSubTrack()
    {
        return subTrack;
    }
    
    @Override
    public String toString() {
        // Coordinates print as raw microdegree integers; the timestamp and sub-track are left out.
        return "TrackPoint [gp=" + gp.getLatitudeE6() + "," + gp.getLongitudeE6() + ", altitude=" + altitude
                + ", trackGroup=" + trackGroup + ", speedSinceLast="
                + speedSinceLast + ", distanceSinceLast=" + distanceSinceLast
                + ", distanceSinceLastString=" + distanceSinceLastString
                + ", instructions=" + instructions + ", accuracy=" + accuracy
                + "]";
    }
}
