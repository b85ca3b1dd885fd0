/*
 * Turns a location's overlay JSON into a polygon on a Google map, along with the bitmap used for
 * the lot's marker. The constructor picks the icon and parses fill color, stroke color and width,
 * and the points, tracking their latitude and longitude bounds. setLot must come before
 * drawPolygon, which reads the lot's enabled flag. drawPolygon adds the polygon at most once.
 * update then only toggles its visibility, and remove takes it off the map so it can be drawn
 * again.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.MyPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingPolygon
{

    private final String TAG = "ParkingPolygon";

    /**
     * Bounds start inverted so the first point sets both the minimum and the maximum; x is treated
     * as latitude and y as longitude.
     */
    private double minLat = 90d;
    private double maxLat = -90d;
    private double minLon = 180d;
    private double maxLon = -180d;

    private Polygon parkingPolygon;

    private int fillColor;
    private int strokeColor;
    private int strokeWidth;
    private List<MyPoint> points;
    private ParkingLot lot;
    private GoogleMap googleMap;
    private Drawable pMarker;
    private boolean closed;

    /**
     * Constructor for Polygon. A Parking Polygon is defined by JSON holding its fill and stroke settings and the
     * coordinates that are used to draw the polygon on the given map.
     */
    public ParkingPolygon(JSONObject parkingJson, AmpLocation loc, GoogleMap map)
    {
        googleMap = map;
        String iconPath = loc.getIconPath();
        // A missing, blank or "spacer.gif" path loads no image.
        if (iconPath != null && iconPath.trim().length() > 0 && !iconPath.trim().contains("spacer.gif"))
        {
            pMarker = ImageFinder.getDrawable(iconPath);
        }

        // Falls back to the bundled parking marker when no image was found or the path is the
        // spacer. A null path already makes pMarker null, so the second check is never reached
        // with a null path.
        if (pMarker == null || iconPath.trim().contains("spacer.gif"))
        {
            pMarker = LibraryApplication.context.getResources().getDrawable(R.drawable.parking_marker);
        }
        parseJson(parkingJson);

    }

    private void parseJson(JSONObject parkingJson)
    {
        try
        {
            // get the fill information for the polygon.
            JSONObject fillJson = parkingJson.getJSONObject("fill").getJSONObject("color");
            int red = (int) fillJson.getDouble("red");
            int green = (int) fillJson.getDouble("green");
            int blue = (int) fillJson.getDouble("blue");
            // Alpha is a fraction scaled to 0-255, for example 0.5 gives 127.5, truncated to 127.
            // The color channels are also truncated.
            int alpha = (int) (255 * fillJson.getDouble("alpha"));
            fillColor = Color.argb(alpha, red, green, blue);

            // get the stroke information (outline size/color) for hte polygon
            JSONObject strokeJson = parkingJson.getJSONObject("stroke");
            JSONObject strokeColorJson = strokeJson.getJSONObject("color");
            red = (int) strokeColorJson.getDouble("red");
            green = (int) strokeColorJson.getDouble("green");
            blue = (int) strokeColorJson.getDouble("blue");
            alpha = (int) (255 * strokeColorJson.getDouble("alpha"));
            strokeColor = Color.argb(alpha, red, green, blue);
            strokeWidth = strokeJson.getInt("width");

            // now get the points out of the json array.

            JSONArray pointsJson = parkingJson.getJSONArray("points");
            points = new ArrayList<MyPoint>();
            for (int i = 0; i < pointsJson.length(); i++)
            {
                JSONObject obj = pointsJson.getJSONObject(i);
                double x = obj.getDouble("x");
                double y = obj.getDouble("y");

                checkMinMax(x, y);
                points.add(new MyPoint(x, y));

            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void checkMinMax(double x, double y)
    {
        if (x < minLat)
        {
            minLat = x;
        }
        if (x > maxLat)
        {
            maxLat = x;
        }
        if (y < minLon)
        {
            minLon = y;
        }
        if (y > maxLon)
        {
            maxLon = y;
        }
    }

    private void addRegularOptions(PolygonOptions options)
    {
        options.strokeWidth(strokeWidth);
        options.strokeColor(strokeColor);
        options.fillColor(fillColor);
    }

    private void addDisabledOptions(PolygonOptions options)
    {
        options.visible(false);
    }

    public void remove()
    {
        if (parkingPolygon != null)
        {
            parkingPolygon.setVisible(false);
            // Clearing the reference lets drawPolygon add the polygon again.
            parkingPolygon.remove();
            parkingPolygon = null;
        }
    }

    public void update(boolean enabled)
    {
        if (parkingPolygon != null)
        {
            // Has no effect until drawPolygon has added the polygon.
            parkingPolygon.setVisible(enabled);
        }
    }

    public void drawPolygon()
    {
        if (points != null && points.size() > 0 && parkingPolygon == null)
        {
            // we must have more than one point.
            if (points.size() > 1)
            {
                PolygonOptions parkingOptions = new PolygonOptions();
                MyPoint tmpPoint = null;
                for (int i = 0; i < points.size(); i++)
                {
                    tmpPoint = points.get(i);
                    parkingOptions.add(new LatLng(tmpPoint.x, tmpPoint.y));
                }
                addRegularOptions(parkingOptions);
                if (!lot.isEnabled())
                {
                    // A disabled lot's polygon is still added, only hidden, so update(true) can
                    // show it later.
                    addDisabledOptions(parkingOptions);
                }
                parkingPolygon = googleMap.addPolygon(parkingOptions);
            }
        }
    }

    public Bitmap getParkingBitmap()
    {
        // Returns the bitmap of the chosen marker, which is cast to a BitmapDrawable.
        return ((BitmapDrawable) pMarker).getBitmap();
    }

    public void setLot(ParkingLot lot)
    {
        this.lot = lot;
        // For example, the default lot with percentFull -1 is marked closed; any other value,
        // including 0, is marked open.
        if (this.lot.getPercentFull() == -1){
            closed = true;
        }
        else{
            closed = false;
        }
    }

}
