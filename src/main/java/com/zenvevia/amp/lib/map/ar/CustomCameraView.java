/*
 * Stacks a camera preview and a label layer in one frame. The surface callbacks open, start, stop
 * and release the camera as the preview surface comes and goes. Each addIfVisible call replaces
 * the visible labels with those passing the distance and angle test and posts a redraw; LabelView
 * turns that list into boxed text, rotating the canvas for landscape.
 */
package com.zenvevia.amp.lib.map.ar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvevia.amp.lib.map.AmpLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview with the names of the locations the camera points at drawn over it. A location
 * is shown when it is no farther than the maximum distance and its bearing from the device lies
 * within the view angle either side of the device bearing; its label sits across the screen in
 * proportion to that difference, nearer locations lower down.
 */
public class CustomCameraView extends FrameLayout implements SurfaceHolder.Callback {
	private static final String TAG = "CustomCameraView";
	/**
	 * Sizes in pixels, used both for the text and for the label boxes.
	 */
	private static final float TEXT_SIZE = 28;
	private static final float LABEL_PADDING = 8;

	/**
	 * Screen size is only a fallback before the label view is laid out, and a line in the debug
	 * text.
	 */
	private int screenWidth;
	private int screenHeight;
	private int statusBarHeight;
	private int viewAngle;
	private float maxDistance;

	private Camera camera;
	private SurfaceView preview;
	private LabelView labels;
	/**
	 * Replaced whole, never changed in place, so a draw in progress keeps reading a complete list.
	 */
	private List<Label> visible = new ArrayList<Label>();
	private int orientation = ArMapFragment.PORTRAIT;

	private static class Label {
		String name;
		float offset; // -1 (left edge) .. 1 (right edge)
		float distance;
	}

	/**
	 * @param viewAngle degrees either side of the device bearing that are in view
	 * @param maxDistance farthest distance in metres at which a location is shown
	 */
	public CustomCameraView(Activity ctx, int screenWidth, int screenHeight, int statusBarHeight, int viewAngle, float maxDistance) {
		super(ctx);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.statusBarHeight = statusBarHeight;
		this.viewAngle = viewAngle;
		this.maxDistance = maxDistance;

		preview = new SurfaceView(ctx);
		preview.getHolder().addCallback(this);
		// The preview is added first so the labels draw above it.
		addView(preview);
		labels = new LabelView(ctx);
		addView(labels);
	}

	public void addIfVisible(List<AmpLocation> locs, Location here, int orientation, float bearing) {
		List<Label> found = new ArrayList<Label>();
		// A null list or position leaves no labels visible.
		if (locs != null && here != null) {
			for (AmpLocation loc : locs) {
				Location there = loc.getLocation();
				float distance = here.distanceTo(there);
				float diff = angleDiff(here.bearingTo(there), bearing);
				if (distance <= maxDistance && Math.abs(diff) <= viewAngle) {
					Label label = new Label();
					label.name = loc.getName();
					// Scales the difference to -1..1: 20 degrees off with a 30 degree view angle
					// gives an offset of about 0.67.
					label.offset = diff / viewAngle;
					label.distance = distance;
					found.add(label);
				}
			}
		}
		this.orientation = orientation;
		visible = found;
		// postInvalidate lets this be called off the UI thread.
		labels.postInvalidate();
	}

	public void clearLocations() {
		visible = new ArrayList<Label>();
		labels.postInvalidate();
	}

	/**
	 * Applies the same test as addIfVisible but changes no state.
	 */
	public String printDebugData(List<AmpLocation> locs, Location here, int orientation, float bearing) {
		StringBuilder sb = new StringBuilder();
		sb.append("Screen:").append(screenWidth).append('x').append(screenHeight)
			.append(" status bar:").append(statusBarHeight).append('\n');
		sb.append("View angle:").append(viewAngle).append(" max distance:").append(maxDistance).append('\n');
		sb.append("Orientation:").append(orientation).append(" bearing:").append(bearing).append('\n');
		if (locs != null && here != null) {
			for (AmpLocation loc : locs) {
				Location there = loc.getLocation();
				float distance = here.distanceTo(there);
				float diff = angleDiff(here.bearingTo(there), bearing);
				sb.append(loc.getName()).append(": distance ").append(distance)
					.append(" m, off bearing ").append(diff)
					.append(distance <= maxDistance && Math.abs(diff) <= viewAngle ? " (visible)" : "").append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Difference from the device bearing to a target bearing, in -180..180 degrees.
	 */
	private static float angleDiff(float target, float bearing) {
		// The remainder keeps the sign of the dividend: target 10 and bearing 350 give -340, which
		// becomes 20; target 350 and bearing 10 give 340, which becomes -20.
		float diff = (target - bearing) % 360;
		if (diff > 180) {
			diff -= 360;
		} else if (diff < -180) {
			diff += 360;
		}
		return diff;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Failure to open lands in the RuntimeException branch, which leaves camera null so
			// the later callbacks do nothing.
			camera = Camera.open();
			if (camera != null) {
				// Turned 90 degrees so the preview is upright in portrait.
				camera.setDisplayOrientation(90);
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			Log.e(TAG, "could not show the camera preview", e);
		} catch (RuntimeException e) {
			Log.e(TAG, "could not open the camera", e);
			camera = null;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			camera.startPreview();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			// Released whenever the surface goes, so surfaceCreated can open it again.
			camera.release();
			camera = null;
		}
	}

	/**
	 * Draws the labels; in landscape the canvas is turned so the text runs along the horizon.
	 */
	private class LabelView extends View {
		private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		LabelView(Context ctx) {
			super(ctx);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(TEXT_SIZE);
			textPaint.setTextAlign(Paint.Align.CENTER);
			backPaint.setColor(Color.BLACK);
			backPaint.setAlpha(140);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Before layout the size is 0, so the screen size less the status bar is used.
			int w = getWidth() > 0 ? getWidth() : screenWidth;
			int h = getHeight() > 0 ? getHeight() : screenHeight - statusBarHeight;
			float across = w;
			float down = h;
			canvas.save();
			if (orientation == ArMapFragment.LANDSCAPE_RIGHT) {
				// After rotating, the translate brings the drawing back onto the screen; across
				// and down swap so labels spread along the long side.
				canvas.rotate(90, 0, 0);
				canvas.translate(0, -w);
				across = h;
				down = w;
			} else if (orientation == ArMapFragment.LANDSCAPE_LEFT) {
				canvas.rotate(-90, 0, 0);
				canvas.translate(-h, 0);
				across = h;
				down = w;
			}
			for (Label label : visible) {
				// Offset -1 gives the left edge, 0 the centre, 1 the right edge.
				float x = across / 2 + label.offset * across / 2;
				// nearer locations sit lower, the farthest at the top third
				float y = down / 3 + (1 - label.distance / maxDistance) * down / 3;
				float half = textPaint.measureText(label.name) / 2 + LABEL_PADDING;
				// The box spans from one text size above the baseline to the baseline, padded on
				// every side.
				canvas.drawRoundRect(new RectF(x - half, y - TEXT_SIZE - LABEL_PADDING, x + half, y + LABEL_PADDING), 6, 6, backPaint);
				canvas.drawText(label.name, x, y, textPaint);
			}
			canvas.restore();
		}
	}
}
