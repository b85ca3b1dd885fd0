/*
 * Builds map overlay items that carry a display name, an item id, a marker drawable and a marker
 * bound type string. Latitude and longitude in degrees are scaled by 1E06 and truncated to the
 * integer microdegrees that GeoPoint takes. The static factories build the point the same way,
 * then look for a parent menu item that has a pin path. When one exists, its custom marker and its
 * configured bound type are used. Otherwise the marker stays null and the caller's default bound
 * type is kept.
 */
package com.zenvevia.amp.lib.map.gps_map.locations;

import android.graphics.drawable.Drawable;

import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class LocationItem extends OverlayItem
{
    /**
     * The bound type used when a caller gives none, the bottom-center value defined below.
     */
    public static final String DEFAULT_MARKER_BOUND_TYPE = LocationItem.MAP_MARKER_BOUND_BOTTOM_CENTER;
    private int itemId;
    private String markerBoundType;

    public LocationItem(GeoPoint point, String name, int id)
    {
        this(point, name, id, null);
    }

    public LocationItem(GeoPoint point, String name, int id,
            Drawable marker)
    {
        this(point, name, id, marker, DEFAULT_MARKER_BOUND_TYPE);
    }

    public LocationItem(GeoPoint point, String name, int id, Drawable marker,
            String boundType)
    {
        // The name is passed as the overlay title with an empty snippet and is also kept in the
        // local name field that getName and setName use.
        super(point, name, "");

        this.name = name;
        this.itemId = id;
        this.setMarker(marker);
        this.setMarkerBoundType(boundType);
    }

    public LocationItem(AmpLocation ampLoc)
    {
        // Example: latitude 40.1234567 becomes 40123456.7 and is cast to 40123456, truncating
        // toward zero. This path sets no marker and uses the default bound type.
        this(new GeoPoint((int) (ampLoc.getLatitude() * 1E06),
                        (int) (ampLoc.getLongitude() * 1E06)), ampLoc
                        .getName(), ampLoc.getItemId());
    }

    private String name;

    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public int getId()
    {
        return itemId;
    }
    public void setId(int itemId)
    {
        this.itemId = itemId;
    }
    
    /**
     * The state bitset is ignored, so every state gets the same marker.
     */
    public Drawable getMarker(int stateBitset)
    {
        return mMarker;
    }
    
    public static final int BOUND_CENTER_BOTTOM = 1;
    public static final int BOUND_CENTER = 2;
    
    public String getMarkerBoundType()
    {
        return markerBoundType;
    }
    public void setMarkerBoundType(String markerBoundType)
    {
        this.markerBoundType = markerBoundType;
    }

    public static final Integer MAP_PIN_DEFAULT_WIDTH = 42;

    /**
     * Setting keys read per parent item, for example the bound type read in the factories below.
     */
    public static final String ADS_MAP_PIN_MAX_DIMENSION = "mappinmaxdimension";
    public static final String ADS_MAP_PIN_PATH = "mappinpath";
    public static final String ADS_MAP_MARKER_BOUND_TYPE = "centeroffset";

    // possible marker bound offset types
    public static final String MAP_MARKER_BOUND_CENTER = "center";
    public static final String MAP_MARKER_BOUND_BOTTOM_CENTER = "bottom";
    public static final String MAP_MARKER_BOUND_BOTTOM_LEFT = "bottomLeft";

    public static LocationItem getLocationItemFromAmpLocation(AmpLocation loc,
            Drawable defaultMarker, String defaultBoundType)
    {
        GeoPoint point = new GeoPoint(
                (int) (loc.getLatitude() * 1E06),
                (int) (loc.getLongitude() * 1E06));

        Drawable fullMarker = null;
        String boundType = defaultBoundType;

        // Without a parent item the result has a null marker and keeps defaultBoundType.
        Item parentItem = ItemManager.getParentMenuWithPinPath(loc.getItemId());
        if (parentItem != null)
        {
            fullMarker = LocationInfoManager.getCustomMapMarker(parentItem.getId(), defaultMarker);
            // The parent's setting overrides the caller's default bound type; the default is
            // passed through for when the setting is absent.
            boundType = SettingsManager.getStringSetting(parentItem.getId(), ADS_MAP_MARKER_BOUND_TYPE, defaultBoundType);
        }

        return new LocationItem(point, loc.getName(), loc.getItemId(),
                fullMarker, boundType);
    }


    /**
     * Same as the factory above, except that the custom marker lookup also receives maxDimension.
     */
    public static LocationItem getLocationItemFromAmpLocation(AmpLocation loc,
            Drawable defaultMarker, String defaultBoundType, int maxDimension)
    {
        GeoPoint point = new GeoPoint(
                (int) (loc.getLatitude() * 1E06),
                (int) (loc.getLongitude() * 1E06));

        Drawable fullMarker = null;
        String boundType = defaultBoundType;

        Item parentItem = ItemManager.getParentMenuWithPinPath(loc.getItemId());
        if (parentItem != null)
        {
            fullMarker = LocationInfoManager.getCustomMapMarker(parentItem.getId(), defaultMarker, maxDimension);
            boundType = SettingsManager.getStringSetting(parentItem.getId(), ADS_MAP_MARKER_BOUND_TYPE, defaultBoundType);
        }

        return new LocationItem(point, loc.getName(), loc.getItemId(),
                fullMarker, boundType);
    }

}
