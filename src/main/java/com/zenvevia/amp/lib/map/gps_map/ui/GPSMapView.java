/*
 * Extends the Google Maps MapView to keep the visible region inside optional latitude and
 * longitude bounds held in microdegrees (E6), and to notify listeners of map load, pan and zoom.
 * Touch handling drives the flow. A press records the center. Each move hides an optional panel
 * and tracks the last in-bounds center. A release calls panToBounds, which computeScroll then
 * repeats over several passes. Bounds left at zero make the center-based checks report in bounds.
 * Drawing detects zoom changes by comparing with the last level seen and keeps an attached
 * ScaleView's latitude span current, while a pending zoom from setNewZoomLevel is applied at the
 * next layout.
 */
package com.zenvevia.amp.lib.map.gps_map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class GPSMapView extends MapView {
	private final String TAG ="GPSMapView";
	
	/**
	 * Listeners set through the setters below; each may stay null, and every call site checks for
	 * null before calling it.
	 */
	private OnZoomChangeDelegate zoomDelegate;
	private OnPanDelegate panDelegate;
	private OnMapLoadedDelegate loadedDelegate;
	private ScaleView scaleView;
	/**
	 * True once onLayout has called loadedDelegate; it keeps that call from repeating on later
	 * layout passes.
	 */
	private boolean mapLoaded;
	
	/**
	 * Optional panel set to GONE when a drag moves or the zoom level changes; nothing in this
	 * class makes it visible again.
	 */
	private LinearLayout hideableView;
	
	public LinearLayout getHideableView() {
		return hideableView;
	}

	/**
	 * Defers the zoom change: the level is stored here and applied by the next onLayout pass,
	 * which then resets it to -1.
	 */
	public void setNewZoomLevel(int newZoomLevel) {
		this.newZoomLevel = newZoomLevel;
	}
	
	private int scrollCount = 0;
	/**
	 * After a finger lift sets upHit, each scroll computation calls panToBounds again. The counter
	 * ends this after eleven passes, because it resets once it exceeds 10. This keeps pulling the
	 * map back while the view is still scrolling after the lift.
	 */
	public void computeScroll() {
		super.computeScroll();
		if(upHit){
			scrollCount++;
			panToBounds();
			if(scrollCount > 10){
				upHit =false;
				scrollCount =0;
			}
		}

	}

	/**
	 * Divisor for the leeway in panToBounds; at 2 the leeway equals half the visible span.
	 */
	private static final int PAN_ADJUST_FACTOR = 2;
	
	/**
	 * -1 means no zoom change is pending.
	 */
	private int newZoomLevel = -1;
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The zoom is applied after super.onLayout, so the view has its size before the level
		// changes.
		if(newZoomLevel != -1){
			Log.d(TAG, "setting zoom level to:"+newZoomLevel);
			getController().setZoom(newZoomLevel);
			newZoomLevel = -1;
		}
		/* handle some events that should only be fired once the zoom level is set */
		if(loadedDelegate != null && !mapLoaded){
			Log.d(TAG, "run mapLoaded");
			loadedDelegate.mapLoaded();
			mapLoaded = true;
		}else if(loadedDelegate == null){
			
			Log.d(TAG, "loaded delegate is null");
		}
	}

	public void setHideableView(LinearLayout hideableView) {
		this.hideableView = hideableView;
	}

	public interface OnMapLoadedDelegate {
		public void mapLoaded();
	}
	
	public interface OnPanDelegate {
		public void mapPanned();
	}
	
	public interface OnZoomChangeDelegate {
		public void zoomChanged(int newZoomLevel);
	}
	
	
	public GPSMapView(Context context, String key) {
        super(context, key);
    }

    public GPSMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GPSMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomDelegate(OnZoomChangeDelegate zoomDelegate) {
		this.zoomDelegate = zoomDelegate;
	}

	public void setPanDelegate(OnPanDelegate panDelegate) {
		this.panDelegate = panDelegate;
	}

	/**
	 * If the map has already loaded, the new delegate is called at once. The flag is then cleared,
	 * so the next onLayout calls mapLoaded once more and sets the flag again.
	 */
	public void setLoadedDelegate(OnMapLoadedDelegate loadedDelegate) {
		this.loadedDelegate = loadedDelegate;
		if(mapLoaded && loadedDelegate != null){
			loadedDelegate.mapLoaded();
			mapLoaded = false;
		}
			
	}

	public ImageView getScaleView() {
		return scaleView;
	}

	public void setScaleView(ScaleView scaleView) {
		this.scaleView = scaleView;
		
		/* as soon as this is set, make sure it updates with the correct view */
		if(this.scaleView != null)
			this.scaleView.setLatScale(getLatitudeSpan());	
	}

	public void refreshScaleView(){
		if(scaleView != null)
			scaleView.setLatScale(getLatitudeSpan());
	}

	/* if both latitude bounds are zero, every point is accepted */
	public boolean checkBounds(GeoPoint geoPoint){
		if(minLatitudeBound == 0 && maxLatitudeBound == 0)
			return true;
		// Inclusive on all four edges. Unlike the center-based checks, it tests a single point
		// rather than the visible region.
		return (geoPoint.getLatitudeE6() >= getMinLatitudeBound() 
				&& geoPoint.getLatitudeE6() <= maxLatitudeBound
				&&
				geoPoint.getLongitudeE6() >= minLongitudeBound
				&& geoPoint.getLongitudeE6() <= maxLongitudeBound);
	}


	/**
	 * Results of the axis checks: below the lower bound, inside, or above the upper bound.
	 */
	private static final int BELOW_BOUNDS = -1;
	private static final int IN_BOUNDS = 0;
	private static final int ABOVE_BOUNDS = 1;

	

	private static final int EXCEEDS_BOUNDS = 2;
	//the bounds are checked with a margin of half the visible span.
	public int checkLongitudeBounds(int bottomCornerLon, int uppermostCornerLon){
		Log.d(TAG, "longitude bounds:"+minLongitudeBound+" "+maxLongitudeBound);
		// Example: with bounds 10,000,000..20,000,000 and a span of 4,000,000, the margin is
		// 2,000,000. A top edge under 12,000,000 returns BELOW_BOUNDS, and a bottom edge over
		// 18,000,000 returns ABOVE_BOUNDS. When both hold, the later test wins and ABOVE_BOUNDS is
		// returned.
		int toReturn = IN_BOUNDS;
		int currentLonSpan = getLongitudeSpan();
		currentLonSpan = currentLonSpan / 2;
		if(uppermostCornerLon < getMinLongitudeBound() + currentLonSpan){
			toReturn = BELOW_BOUNDS;
			Log.d(TAG, "currentMaxLon is less than lower bound. current:"+uppermostCornerLon+" bound:"+minLongitudeBound);
		}
		if(bottomCornerLon > getMaxLongitudeBound() - currentLonSpan){
			Log.d(TAG, "currentMinLon is greater than upper bound. current:"+bottomCornerLon+" bound:"+maxLongitudeBound);
			toReturn = ABOVE_BOUNDS;
		}
		return toReturn;
	}
	
	/**
	 * Same rule as checkLongitudeBounds, applied to the latitude axis with half the current
	 * latitude span as the margin.
	 */
	public int checkLatitudeBounds(int bottomCornerLat, int uppermostCornerLat){
		Log.d(TAG, "latitude bounds:"+minLatitudeBound+" "+maxLatitudeBound);
		int toReturn = IN_BOUNDS;
		int currentLatSpan = getLatitudeSpan();
		currentLatSpan = currentLatSpan / 2;
		if(uppermostCornerLat < getMinLatitudeBound() + currentLatSpan){
			toReturn = BELOW_BOUNDS;
			Log.d(TAG, "currentMaxLat is less than lower bound. current:"+uppermostCornerLat+" bound:"+minLatitudeBound);
		}
		if(bottomCornerLat > getMaxLatitudeBound() - currentLatSpan){
			Log.d(TAG, "currentMinLat is greater than upper bound. current:"+bottomCornerLat+" bound:"+maxLatitudeBound);
			toReturn = ABOVE_BOUNDS;
		}
		return toReturn;
	}
	
	
	public int checkCurrentLatitudeBounds() {
		GeoPoint geoPoint = getMapCenter();
		// Both latitude bounds must be nonzero; otherwise the axis is reported as IN_BOUNDS. The
		// edges are the center plus and minus half the span, truncated to int.
		if(minLatitudeBound != 0 && maxLatitudeBound != 0){
			int bottomCornerLat = (int)(geoPoint.getLatitudeE6() - (getLatitudeSpan() * 0.5)),
				uppermostCornerLat = (int)(geoPoint.getLatitudeE6() + (getLatitudeSpan() * 0.5));
	
			return checkLatitudeBounds(bottomCornerLat, uppermostCornerLat);
		}
		return IN_BOUNDS;
	}
	
	
	public int checkCurrentLongitudeBounds(){
		GeoPoint geoPoint = getMapCenter();
		// Same gate and edge calculation as checkCurrentLatitudeBounds, using the longitude
		// bounds.
		if(minLongitudeBound != 0 && maxLongitudeBound != 0){
			int bottomCornerLon = (int)(geoPoint.getLongitudeE6() - (getLongitudeSpan() * 0.5)),
				uppermostCornerLon = (int)(geoPoint.getLongitudeE6() + (getLongitudeSpan() * 0.5));

			return checkLongitudeBounds(bottomCornerLon, uppermostCornerLon);		
		}
		return IN_BOUNDS;
	}
	
	int newLatCenter, newLonCenter;
	
	/**
	 * Moves the center onto the violated bound on each axis that is out of bounds. An axis in
	 * bounds keeps its current center coordinate.
	 */
	public void panToBounds(boolean isSuspendUpdate){
		int latBounds = checkCurrentLatitudeBounds();
		int lonBounds = checkCurrentLongitudeBounds();
		GeoPoint geoPoint;
				
		geoPoint = getMapCenter();
		newLatCenter = geoPoint.getLatitudeE6();
		newLonCenter = geoPoint.getLongitudeE6();

		Log.i(TAG, "trying to pan with new center "+newLatCenter+","+newLonCenter);
		int latSpan = getLatitudeSpan();
		int lonSpan = getLongitudeSpan();
		Log.d(TAG, "lonSpan is "+lonSpan);
		
		int leewayLat = latSpan / PAN_ADJUST_FACTOR;
		int leewayLon = lonSpan / PAN_ADJUST_FACTOR;

		//check the latitude and longitude bounds.  If it is outside the bounds,
		//move the center back so the view lies within them.
		if(latBounds == BELOW_BOUNDS){
			// With PAN_ADJUST_FACTOR at 2, the two span terms cancel exactly. For a minimum of
			// 10,000,000 and a span of 4,000,000, the new center is 10,000,000 - 2,000,000 +
			// 2,000,000 = 10,000,000, which is the bound itself.
			newLatCenter = (getMinLatitudeBound() - (latSpan / 2)) + leewayLat;
		}else if(latBounds == ABOVE_BOUNDS){
			newLatCenter = (getMaxLatitudeBound() + (latSpan / 2)) - leewayLat;
		}

		if(lonBounds == BELOW_BOUNDS){
			newLonCenter = (getMinLongitudeBound()  - (lonSpan / 2)) + leewayLon;
		}else if(lonBounds == ABOVE_BOUNDS){
			newLonCenter = (getMaxLongitudeBound() + (lonSpan / 2)) - leewayLon;
		}

		Log.i(TAG, "actually recentering on: "+newLatCenter+","+newLonCenter);

		// The center is set even when neither axis changed, and panDelegate is told of a pan
		// either way.
		getController().setCenter(new GeoPoint(newLatCenter
				, newLonCenter));

		if(panDelegate != null)
			panDelegate.mapPanned();

	}
	
	/**
	 * Called on finger lift and by computeScroll.
	 */
	public void panToBounds(){
		panToBounds(false);
	}

	/**
	 * Logs the visible region's edges, computed the same way as in the bounds checks.
	 */
	private void printMapCorners(){
		GeoPoint geoPoint = getMapCenter();
		int bottomCornerLat = (int)(geoPoint.getLatitudeE6() - (getLatitudeSpan() * 0.5)),
			uppermostCornerLat = (int)(geoPoint.getLatitudeE6() + (getLatitudeSpan() * 0.5));
		
		int bottomCornerLon = (int)(geoPoint.getLongitudeE6() - (getLongitudeSpan() * 0.5)),
			uppermostCornerLon = (int)(geoPoint.getLongitudeE6() + (getLongitudeSpan() * 0.5));

		Log.d(TAG, "current minLat:"+bottomCornerLat);
		Log.d(TAG, "current maxLat:"+uppermostCornerLat);		

		Log.d(TAG, "current minLon:"+bottomCornerLon);
		Log.d(TAG, "current maxLon:"+uppermostCornerLon);
	}
	
	public boolean checkAllBounds(){
		boolean isInBounds = true;
		GeoPoint geoPoint = getMapCenter();
		// Only the latitude bounds gate this check; with either at zero the map counts as in
		// bounds, even when longitude bounds are set.
		if(getMinLatitudeBound() != 0 && maxLatitudeBound != 0){			
			int latSpan = getLatitudeSpan();
			int lonSpan = getLongitudeSpan();		
			// A longitude span of 360 degrees or more (in E6) covers the whole globe, so it is
			// treated as zero and the longitude test uses the center alone.
			lonSpan = (lonSpan >= 360 * 1E6) ? 0 : lonSpan;
			int bottomCornerLat = (int)(geoPoint.getLatitudeE6() - (0.5 * latSpan)),
				uppermostCornerLat = (int)(geoPoint.getLatitudeE6() + (0.5 * latSpan));
	
			int bottomCornerLon = (int)(geoPoint.getLongitudeE6() - (0.5 * lonSpan)),
				uppermostCornerLon = (int)(geoPoint.getLongitudeE6() + (0.5 * lonSpan));
	
			int latBounds = checkLatitudeBounds(bottomCornerLat, uppermostCornerLat);
			int lonBounds = checkLongitudeBounds(bottomCornerLon, uppermostCornerLon);
			
			isInBounds = (lonBounds == IN_BOUNDS && latBounds == IN_BOUNDS);
	
		}
		return isInBounds;
	}
	
	/**
	 * upHit is set on finger lift and cleared by the next press or after computeScroll's passes.
	 * lastCenter is recorded on press and updated by checkMapPosition.
	 */
	boolean upHit;
	GeoPoint lastCenter;
	public boolean onTouchEvent(MotionEvent ev) {
		boolean state = false;
		// The bounds logic runs before the map's own touch handling, so the pan on release uses
		// the center from before this event is processed.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			upHit = false;
			lastCenter = getMapCenter();
		}else if(ev.getAction() == MotionEvent.ACTION_MOVE){
			if(!upHit){
				if(hideableView != null)
					hideableView.setVisibility(View.GONE);
				checkMapPosition();
			}
		}else if(ev.getAction() == MotionEvent.ACTION_UP){
			upHit =true;
			panToBounds();
		}
		// The scale is refreshed on every touch event, not only on zoom.
		if(scaleView != null)
			scaleView.setLatScale(getLatitudeSpan());	

		/*  errors thrown by the underlying map view's touch handling are logged and ignored
		 */
		try {
			state = super.onTouchEvent(ev);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();			
		}catch (NullPointerException e) {
			e.printStackTrace();			
		}catch (OutOfMemoryError e) {
			Log.d(TAG,"out of memory");
			e.printStackTrace();
		}
		
		return state;
	}
	
	/**
	 * Starts at -1, so the first draw reports a zoom change to zoomDelegate.
	 */
	private int oldZoomLevel = -1;
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		/* handle the view hiding in here, as it's our only way of knowing in the GPSMapView
		 * that a zoom has been done
		 */
		if(getZoomLevel() != oldZoomLevel){
			if(hideableView != null)
				hideableView.setVisibility(View.GONE);
			oldZoomLevel = getZoomLevel();
		
			// run the delegate, to handle whatever needs to happen on zoom.
			if(zoomDelegate != null)
				zoomDelegate.zoomChanged(oldZoomLevel);
			Log.d(TAG, "oldZoomLevel:"+oldZoomLevel);
		}
		
		// This runs on every draw; ScaleView invalidates itself only when the span differs.
		if(scaleView != null)
			this.refreshScaleView();
		
	}
	
	

	/* this method checks the map position against the bounds.  For each axis
	 * that is still in bounds, lastCenter takes the new center's coordinate.
	 */
	boolean resetCenter;
	/**
	 * Returns early when the center has not moved since lastCenter. Example: if latitude is out of
	 * bounds but longitude is in, lastCenter keeps its old latitude and takes the new longitude.
	 * resetCenter is set only here and cleared only by restrictToBounds.
	 */
	public void checkMapPosition(){
		GeoPoint geoPoint = getMapCenter();
		if(lastCenter != null)
			if(lastCenter.getLatitudeE6() == geoPoint.getLatitudeE6()
				&& lastCenter.getLongitudeE6() == geoPoint.getLongitudeE6())
				return;
		
		// Gated on the latitude bounds only, like checkAllBounds.
		if(getMinLatitudeBound() != 0 && maxLatitudeBound != 0){			
			int bottomCornerLat = (int)(geoPoint.getLatitudeE6() - (0.5 * getLatitudeSpan())),
				uppermostCornerLat = (int)(geoPoint.getLatitudeE6() + (0.5 * getLatitudeSpan()));
	
			int bottomCornerLon = (int)(geoPoint.getLongitudeE6() - (0.5 * getLongitudeSpan())),
				uppermostCornerLon = (int)(geoPoint.getLongitudeE6() + (0.5 * getLongitudeSpan()));
	
			int latBounds = checkLatitudeBounds(bottomCornerLat, uppermostCornerLat);
			if(latBounds != IN_BOUNDS)
				resetCenter = true;
			int lonBounds = checkLongitudeBounds(bottomCornerLon, uppermostCornerLon);
			if(lonBounds != IN_BOUNDS)
				resetCenter = true;
			
			if(lonBounds == IN_BOUNDS || latBounds == IN_BOUNDS){
				GeoPoint newCenter = lastCenter;
				if(lonBounds == IN_BOUNDS)
					newCenter = new GeoPoint(newCenter.getLatitudeE6(), geoPoint.getLongitudeE6());
				if(latBounds == IN_BOUNDS)
					newCenter = new GeoPoint(geoPoint.getLatitudeE6(), newCenter.getLongitudeE6());

				lastCenter = newCenter;
			}
		}
	}
	
	/**
	 * Takes longitude first, then latitude. Each pair is swapped if given in reverse, so min <=
	 * max afterwards. The single-bound setters skip this ordering.
	 */
	public void restrictToBounds(int minLongitudeE6, int maxLongitudeE6,
			int minLatitudeE6, int maxLatitudeE6){
		if(minLatitudeE6 > maxLatitudeE6){
			int temp = minLatitudeE6;
			minLatitudeE6 = maxLatitudeE6;
			maxLatitudeE6 = temp;
		}

		if(minLongitudeE6 > maxLongitudeE6){
			int temp = minLongitudeE6;
			minLongitudeE6 = maxLongitudeE6;
			maxLongitudeE6 = temp;
		}
		
		this.minLatitudeBound = minLatitudeE6;
		this.maxLatitudeBound = maxLatitudeE6;
		this.minLongitudeBound = minLongitudeE6;
		this.maxLongitudeBound = maxLongitudeE6;
		resetCenter = false;
	}
	
	/**
	 * Bounds in microdegrees; 0 means unset for the center-based checks.
	 */
	private int minLatitudeBound = 0;
	private int maxLatitudeBound = 0; 
	
	public void setMinLatitudeBound(int minLatitudeBound) {
		this.minLatitudeBound = minLatitudeBound;
	}


	public int getMinLatitudeBound() {
		return minLatitudeBound;
	}


	public int getMaxLatitudeBound() {
		return maxLatitudeBound;
	}


	public void setMaxLatitudeBound(int maxLatitudeBound) {
		this.maxLatitudeBound = maxLatitudeBound;
	}


	public int getMinLongitudeBound() {
		return minLongitudeBound;
	}


	public void setMinLongitudeBound(int minLongitudeBound) {
		this.minLongitudeBound = minLongitudeBound;
	}


	public int getMaxLongitudeBound() {
		return maxLongitudeBound;
	}


	public void setMaxLongitudeBound(int maxLongitudeBound) {
		this.maxLongitudeBound = maxLongitudeBound;
	}

	private int minLongitudeBound = 0;
	private int maxLongitudeBound = 0;


	
	/**
	 * Width of the bounded area in microdegrees; 0 when both longitude bounds are unset.
	 */
	public int getTiledMapLonSpan(){
		return getMaxLongitudeBound() - getMinLongitudeBound();
	}
	
	public int getTiledMapLatSpan(){
		return getMaxLatitudeBound() - getMinLatitudeBound();
	}

	
}
