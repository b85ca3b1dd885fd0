/*
 * Draws friend locations as map markers and shades each one by how old its last report is. init
 * must run first: it sets up the base markers, reads the two age limits from app domain settings,
 * and loads the active and expired icons. After that, each redrawFriends call clears every marker
 * and adds one marker per friend, tagged as a FRIEND type through the addMarker overloads. A fresh
 * friend with an image URL gets its marker later, from an image-loader callback. All other friends
 * get a marker straight away, or none.
 */
package com.zenvevia.amp.lib.map.gps_map.friend;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.Friend;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.map.gps_map.AbstractGoogleMapFragment;
import com.zenvevia.amp.lib.map.gps_map.LocationMarkers;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.Date;
import java.util.List;

public class FriendMarkers extends LocationMarkers {
    private static final String TAG = "FriendMarkers";
    /**
     * These keys name app domain settings. The settings can override the age limits, icon URLs and
     * icon size.
     */
    private static final String FRIEND_DEAD_ADS = "FriendFinderRemoveTimeout";
    private static final String FRIEND_TIMEOUT_ADS = "FriendFinderDataTimeout";
    private static final String ACTIVE_URL_ADS = "ActiveFriendLocationUrl";
    private static final String EXPIRED_URL_ADS = "ExpiredFriendLocationUrl";
    private static final String ICON_SIZE_ADS = "MaxFriendIconSize";
    /**
     * Four hours expressed in seconds.
     */
    private static final int DEFAULT_FRIEND_DEAD_SEC = 60 * 60 * 4;
    /**
     * Ten minutes in seconds. Past this age, a friend's marker switches to the expired icon.
     */
    private static final int DEFAULT_FRIEND_TIMEOUT_SEC = 60 * 10;
    // default drawable of friends finder icon
    private static final int DRAWABLE_ID = R.drawable.com_yellow_dot;
    private static final int EXPIRED_ID = R.drawable.com_grey_dot;
    // interval in seconds until we make friend's icons grey
    private int timeoutInterval;
    // interval in seconds until we no longer display friend's icons
    private int deadInterval;
    // icons representing friends we are tracking locations of
    private Bitmap friendIcon;
    private Bitmap expiredIcon;
    
    @Inject
    protected Provider<ImageLoader> providerForImageLoader;
    
    @Inject
    public FriendMarkers() {
    }
    
    /**
     * super.init must run first because the icon and interval setup come after it. The intervals
     * need no map, but they must be set before redrawFriends compares ages.
     */
    public void init(AbstractGoogleMapFragment agmf) {
        super.init(agmf, null);
        setupTimeoutIntervals();
        setupFriendIcon();
    }
    
    /**
     * Each overload passes its arguments to the base class with MarkerType.FRIEND added, so every
     * marker this class creates is tagged as a friend.
     */
    @Override
    public Marker addMarker(String title, LatLng position) {
        return addMarker(title, position, MarkerInfoMap.MarkerType.FRIEND);
    }
    
    @Override
    public Marker addMarker(String title, int pinNum, LatLng position) {
        return addMarker(title, pinNum, position, MarkerInfoMap.MarkerType.FRIEND);
    }
    
    @Override
    public Marker addMarker(String title, int pinNum, String snippet, LatLng position) {
        return addMarker(title, pinNum, snippet, position, MarkerInfoMap.MarkerType.FRIEND);
    }
    
    @Override
    public Marker addMarker(String title, int pinNum, String snippet,
            LatLng position, Bitmap bmp, float offsetX, float offsetY) {
        return addMarker(title, pinNum, snippet,
                position, bmp, offsetX, offsetY, MarkerInfoMap.MarkerType.FRIEND);
                
    }
    
    /**
     * A missing, blank or non-positive setting leaves the field at its default, so "0" gives a
     * timeout of 600 seconds. A non-numeric value throws NumberFormatException from parseInt.
     */
    private void setupTimeoutIntervals() {
        String timeString = LibraryApplication.getAppDomainSetting(FRIEND_TIMEOUT_ADS);
        if (timeString != null && timeString.trim().length() > 0) {
            timeoutInterval = Integer.parseInt(timeString);
        }
        if (timeoutInterval <= 0) {
            timeoutInterval = DEFAULT_FRIEND_TIMEOUT_SEC;
        }
        
        timeString = LibraryApplication.getAppDomainSetting(FRIEND_DEAD_ADS);
        if (timeString != null && timeString.trim().length() > 0) {
            deadInterval = Integer.parseInt(timeString);
        }
        if (deadInterval <= 0) {
            deadInterval = DEFAULT_FRIEND_DEAD_SEC;
        }
    }
    
