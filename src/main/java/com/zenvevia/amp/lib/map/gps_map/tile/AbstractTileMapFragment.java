/*
 * Shows a map made only of locally stored tiles on a Google map with no base layer. loadMap builds
 * a TileFactory for the map path given in the arguments. Once the map has loaded, setupTiles
 * either processes an installed map or, if the connection mode allows it, starts a download. When
 * processing ends, finishedProcessingMap receives the tile set's zoom and tile ranges, sets the
 * zoom limits and the starting zoom, and only then installs the pan guard and the tile overlay.
 * The overlay's provider reads tiles from files under the app's files directory, and a camera
 * listener keeps the view's center near the map corners and the zoom within the tile set's range.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapFragment;
import com.zenvevia.amp.lib.map.tiled.TileFactory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AbstractTileMapFragment extends GoogleMapFragment implements TileFactory.ProcessMapDelegate
{
    private final String TAG = "AbstractTileMapFragment";
 
    //----------------------------------------------------------------------------------------------
    // Member Data
    //----------------------------------------------------------------------------------------------
    
    public static final int TILES_POSITION = 2;
    public static final int TILE_SIZE = 256;

    /**
     * Built from the inherited corner fields in setupPanBounds. checkBounds reads it only after
     * that listener exists, so it is never read before processing has finished.
     */
    private LatLngBounds mapBounds;
    
    /**
     * Zoom and tile ranges of the processed map. It is set in finishedProcessingMap before the
     * overlay is added, because the tile provider reads it through inTileBounds.
     */
    TileFactory.TileMapInfo tileInfo;
    /**
     * Kept so that a later setupTileOverlays call can remove the overlay it replaces.
     */
    private TileOverlay tileOverlay;
    
    // Map Inits
    protected int baseZoom;
    protected int startingZoom;
    
    /**
     * Created in loadMap and needed by setupTiles and getFilename. This fragment is passed in as
     * its ProcessMapDelegate, whose callback is finishedProcessingMap.
     */
    TileFactory tileFactory;
    
    /* ********************************************
     *  Lifecycle Methods
     **********************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.gps_map);
        return v;
    }   
    
    @Override
    public void loadMap() {
    		super.loadMap();
    		Log.d(TAG, "load Map");

    		String mapPath = getMapPath();

        // The map id comes from the "Id" argument. This must run before mapLoaded, since
        // setupTiles dereferences tileFactory without a null check.
        tileFactory = new TileFactory(getActivity(), this, getArguments().getInt("Id"), mapPath);
    }
    
    @Override
    public void setMapType() {
    		Log.d(TAG, "setting map type to none");
        // MAP_TYPE_NONE draws no base map, so only the tile overlay is visible.
        getMap().setMapType(GoogleMap.MAP_TYPE_NONE);
    }
    
    @Override
    public void mapLoaded() {
    		super.mapLoaded();
    		Log.d(TAG, "map loaded");
    		setupTiles();
    }
    
    /**
     * Prefers the "mappath" argument and falls back to "mapurl" when "mappath" is missing or only
     * whitespace. The result is null if neither argument is present.
     */
    private String getMapPath(){
    		String url = getArguments().getString("mappath");
    		
    		if(url == null || url.trim().length() == 0){
    			url = getArguments().getString("mapurl");
    		}
    		
    		return url;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivity created TileAsset");

    		// These resource defaults are replaced by the tile set's own range in
    		// finishedProcessingMap.
    		minZoom = getResources().getInteger(R.integer.minZoom);
        maxZoom = getResources().getInteger(R.integer.maxZoom);
        baseZoom = getResources().getInteger(R.integer.baseZoom);
    }
    
    private void setupPanBounds()
    {
    		Log.d(TAG, "setting panBounds");
    		// Expects the inherited corner fields to have been set. LatLngBounds rejects a
    		// southwest corner whose latitude lies north of the northeast one.
    		mapBounds = new LatLngBounds(cornerSW, cornerNE);
    	
    		// Replaces any earlier camera-change listener, so every camera move is checked,
    		// including the moves checkBounds makes itself.
    		mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
    		public void onCameraChange(CameraPosition pos) {
    				checkBounds(pos);
			}
		});
    }
    
    /**
     * Runs after every camera move. The allowed area for the camera target is the map rectangle
     * grown by a quarter of the screen on each side, measured in pixels at the current projection,
     * so the slack in degrees shrinks as the user zooms in. Inside that area, only an out-of-range
     * zoom is corrected. Outside it, the target is pulled back to the nearest allowed point, and
     * the zoom is corrected at the same time when needed.
     */
    private void checkBounds(CameraPosition pos)
    {
		Point screenSize = new Point();

    		screenSize.x = LibraryApplication.getScreenWidth();
    		screenSize.y = LibraryApplication.getScreenHeight();
    	
		// On a 1080 by 1920 screen the margins are 270 and 480 pixels.
		int marginH = (int) (screenSize.x * 0.25);
		int marginV = (int) (screenSize.y * 0.25);
		
		Projection proj = mapView.getMap().getProjection();
		Point neMostInnerPoint = proj.toScreenLocation(mapBounds.northeast);
		// Screen y grows downward, so adding to x and subtracting from y moves the northeast
		// corner further east and north. The southwest corner below is moved west and south in the
		// same way.
		neMostInnerPoint.x = neMostInnerPoint.x + marginH; 
		neMostInnerPoint.y = neMostInnerPoint.y - marginV; 

		LatLng northeastMostCenter = proj.fromScreenLocation(neMostInnerPoint);
		
		Point swMostInnerPoint = proj.toScreenLocation(mapBounds.southwest);
		swMostInnerPoint.x = swMostInnerPoint.x - marginH; 
		swMostInnerPoint.y = swMostInnerPoint.y + marginV; 

		LatLng southwestMostCenter = proj.fromScreenLocation(swMostInnerPoint);
    	
	    	LatBounds latBounds = LatBounds.IN_BOUNDS;
	    	LngBounds lngBounds = LngBounds.IN_BOUNDS;
    	
	    	// Latitude and longitude are judged separately, so a target can be outside on one axis
	    	// and inside on the other.
	    	if(pos.target.latitude > northeastMostCenter.latitude){
	    		latBounds = LatBounds.ABOVE_BOUNDS;
	    	}
	    	else if(pos.target.latitude < southwestMostCenter.latitude){
	    		latBounds = LatBounds.BELOW_BOUNDS;
	    	}
    	
	    	if(pos.target.longitude > northeastMostCenter.longitude){
	    		lngBounds = LngBounds.ABOVE_BOUNDS;
	    	}
	    	else if(pos.target.longitude < southwestMostCenter.longitude){
	    		lngBounds = LngBounds.BELOW_BOUNDS;
	    	}
    	
	    	if(latBounds == LatBounds.IN_BOUNDS && lngBounds == LngBounds.IN_BOUNDS)
	    	{
	    		// pos.zoom is fractional. For example, with limits 12 to 17, a zoom of 11.5 snaps
	    		// to 12 and a zoom of 17.2 snaps to 17.
	    		if(pos.zoom < minZoom || pos.zoom > maxZoom){
	    			int newZoom = pos.zoom < minZoom ? minZoom : maxZoom;
	    			mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(newZoom));
	    		}
	    	}
	    	else
	    	{
	    		if(pos.zoom < minZoom || pos.zoom > maxZoom)
	    		{
	    			int newZoom = pos.zoom < minZoom ? minZoom : maxZoom;
	    			LatLng latLng = getClosestEdge(pos.target, latBounds, lngBounds, northeastMostCenter, southwestMostCenter);
	    			// moveCamera fires this listener again, and the next call checks the corrected
	    			// position.
	    			mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, newZoom));
	    		}
	    		else
	    		{
	    			LatLng latLng = getClosestEdge(pos.target, latBounds, lngBounds, northeastMostCenter, southwestMostCenter);
	    			mapView.getMap().moveCamera(CameraUpdateFactory.newLatLng(latLng));
	    		}
	    	}
    }
    
    /**
     * Clamps each axis on its own: an out-of-range latitude or longitude is replaced by the
     * matching edge of the allowed area, and an in-range one is kept. For example, with the
     * allowed latitudes running from 40 to 45, a target at 50,10 whose longitude is in range
     * becomes 45,10.
     */
    private LatLng getClosestEdge(LatLng latLng, LatBounds latBounds, LngBounds lngBounds, LatLng northeastMostCenter, LatLng southwestMostCenter){
    	
    		double latitude, longitude;
    		
    		latitude = latLng.latitude;
    		longitude = latLng.longitude;
    		
		if(latBounds == LatBounds.BELOW_BOUNDS)
		{
			latitude = southwestMostCenter.latitude;
		}
    		else if(latBounds == LatBounds.ABOVE_BOUNDS)
    		{
    			latitude = northeastMostCenter.latitude;
    		}
		
		if(lngBounds == LngBounds.ABOVE_BOUNDS)
		{
			longitude = northeastMostCenter.longitude;
		}
    		else if(lngBounds == LngBounds.BELOW_BOUNDS)
    		{
    			longitude = southwestMostCenter.longitude;
    		}
		
		return new LatLng(latitude, longitude);
    }
    
    /**
     * Adds a tile overlay that serves the downloaded map tiles from local files,
     * replacing any previously added tile overlay
     */
    public void setupTileOverlays()
    {
        Log.d(TAG, "setup tile overlays");
    	
        TileProvider tileProvider = new TileProvider()
		{	
			public com.google.android.gms.maps.model.Tile getTile(int x, int y, int zoom)
			{
				byte[] tile = null;
				
				com.google.android.gms.maps.model.Tile googleTile = null;
				
				// Tiles are stored with the y axis flipped (TMS order)
				y = (1 << zoom) - y - 1;
				
				// Google requests rows counted from the top. After the flip above, row 0 at zoom 2
				// becomes row 3, and that flipped y is what inTileBounds and getFilename receive.
				try
				{
					// Tiles outside the processed range are never read from disk and come back as
					// null.
					if(inTileBounds(x, y, zoom))
					{
						String fileName = getFilename(zoom, x, y);
						tile = getBytesForFile(fileName);
						
						if (tile != null)
						{
							// Every tile is declared as 256 by 256 pixels, whatever the file
							// holds.
							googleTile = new com.google.android.gms.maps.model.Tile(TILE_SIZE, TILE_SIZE, tile);
						}
						else
						{
							Log.d(TAG, "still no tile, return null");
						}
					}
				}
				catch(RuntimeException e)
				{
					// Runtime exceptions and errors, such as running out of memory on a large
					// file, are logged instead of propagating out of getTile, and the tile stays
					// null.
					e.printStackTrace();
				}
				catch(Error e)
				{
					e.printStackTrace();
				}
				
				return googleTile;
			}
		};
		
		TileOverlayOptions overlayOptions = new TileOverlayOptions().tileProvider(tileProvider);
		overlayOptions.visible(true);
		
		Log.d(TAG, "adding tileOverlay");

        // Removing the old overlay keeps repeated calls from stacking one overlay on another.
        if(tileOverlay != null)
        {
        		tileOverlay.remove();
        		tileOverlay = null;
        }
        
        tileOverlay = getMap().addTileOverlay(overlayOptions);
    }
    
    /**
     * Bounds are inclusive on every side, and y must already be in the stored numbering. Zooms
     * outside the tile set's range are rejected before the per-zoom lookup.
     */
    private boolean inTileBounds(int x, int y, int zoom)
    {
    		boolean inTileBounds = false;
    		
    		if(zoom >= tileInfo.getMinZoom() && zoom <= tileInfo.getMaxZoom())
    		{
    			TileFactory.ZoomInfo zoomInfo = tileInfo.getZoomLevels().get(zoom);
    			
    			if(x >= zoomInfo.getMinXTile() && x <= zoomInfo.getMaxXTile()
    					&& y >= zoomInfo.getMinYTile() && y <= zoomInfo.getMaxYTile())
    		    {
    				inTileBounds = true;
    		    }
    		}
    		
    		return inTileBounds;
    }
    
    /**
     * Reads the whole file in 1 KB chunks. A missing or unreadable file is logged and gives null,
     * which getTile turns into a null tile.
     */
    private byte[] getBytesForFile(String fileName)
    {
    		byte[] byteArray = null;
    		
    		InputStream in;
		try
		{
			in = new FileInputStream(new File(fileName));
			ByteArrayOutputStream ous = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        int bytesRead;
	        while((bytesRead = in.read(buffer)) != -1){
	            ous.write(buffer, 0, bytesRead);
	        }
	        byteArray = ous.toByteArray();
	        in.close();
	        ous.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "Exception getting file:" + fileName);
		}
    		
    		return byteArray;
    }
    
    /**
     * Builds the tile's path under the app's files directory: the maps folder, then the factory's
     * folder name, then the tile. For zoom 3, x 4, y 5 the tile part is 3/4/5.png with tile
     * folders enabled, or 3-4-5.png otherwise. Returns an empty string when tileFactory has not
     * been created.
     */
    public String getFilename(int zoom, int x, int y)
    {
    		String filename = "";
    		
		if(tileFactory != null)
		{
			StringBuilder builder = new StringBuilder(getActivity().getFilesDir().getAbsolutePath()).append("/maps/");
			builder.append(tileFactory.getMapFolderName()).append("/");

			boolean useTileFolders = getResources().getBoolean(R.bool.use_tile_folders);
			
			if(useTileFolders)
			{
				builder.append(zoom).append('/').append(x).append('/').append(y).append(".png");
				filename = builder.toString();
			}
			else
			{
				builder.append(zoom).append('-').append(x).append('-').append(y).append(".png");
				filename = builder.toString();
			}
		}
    		
    		return filename;
    }
    
    /**
     * Relies on loadMap having created tileFactory. An installed map is processed straight away;
     * otherwise the connection mode may show an alert and refuse, in which case nothing is
     * started.
     */
    private void setupTiles(){
    		Log.d(TAG, "setupTiles");
        if(tileFactory.isMapInstalled()){
        		Log.d(TAG, "process map");
        		TileFactory.ProcessMapTask task = tileFactory.createNewProcessMapTask();
        		task.execute(new Void[] {});
        }
        else{
        		boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(getActivity(), "Map downloading");
        		if(allow){
            		Log.d(TAG, "download map");
        			TileFactory.DownloadMapTask task = tileFactory.createNewDownloadMapTask();
        			task.execute(new Void[] {});
        		}
        }
    }
    
    /**
     * Start zoom choice, with the tile set spanning 12 to 17 as an example: an initial zoom level
     * of 14 is used as it is. With no level above 12 and an offset of 3, the start is 15. An
     * offset of 8 gives 20, which is capped at 17. With neither a level nor an offset, the start
     * is the minimum, 12.
     */
    @Override
	public void finishedProcessingMap(TileFactory.TileMapInfo result) {
    		minZoom = result.getMinZoom();
    		maxZoom = result.getMaxZoom();

    		int startZoom = minZoom;

        	if(initialZoomLevel > minZoom)
    		{
        		// If there's an initial zoom level that is greater than the min zoom, then use that and ignore the offset
    			startZoom = initialZoomLevel;
    		}
    		else if(initialZoomLevel > maxZoom)
    		{
    			startZoom = maxZoom;
    		}
    		else if(initialZoomOffset > 0)
    		{
    			// If we haven't explicitly set the zoom level, begin at (minZoom + zoomOffset)
    			startZoom = minZoom + initialZoomOffset;
    			
    			if(startZoom > maxZoom)
    			{
    				startZoom = maxZoom;
    			}
    		}
    		
    		Log.d(TAG, "setting zoom to "+startZoom);
        
			// The camera is zoomed only when getTourId returns 0. Otherwise the current camera is
			// left as it is, though the start zoom is still computed.
			if(getTourId() == 0)
			{
			Log.d(TAG, "finished processing map, move camera to zoom");
				getMap().moveCamera(CameraUpdateFactory.zoomTo(startZoom));
			}
			
    		// Must be set before setupTileOverlays, since the tile provider checks every request
    		// against it.
    		tileInfo = result;
    		
    		setupPanBounds();
        setupTileOverlays();
	}
    
    /**
     * ABOVE means north for latitude and east for longitude, and BELOW means south or west.
     * checkBounds sets these values and getClosestEdge reads them.
     */
    private enum LatBounds
    {
    		BELOW_BOUNDS, ABOVE_BOUNDS, IN_BOUNDS;
    }
    
    private enum LngBounds
    {
    		BELOW_BOUNDS, ABOVE_BOUNDS, IN_BOUNDS;
    }
    
    /**
     * Tile maps have no base map types, so hide the map type radio selectors
     */
    @Override
    public void setupMapModeToggle(View v)
    {
      // The group may be absent from the inflated layout, so a null result is ignored.
      RadioGroup mapModes = (RadioGroup) v.findViewById(R.id.map_view_group);    	
      if (mapModes != null)
      {
    	  mapModes.setVisibility(View.GONE);
      }
    }
}
