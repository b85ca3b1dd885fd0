/*
 * Builds the content and device state the Google map tests need. location writes a page item with
 * coordinates through CoreContent. When it is given a pin image URL, it also stores that URL on
 * the item and links the item through ItemLocation. gpsOn and fix drive Robolectric's shadow
 * location manager, pinServer serves a hand-encoded PNG from the loopback address, and settle runs
 * queued main-thread work in short rounds.
 */
package com.zenvevia.amp.lib.map.gps_map;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Content for the Google map tests (items, properties, locations) and fixes fed to the device. */
public final class GoogleMapContent {
	private GoogleMapContent() {
	}

	static void location(int id, String name, int parentId, double latitude, double longitude, String imageUrl) {
		// Callers pass 0 for a location with no map or tour. It reaches CoreContent.item as -1,
		// the parent the tests also give their top-level items.
		CoreContent.item(id, name, "page", "<p>" + name + "</p>", parentId == 0 ? -1 : parentId, 0);
		CoreContent.location(id, name, latitude, longitude);
		if (imageUrl != null) {
			ContentValues image = new ContentValues();
			image.put("ImageUrl", imageUrl);
			DatabaseService db = Factory.getMainDatabase();
			db.lock();
			try {
				// Only ImageUrl changes on the row just written. The update runs under the
				// database lock, released in finally.
				db.update("Item", image, "_id=?", new String[] { Integer.toString(id) });
			} finally {
				db.unlock();
			}
			// the near-me query reaches the location's item (and its pin image) through ItemLocation
			CoreContent.itemLocation(id, id);
		}
	}

	/**
	 * Enables GPS without reporting a position, so a test can send the first position later, after
	 * the map has opened.
	 */
	static void gpsOn() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Makes the device's GPS report this position (last known fix and a live update). */
	public static Location fix(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the position is simulated, so the position is reported on
		// an enabled GPS provider.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// An accuracy of 8 m and the current time make the position a fresh one.
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		return fix;
	}

	/** A server on this machine answering every path with a square red PNG of the given size. */
	static HttpServer pinServer(int size) throws IOException {
		// The image is encoded once, and every request gets the same bytes whatever its path.
		final byte[] png = png(size);
		// Port 0 picks a free port; callers read it back through getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().add("Content-Type", "image/png");
				exchange.sendResponseHeaders(200, png.length);
				OutputStream out = exchange.getResponseBody();
				out.write(png);
				out.close();
			}
		});
		server.start();
		return server;
	}

	private static byte[] png(int size) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			// Each row is filter byte 0 followed by size RGB triples of one colour.
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(new byte[] { (byte) 0xcc, 0x22, 0x22 });
			}
		}
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
		deflater.write(raw.toByteArray());
		deflater.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		// The header describes a square image of size pixels: 8-bit RGB, no interlace.
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(png, "IDAT", packed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		png.write(ByteBuffer.allocate(4).putInt(data.length).array());
		// The CRC covers only the type and data; it is written last, after length, type and data.
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		png.write(type.getBytes("US-ASCII"));
		png.write(data);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** Lets posted work and background tasks run for a while. */
	static void settle() throws InterruptedException {
		// 30 rounds of main looper work, with at least 300 ms of sleep in total.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
