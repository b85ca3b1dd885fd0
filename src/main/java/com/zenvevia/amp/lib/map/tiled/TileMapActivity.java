/*
 * Shows a map built only from locally stored tiles, with the map's locations as pins. onCreate
 * reads the intent extras and creates a TileFactory that reports back through
 * finishedProcessingMap. The map view calls mapLoaded once it has its size, and mapLoaded starts
 * either the task that reads installed tiles or, when the connection mode allows it, the download
 * task. finishedProcessingMap stores the TileMapInfo in tileInfo, holds panning to the tiled area,
 * centres the map at the lowest zoom and adds the tile and pin overlays. Until then tileInfo is
 * null and the zoom buttons do nothing.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.zenvevia.amp.lib.map.gps_map.tile.TileManager;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.zenvevia.amp.lib.map.gps_map.ui.ScaleView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A map drawn only from its own tiles (see TileFactory), panning held inside the tiled area and
 * zooming within the zoom levels the tiles have. The map's locations are shown as pins; a tap on
 * a pin opens its item.
 */
public class TileMapActivity extends MapActivity implements TileFactory.ProcessMapDelegate, GPSMapView.OnMapLoadedDelegate
{
	private static final String TAG = "TileMapActivity";
	/**
	 * Entry count of each tiles overlay's bitmap cache: an LruCache without a sizeOf override
	 * counts entries, so at most 40 decoded tiles are kept.
	 */
	private static final int TILE_CACHE_SIZE = 40;

