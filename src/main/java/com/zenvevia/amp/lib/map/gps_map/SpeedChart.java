package com.zenvevia.amp.lib.map.gps_map;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Line chart of track speed, one point per minute, each holding the average speed of the samples
 * taken in the minute before it.
 */
public class SpeedChart extends AbstractChart 
{
	private Track mTrack;
	final private String TAG = "SpeedChart";
	
	public SpeedChart(Track track) 
	{
		super();
		mTrack = track;
	}

	/**
	 * Returns the chart name.
	 * 
	 * @return the chart name
	 */
	public String getName() {
	return "Speed";
	}
	
	/**
	 * Returns the chart description.
	 * 
	 * @return the chart description
	 */
	public String getDesc() {
	return "Speed";
	}
	
	/**
	 * Builds the speed chart of the track, averaged per minute.
	 * 
	 * @param context the context
	 * @return the chart view
	 */
	public GraphicalView execute(Context context) 
	{
		String[] titles = new String[] {"Speed"};
		List<Double> x = new ArrayList<Double>();
		List<Double> y = new ArrayList<Double>();
		
		int countMins = 0;
		int countPoints = 0;
		double avgSpeed = 0;
		double maxSpeed = 0;
		
		boolean firstPoint = true;
		
		for(TrackPoint tp : mTrack.getPoints())
		{
			//do we have to change the average and create a data point?
			double elapsedSeconds = (tp.getTime().getTime() / 1000.0) - (mTrack.getStartTime().getTimeInMillis() / 1000.0);
			int elapsedMins = (int) Math.floor(elapsedSeconds / 60.0);

			Log.d(TAG, "Elapsed time is " + elapsedSeconds + " elapsed minutes is " + elapsedMins);
			// The first sample past a minute boundary emits the average built so far, then starts
			// a new bucket; the last bucket's average is never plotted, and minutes with no
			// samples are skipped.
			if(elapsedMins > countMins)
			{
				//create the new data point
				Log.d(TAG, "New data point saving x=" + elapsedMins + " y=" + avgSpeed);
				x.add(new Double(elapsedMins));
				y.add(avgSpeed);
				
				//if this is the new high store it
				if(avgSpeed > maxSpeed)
				{
					maxSpeed = avgSpeed;
				}
				
				//and reset our values
				countPoints = 0;
				avgSpeed = 0;
				
				countMins = elapsedMins;
			}
			
			
			//now recalculate average
			Log.d(TAG, "Recalculating average with new speed " + tp.getSpeed());
			// The first sample of the track is left out of every average.
			if(!firstPoint)
			{
				if(countPoints > 0)
				{
					// Running mean: average 10 over 2 samples plus 16 gives (20+16)/3 = 12.
					avgSpeed = (((avgSpeed * countPoints) + tp.getSpeed()) / (countPoints + 1));
				}
				else
				{
					avgSpeed = tp.getSpeed();
				}

				countPoints++;
			}
			else
			{
				firstPoint = false;
			}
		}
		
		List<List<Double>> xValues = new ArrayList<List<Double>>();
		xValues.add(x);
		List<List<Double>> yValues = new ArrayList<List<Double>>();
		yValues.add(y);
		int[] colors = new int[] { Color.BLUE };
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) 
		{
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
		}
		
		Log.d(TAG, "Plotting x from 0 to " + countMins);
		Log.d(TAG, "Plotting y from 0 to " + maxSpeed);
		// Axes start at 0 and reach one past the last minute and the highest plotted average, so
		// the top point stays inside the chart.
		setChartSettings(renderer, "Speed", "Minutes", "Mph",
		 		0, countMins+1, 0, maxSpeed+1, Color.LTGRAY, 
		 		Color.GRAY);
		 renderer.setXLabels(countMins+1);
		 renderer.setYLabels(5);
		 renderer.setShowGrid(true);
		 return ChartFactory.getLineChartView(context,
		 		buildDataset(titles, xValues, yValues), renderer);
	}
}
