/*
 * Tests the tiled map screens and the download of tile archives, using tiles the tests write
 * themselves. The Web Mercator helpers convert longitude and latitude to pixel positions in a
 * world that is 256·2^zoom pixels wide, and convert back. With them the tests pick the tile block
 * around a point, place locations at known pixel offsets from the screen centre, and give the map
 * its exact bounds. writeTiles stores a small pyramid of tiles in z/x/y folders. The download
 * tests zip such a folder, serve it from MapFileServer, and wait for the TileFactory task to
 * install the map or fail.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.tile.AbstractTileMapActivity;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.zenvevia.amp.lib.map.tiled.TileFactory;
import com.zenvevia.amp.lib.map.tiled.TileMapActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** A tiled image map opens from its item and shows its locations where Web Mercator puts them. */
@RunWith(RobolectricTestRunner.class)
public class TiledMapTest {
	/**
	 * Fixed ids, so rows left by an earlier run are replaced by MapContent.insert instead of being
	 * added a second time.
	 */
	private static final int MAP = 7100, LOC_A = 7101, LOC_B = 7102;
	private static final int ZOOM = 15;

	@After
	public void tearDown() {
		// Resets RoboGuice so each test's activity gets a fresh injector instead of one left by
		// the test before.
		RoboGuice.util.reset();
	}

	private static double world(int zoom) {
		// The world's width in pixels at a zoom level: at zoom 15 it is 256·32768 = 8,388,608.
		return 256 * Math.pow(2, zoom);
	}

	private static double worldX(double lon, int zoom) {
		// Longitude maps linearly to x. For -95.40 at zoom 15: 84.6/360·8,388,608 ≈ 1,971,322.9,
		// which divided by 256 is tile column 7700.
		return (lon + 180) / 360 * world(zoom);
	}

	private static double worldY(double lat, int zoom) {
		// y is 0 at the world's top edge and grows southward, and the equator sits at half the
		// world's height. Rows stretch apart as latitude grows.
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world(zoom);
	}

	private static double lon(double worldX, int zoom) {
		// The inverse of worldX.
		return worldX / world(zoom) * 360 - 180;
	}

