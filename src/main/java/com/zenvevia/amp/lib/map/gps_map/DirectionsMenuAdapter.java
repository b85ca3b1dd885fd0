/*
 * Feeds a list view with the text directions of a Track. The constructor keeps only the points
 * that carry instructions, and getItem maps row positions onto them with the origin text in front
 * and the destination label behind. getView then tells a step (a TrackPoint, shown with its HTML
 * instructions and distance) from the two end rows (plain strings, with the distance hidden).
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the text directions: the origin, one row per step (its instructions and distance), then
 * the destination.
 */
public class DirectionsMenuAdapter extends BaseAdapter {
	private static final String TAG = "DirectionsMenuAdapter";
	private final LayoutInflater inflater;
	/**
	 * Only points with non-empty instructions are kept, so the step rows are positions 1 to
	 * steps.size().
	 */
	private final List<TrackPoint> steps = new ArrayList<TrackPoint>();
	private final String originDescrip;
	private final String destinationLabel;

	public DirectionsMenuAdapter(Activity ctx, Track directions, String originDescrip,
			String destinationLabel, int directionType) {
		this.inflater = LayoutInflater.from(ctx);
		this.originDescrip = originDescrip;
		this.destinationLabel = destinationLabel;
		for (TrackPoint point : directions.getPoints()) {
			// the destination point of a route has no instructions
			if (point.getInstructions() != null && point.getInstructions().length() > 0) {
				steps.add(point);
			}
		}
	}

	@Override
	public int getCount() {
		// The two extra rows are the origin and the destination. With 3 steps there are 5 rows: 0
		// is the origin, 4 the destination, and 1 to 3 are steps 0 to 2. With no steps there are
		// still 2 rows.
		return steps.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		if (position == 0) {
			return originDescrip;
		} else if (position == getCount() - 1) {
			return destinationLabel;
		}
		return steps.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.directions_row, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.directions_text);
		TextView distance = (TextView) convertView.findViewById(R.id.directions_distance);
		Object item = getItem(position);
		if (item instanceof TrackPoint) {
			TrackPoint step = (TrackPoint) item;
			// The instructions are HTML text, so they are rendered rather than shown with their
			// tags.
			text.setText(Html.fromHtml(step.getInstructions()));
			distance.setText(step.getDistanceString() == null ? "" : step.getDistanceString());
			// A recycled row may come from an end row where the distance was hidden, so visibility
			// is set back in both branches.
			distance.setVisibility(View.VISIBLE);
		} else {
			text.setText(item == null ? "" : item.toString());
			distance.setText("");
			distance.setVisibility(View.GONE);
		}
		return convertView;
	}
}
