/*
 * Tests image lookup and syncing against a local HTTP server that answers every request under
 * /img/ with the same bundled PNG and counts each hit. Before each test the Factory's static
 * database and userDatabase fields are cleared by reflection, so no handle from an earlier test
 * carries over. The request counter is how the tests show an image is fetched at most once: later
 * lookups for the same file must be served from the copy kept in the app's files directory. The
 * last test checks the unit helpers and a lookup that finds nothing.
 */
package com.zenvevia.amp.lib.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Images: found on the device first, else downloaded, kept and scaled; the synced images saved. */
@RunWith(RobolectricTestRunner.class)
public class MenuImageTest {

	private HttpServer server;
	/**
	 * Incremented on the server's handler thread and read on the test thread, so it is an
	 * AtomicInteger rather than a plain int.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Ends in /img/, so appending a file name always reaches the one handler, whatever the name.
	 */
	private String base;

	@Before
	public void startImageServer() throws Exception {
		// Both fields are static, so the target passed to set is null; setAccessible is needed
		// because they are not public.
		for (String name : new String[] { "database", "userDatabase" }) {
			Field field = Factory.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Read once per test and reused for every response; the relative path works only when
		// tests run from the module root.
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/homepage_image1.png"));
		// Port 0 lets the system choose a free port and backlog 0 asks for its default, so the
		// real port must be read back after start.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/img/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Counted before replying, so every request counts, including ones whose response
				// later fails.
				requests.incrementAndGet();
				exchange.getResponseHeaders().add("Content-Type", "image/png");
				// The exact length is sent up front, so the body is not chunked and the client can
				// tell when the image ends.
				exchange.sendResponseHeaders(200, png.length);
				OutputStream out = exchange.getResponseBody();
				out.write(png);
				// Closing the body ends the exchange; without it the client would wait for more
				// bytes.
				out.close();
			}
		});
		server.start();
		// The port is only known once the server is bound, so the base URL is built here and not
		// in a field initializer.
		base = "http://localhost:" + server.getAddress().getPort() + "/img/";
	}

	@After
	public void stopImageServer() {
		// A delay of 0 stops at once instead of waiting for exchanges still open.
		server.stop(0);
	}

	@Test
	public void imageIsDownloadedOnceKeptAndScaled() {
		// The last argument is the width the result is scaled to, as the next assertion on width
		// 100 shows.
		BitmapDrawable drawable = (BitmapDrawable) ImageFinder.getDrawable("pin.png", base + "pin.png", 100);
		assertNotNull(drawable);
		assertEquals(100, drawable.getBitmap().getWidth());
		// The download is kept under the name given as the first argument.
		assertTrue(new File(LibraryApplication.context.getFilesDir(), "pin.png").isFile());
		assertEquals(1, requests.get());

		// the saved copy is used from now on
		assertNotNull(ImageFinder.getDrawable(base + "pin.png"));
		// Looked up by URL alone and with another size: both must come from the kept file, which
		// is why the counter is still 1 afterwards.
		BitmapDrawable square = (BitmapDrawable) ImageFinder.getDrawableMaxDimension(base + "pin.png", 64);
		assertEquals(64, square.getBitmap().getWidth());
		assertEquals(1, requests.get());

		// Nothing listens on port 1 here, so the download fails and the lookup returns null
		// instead of throwing.
		assertNull("a missing image gives null", ImageFinder.getDrawable("none.png", "http://localhost:1/none.png", 50));
	}

	@Test
	public void aTallImageKeepsTheWidthAskedFor() throws Exception {
		// 320 x 480
		Files.copy(Paths.get("src/main/res/drawable/choice_bkg.png"),
				new File(LibraryApplication.context.getFilesDir(), "tall.png").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// With a null URL only the local file can be used; the image is 320 wide and 480 tall, yet
		// the width is still 100, so scaling fixes the width and not the longer side.
		BitmapDrawable tall = (BitmapDrawable) ImageFinder.getDrawable("tall.png", null, 100);
		assertEquals(100, tall.getBitmap().getWidth());
	}

	@Test
	public void bundledImageIsFoundByNameAndANumericNameIsDownloaded() {
		// Found among the bundled drawables by name, with -1 for the width, and without any
		// request to the server.
		assertNotNull(ImageFinder.getDrawable("homepage_image1.png", null, -1));
		// A name that starts with a digit is not a valid Android resource name, so this one must
		// go to the server; the single counted request also shows the bundled lookup made none.
		assertNotNull(ImageFinder.getDrawable("9602.png", base + "9602.png", 100));
		assertEquals(1, requests.get());
	}

	@Test
	public void syncedImagesAreSavedAndNotFetchedAgain() {
		ContentValues image = new ContentValues();
		image.put("_id", 31);
		image.put("FileName", "logo.png");
		image.put("Url", base + "logo.png");
		image.put("Revision", 4);
		DatabaseService db = Factory.getMainDatabase();
		// The insert runs while the database is locked; unlock sits in finally so a failed insert
		// cannot leave the lock held for later tests.
		db.lock();
		try {
			db.insert("Image", image);
		} finally {
			db.unlock();
		}

		ImageManager manager = new ImageManager();
		// The new row with its revision is reported as needing a download, under its FileName.
		List<ImageManager.ImageUrl> images = manager.getUpdatedImageList();
		assertEquals(1, images.size());
		assertEquals("logo.png", images.get(0).getImageName());
		assertTrue(manager.saveImage(images.get(0)));
		// Records the saved revisions, which is why a fresh manager below finds nothing left to
		// fetch.
		manager.updateDbForSavedImages(images);

		assertTrue(new ImageManager().getUpdatedImageList().isEmpty());
		// The URL is null, so this drawable can only come from the file saveImage wrote.
		assertNotNull("the saved file is what the finder returns", ImageFinder.getDrawable("logo.png", null, -1));
		assertEquals(1, requests.get());
	}

	@Test
	public void helpersConvertUnits() {
		// One mile is 1609.344 metres.
		assertEquals(1.0, DistanceConverter.toMiles(1609.344), 1e-9);
		// Density is dots per inch over the 160 dpi baseline; at 240 dpi, for example, it is 1.5
		// and 10 dp becomes 15 px.
		float density = LibraryApplication.context.getResources().getDisplayMetrics().densityDpi / 160f;
		assertEquals(10 * density, com.zenvevia.amp.lib.util.PxConverter.convertDpToPixel(10), 1e-3);
		// No file on disk and no URL to fall back on gives null.
		assertFalse(ImageFinder.getLocalFile("nothing.png", null) != null);
	}
}
