/*
 * Writes map test data straight into the main database and onto disk, and sends touch input to
 * views. item, iep and location each build a ContentValues row and pass it to insert, which first
 * deletes any row with the same key, so running a test again leaves one row per key instead of a
 * duplicate. location builds on item and files the location as a page under its map. png encodes a
 * real PNG file by hand, using chunk for each section, and tap sends a down event and then an up
 * event to a view.
 */
package com.zenvevia.amp.lib.map;

import android.content.ContentValues;
import android.view.MotionEvent;
import android.view.View;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Content and input made for the map tests: items, their properties, locations, images, taps. */
public final class MapContent {
	private MapContent() {
	}

	/** Inserts a row after removing any row an earlier test left under the same key. */
	private static void insert(String table, ContentValues values, String keyWhere, String... keyArgs) {
		// The delete and the insert run under one lock, and unlock sits in finally so a failing
		// insert cannot leave the database locked.
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		try {
			db.delete(table, keyWhere, keyArgs);
			db.insert(table, values);
		} finally {
			db.unlock();
		}
	}

	public static void item(int id, String name, String type, int parentId) {
		ContentValues item = new ContentValues();
		item.put("_id", id);
		item.put("Name", name);
		item.put("ItemType", type);
		item.put("Content", "<p>" + name + "</p>");
		insert("Item", item, "_id=?", String.valueOf(id));
		// A parentId of 0 writes no ItemSubItem row. Otherwise one link row is keyed on the child,
		// so the item has one parent here: parent 7100 and id 7101 give the Path "/7100/7101/".
		if (parentId != 0) {
			ContentValues sub = new ContentValues();
			sub.put("ParentId", parentId);
			sub.put("ChildId", id);
			sub.put("Path", "/" + parentId + "/" + id + "/");
			insert("ItemSubItem", sub, "ChildId=?", String.valueOf(id));
		}
	}

	public static void iep(int itemId, String name, String value) {
		ContentValues iep = new ContentValues();
		iep.put("ItemId", itemId);
		iep.put("PropertyName", name);
		iep.put("Value", value);
		// The key is the item together with the property name, so setting a property again
		// replaces its value.
		insert("ItemExtraProperties", iep, "ItemId=? AND PropertyName=?", String.valueOf(itemId), name);
	}

	/** A location item under the map. */
	public static void location(int id, String name, int mapId, double latitude, double longitude) {
		item(id, name, "page", mapId);
		ContentValues loc = new ContentValues();
		loc.put("ItemId", id);
		loc.put("Name", name);
		loc.put("Latitude", latitude);
		loc.put("Longitude", longitude);
		insert("Location", loc, "ItemId=?", String.valueOf(id));
	}

	/** A solid opaque PNG of the given size (written by hand, so it is a real image file). */
	public static byte[] png(File file, int width, int height, int rgb) throws IOException {
		// Creates the tile folders (zoom and column) before the file is written into them.
		file.getParentFile().mkdirs();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// Each scanline starts with filter byte 0 (no filter), followed by width RGB triples taken
		// from the low 24 bits of rgb, red in the high byte.
		for (int y = 0; y < height; y++) {
			raw.write(0);
			for (int x = 0; x < width; x++) {
				raw.write((rgb >> 16) & 0xff);
				raw.write((rgb >> 8) & 0xff);
				raw.write(rgb & 0xff);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		// IHDR is 13 bytes: width and height as big-endian ints, then bit depth 8, colour type 2
		// (RGB), and zero compression, filter and interlace methods.
		ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height);
		header.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
		chunk(png, "IHDR", header.array());
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
		deflater.write(raw.toByteArray());
		// close finishes the zlib stream, so packed holds the complete IDAT data only after this
		// call.
		deflater.close();
		chunk(png, "IDAT", packed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		FileOutputStream out = new FileOutputStream(file);
		out.write(png.toByteArray());
		out.close();
		return png.toByteArray();
	}

	/**
	 * Writes a chunk as a data length, the type, the data, then a CRC-32 over the type and data
	 * only, as the PNG format lays it out.
	 */
	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		png.write(ByteBuffer.allocate(4).putInt(data.length).array());
		byte[] typeBytes = type.getBytes("US-ASCII");
		png.write(typeBytes);
		png.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	public static void png(File file) throws IOException {
		// 256 by 256 is one map tile at the size the tiled map tests use.
		png(file, 256, 256, 0x33AA33);
	}

	/** A tap at a point of the view. */
	public static void tap(View view, float x, float y) {
		// Both events share one down time and the up event comes 50 ms later. Both are recycled
		// after dispatch because obtain takes them from a pool.
		long now = android.os.SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}
}
