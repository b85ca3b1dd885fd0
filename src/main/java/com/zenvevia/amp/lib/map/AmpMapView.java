/*
 * Draws overlay markers on top of the map that the superclass paints, and opens items when markers
 * are touched. The overlays are the current position (a dot, or a rotated arrow), a parked spot,
 * landmark and friend places, tour stops with a toggle button, and slider-item pins.
 * locationToPixel turns a geographic location into map pixels in one of three ways: a database
 * lookup, reading cartesian pixels straight from the location, or interpolating between two
 * reference corners in a rotated frame. The inherited pxlToCvs then gives the canvas point to draw
 * at. Callers feed state through the add, update and set methods, and onDraw paints it in a fixed
 * order. On ACTION_UP, onTouchEvent hit-tests the tour button, then tour stops, then landmarks,
 * and starts an activity for the first hit.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.tour.SocialTourItem;
import com.zenvevia.amp.lib.tour.SocialTourManager;
import com.zenvevia.amp.lib.tour.SocialTourMenuFragment;
import com.zenvevia.amp.lib.tour.SocialTourStopActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmpMapView extends AbstractMapView
{
	/**
	 * TEXT_MARGIN is the gap between a marker's edge and its label anchor; the two default offsets
	 * are then added to every label anchor by drawText(double, double, ...).
	 */
	private final static float TEXT_MARGIN = 10, DEFAULT_TEXT_OFFSET_X = 10, DEFAULT_TEXT_OFFSET_Y = 6;
	/**
	 * Placement codes for drawLocation, giving where the marker sits relative to its point and
	 * where the label goes; any other value is handled as CENTER.
	 */
	private static final int CENTER = 0, LEFT = 1, ABOVE = 2, RIGHT = 3, BELOW = 4;
	private static final String TAG = "AmpMapView";
	/**
	 * Decoded again on every redraw by refreshMySpot rather than cached.
	 */
	private final int MY_SPOT_DRAWABLE = R.drawable.carspot;
	/**
	 * Map-pixel position of the parked spot, set by drawMySpot; while it is null no spot is drawn.
	 */
	private MyPoint mySpotPxl;
	private SliderMenuMap sliderMenuMap;
	/**
	 * Ids of slider items whose pins are drawn; the set is created on the first add, so null means
	 * no pins.
	 */
	private Set<Integer> visibleSliderItems;
	
	/**
	 * A marker projected to map pixels when it is added, so later changes to the projection
	 * settings do not move it.
	 */
	private class Place
	{
		public MyPoint location;
		public String name;
		public int type; // 1=landmark // 2=friend
		/**
		 * Friends always get 0; landmarks carry the item id that onTouchEvent opens.
		 */
		public int id;
	
		public Place(MyPoint p, String n, int t, int i)
		{
			location = p;
			name = n;
			type = t;
			id = i;
		}
	}

	/**
	 * Holds landmarks and friends together; removeAllFriends replaces the list while
	 * removeAllLandmarks edits it in place.
	 */
	private ArrayList<Place> places;
	
	private final int LANDMARK = 1;
	private final int FRIEND = 2;
	private Bitmap blueDot;
	private Bitmap bluePointer;
	private Bitmap redDot;
	private Bitmap yellowDot;
	/**
	 * Null until updateCurrentBearing is first called; while null, drawCurrentLocation draws the
	 * plain blue dot.
	 */
	private Float currBearing; // in degrees
	/**
	 * Geographic partners of ref1Pxl and ref2Pxl for interpolation; locationIsOnMap also reads
	 * them as a bounding box.
	 */
	private AmpLocation corner1Location;
	private AmpLocation corner2Location;
	/**
	 * Rotation between the map's pixel axes and the longitude/latitude axes, applied inside
	 * locationToPixel.
	 */
	private double angOffsetDeg; // in degrees
	private double angOffsetRad; // in radians
	/**
	 * Visual rotation applied to the tour button, the tour icons and the bearing arrow when they
	 * are drawn.
	 */
	private double mapOffsetDeg; // in degrees
	private boolean useLookupTable;
	private boolean isCartesianMap;
	private Bitmap tourImage;
	private Bitmap tourButtonOn;
	private Bitmap tourButtonOff;
	/**
	 * Canvas distances of the tour button from the left and bottom edges; drawTourButton and
	 * onTouchEvent both use them, so the drawn and touchable areas match.
	 */
	private int TOUR_BUTTON_LEFT = 20;
	private int TOUR_BUTTON_BOTTOM = 20;
	/**
	 * Null or empty hides the tour button and turns off all tour touch handling.
	 */
	private List<Item> tourLocations;
	private boolean tourShowing;
	private boolean isLocationAware;
	private Paint mPaint;
	/**
	 * Map-pixel position of the last fix; the value (0,0) is treated as no fix.
	 */
	private MyPoint currLocPxl;
	
	public AmpMapView(Context ctx, Activity act, AmpLocation corner1Location, MyPoint q_ref1, AmpLocation corner2Location, MyPoint q_ref2, boolean locAware,
		boolean useLookupTable)
	{
		super(ctx);
		mCtx = ctx;
		mAct = act;
		
		isLocationAware = locAware;
		this.useLookupTable = useLookupTable;
		
		isCartesianMap = false;

		// The angle resources are read for every map, location aware or not; Double.parseDouble
		// throws NumberFormatException if a resource string is not a number.
		int angOffsetInt = AppDomain.getResID(mAct, "ang_offset_deg");
		angOffsetDeg = Double.parseDouble(ctx.getResources().getString(angOffsetInt)); // in degrees
		angOffsetRad = Math.toRadians(angOffsetDeg);
		mapOffsetDeg = Double.parseDouble(ctx.getResources().getString(AppDomain.getResID(mAct, "map_offset_deg")));
		
		Log.d(TAG, "angOffsetDeg: " + angOffsetDeg);
	
		// Only location-aware maps load the blue and yellow bitmaps and the reference points;
		// other maps leave them null, and onDraw skips the current-location drawing for them.
		if (isLocationAware)
		{
			Log.d(TAG, "location aware map");
			blueDot = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.com_blue_dot);
			bluePointer = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.com_blue_pointer);
			yellowDot = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.com_yellow_dot);
					
			Log.d(TAG, "creating mapView is ref1Ugs null?" + (corner1Location==null) );
			this.corner1Location = corner1Location;
			this.corner2Location = corner2Location;
			ref1Pxl = q_ref1;
			ref2Pxl = q_ref2;
		
			Log.d(TAG, "setting places to not null");
		
			zoom = 0;
		}
		else
		{
			Log.d(TAG, "NOT location aware map");
		}
		
   	   	mPaint = new Paint();
   	   	mPaint.setAntiAlias(true);
   	   	mPaint.setFilterBitmap(true);
   	   	
   	   	redDot = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.com_red_dot);
   	   	tourImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_tour);
   	   	tourButtonOn = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.butt_tour);
   	   	tourButtonOff = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.butt_tour_off);
   	   	  
   	   	tourShowing = false;
	   	        
	   	// Every place method relies on this list already existing.
	   	places = new ArrayList<Place>();
   	}
	
	/**
	 * Adds the slider menu source; without it drawSliderItemLocations draws nothing.
	 */
	public AmpMapView(Context ctx, Activity act, AmpLocation corner1Location, MyPoint q_ref1, AmpLocation corner2Location, MyPoint q_ref2, boolean locAware,
			boolean useLookupTable, SliderMenuMap sliderMenuMap)
	{
		this(ctx, act, corner1Location, q_ref1, corner2Location, q_ref2, locAware, useLookupTable);
		this.sliderMenuMap = sliderMenuMap;
	}

	/**
	 * Switches locationToPixel to read pixels straight from the location, and makes onDraw skip
	 * the current-location and spot markers.
	 */
	public void setCartesianMap(boolean isCartesian)
	{
		isCartesianMap = isCartesian;
		invalidate();
	}

	public AmpLocation getCorner1Location()
	{
		return corner1Location;
	}
	
	public AmpLocation getCorner2Location()
	{
		return corner2Location;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Layers are painted in order (base map, position and spot, tour button and stops, places,
		// slider pins), so each later layer covers earlier ones.
		super.onDraw(canvas);
		
		// don't show anything if there is no location
		// awareness
		if (mMap != null && isLocationAware && !isCartesianMap)
		{
			drawCurrentLocation(canvas);
			refreshMySpot(canvas);
		}
		
		if (tourLocations != null && tourLocations.size() > 0)
		{
			drawTourButton(canvas);
			
			if (tourShowing)
			{
				drawTourLocations(canvas);
			}
		}
	   	
   	   	drawPlaces(canvas);
   	   	if (visibleSliderItems != null)
   	   	{
   	   		drawSliderItemLocations(canvas);
   	   	}
   	 }

	/**
	 * Rotates the bitmap about its own centre, then shifts it so its unrotated bottom edge sits
	 * TOUR_BUTTON_BOTTOM above the view's bottom. For example, a view 800 high and a button 60
	 * high give top = 800 - 20 - 60 = 720. The off bitmap's size places both states.
	 */
	private void drawTourButton(Canvas canvas)
	{
		Matrix m = new Matrix();
		m.setRotate((float)mapOffsetDeg, tourButtonOff.getWidth() / 2, tourButtonOff.getHeight() / 2);
		
		float top = getHeight() - TOUR_BUTTON_BOTTOM - tourButtonOff.getHeight();
		m.postTranslate(TOUR_BUTTON_LEFT, top);

		if (tourShowing)
		{
			canvas.drawBitmap(tourButtonOn, m, null);
		}
		else
		{
			canvas.drawBitmap(tourButtonOff, m, null);
		}
	}
	
	/**
	 * Each stop is projected again on every draw and its icon is centred on the point, rotated by
	 * mapOffsetDeg.
	 */
	private void drawTourLocations(Canvas canvas)
	{
		for (Item item : tourLocations)
		{
			AmpLocation loc = item.getLocation();
			MyPoint pxl = locationToPixel(loc);
			MyPoint tourCvs = pxlToCvs(pxl);

			float left = (float)tourCvs.x - tourImage.getWidth() / 2;
			float top = (float)tourCvs.y - tourImage.getHeight() / 2;
			
			Log.d(TAG, "have loc:" + item.getName() + " plotting gps coords:" + loc.getLatitude() +  "," + loc.getLongitude() + " to x,y:" + tourCvs.x + "," + tourCvs.y);
			
			Matrix m = new Matrix();
			m.setRotate((float)mapOffsetDeg, tourImage.getWidth() / 2, tourImage.getHeight() / 2);
			m.postTranslate(left, top);
			
			canvas.drawBitmap(tourImage, m, null);
		}
	}

	/**
	 * Places the marker from its anchor code, then places the label relative to the marker's
	 * corner. Example: a 20x30 marker with ABOVE at canvas (100,200) gives left 90 and top 170; an
	 * ABOVE label gives (80,160), and drawText adds the default offsets for a baseline at
	 * (90,166). It returns silently if the canvas, location or marker is null, and a null text
	 * skips the label.
	 */
	public void drawLocation(Canvas canvas, MyPoint location, Bitmap marker, int markerLocation, String text, int textLocation)
	{
		if (canvas != null && location != null && marker != null)
		{
			float left, top, textLeft, textTop;
			MyPoint locationCvs = pxlToCvs(location);

			/* 
			 * distance from corner of marker to given location
			 */
			float markerWidth = marker.getWidth();
			float markerHeight = marker.getHeight();
			switch (markerLocation)
			{
				case LEFT :
					left = (float) (locationCvs.x - markerWidth);
					top = (float) (locationCvs.y - markerHeight / 2);
					break;
				
				case ABOVE :
					left = (float) (locationCvs.x - markerWidth / 2);
					top = (float) (locationCvs.y - markerHeight);
					break;
					
				case RIGHT :
					left = (float) locationCvs.x;
					top = (float) (locationCvs.y - markerHeight / 2);
					break;
					
				case BELOW :
					left = (float) (locationCvs.x - markerWidth / 2);
					top = (float) (locationCvs.y);
					break;
				
				case CENTER :
				default :
					left = (float) (locationCvs.x - markerWidth / 2);
					top = (float) (locationCvs.y - markerHeight / 2);
					break;
			}

			canvas.drawBitmap(marker, left, top, mPaint);

			/* 
			 * offset from the corner above to the corner containing the text
			 */
			switch (textLocation)
			{
				case LEFT :
					textLeft = left - TEXT_MARGIN;
					textTop = (float) (locationCvs.y);
					break;
					
				case ABOVE :
					textLeft = left - TEXT_MARGIN;
					textTop = top - TEXT_MARGIN;
					break;
					
				case RIGHT :
					textLeft = marker.getWidth() + left + TEXT_MARGIN;
					textTop = (float) (locationCvs.y);
					break;
				
				case BELOW :
					textLeft = (float) locationCvs.x;
					textTop = marker.getHeight() + top + TEXT_MARGIN;
					break;
					
				case CENTER :
				default :
					textLeft = (float) locationCvs.x;
					textTop = (float) locationCvs.y;
					break;
			}

			if (text != null)
			{
				drawText(textLeft, textTop, text, canvas);
			}
		}
	}
	
	/*
	 * Draw a default marker that is centered on a point. The text will be drawn to the upper left of the marker 
	 */
	public void drawLocation(Canvas canvas, MyPoint location, Bitmap marker, String text)
	{
		if (canvas != null && location != null && marker != null)
		{
			drawLocation(canvas, location, marker, CENTER, text, ABOVE);
		}
	}
	
   	 /**
   	  * Landmarks use the red dot and friends the yellow dot, both centred on the point with the
   	  * label above.
   	  */
   	 private void drawPlaces(Canvas canvas)
	{
   	   	for (Place place : places)
		{
			String text = place.name;
			
			Bitmap marker = redDot;
			if (place.type == FRIEND)
			{
				marker = yellowDot;
			}
			drawLocation(canvas, place.location, marker, text);
		}
	}
   	
   	/**
   	 * Draws a white rounded box at alpha 127, padded 3 px around the text's bounds, then black
   	 * text with its baseline at coords. Text bounds are measured from the baseline, so their top
   	 * is negative. This changes the colour, alpha and text size of the shared mPaint, and later
   	 * draws with mPaint inherit them.
   	 */
   	private void drawText(MyPoint coords, String text, Canvas canvas)
   	{
   		Rect textBounds = new Rect();
		mPaint.getTextBounds(text, 0, text.length(), textBounds);
		float radius = 5, padding = 3;
		RectF textRect = new RectF();
		textRect.left = (int) coords.x + textBounds.left - padding;
		textRect.bottom = (int) coords.y + textBounds.bottom + padding;
		textRect.right = (int) coords.x + textBounds.right + padding;
		textRect.top = (int) coords.y + textBounds.top - padding;

		mPaint.setColor(Color.WHITE);
		mPaint.setAlpha(127);
		canvas.drawRoundRect(textRect, radius, radius, mPaint);

		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(14);
		canvas.drawText(text, (float) coords.x, (float) coords.y, mPaint);
   	}
   	
   	private void drawText(double xPoint, double yPoint, String text, Canvas canvas)
   	{
   		// The anchor is shifted right by 10 and down by 6 before drawing.
   		MyPoint placeTextCvs = new MyPoint(xPoint + DEFAULT_TEXT_OFFSET_X, yPoint + DEFAULT_TEXT_OFFSET_Y);
		drawText(placeTextCvs, text, canvas);
   	}
   	
   	private void drawCurrentLocation(Canvas canvas)
	{
   		// A point of exactly (0,0) also means no position, because locationToPixel returns it when
   		// the references are missing and the lookup table returns it when no row matches.
   		if (currLocPxl != null && (currLocPxl.x != 0 || currLocPxl.y != 0))
		{
			/* Convert pixel coords to screen coords */
			MyPoint currLocCvs = pxlToCvs(currLocPxl);
			
			// Resets the alpha left at 127 by drawText, so the bitmaps are drawn fully opaque.
			mPaint.setAlpha(255);
		    
			// only show blue arrow if pointer should be shown.
			if (currBearing != null && getResources().getBoolean(R.bool.show_blue_arrow))
			{
				Matrix m = new Matrix();
				// The rotation is the bearing plus a fixed 45 degrees plus mapOffsetDeg, taken
				// about the bitmap's centre.
				m.setRotate((float) (currBearing + 45 + mapOffsetDeg), bluePointer.getWidth() / 2, bluePointer.getHeight() / 2);
				
				// A rotated copy grows to its bounding box, for example a 40x40 arrow at 45
				// degrees becomes about 57x57, so centring below uses the copy's size.
				Bitmap rotatedBluePointer = Bitmap.createBitmap( bluePointer, 0, 0, bluePointer.getWidth(), bluePointer.getHeight(), m, true); 
				
				canvas.drawBitmap(rotatedBluePointer, (float) currLocCvs.x - rotatedBluePointer.getWidth() / 2,
						(float) currLocCvs.y - rotatedBluePointer.getHeight() / 2, mPaint);
			}
			else
			{
				canvas.drawBitmap(blueDot, (float) currLocCvs.x - blueDot.getWidth() / 2,
						(float) currLocCvs.y - blueDot.getHeight() / 2, mPaint);
			}
			
			boolean show_you_are_here = mAct.getResources().getBoolean(R.bool.show_you_are_here);
			if (show_you_are_here)
			{
				String text = mAct.getResources().getString(R.string.you_are_here_text);
				drawText(currLocCvs.x, currLocCvs.y, text, canvas);
			}
		}
	}

	/**
	 * Duplicate ids are ignored by the set; neither add nor remove redraws the view.
	 */
	public void addVisibleSliderItem(Integer sliderItemId)
	{
		if (visibleSliderItems == null)
		{
			visibleSliderItems = new HashSet<Integer>();
		}
		visibleSliderItems.add(sliderItemId);
	}
	
	public void removeVisibleSliderItem(Integer sliderItemId)
	{
		if (visibleSliderItems != null)
		{
			visibleSliderItems.remove(sliderItemId);
		}
	}
	
	public void drawSliderItemLocations(Canvas canvas)
	{
		if (sliderMenuMap != null && visibleSliderItems != null)
		{
			List<LocationInfoManager.SliderItem> sliderItems = new ArrayList<LocationInfoManager.SliderItem>(sliderMenuMap.getSliderItems().values());

			// The per-map pin size is in dp and is scaled by screen density, for example 32 x 2.0
			// = 64 px.
			int mapPinMaxDimen = SettingsManager.getIntegerSetting(Integer.valueOf(sliderMenuMap.getMapId()), "mappinmaxdimension"
					, LocationItem.MAP_PIN_DEFAULT_WIDTH);
			int mapPinWidth = (int) (mapPinMaxDimen * getResources().getDisplayMetrics().density);
			
			if (sliderItems != null)
			{
				for (LocationInfoManager.SliderItem sliderItem : sliderItems)
				{
					if (visibleSliderItems.contains(sliderItem.getId()))
					{
						List<AmpLocation> locations = sliderItem.getLocations();

						// The item's marker must be a BitmapDrawable for these casts; it is
						// resized on every draw for each visible item.
						Drawable shrunkDrawable = ImageFinder.resizeDrawableToMaxDimension((BitmapDrawable)sliderItem.getMarker(), mapPinWidth);
						Bitmap marker = ((BitmapDrawable)shrunkDrawable).getBitmap();
						
						if (locations != null)
						{
							for (AmpLocation loc : locations)
							{
								MyPoint locationPxl = locationToPixel(loc);
								// The pin sits ABOVE its point, so the bottom centre of the pin
								// touches the location, and the location's name is placed above
								// the pin.
								drawLocation(canvas, locationPxl, marker, ABOVE, loc.getName(), ABOVE);
							}
						}
					}
				}
			}
		}
	}
   	
	public void updateCurrentLocation(AmpLocation currLocation, float currAccurMet)
	{
		// Updates are ignored until the map bitmap exists; the fix is projected once here and
		// reused by every later draw.
		if (mMap != null && currLocation != null)
		{
			/* Convert gps coords to pixel coords */
			currLocPxl = locationToPixel(currLocation);
			Location loc = new Location("none");
			
			invalidate();
		}
	}
	
	/**
	 * A null location gives a null pixel point, which hides the spot.
	 */
	public void drawMySpot(AmpLocation location) 
	{
		mySpotPxl = locationToPixel(location);
		invalidate();
	}
	
	private void refreshMySpot(Canvas canvas) 
	{

		if (mySpotPxl != null)
		{
			MyPoint canvasPoint = pxlToCvs(mySpotPxl);

			Bitmap bitmap = BitmapFactory.decodeResource(mCtx.getResources(), MY_SPOT_DRAWABLE);

			float left = (float) canvasPoint.x - bitmap.getWidth() / 2;
			float top = (float) canvasPoint.y - bitmap.getHeight() / 2;

			Paint paint = new Paint();

			canvas.drawBitmap(bitmap, left, top, paint);
		}
	}
	

	/**
	 * Tests against the geographic box between the two corners, edges included, and ignores
	 * angOffsetDeg. The corners may be given in either order because the swaps below put min
	 * before max.
	 */
	public boolean locationIsOnMap(AmpLocation location)
	{
		boolean locationIsOnMap = true;

		if (location == null)
		{
			Log.d(TAG, "WARNING: locationIsOnMap was called with a null value");
			locationIsOnMap = false;
		}
		else
		{
			double minLat = this.corner1Location.getLatitude();
			double maxLat = this.corner2Location.getLatitude();
			double minLon = this.corner1Location.getLongitude();
			double maxLon = this.corner2Location.getLongitude();

			// if we switch latVal1 and latVal2 it changes the way we compare
			// the two, so this makes sure it is consistent
			if (minLat > maxLat)
			{
				// Arithmetic swap, e.g. min 5 and max 3: min becomes 8, max becomes 5, and min
				// becomes 3.
				minLat += maxLat;
				maxLat = minLat - maxLat;
				minLat -= maxLat;
			}

			if (minLon > maxLon)
			{
				minLon += maxLon;
				maxLon = minLon - maxLon;
				minLon -= maxLon;
			}

			if (location.getLatitude() < minLat || location.getLatitude() > maxLat || location.getLongitude() < minLon
					|| location.getLongitude() > maxLon)
			{
				locationIsOnMap = false;
			}
		}

		if (locationIsOnMap)
		{
			Log.d(TAG, "locationIsOnMap: " + location.getLatitude() + ", " + location.getLongitude());
		}

		return locationIsOnMap;
	}
	
   	/**
   	 * Friends get id 0 and the yellow marker; this method does not redraw the view.
   	 */
   	public void addFriend(AmpLocation friendLocation, String name)
	{	
		if (friendLocation != null)
		{
			places.add(new Place(locationToPixel(friendLocation), name, FRIEND, 0));
		}
		else
		{
			Log.e(TAG, "could not add friend due to null coordinates");
		}
	}
	
	public void removeAllFriends()
	{
		// Builds a new list that keeps the non-friend places in their original order.
		ArrayList<Place> placesWithoutFriends = new ArrayList<Place>();
		
		for (Place place : places)
		{
			if (place.type != FRIEND)
			{
				placesWithoutFriends.add(place);
			}
		}
		
		places = placesWithoutFriends;
	}
	
	/**
	 * The list is stored by reference, and the change shows on the next redraw.
	 */
	public void setTourLocations(List<Item> locs)
	{
		tourLocations = locs;
	}
	
	public void addLandmark(AmpLocation location, String name)
	{
		Log.d(TAG, "Adding landmark: " + name);

		// A null location is only logged, but the view is still redrawn.
		if (location != null)
		{
			Log.d(TAG, "place:" + name + " location:" + location.getLatitude() + "," + location.getLongitude());

			MyPoint landmarkPxl = locationToPixel(location);

			Log.d(TAG, "place:" + name + " location pxl:" + landmarkPxl.x + "," + landmarkPxl.y);

			places.add(new Place(landmarkPxl, name, LANDMARK, location.getItemId()));
		}

		invalidate();
	}

	public void removeAllLandmarks()
	{
		if (places != null)
		{
			// Removes in place, keeping friends and any other place types.
			for (int i = 0; i < places.size(); i++)
			{
				if (places.get(i).type == LANDMARK)
				{
					places.remove(i);
					// stay on this index, the next place has moved into it
					i--;
				}
			}
		}
	}
   	
	/**
	 * Precedence is lookup table, then cartesian, then interpolation, so the lookup table wins
	 * even on cartesian maps. The cartesian path uses mMap and needs the map bitmap to exist. A
	 * null location returns null.
	 */
	private MyPoint locationToPixel(AmpLocation location)
	{
		MyPoint pxlPoint = null;
		
		if (location == null)
		{
			pxlPoint = null;
		}
		else
		{
			Log.d(TAG, "checking location:" + location.getLatitude() + "," + location.getLongitude());
			Log.d(TAG, "ugstopxl, is cartesian?: " + isCartesianMap);
	
			// look up the pixel coordinates of the gps coords in the database
			if (useLookupTable)
			{
				Log.d(TAG, "Use lookup table: " + useLookupTable);
				pxlPoint = getPxlFromLookup(location);
			}
			else if (isCartesianMap)
			{
				// cartesian maps carry pixel coordinates in the longitude (x)
				// and latitude (y) of the location
				pxlPoint = new MyPoint(convertPxToDpWithScale(location.getLongitude()),
						convertPxToDpWithScale(location.getLatitude()));
			}
			else
			{
				if (this.ref1Pxl != null && this.ref2Pxl != null && this.corner1Location != null && this.corner2Location != null)
				{
					// Rotating the reference pixels by angOffsetRad aligns their axes with
					// longitude and latitude, so each axis can be interpolated on its own.
					MyPoint ref1PxlRot = rotate(ref1Pxl, angOffsetRad);
					MyPoint ref2PxlRot = rotate(ref2Pxl, angOffsetRad);
		
					MyPoint transPxl = new MyPoint();
		
					// Linear interpolation per axis. With zero offset, ref1 (0,0) at lon 10 lat
					// 50, ref2 (1000,800) at lon 11 lat 49, and a location at lon 10.5 lat 49.5: x
					// = 1000*0.5/1 = 500 and y = 800*(-0.5)/(-1) = 400. Corners that share a
					// longitude or latitude divide by zero and give Infinity or NaN.
					transPxl.x = ref1PxlRot.x + (ref2PxlRot.x - ref1PxlRot.x) * (location.getLongitude() - this.corner1Location.getLongitude())
							/ (this.corner2Location.getLongitude() - this.corner1Location.getLongitude());
					transPxl.y = ref1PxlRot.y + (ref2PxlRot.y - ref1PxlRot.y) * (location.getLatitude() - this.corner1Location.getLatitude())
							/ (this.corner2Location.getLatitude() - this.corner1Location.getLatitude());
		
					// Rotating back by the negative angle returns the point to the map's own pixel
					// frame.
					pxlPoint = rotate(transPxl, -angOffsetRad);
				}
				else
				{
					Log.d(TAG, "pointUgs null?" + (location == null));
					Log.d(TAG, "ref1Pxl null?" + (ref1Pxl == null));
					Log.d(TAG, "ref2Pxl null?" + (ref2Pxl == null));
					Log.d(TAG, "ref1Ugs null?" + (this.corner1Location == null));
					Log.d(TAG, "ref2Ugs null?" + (this.corner2Location == null));
					// Returns (0,0) so that drawCurrentLocation treats the point as no position.
					pxlPoint = new MyPoint();
				}
			}
		}

		return pxlPoint;
	}
	
	/**
	 * Standard 2D rotation about the origin, e.g. (10,0) by pi/2 gives (0,10); a null point gives
	 * (0,0).
	 */
	private MyPoint rotate(MyPoint pointPxl, double angRad)
	{
		MyPoint res = new MyPoint();
		
		if (pointPxl != null)
		{
			res.x = pointPxl.x * Math.cos(angRad) - pointPxl.y * Math.sin(angRad);
			res.y = pointPxl.y * Math.cos(angRad) + pointPxl.x * Math.sin(angRad);
		}
		
		return res;
	}
	 
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		 float x = event.getX(); 
		 float y = event.getY();
		 
		 int touchId = 0;
		 
		 // Only finger lifts are handled; every other action goes to the superclass.
		 if (event.getAction() == MotionEvent.ACTION_UP)
		 {
			 // When tour stops exist, this branch always returns, so landmarks are never
			 // hit-tested.
			 if (tourLocations != null && tourLocations.size() > 0)
			 {
				float buttonLeft = TOUR_BUTTON_LEFT;
				float buttonTop = getHeight() - TOUR_BUTTON_BOTTOM - tourButtonOff.getHeight();
				float buttonRight = TOUR_BUTTON_LEFT + tourButtonOff.getWidth();
				float buttonBottom = getHeight() - TOUR_BUTTON_BOTTOM;
	
				// Uses the unrotated button rectangle; after toggling, the stops are still
				// checked.
				if (x >= buttonLeft && x <= buttonRight && y >= buttonTop && y <= buttonBottom)
				{
					Log.d(TAG, "touched button");
					tourShowing = !tourShowing;
					invalidate();
				}
				
				
				// Stops are hit-tested whether or not they are shown; the first hit wins, and an
				// item id of 0 reads as no hit.
				for (Item item : tourLocations)
				{
					AmpLocation loc = item.getLocation();
					MyPoint pxl = locationToPixel(loc);
					MyPoint tourCvs = pxlToCvs(pxl);
	
					float left = (float)tourCvs.x - tourImage.getWidth() / 2;
					float top = (float)tourCvs.y - tourImage.getHeight() / 2;
					float right = (float)tourCvs.x + tourImage.getWidth() / 2;
					float bottom = (float)tourCvs.y + tourImage.getHeight() / 2;
					
					if (x >= left && x <= right && y >= top && y <= bottom)
					{
						Log.d(TAG, "touched " + item.getName());
						touchId = item.getId();
						break;
					}
				}
				
				if (touchId != 0)
				{
					// get an instance of the navigation manager
					Intent intent = Factory.getNavigationManager().getIntentForItem(touchId);
					mAct.startActivity(intent);
					return true;
				}
				
				return super.onTouchEvent(event);
			 }
			 
			 if (places != null && places.size() > 0)
			 {
				 for (Place place : places)
				 {
					 // only landmarks (the red dots) can be touched
					 if (place.type != LANDMARK)
					 {
						 continue;
					 }

					 MyPoint loc = place.location;
					 MyPoint placeCvs = pxlToCvs(loc);
					 
					 Log.d(TAG, "placeCvs: " + placeCvs.x + ", " + placeCvs.y);

					 // 35 pixels of extra touch margin around the dot
					 float left = (float) (placeCvs.x - redDot.getWidth() / 2 - 35);
					 float top = (float) (placeCvs.y - redDot.getHeight() / 2 - 35);
					 float right = (float) (placeCvs.x + redDot.getWidth() / 2 + 35);
					 float bottom = (float) (placeCvs.y + redDot.getHeight() / 2 + 35);
					 
					 if (x >= left && x <= right && y >= top && y <= bottom)
					 {
						 touchId = place.id;
						 Log.d(TAG, "touched landmark: " + place.name);
						 break;
					 }
				 }
				 
				 if (touchId != 0)
				 {
					boolean isSocialTour = false;
					SocialTourItem tourPage = SocialTourManager.getTourStop(touchId);
					
					isSocialTour = SettingsManager.getBooleanSetting("TourIsSocial", false);
					// Opens the social stop screen only when a social stop exists for the id and
					// the TourIsSocial setting is true; otherwise it uses the navigation manager's
					// intent.
					if (tourPage != null && isSocialTour)
					{
						SocialTourItem item = tourPage;
						Intent intent = new Intent(this.getContext(), SocialTourStopActivity.class);
						intent.putExtra("Id", item.getId());
						intent.putExtra("TourId", SocialTourMenuFragment.tourId);
						intent.putExtra("Description", SettingsManager.getStringSetting(Integer.valueOf(item.getId()), "TourStopDescription", ""));
						intent.putExtra("Name", item.getName());
						mAct.startActivity(intent);
						
						return true;
					}
					else
					{
						// get an instance of the navigation manager
						Intent intent = Factory.getNavigationManager().getIntentForItem(touchId);
						mAct.startActivity(intent);
						return true;
					}
				 }
			 }
		 }
		 
		 return super.onTouchEvent(event);
	}

	/**
	 * Once set, the bearing never returns to null.
	 */
	public void updateCurrentBearing(float bearing)
	{
		currBearing = bearing;
		invalidate();
	}
	
	private MyPoint getPxlFromLookup(AmpLocation location)
	{
		MyPoint pxl = new MyPoint();
		
		// Matches exact latitude and longitude, written in by Java's default double-to-string
		// conversion.
		String query = "SELECT X, Y FROM Lookup where Latitude = " + location.getLatitude() + " AND Longitude = " + location.getLongitude();
		DatabaseService database = Factory.getMainDatabase();
		Cursor cursor;
		try
		{
			// The lock is released in finally even if the query throws.
			database.lock();
			cursor = database.rawQuery(query);
			Log.d(TAG, "query is: " + query);
			
		    // Only the first matching row is read; no match leaves (0,0).
		    if (cursor.moveToNext())
		    {
		    	pxl.x = cursor.getDouble(cursor.getColumnIndex("X"));
		    	pxl.y = cursor.getDouble(cursor.getColumnIndex("Y"));
		    }
		    cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		Log.d(TAG, "x Val is " + pxl.x + " y val is " + pxl.y);
		
		return pxl;
	}

	/**
	 * Convert the incoming value to the official number. This means undoing the effects of the image scale.
	 * If the image was shrunk from 10000 to 7000, then the incoming px value will be 7000 and the pixel
	 * value we really ought to be using is 10000. Use the data collected during the shrink process to
	 * know what the original size was. If the map fit the screen, then the scale will always be 1 and the
	 * px number will convert identically to itself. 
	 * 
	 * @param px - pixel value to convert
	 * @return the original dp value prior to scaling
	 */
	private double convertPxToDpWithScale(double px)
	{		
		float scale = ImageFinder.getResizeScale(); 
		int originalWidth = ImageFinder.getOriginalWidth();
		
		// If the map bitmap already has the recorded original width, the image was not shrunk, so
		// the scale is forced to 1.
		if (mMap.getWidth() == originalWidth && scale != 1)
		{
			Log.d(TAG, "this scale is incorrect. the original width and mMap width is the same. setting scale to 1.");
			scale = 1;
		}
		
		Log.d(TAG, "scale to reduce by: " + scale);
		// For example, a px of 700.5 with a scale of 0.7 gives (700.5 - 0.5) / 0.7 = 1000.
		return (px - 0.5) / scale;
	}
}
