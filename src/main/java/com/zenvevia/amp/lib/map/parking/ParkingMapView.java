/*
 * Draws each lot's fill level as text on the map and turns touches on button regions into
 * navigation to the lot's item. At construction, lots become TextLayer entries positioned from the
 * details map, and full lots get red flashing "FULL" text. A static Handler reposts a task every
 * second that toggles a flash flag and invalidates the view; onDraw skips flashing text while the
 * flag is false. Touch handling reads the owning activity's allLots to decide which buttons
 * respond.
 */
package com.zenvevia.amp.lib.map.parking;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.AmpMapView;
import com.zenvevia.amp.lib.map.MyPoint;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingLot;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingButtonInfo;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParkingMapView extends AmpMapView
{
	private static final String TAG = "ParkingMapView";
	private Map<Integer, ParkingDetails> mapInfo;
	
	private ArrayList<ParkingButtonInfo> infoButtons;
	private AbstractParkingMapActivity mCtx;
	private final float TEXT_SIZE = (float)28.0;
	/**
	 * Static, so every instance shares one Handler; it is created lazily in setupMapView on the
	 * thread that builds the first view.
	 */
	private static Handler mHandler;
	/**
	 * Toggled by mFlashTask each second, so flashing text is visible for one second and hidden for
	 * the next.
	 */
	private boolean currentFlash = false;
	
	List<TextLayer> texts;
	
	
	public ParkingMapView(AbstractParkingMapActivity ctx, List<ParkingLot> lots, 
			Map<Integer, ParkingDetails> info, ArrayList<ParkingButtonInfo> buttons, 
			 AmpLocation ref1Ugs, MyPoint ref1Pxl, AmpLocation ref2Ugs, MyPoint ref2Pxl,
			 boolean locAware, boolean useLookupTable){
		
		super(ctx, ctx, ref1Ugs, ref1Pxl, ref2Ugs, ref2Pxl, locAware, useLookupTable);
		setupMapView(ctx, lots, info, buttons, locAware, useLookupTable);
		
	}
	
	public ParkingMapView(AbstractParkingMapActivity ctx, List<ParkingLot> lots, 
			Map<Integer, ParkingDetails> info, ArrayList<ParkingButtonInfo> buttons, boolean locAware,
			boolean useLookupTable)
	{
		super(ctx, ctx, new AmpLocation(0,0), new MyPoint(0,0), new AmpLocation(0,0), new MyPoint(0,0), locAware, useLookupTable);
		setupMapView(ctx, lots, info, buttons, locAware, useLookupTable);
		
	}
	
	private void setupMapView(AbstractParkingMapActivity ctx, List<ParkingLot> lots, 
			Map<Integer, ParkingDetails> info, ArrayList<ParkingButtonInfo> buttons, boolean locAware,
			boolean useLookupTable)
	{
		mCtx = ctx;
		mapInfo = info;
		infoButtons = buttons;
		
		// mapInfo must already be assigned here, because populateLayers looks up each lot's
		// details in it.
		texts = populateLayers(lots);
		
		
		
		// FLASHING
        if (mHandler == null)
        {
            mHandler = new Handler();
        }
        // Be sure our Runnable isn't running
        mHandler.removeCallbacks(mFlashTask);
        // Start user-defined runnable task to flash
        mHandler.postDelayed(mFlashTask, 0);
		
	}
	
	/**
	 * Lots with no entry in mapInfo are logged and skipped. For example, a lot at 100 becomes red
	 * flashing "FULL", while a lot at 42 becomes steady "42%" in the detail's color.
	 */
	private List<TextLayer> populateLayers(List<ParkingLot> lots)
	{
		List<TextLayer> tLayerList = new ArrayList<TextLayer>();
		for (ParkingLot lot : lots)
		{
			Log.d(TAG, "have a lot with id: " + String.valueOf(lot.getItemId()));
			ParkingDetails detail = mapInfo.get(lot.getItemId());
			
			if(detail != null)
			{
						MyPoint location = new MyPoint(detail.getParkingXVal(), detail.getParkingYVal());
						Paint mainPaint = new Paint();
						mainPaint.setTextSize(TEXT_SIZE);
						mainPaint.setTypeface(Typeface.DEFAULT_BOLD);
						String text = "";
						boolean flash = false;
						if (lot.getPercentFull() == 100)
						{
							mainPaint.setColor(Color.RED);
							text = "FULL";
							flash = true;
						}
						else
						{
							mainPaint.setColor(detail.getParkingColor());
							text = Integer.toString(lot.getPercentFull()) + "%";
						}
						
						TextLayer tl = new TextLayer(text, location, mainPaint, flash);
						tLayerList.add(tl);
			}
			else
			{
				Log.d(TAG, "didnt find a match for id=" + lot.getItemId());
			}
		}
			
		return tLayerList;
	}
	
	private Runnable mFlashTask = new Runnable()
    {
        public void run() {
            currentFlash = !currentFlash;
            invalidate();
            // Reposting itself every 1000 ms keeps the loop alive until onDetachedFromWindow
            // removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Detaching stops the loop, so reattaching restarts it with one fresh post.
        mHandler.removeCallbacks(mFlashTask);
        mHandler.postDelayed(mFlashTask, 0);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        mHandler.removeCallbacks(mFlashTask);
        super.onDetachedFromWindow();
    }
    
    
    
    @Override
    protected void onDraw(Canvas canvas)
    {        
        super.onDraw(canvas);
        
        if (mMap != null)
        {
        	for (TextLayer text : texts)
    		{
    			 addTextLayer(
    					 canvas, 
    					 text.getText(), 					 
    					 pxlToCvs(text.getPoint()), 
    					 text.getPaint(), 
    					 text.isFlashing());
    		}
        }
    }

    
    /**
     * Both corners are converted from map pixels to canvas coordinates and truncated to int. For
     * example, top-left (10,20) with width 30 and height 40 gives map corners (10,20) and (40,60)
     * before conversion.
     */
    public Rect rectForButton(ParkingButtonInfo bInfo)
    {
    	MyPoint ul = pxlToCvs(new MyPoint(bInfo.getTopLeftX(), bInfo.getTopLeftY()));
    	MyPoint lr = pxlToCvs(new MyPoint(bInfo.getTopLeftX()+bInfo.getWidth(), bInfo.getTopLeftY()+bInfo.getHeight()));
    	return new Rect((int)ul.x, (int)ul.y, (int)lr.x, (int)lr.y);
    }
    
    /**
     * Comparisons are strict, so a touch exactly on an edge does not count as inside.
     */
    public boolean pointInRect(MyPoint touch, Rect rect)
    {
    	return touch.x > rect.left && 
    			touch.x < rect.right &&
    			touch.y > rect.top &&
    			touch.y < rect.bottom;
    }

    /**
     * The text size is recomputed on each draw from TEXT_SIZE times zoom (zoom 1.5 gives 42) and
     * written into the layer's own Paint, so labels follow the zoom.
     */
    public void addTextLayer(Canvas canvas, String text, MyPoint gPoint, Paint p, boolean flash)
    {
        if(!flash || 
        		(flash && currentFlash)) 
        {
            // Scale the text size with the current zoom
            p.setTextSize((float)(TEXT_SIZE*zoom));
        	canvas.drawText(text, (float)gPoint.x, (float)gPoint.y, p);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {

    int action = event.getAction();
    int touchedX = (int)event.getX();
    int touchedY = (int)event.getY();
    // Only ACTION_DOWN is inspected; every button whose rectangle contains the point starts its
    // item's activity, and the event is always passed on to the base class.
    if (action == MotionEvent.ACTION_DOWN)
    {
        Log.d(TAG, "Touched " + touchedX + "," + touchedY);
        for (ParkingButtonInfo bInfo : infoButtons)
        {

            // Buttons whose lot is missing from the activity's allLots or reports -1 are inert.
            ParkingLot lot = mCtx.allLots.get(bInfo.getItemId());
            if(lot != null && lot.getPercentFull() != -1)
    		{
	            Rect rect = rectForButton(bInfo);
	            
	            if (pointInRect(new MyPoint(touchedX, touchedY), rect))
	            {
	            	Log.d(TAG, "touched rect with y " + bInfo.getTopLeftY());
		            Intent intent = Factory.getNavigationManager().getIntentForItem(bInfo.getItemId());
		            if (intent != null && lot != null)
		            {
		            	// The fill level travels to the item's activity as a string extra.
		            	intent.putExtra("parkingPercentFull", String.valueOf(lot.getPercentFull()));
		                mCtx.startActivity(intent);
		            }
	            }
    		}
        }
    }
    return super.onTouchEvent(event);
    }
    
    /**
     * Holds one label's text, map pixel position, paint and flash setting; addTextLayer changes
     * the stored Paint's text size on every draw.
     */
    public static class TextLayer
    {
    	String text;
    	MyPoint point;
    	Paint paint;
    	boolean flashing;
    	
    	public MyPoint getPoint()
    	{
    		return point;
    	}

    	public void setPoint(MyPoint point)
    	{
    		this.point = point;
    	}

    	public TextLayer(String text, MyPoint point, Paint p, boolean flash)
    	{
    		this.text = text;
    		this.point = point;
    		paint = p;
    		flashing = flash;
    	}

    	public String getText() {
    		return text;
    	}
    	
    	public void setText(String text) {
    		this.text = text;
    	}
    	
    	public Paint getPaint() {
    		return paint;
    	}
    	
    	public void setPaint(Paint p) {
    		paint = p;
    	}
    	
    	public boolean isFlashing() {
    		return flashing;
    	}
    	
    	public void setFlashing(boolean flash) {
    		flashing = flash;
    	}
    }
}
