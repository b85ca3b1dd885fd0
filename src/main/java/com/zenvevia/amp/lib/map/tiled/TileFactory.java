/*
 * Ties a map id and an archive URL to a folder under the app's files directory, and isMapInstalled
 * only checks that this folder is non-empty. DownloadMapTask fetches and unpacks the zip, then
 * scans it, while ProcessMapTask only scans what is already there. Both run off the UI thread and
 * call the delegate on the UI thread, but only with a non-null result, so a failed download or an
 * empty folder is never reported.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.zenvevia.amp.lib.map.gps_map.tile.ZoomLevelTileBounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs a tiled map and reports what it holds. The map is a zip of 256-pixel PNG tiles named
 * "zoom/x/y.png" or "zoom-x-y.png", rows counted from the south (TMS), as map tilers write them.
 * It is unpacked into files/maps/&lt;folder&gt;/, where the folder is named after the archive.
 * Processing scans the tiles for the zoom range and the tile range of every zoom level.
 */
public class TileFactory
{
	private static final String TAG = "TileFactory";

	private Activity activity;
	private ProcessMapDelegate delegate;
	private int mapId;
	/**
	 * The archive URL, which is downloaded and also names the folder.
	 */
	private String mapPath;

	public interface ProcessMapDelegate
	{
		void finishedProcessingMap(TileMapInfo result);
	}

	public TileFactory(Activity activity, ProcessMapDelegate delegate, int mapId, String mapPath)
	{
		this.activity = activity;
		this.delegate = delegate;
		this.mapId = mapId;
		this.mapPath = mapPath;
	}

	/**
	 * The archive's file name without its extension, e.g. "campus" for .../campus.zip.
	 */
	public String getMapFolderName()
	{
		String name = null;
		if (mapPath != null && mapPath.trim().length() > 0)
		{
			String path = mapPath.trim();
			// Query text is cut first so it does not end up in the name.
			int query = path.indexOf('?');
			if (query >= 0)
			{
				path = path.substring(0, query);
			}
			name = path.substring(path.lastIndexOf('/') + 1);
			int dot = name.lastIndexOf('.');
			// A test of dot > 0 keeps a name like ".zip" whole instead of emptying it. For
			// example, ".../campus.zip?v=2" becomes "campus.zip" and then "campus".
			if (dot > 0)
			{
				name = name.substring(0, dot);
			}
		}
		if (name == null || name.length() == 0)
		{
			// A null or blank path, or one ending in "/", falls back to the map id, e.g. "map_7".
			name = "map_" + mapId;
		}
		return name;
	}

	private File getMapFolder()
	{
		return new File(new File(activity.getFilesDir(), "maps"), getMapFolderName());
	}

	public boolean isMapInstalled()
	{
		String[] entries = getMapFolder().list();
		// A missing folder lists as null and an empty one as length 0; either counts as not
		// installed.
		return entries != null && entries.length > 0;
	}

	public ProcessMapTask createNewProcessMapTask()
	{
		return new ProcessMapTask();
	}

	public DownloadMapTask createNewDownloadMapTask()
	{
		return new DownloadMapTask();
	}

	/**
	 * Scans the installed tiles; null when there are none.
	 */
	TileMapInfo processMap()
	{
		TileMapInfo info = new TileMapInfo();
		scan(getMapFolder(), info);
		Log.d(TAG, "processed map " + getMapFolderName() + ": zoom " + info.minZoom + "-" + info.maxZoom);
		// If no tile is found the result is null, which both tasks drop without calling the
		// delegate.
		return info.zoomLevels.size() > 0 ? info : null;
	}