    /**
     * Friends with no log date are skipped. With the default limits, a friend last seen 300
     * seconds ago is drawn fresh, one seen 1000 seconds ago gets the grey expired icon, and one
     * seen 20000 seconds ago is not drawn at all.
     */
    public void redrawFriends(List<Friend> friendsList) {
        removeMarkers();
        for (final Friend friend : friendsList) {
            if (friend.getLogDate() == null) {
                continue;
            }
            // Both times are cut to whole seconds before subtracting. A log date later than now
            // gives a negative age, which counts as fresh.
            long lastUpdated = friend.getLogDate().getTime() / 1000;
            long curDateSec = (new Date()).getTime() / 1000;
            long timeInSec = curDateSec - lastUpdated;
            
            final String snippet = "Last Updated: " + friend.getLogTimeString();
            Bitmap markerImg = null;
            // check if we have what we need in order to load an icon for the friend
            String imageUrl = friend.getImageUrl();
            if (timeInSec <= deadInterval) {
                if (imageUrl != null && imageUrl.trim().length() > 0) {
                    // load the image from cache or web if time is still good enough
                    if (timeInSec <= timeoutInterval) {
                        // The marker is added inside the callback, so it appears after this method
                        // returns. markerImg stays null here, which stops the synchronous add
                        // below from drawing the same friend twice.
                        ImageLoader imageLoader = providerForImageLoader.get();
                        imageLoader.loadImage(imageUrl, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(final String imageUri, View view,
                                    Bitmap loadedImage) {
                                addMarker(friend.getName(), friend.getPin(),
                                        snippet, new LatLng(friend.getLatitude(),
                                                friend.getLongitude()), loadedImage, 0.5f, 0.5f);
                            }
                        });
                    } else {
                        markerImg = expiredIcon;
                    }
                } else {
                    // if we have no url use the default icon
                    if (timeInSec <= timeoutInterval) {
                        markerImg = friendIcon;
                    } else {
                        markerImg = expiredIcon;
                    }
                }
                // The 0.5f offsets anchor the icon's centre on the friend's position.
                if(markerImg != null) {
                    addMarker(friend.getName(), friend.getPin(), snippet,
                            new LatLng(friend.getLatitude(), friend.getLongitude()), markerImg,
                            0.5f, 0.5f);
                }
            }
        }
    }
    
    private void setupFriendIcon() {
        // A width of -1 is passed on unchanged when no icon size is set. Otherwise the dp setting
        // is converted to pixels.
        int imgWidth = -1;
        String activeIconUrl = LibraryApplication.getAppDomainSetting(ACTIVE_URL_ADS);
        String expiredIconUrl = LibraryApplication.getAppDomainSetting(EXPIRED_URL_ADS);
        String iconWidth = LibraryApplication.getAppDomainSetting(ICON_SIZE_ADS);
        if (iconWidth != null && iconWidth.trim().length() > 0) {
            imgWidth = (int) PxConverter.convertDpToPixel(Integer.parseInt(iconWidth));
        }
        // check for active url
        if (activeIconUrl != null && activeIconUrl.trim().length() > 0) {
            // The local name keeps the leading slash, so "a/b/icon.png" gives "/icon.png".
            String localName = activeIconUrl.substring(activeIconUrl.lastIndexOf("/"));
            friendIcon = ((BitmapDrawable) ImageFinder.getDrawable(localName, activeIconUrl, imgWidth))
                    .getBitmap();
        }
        // The bundled yellow dot is used when no active URL is set or when the loaded drawable has
        // no bitmap. The grey dot below plays the same role for the expired icon.
        if (friendIcon == null) {
            friendIcon = ((BitmapDrawable) LibraryApplication.context.getResources().getDrawable(
                    DRAWABLE_ID)).getBitmap();
        }
        // check for expired url
        if (expiredIconUrl != null && expiredIconUrl.trim().length() > 0) {
            String localName = expiredIconUrl.substring(expiredIconUrl.lastIndexOf("/"));
            expiredIcon = ((BitmapDrawable) ImageFinder.getDrawable(localName, expiredIconUrl, imgWidth))
                    .getBitmap();
        }
        if (expiredIcon == null) {
            expiredIcon = ((BitmapDrawable) LibraryApplication.context.getResources().getDrawable(
                    EXPIRED_ID)).getBitmap();
        }
    }
}