	private GPSMapView mapView;
	private ScaleView scaleView;
	/**
	 * Item id from the "Id" extra, 0 when absent; it selects the tiles for TileFactory and the
	 * locations shown as pins.
	 */
	private int mapId;
	private TileFactory tileFactory;
	/**
	 * Null until finishedProcessingMap runs; zoomBy checks it, and TilesOverlay can read it
	 * because that overlay is only added after it is set.
	 */
	private TileFactory.TileMapInfo tileInfo;
	/**
	 * Built anew in finishedProcessingMap and read by both draw and onTap of LocationsOverlay.
	 */
	private List<LocationItem> locationItems;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tile_map);
		mapId = getIntent().getIntExtra("Id", 0);
		String name = getIntent().getStringExtra("Name");
		if (name != null)
		{
			setTitle(name);
		}
		mapView = (GPSMapView) findViewById(R.id.tile_map_view);
		scaleView = (ScaleView) findViewById(R.id.scale_view);
		findViewById(R.id.zoom_in_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				zoomBy(1);
			}
		});
		findViewById(R.id.zoom_out_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				zoomBy(-1);
			}
		});
		// The activity is passed twice; it implements ProcessMapDelegate, whose
		// finishedProcessingMap receives the tile info.
		tileFactory = new TileFactory(this, this, mapId, getMapPath());
		// Loading does not start here but waits for mapLoaded, which the map view calls through
		// this delegate.
		mapView.setLoadedDelegate(this);
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	private String getMapPath()
	{
		// "mappath" wins; a missing or blank one falls back to "mapurl", and the result may still
		// be null.
		String url = getIntent().getStringExtra("mappath");
		if (url == null || url.trim().length() == 0)
		{
			url = getIntent().getStringExtra("mapurl");
		}
		return url;
	}

	/**
	 * The map has its size: install or read the tiles.
	 */
	public void mapLoaded()
	{
		// Installed tiles are only read from storage; when the connection mode refuses a download,
		// nothing is started.
		if (tileFactory.isMapInstalled())
		{
			tileFactory.createNewProcessMapTask().execute(new Void[] {});
		}
		else if (Factory.getConnectionMode().isOperationAllowedAndShowAlert(this, "Map downloading"))
		{
			tileFactory.createNewDownloadMapTask().execute(new Void[] {});
		}
	}

	public void finishedProcessingMap(TileFactory.TileMapInfo result)
	{
		// Set first so that zoomBy and the overlays added below can rely on it.
		tileInfo = result;
		int zoom = result.getMaxZoom();
		// The tiled area is taken from the tile range of the highest zoom level.
		TileFactory.ZoomInfo zoomInfo = result.getZoomLevels().get(zoom);
		// rows are counted from the south: the lowest row holds the south edge
		double west = TileManager.tileLonStart(zoomInfo.getMinXTile(), zoom);
		double east = TileManager.tileLonEnd(zoomInfo.getMaxXTile(), zoom);
		double south = TileManager.tileLatEnd(zoomInfo.getMinYTile(), zoom, false);
		double north = TileManager.tileLatStart(zoomInfo.getMaxYTile(), zoom, false);
		Log.d(TAG, "tiled area " + south + "," + west + " to " + north + "," + east);
		// Degrees become microdegrees for GeoPoint: 51.5 becomes 51500000, and the cast truncates
		// toward zero.
		mapView.restrictToBounds((int) (west * 1E6), (int) (east * 1E6), (int) (south * 1E6), (int) (north * 1E6));
		// The map opens at the lowest zoom, centred on the middle of the tiled area.
		mapView.getController().setZoom(result.getMinZoom());
		mapView.getController().setCenter(new GeoPoint((int) ((south + north) / 2 * 1E6), (int) ((west + east) / 2 * 1E6)));

		// Clearing first keeps a repeated call from stacking a second set of overlays.
		mapView.getOverlays().clear();
		// Overlays draw in list order, so the tiles go first and the pins stay on top of them.
		mapView.getOverlays().add(new TilesOverlay());
		locationItems = new ArrayList<LocationItem>();
		// One red-dot drawable is shared by every pin; LocationsOverlay sets its bounds again
		// before each draw.
		Drawable pin = getResources().getDrawable(R.drawable.com_red_dot);
		for (AmpLocation loc : LocationInfoManager.getLocationsForMap(mapId))
		{
			LocationItem item = new LocationItem(loc);
			item.setMarker(pin);
			locationItems.add(item);
		}
		mapView.getOverlays().add(new LocationsOverlay());
		mapView.setScaleView(scaleView);
		mapView.invalidate();
	}

	private void zoomBy(int step)
	{
		if (tileInfo != null)
		{
			// Clamps to the zoom levels of the tiles: with levels 12 to 16 at zoom 16, zoom in
			// asks for 17 and stays at 16.
			int zoom = Math.max(tileInfo.getMinZoom(), Math.min(tileInfo.getMaxZoom(), mapView.getZoomLevel() + step));
			mapView.getController().setZoom(zoom);
			mapView.panToBounds();
		}
	}

	private String getTileFileName(int zoom, int x, int y)
	{
		// getTile uses the same path both as the cache key and as the file to decode.
		StringBuilder builder = new StringBuilder(getFilesDir().getAbsolutePath()).append("/maps/");
		builder.append(tileFactory.getMapFolderName()).append('/');
		// Zoom 15, x 5000, y 12000 gives .../15/5000/12000.png with tile folders and
		// .../15-5000-12000.png without.
		if (getResources().getBoolean(R.bool.use_tile_folders))
		{
			builder.append(zoom).append('/').append(x).append('/').append(y).append(".png");
		}
		else
		{
			builder.append(zoom).append('-').append(x).append('-').append(y).append(".png");
		}
		return builder.toString();
	}

	/**
	 * Draws the stored tiles that fall inside the view at the current zoom level.
	 */
	private class TilesOverlay extends Overlay
	{
		/**
		 * Keyed by the tile's file path; each overlay has its own cache, so the new overlay made
		 * in finishedProcessingMap starts empty.
		 */
		private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(TILE_CACHE_SIZE);

		@Override
		public void draw(Canvas canvas, MapView map, boolean shadow)
		{
			int zoom = map.getZoomLevel();
			// A zoom level without tile info, like the shadow pass, draws nothing.
			TileFactory.ZoomInfo zoomInfo = tileInfo.getZoomLevels().get(zoom);
			if (shadow || zoomInfo == null)
			{
				return;
			}
			Projection projection = map.getProjection();
			// The screen corners give the visible area in degrees.
			GeoPoint topLeft = projection.fromPixels(0, 0);
			GeoPoint bottomRight = projection.fromPixels(map.getWidth(), map.getHeight());
			// The visible tile columns, cut down to the columns stored for this zoom.
			int minX = Math.max(zoomInfo.getMinXTile(), TileManager.tileXForLongitude(topLeft.getLongitudeE6() / 1E6, zoom));
			int maxX = Math.min(zoomInfo.getMaxXTile(), TileManager.tileXForLongitude(bottomRight.getLongitudeE6() / 1E6, zoom));
			// Rows count from the south, so the bottom edge of the view gives the lowest row and
			// the top edge the highest.
			int minY = Math.max(zoomInfo.getMinYTile(), TileManager.tileYForLatitude(bottomRight.getLatitudeE6() / 1E6, zoom, false));
			int maxY = Math.min(zoomInfo.getMaxYTile(), TileManager.tileYForLatitude(topLeft.getLatitudeE6() / 1E6, zoom, false));
			Point nw = new Point();
			Point se = new Point();
			for (int x = minX; x <= maxX; x++)
			{
				for (int y = minY; y <= maxY; y++)
				{
					// Tiles that are not stored or fail to decode are skipped, leaving a gap.
					Bitmap tile = getTile(zoom, x, y);
					if (tile != null)
					{
						// tileLatStart and tileLonStart give the tile's north-west corner and
						// tileLatEnd and tileLonEnd its south-east corner; both are turned into
						// screen pixels.
						projection.toPixels(new GeoPoint((int) (TileManager.tileLatStart(y, zoom, false) * 1E6),
								(int) (TileManager.tileLonStart(x, zoom) * 1E6)), nw);
						projection.toPixels(new GeoPoint((int) (TileManager.tileLatEnd(y, zoom, false) * 1E6),
								(int) (TileManager.tileLonEnd(x, zoom) * 1E6)), se);
						// A null source rect scales the whole bitmap into the tile's screen
						// rectangle, so tiles stretch as the projection does.
						canvas.drawBitmap(tile, null, new Rect(nw.x, nw.y, se.x, se.y), null);
					}
				}
			}
		}

		private Bitmap getTile(int zoom, int x, int y)
		{
			String fileName = getTileFileName(zoom, x, y);
			Bitmap tile = cache.get(fileName);
			// A missing file is not decoded, and a failed decode is not cached, so it is tried
			// again on the next draw.
			if (tile == null && new File(fileName).exists())
			{
				tile = BitmapFactory.decodeFile(fileName);
				if (tile != null)
				{
					cache.put(fileName, tile);
				}
			}
			return tile;
		}
	}

	/**
	 * The map's locations as pins standing on their point; a tap on a pin opens its item.
	 */
	private class LocationsOverlay extends Overlay
	{
		private Rect bounds(LocationItem item, Projection projection)
		{
			Drawable marker = item.getMarker(0);
			Point p = projection.toPixels(item.getPoint(), null);
			int w = marker.getIntrinsicWidth();
			int h = marker.getIntrinsicHeight();
			// The pin's bottom centre stands on its point: a 20 by 30 marker at pixel (100, 200)
			// covers (90, 170) to (110, 200).
			return new Rect(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
		}

		@Override
		public void draw(Canvas canvas, MapView map, boolean shadow)
		{
			if (shadow)
			{
				return;
			}
			// Bounds are recomputed from the projection on every draw, so the pins follow panning
			// and zooming.
			for (LocationItem item : locationItems)
			{
				Drawable marker = item.getMarker(0);
				marker.setBounds(bounds(item, map.getProjection()));
				marker.draw(canvas);
			}
		}

		@Override
		public boolean onTap(GeoPoint p, MapView map)
		{
			Point tap = map.getProjection().toPixels(p, null);
			for (LocationItem item : locationItems)
			{
				// The first pin in list order whose rectangle holds the tap wins.
				if (bounds(item, map.getProjection()).contains(tap.x, tap.y))
				{
					Intent intent = Factory.getNavigationManager().getIntentForItem(item.getId());
					if (intent != null)
					{
						startActivity(intent);
					}
					// A hit uses up the tap even when the item has no intent to open.
					return true;
				}
			}
			return false;
		}
	}
}
