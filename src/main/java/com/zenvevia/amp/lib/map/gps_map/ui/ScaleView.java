/*
 * Draws a vertical text label giving the ground distance covered by a fixed-height indicator,
 * derived from the latitude span passed in by GPSMapView. setLatScale stores the span and
 * invalidates the view. onDraw then builds the text in feet or miles and writes it along a line
 * through the view's middle.
 */
package com.zenvevia.amp.lib.map.gps_map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.text.DecimalFormat;

public class ScaleView extends ImageView {

public static final String TAG = "ScaleView";

public ScaleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
}

public ScaleView(Context context, AttributeSet attrs) {
    super(context, attrs);
}


/**
 * Latitude span of the visible map, in microdegrees.
 */
public int latScale;	

public static final float PIXELS_IN_INDICATOR = 98;

public int getLatScale() {
	return latScale;
}



public void setLatScale(int latScale) {
	// Skipping invalidate when the value is unchanged keeps GPSMapView's per-draw refresh from
	// forcing a redraw every frame.
	if(latScale != this.latScale){
		Log.d(TAG, "new lat scale is "+latScale);
		this.latScale = latScale;
		this.invalidate();	
	}
}



public ScaleView(Context context) {
    super(context);
}


public static final float DEGREE_TO_FEET = 364320;
public static final float MILE_TO_FEET = 5280;
protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    redrawScale(canvas);
}

private String getScaleText(){
	// latScale is in microdegrees; the indicator covers PIXELS_IN_INDICATOR pixels of the height
	float feetOnScreen  = (float) (latScale/1E6) * DEGREE_TO_FEET,
	 	  feetOnScale = feetOnScreen / ((float)getHeight()/PIXELS_IN_INDICATOR);

	// Under one mile the value is rounded to whole feet; from 5280 ft up it is shown in miles with
	// up to two decimals. Example: a span of 10,000 (0.01 degree) gives 3,643.2 ft on screen. At a
	// height of 196 px the indicator covers half of that, 1,821.6, shown as 1822 ft.
	DecimalFormat df = new DecimalFormat ("#.##");
	String scale;
	if(feetOnScale <MILE_TO_FEET)
		scale = df.format((int)(feetOnScale + 0.5))+" ft";
	else
		scale = df.format(feetOnScale/MILE_TO_FEET)+" mi";
	return scale;
}
private void redrawScale(Canvas canvas) {
	Path p = new Path();
	// The path runs from bottom to top, so the text reads rotated, upward along the view's center
	// line.
	float startX =  this.getPaddingLeft() + this.getWidth()/2,
			startY  = this.getHeight(),
			stopY  =  0;

	p.moveTo(startX , startY );	
	p.lineTo(startX, stopY);
	
	Paint painter = new Paint();
	painter.setColor(Color.WHITE);
	
	painter.setTextSize(16.0F);
	painter.setTextAlign(Paint.Align.CENTER);
	canvas.drawTextOnPath(getScaleText(), p, 0, 0, painter);
}
}