	private static double lat(double worldY, int zoom) {
		// The inverse of worldY, in its atan(sinh) form.
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world(zoom)))));
	}

	/** Writes a 2x2 tile block at ZOOM and the 4x4 block under it at ZOOM+1, rows counted from the south. */
	private static void writeTiles(File folder, int x0, int yXyz0) throws Exception {
		// Tile (x, y) at ZOOM covers tiles 2x..2x+1 and 2y..2y+1 at ZOOM+1. So f doubles the
		// starting tile and n doubles the count, and both levels cover the same ground.
		for (int z = ZOOM; z <= ZOOM + 1; z++) {
			int n = z == ZOOM ? 2 : 4;
			int f = z == ZOOM ? 1 : 2;
			for (int x = x0 * f; x < x0 * f + n; x++) {
				for (int y = yXyz0 * f; y < yXyz0 * f + n; y++) {
					// File names count rows from the south: row y from the north at zoom 15 is
					// stored as 32767 - y.
					int tmsY = (1 << z) - 1 - y;
					MapContent.png(new File(folder, z + "/" + x + "/" + tmsY + ".png"));
				}
			}
		}
	}

	@Test
	public void tiledMapOpensFromItsItemAndPlacesItsLocations() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The column and row from the north of the tile holding the point, with the fractions
		// truncated.
		int x0 = (int) (worldX(-95.40, ZOOM) / 256);
		int yXyz0 = (int) (worldY(29.70, ZOOM) / 256);
		writeTiles(new File(app.getFilesDir(), "maps/campus"), x0, yXyz0);
		// north and south are the latitudes of the top and bottom edges of the 2x2 block, and cx
		// is the block's middle column in world pixels.
		double north = lat(yXyz0 * 256, ZOOM), south = lat((yXyz0 + 2) * 256, ZOOM);
		double cx = (x0 + 1) * 256.0;
		// cy is the row of the middle latitude. Because Mercator rows stretch with latitude, this
		// is not quite the block's pixel middle. The taps below rely on the view being centred on
		// (cx, cy), with one screen pixel for each world pixel at ZOOM.
		double cy = worldY((north + south) / 2, ZOOM);

		MapContent.item(MAP, "Campus", "map", 0);
		MapContent.iep(MAP, "maptype", "Tiled");
		MapContent.iep(MAP, "tiledmaptype", "Image");
		MapContent.iep(MAP, "mapurl", "http://localhost:9/maps/campus.zip");
		// The pixel offsets are turned back into degrees: the Library sits 80 px left of and 60 px
		// above the centre, and the Stadium 90 px right and 100 px below.
		MapContent.location(LOC_A, "Library", MAP, lat(cy - 60, ZOOM), lon(cx - 80, ZOOM));
		MapContent.location(LOC_B, "Stadium", MAP, lat(cy + 100, ZOOM), lon(cx + 90, ZOOM));

		Intent intent = Factory.getNavigationManager().getIntentForItem(MAP);
		// The maptype and tiledmaptype properties must route this item to TileMapActivity.
		assertEquals(TileMapActivity.class.getName(), intent.getComponent().getClassName());
		TileMapActivity activity = Robolectric.buildActivity(TileMapActivity.class, intent).setup().get();
		GPSMapView map = (GPSMapView) activity.findViewById(R.id.tile_map_view);
		// Runs main looper work and sleeps 10 ms, up to 200 rounds, until both overlays have been
		// added.
		for (int i = 0; i < 200 && map.getOverlays().size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("tiles and locations overlays", 2, map.getOverlays().size());
		assertEquals(ZOOM, map.getZoomLevel());
		// The view must be larger than the farthest pin offsets the taps use.
		assertTrue(map.getWidth() > 200 && map.getHeight() > 250);

		double w2 = map.getWidth() / 2.0, h2 = map.getHeight() / 2.0;
		// pins stand on their point, so the tap goes just above it
		MapContent.tap(map, (float) (w2 - 80), (float) (h2 - 60 - 6));
		// getNextStartedActivity also removes the intent it returns, so each later check sees only
		// activities started after it.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertNotNull("tap on the first pin opens its item", opened);
		// The location's item id travels in the "Id" extra.
		assertEquals(LOC_A, opened.getIntExtra("Id", 0));

		MapContent.tap(map, (float) (w2 + 90), (float) (h2 + 100 - 6));
		opened = shadowOf(activity).getNextStartedActivity();
		assertNotNull("tap on the second pin opens its item", opened);
		assertEquals(LOC_B, opened.getIntExtra("Id", 0));

		// nothing between the pins
		MapContent.tap(map, (float) w2, (float) (h2 + 20));
		// A tap away from both pins must start nothing.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tiledGpsMapServesItsTilesAndKeepsThePanInside() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int x0 = (int) (worldX(-95.40, ZOOM) / 256);
		int yXyz0 = (int) (worldY(29.70, ZOOM) / 256);
		writeTiles(new File(app.getFilesDir(), "maps/gpsgrounds"), x0, yXyz0);
		int map = MAP + 10;
		MapContent.item(map, "Grounds", "map", 0);
		MapContent.iep(map, "maptype", "Tiled");
		MapContent.iep(map, "tiledmaptype", "Gps");
		MapContent.iep(map, "mapurl", "http://localhost:9/maps/gpsgrounds.zip");
		// The bounds are the exact edges of the 2x2 block: south-west at row yXyz0+2 and column
		// x0, north-east at row yXyz0 and column x0+2.
		MapContent.iep(map, "swlat", String.valueOf(lat((yXyz0 + 2) * 256, ZOOM)));
		MapContent.iep(map, "swlon", String.valueOf(lon(x0 * 256, ZOOM)));
		MapContent.iep(map, "nelat", String.valueOf(lat(yXyz0 * 256, ZOOM)));
		MapContent.iep(map, "nelon", String.valueOf(lon((x0 + 2) * 256, ZOOM)));

		Intent intent = Factory.getNavigationManager().getIntentForItem(map);
		// A tiledmaptype of Gps must route to AbstractTileMapActivity, not to TileMapActivity.
		assertEquals(AbstractTileMapActivity.class.getName(), intent.getComponent().getClassName());
		AbstractTileMapActivity activity = Robolectric.buildActivity(AbstractTileMapActivity.class, intent).setup().get();
		GoogleMap google = ((MapView) activity.findViewById(R.id.map)).getMap();
		for (int i = 0; i < 300 && google.getTileOverlays().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, google.getTileOverlays().size());
		// MAP_TYPE_NONE leaves only the stored tiles visible.
		assertEquals(GoogleMap.MAP_TYPE_NONE, google.getMapType());
		assertEquals(ZOOM, google.getCameraPosition().zoom, 0.01);
		// the stored tiles are served, nothing outside them
		TileProvider tiles = google.getTileOverlays().get(0).getTileProvider();
		// getTile takes rows counted from the north. A tile inside the block is returned, column
		// x0+2 is one past the block, and ZOOM-1 has no stored tiles.
		assertNotNull(tiles.getTile(x0 + 1, yXyz0 + 1, ZOOM));
		assertEquals(null, tiles.getTile(x0 + 2, yXyz0, ZOOM));
		assertEquals(null, tiles.getTile(x0, yXyz0, ZOOM - 1));

		// a pan far away is brought back to the tiled area
		google.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(10, 10)));
		// Ten rounds of idling, with no sleep, let the camera-change handling run.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		LatLng target = google.getCameraPosition().target;
		// The camera must come back to within 0.05° of the point the block was built around.
		assertEquals(29.70, target.latitude, 0.05);
		assertEquals(-95.40, target.longitude, 0.05);
	}

	@Test
	public void archiveIsDownloadedUnpackedAndProcessed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The tiles are staged in the cache folder, apart from filesDir/maps, where the installed
		// map must end up.
		File staging = new File(app.getCacheDir(), "park-tiles");
		// A block at column 100, row 200 of zoom 15, so zoom 16 has columns 200..203 and rows
		// 400..403 from the north.
		writeTiles(staging, 100, 200);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// Entry names are relative to the staging folder, for example 16/203/65135.png.
		addToZip(out, staging, "");
		out.close();
		MapFileServer server = new MapFileServer();
		server.serve("/files/park.zip", "application/zip", zip.toByteArray());
		// A one-element array lets the anonymous delegate hand its info back to the test.
		final TileFactory.TileMapInfo[] result = new TileFactory.TileMapInfo[1];
		// The last argument is the archive URL, including a query string.
		TileFactory factory = new TileFactory(Robolectric.buildActivity(android.app.Activity.class).get(),
				new TileFactory.ProcessMapDelegate() {
					public void finishedProcessingMap(TileFactory.TileMapInfo info) {
						result[0] = info;
					}
				}, 5, server.base() + "files/park.zip?v=2");

		// The folder name comes from the archive's file name, without ".zip" and without the
		// query.
		assertEquals("park", factory.getMapFolderName());
		assertTrue(!factory.isMapInstalled());
		factory.createNewDownloadMapTask().execute(new Void[] {});
		// Waits up to 300 rounds, each running main looper work and sleeping 10 ms, for the
		// delegate to report.
		for (int i = 0; i < 300 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The server is stopped before the asserts, so a failed assert does not leave it running.
		server.stop();
		assertNotNull(result[0]);
		assertTrue(factory.isMapInstalled());
		// The installed tile keeps its archive name: zoom 16, column 203, file 65535 - 400 =
		// 65135.
		assertTrue(new File(app.getFilesDir(), "maps/park/16/203/" + ((1 << 16) - 1 - 400) + ".png").exists());
		assertEquals(ZOOM, result[0].getMinZoom());
		assertEquals(ZOOM + 1, result[0].getMaxZoom());
		TileFactory.ZoomInfo z16 = result[0].getZoomLevels().get(ZOOM + 1);
		// Columns run 200..203. The y bounds are stored row numbers, from 65535 - 403 = 65132 to
		// 65135.
		assertEquals(200, z16.getMinXTile());
		assertEquals(203, z16.getMaxXTile());
		assertEquals((1 << 16) - 1 - 403, z16.getMinYTile());
		assertEquals((1 << 16) - 1 - 400, z16.getMaxYTile());
	}

	@Test
	public void brokenDownloadLeavesTheMapNotInstalled() throws Exception {
		// 64 KiB of random bytes, seeded with 7 so every run is the same. Random data barely
		// compresses, so cutting the archive in half lands inside the entry data and drops the
		// archive's closing directory.
		byte[] tile = new byte[64 * 1024];
		new java.util.Random(7).nextBytes(tile);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("15/100/200.png"));
		out.write(tile);
		out.closeEntry();
		out.close();
		byte[] cut = java.util.Arrays.copyOf(zip.toByteArray(), zip.size() / 2);
		MapFileServer server = new MapFileServer();
		server.serve("/files/cut.zip", "application/zip", cut);
		TileFactory factory = new TileFactory(Robolectric.buildActivity(android.app.Activity.class).get(),
				new TileFactory.ProcessMapDelegate() {
					public void finishedProcessingMap(TileFactory.TileMapInfo info) {
					}
				}, 6, server.base() + "files/cut.zip");
		TileFactory.DownloadMapTask task = factory.createNewDownloadMapTask();
		task.execute(new Void[] {});
		// Waits for the task to reach FINISHED, whatever its result.
		for (int i = 0; i < 300 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.stop();
		assertEquals(android.os.AsyncTask.Status.FINISHED, task.getStatus());
		assertTrue("a cut archive must be downloaded again", !factory.isMapInstalled());
	}

	/**
	 * Each directory level adds its name and "/" to prefix, so entry names mirror the tree below
	 * the top folder. Directories themselves get no entries.
	 */
	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws Exception {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				addToZip(zip, f, prefix + f.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				FileInputStream in = new FileInputStream(f);
				byte[] buf = new byte[4096];
				int n;
				// Copies in 4 KB pieces until read returns -1.
				while ((n = in.read(buf)) > 0) {
					zip.write(buf, 0, n);
				}
				in.close();
				zip.closeEntry();
			}
		}
	}
}
