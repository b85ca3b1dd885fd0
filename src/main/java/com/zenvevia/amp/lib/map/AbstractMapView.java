/*
 * Displays part of a bitmap as a map that can be dragged with one finger and pinch-zoomed with
 * two. setBitmap stores the image and picks the centre pixel mapPxl and the zoom; onDraw works out
 * minZoom on its first draw with a bitmap, then copies the bitmap region around mapPxl onto the
 * canvas through pxlToCvs. onTouchEvent changes mapPxl and zoom from successive pointer positions
 * kept in pre0Cvs and pre1Cvs, then invalidates to redraw. setBitmap must run before drawing or
 * touch have any effect, and releaseMap returns the view to that empty state.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public abstract class AbstractMapView extends View {
	public static final String TAG = "AbstractMapView";
	//--- Variables
	public Context mCtx;
	public Bitmap mMap;
	public MyPoint mapPxl, ref1Pxl, ref2Pxl;					// pixel position of center point, reference location 1 & 2
	private static final double MAX_ZOOM = 2.0;			// max zoom is relative to full res image
	public double zoom, minZoom;								// min zoom is relative to screen width
	
	private MyPoint  pre0Cvs;							// previous pointer position on canvas.
	private MyPoint  pre1Cvs;							// previous touch point 1 position on canvas.
	/**
	 * Cleared on each first finger down and set by any move, so ACTION_UP calls toggleFullScreen
	 * only for a tap.
	 */
	private boolean moving = false;
	
	public Activity mAct;

	public AbstractMapView(Context c) {
		super(c);
		mCtx = c;
	}
	
	//--- Draw function
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMap != null) {
			// Zero means not yet computed; the width is read here because it is only known once
			// the view is laid out. With a 1080 px view and a 2160 px bitmap, minZoom is 0.5, so
			// the full width fits; zoom takes this value only if setBitmap left it at zero.
			if (minZoom == 0) {
				minZoom = (float) this.getMeasuredWidth() / this.mMap.getWidth();
				if (zoom == 0 ) {
					zoom = minZoom;
				}
			}
			
			// only a portion of the map can be displayed at one time so we need the top left and bottom right pixels.
			MyPoint tlPxl = new MyPoint(
								Math.max(mapPxl.x - this.getMeasuredWidth()/2 / zoom,
										0),
								Math.max(mapPxl.y - this.getMeasuredHeight()/2 / zoom,
										0));
			// The half view size is converted to bitmap pixels and clamped to the bitmap. With a
			// 1080 px view, zoom 0.5 and mapPxl.x 1000, the half width is 540 / 0.5 = 1080, so x
			// spans 0 to 2080.
			MyPoint brPxl = new MyPoint(
					Math.min(mapPxl.x + this.getMeasuredWidth() / 2 / zoom,
							mMap.getWidth()),
					Math.min(mapPxl.y + this.getMeasuredHeight() / 2 / zoom,
								mMap.getHeight())
					);
											   
			Rect srcPxl = new Rect((int)tlPxl.x, (int)tlPxl.y, (int)brPxl.x, (int)brPxl.y);
			// The destination comes from the clamped corners rather than the full view, so near an
			// edge the drawn area shrinks instead of the bitmap stretching.
			MyPoint tlCvs = pxlToCvs(tlPxl);
			MyPoint brCvs = pxlToCvs(brPxl);
			RectF dstCvs = new RectF((float) tlCvs.x, (float) tlCvs.y, (float) brCvs.x, (float) brCvs.y);
			canvas.drawBitmap(mMap, srcPxl, dstCvs, null);
		} else {
			Log.d(TAG, "mMap is null");
		}

	}
	
	public void setBitmap(Bitmap bm, MyPoint initCenterPxl, double initZoom, boolean keepNorth) {
		if(bm == null) {
			return;
		}
		
		mMap = bm;
		
		double w = mMap.getWidth();
		double h = mMap.getHeight();
		// A configured reference pixel is kept; otherwise the lower-right corner serves.
		if (ref2Pxl == null) {
			ref2Pxl = new MyPoint(w, h);
		}
		
		if (initCenterPxl != null) {
			mapPxl = initCenterPxl;
		} else {
			// Integer halves of the bitmap size serve as the default centre.
			mapPxl = new MyPoint(mMap.getWidth()/2, mMap.getHeight()/2);
		}
		
		// A zero initZoom keeps the current zoom; if that is also zero, onDraw later falls back to
		// minZoom.
		if (initZoom != 0) {
			zoom = initZoom;
		}
		
	}
	
	/**
	 * Returns a rotated copy and recycles src, so the caller must not use src afterwards.
	 */
	protected Bitmap doRotate(Bitmap src, float degree) {
		Matrix matrix = new Matrix();  
		matrix.postRotate(degree);  
		Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		src.recycle();
		return bmp;
	}
	
	public MyPoint pxlToCvs(MyPoint pxlPoint) {
		MyPoint ret;
		if (pxlPoint != null && mapPxl!= null) {
			ret = new MyPoint();
			// The canvas position is the view centre plus the offset from mapPxl scaled by zoom:
			// with view width 1080, zoom 0.5, mapPxl.x 1000 and pixel x 1200, the result is 540 +
			// 200 * 0.5 = 640.
			ret.x = this.getMeasuredWidth()/2 + (pxlPoint.x - mapPxl.x) * zoom;
			ret.y = this.getMeasuredHeight()/2 + (pxlPoint.y - mapPxl.y) * zoom;
		} else {
			
			// A null point, or no centre set yet, yields the canvas origin.
			ret = new MyPoint(0, 0);
		}
		return ret;
	}
	
	//--- Event listeners
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true while a bitmap is set keeps the rest of each gesture coming to this view;
		// without a bitmap, events pass on.
		boolean consumed = true;
		int action = event.getAction();
		int touchCount;
		
		if (mMap != null) {
		switch (action & MotionEvent.ACTION_MASK) {
		
		// first finger down
		case MotionEvent.ACTION_DOWN: 
	        moving = false;
	        
			pre0Cvs = new MyPoint(event.getX(), event.getY());
		
			// Pointer 1 starts as the same point, so a one-finger move gives equal deltas and the
			// average below is just that finger's movement.
			pre1Cvs = pre0Cvs;
			touchCount = event.getPointerCount();
			if (touchCount > 1) {
				pre1Cvs = new MyPoint(event.getX(1), event.getY(1));
			}
			break;
	
			
		case MotionEvent.ACTION_UP:
            if(!moving) toggleFullScreen();
            break;
			
			
		// dragging and pinch zooming
		case MotionEvent.ACTION_MOVE: 
			moving = true;
			MyPoint curCvs0 = new MyPoint();
			MyPoint curCvs1 = new MyPoint();
			curCvs0.x = curCvs1.x = (int) event.getX();
			curCvs0.y = curCvs1.y = (int) event.getY();
			
			touchCount = event.getPointerCount();
			if (touchCount > 1) {
				curCvs1.x = (int) event.getX(1);
				curCvs1.y = (int) event.getY(1);
				
				// Both distances are squared, so zoom changes by the square of the spread ratio:
				// fingers moving from 100 to 200 px apart give 10000 / 40000, and zoom is
				// multiplied by 4 before clamping.
				float curPxlDist = (float) (Math.pow(curCvs0.x - curCvs1.x, 2) 
						+ Math.pow(curCvs0.y - curCvs1.y, 2));
				float preDist = 	(float) (Math.pow(pre0Cvs.x - pre1Cvs.x, 2) 
											+ Math.pow(pre0Cvs.y - pre1Cvs.y, 2));
				
				// A zero previous distance, as when both points alias one finger, would make zoom
				// infinite, so zoom is only rescaled from a real spread.
				if (preDist > 0) {
					zoom = zoom / (preDist / curPxlDist);
				}
				// Keeps zoom between minZoom and MAX_ZOOM.
				zoom = saturate(zoom, minZoom, MAX_ZOOM);
			}
			
			// maintain center point relative to average position of the 2 touches
			MyPoint deltaCvs = new MyPoint();
			deltaCvs.x = (curCvs0.x - pre0Cvs.x + (curCvs1.x - pre1Cvs.x)) / 2.0;
			deltaCvs.y = (curCvs0.y - pre0Cvs.y + (curCvs1.y - pre1Cvs.y)) / 2.0;
			// Dividing by zoom turns canvas movement into bitmap pixels; subtracting it makes the
			// map follow the fingers.
			mapPxl = mapPxl.minus(deltaCvs.dividedBy(zoom));
			// The centre stays at least half a view, measured in bitmap pixels, from each bitmap
			// edge, so the view never runs past the image.
			mapPxl.x = saturate(mapPxl.x, 
									(int) (this.getMeasuredWidth()/2 / zoom),
									(int)(mMap.getWidth() - (this.getMeasuredWidth()/2 / zoom)));
			mapPxl.y = saturate(mapPxl.y,
									(int)(this.getMeasuredHeight()/2 / zoom),
									(int)(mMap.getHeight() - (this.getMeasuredHeight()/2 / zoom)));			
			
			// The current positions become the baseline for the next move event.
			pre0Cvs = curCvs0;
			pre1Cvs = curCvs1;
			
			this.invalidate();
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			// for when a new finger touches
			touchCount = event.getPointerCount();
			if (touchCount > 1) {
				// Records the second finger's start so the first pinch move has a baseline.
				pre1Cvs = new MyPoint(event.getX(1), event.getY(1));
			}
			break;
	
		case MotionEvent.ACTION_POINTER_UP: 
			// After a finger lifts, pointer 0 is re-read from a remaining finger and pointer 1 falls
			// back onto it so the next move does not jump.
			int keptIdx = (event.getActionIndex() == 0) ? 1 : 0;
			pre0Cvs = new MyPoint(event.getX(keptIdx), event.getY(keptIdx));
			pre1Cvs = pre0Cvs;
			break;
			
		default:
			break;
		
		}
		} else {
			consumed = false;
		}
		
		return  consumed;
	}
	
	/**
	 * When lb < ub, returns src clamped to [lb, ub]; for example, 2.5 with bounds 0.5 and 2.0
	 * gives 2.0.
	 */
	private double saturate(double src, double lb, double ub) {
		if (lb < src) {
			if (ub < lb) {
				src = lb;
			} else if (src < ub) {
				src = src;
			} else {
				src = ub;
			}
		} else {
			if (ub < src) {
				src = src;
			} else if (ub <= lb) {
				src = ub;
			} else {
				src = lb;
			}
		}
		return src;
	}
	
	private void toggleFullScreen() {
	}
	
	public void releaseMap() {
		if (mMap != null) {
			// Recycles the bitmap and clears mMap, so onDraw only logs and touches are not
			// consumed; a second call does nothing.
			mMap.recycle();
			mMap = null;
		}
	}

}