	private void scan(File dir, TileMapInfo info)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File f : files)
		{
			if (f.isDirectory())
			{
				scan(f, info);
			}
			else if (f.getName().endsWith(".png"))
			{
				String base = f.getName().substring(0, f.getName().length() - 4);
				try
				{
					// "3-4-5" splits into zoom 3, x 4 and y 5; a bare "1583" gives one part and is
					// read together with its folders.
					String[] parts = base.split("-");
					if (parts.length == 3)
					{
						info.addTile(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
					}
					else
					{
						File xDir = f.getParentFile();
						File zDir = xDir.getParentFile();
						// For "12/654/1583.png", the parent folder gives x 654 and its parent
						// gives zoom 12.
						info.addTile(Integer.parseInt(zDir.getName()), Integer.parseInt(xDir.getName()), Integer.parseInt(base));
					}
				}
				catch (NumberFormatException e)
				{
					// not a tile (e.g. a legend image)
				}
			}
		}
	}

	/**
	 * Downloads the archive and unpacks it; false when either fails.
	 */
	boolean downloadMap()
	{
		File folder = getMapFolder();
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(mapPath.trim()).openConnection();
			// Any response but 200 fails before the folder is touched.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.e(TAG, "map download answered " + connection.getResponseCode());
				return false;
			}
			folder.mkdirs();
			// The trailing separator makes the prefix test exact, so a sibling folder such as
			// "campus2" does not pass for "campus".
			String root = folder.getCanonicalPath() + File.separator;
			ZipInputStream zip = new ZipInputStream(connection.getInputStream());
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zip.getNextEntry()) != null)
			{
				File out = new File(folder, entry.getName());
				// entries must stay inside the map folder
				if (!out.getCanonicalPath().startsWith(root))
				{
					continue;
				}
				if (entry.isDirectory())
				{
					out.mkdirs();
					continue;
				}
				// A zip may list files without their folders, so parent folders are created for
				// each file.
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				int read;
				while ((read = zip.read(buffer)) != -1)
				{
					os.write(buffer, 0, read);
				}
				os.close();
			}
			zip.close();
			return true;
		}
		catch (IOException e)
		{
			Log.e(TAG, "could not download map " + mapPath, e);
			// an incomplete map must not count as installed
			deleteRecursively(folder);
			return false;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private static void deleteRecursively(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	public class ProcessMapTask extends AsyncTask<Void, Void, TileMapInfo>
	{
		@Override
		protected TileMapInfo doInBackground(Void... params)
		{
			return processMap();
		}

		@Override
		protected void onPostExecute(TileMapInfo result)
		{
			if (result != null)
			{
				delegate.finishedProcessingMap(result);
			}
		}
	}

	public class DownloadMapTask extends AsyncTask<Void, Void, TileMapInfo>
	{
		@Override
		protected TileMapInfo doInBackground(Void... params)
		{
			TileMapInfo info = null;
			// A null mapPath gives null without a network call.
			if (mapPath != null && downloadMap())
			{
				info = processMap();
			}
			return info;
		}

		@Override
		protected void onPostExecute(TileMapInfo result)
		{
			if (result != null)
			{
				delegate.finishedProcessingMap(result);
			}
		}
	}

	/**
	 * The zoom range of a map and, by zoom level, the range of its tiles.
	 */
	public static class TileMapInfo
	{
		/**
		 * Starting at the extremes lets the first tile set both bounds; with no tiles they stay at
		 * the extremes.
		 */
		private int minZoom = Integer.MAX_VALUE;
		private int maxZoom = Integer.MIN_VALUE;
		private SparseArray<ZoomInfo> zoomLevels = new SparseArray<ZoomInfo>();

		void addTile(int zoom, int x, int y)
		{
			// For example, tiles (12, 654, 1583) and then (12, 650, 1590) give x 650 to 654 and y
			// 1583 to 1590 at zoom 12.
			ZoomInfo zoomInfo = zoomLevels.get(zoom);
			if (zoomInfo == null)
			{
				zoomLevels.put(zoom, new ZoomInfo(zoom, x, x, y, y));
			}
			else
			{
				zoomInfo.setMinXTile(Math.min(zoomInfo.getMinXTile(), x));
				zoomInfo.setMaxXTile(Math.max(zoomInfo.getMaxXTile(), x));
				zoomInfo.setMinYTile(Math.min(zoomInfo.getMinYTile(), y));
				zoomInfo.setMaxYTile(Math.max(zoomInfo.getMaxYTile(), y));
			}
			minZoom = Math.min(minZoom, zoom);
			maxZoom = Math.max(maxZoom, zoom);
		}

		public int getMinZoom()
		{
			return minZoom;
		}

		public int getMaxZoom()
		{
			return maxZoom;
		}

		public SparseArray<ZoomInfo> getZoomLevels()
		{
			return zoomLevels;
		}
	}

	/**
	 * The tile range of one zoom level, rows counted from the south.
	 */
	public static class ZoomInfo extends ZoomLevelTileBounds
	{
		public ZoomInfo(int zoomLevel, int minXTile, int maxXTile, int minYTile, int maxYTile)
		{
			super(zoomLevel, minXTile, maxXTile, minYTile, maxYTile, false);
		}
	}
}
