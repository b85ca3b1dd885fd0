// Stand-in for Google Maps v1 (com.google.android.maps.MapView): an in-memory map with a centre,
// an integer zoom level and a spherical Web Mercator projection (256-pixel tiles). It draws no
// base map; its overlays draw onto it, and a drag pans it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private double centerLat;
	private double centerLon;
	private int zoomLevel = MIN_ZOOM;
	private float lastX, lastY;
	private float downX, downY;
	private boolean dragging;

	/**
	 * The API key is ignored here; the library needs a valid key to show map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint((int) (centerLat * 1E6), (int) (centerLon * 1E6));
	}

	int setZoomLevel(int zoom) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
		return zoomLevel;
	}

	void setCenter(GeoPoint point) {
		centerLat = point.getLatitudeE6() / 1E6;
		centerLon = point.getLongitudeE6() / 1E6;
		invalidate();
	}

	/** Height of the view in micro-degrees of latitude. */
	public int getLatitudeSpan() {
		Projection p = getProjection();
		GeoPoint top = p.fromPixels(0, 0);
		GeoPoint bottom = p.fromPixels(0, getHeight());
		return top.getLatitudeE6() - bottom.getLatitudeE6();
	}

	/** Width of the view in micro-degrees of longitude. */
	public int getLongitudeSpan() {
		return (int) (getWidth() * 360E6 / worldSize());
	}

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, zoomLevel);
	}

	private double worldX(double lon) {
		return (lon + 180) / 360 * worldSize();
	}

	private double worldY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				double x = worldX(in.getLongitudeE6() / 1E6) - worldX(centerLon) + getWidth() / 2.0;
				double y = worldY(in.getLatitudeE6() / 1E6) - worldY(centerLat) + getHeight() / 2.0;
				out.set((int) Math.round(x), (int) Math.round(y));
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double wx = x - getWidth() / 2.0 + worldX(centerLon);
				double wy = y - getHeight() / 2.0 + worldY(centerLat);
				double lon = wx / worldSize() * 360 - 180;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
				return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
			}
		};
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			// Each overlay is drawn once with shadow false; the library first makes a shadow pass
			// with true.
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dragging || Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
				dragging = true;
				GeoPoint newCenter = getProjection().fromPixels((int) (getWidth() / 2.0 - (ev.getX() - lastX)),
						(int) (getHeight() / 2.0 - (ev.getY() - lastY)));
				setCenter(newCenter);
				lastX = ev.getX();
				lastY = ev.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint tapped = getProjection().fromPixels((int) ev.getX(), (int) ev.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(tapped, this)) {
						break;
					}
				}
			}
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
