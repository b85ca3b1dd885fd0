/*
 * Checks points of interest and photo albums under Robolectric. A POI is built from its child
 * items: the 'page' child supplies the html shown in the WebView and the 'url' child supplies the
 * target of the visit button, while the POI's own content is not shown. A POI tied to a location
 * offers map and directions. One test swaps the AsyncTask executor to see what the fragment holds
 * when its background check starts. The album tests read media through MediaManager, then walk
 * from the album grid to the gallery and on to the video player.
 */
package com.zenvevia.amp.lib.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.poi.MediaItem;
import com.zenvevia.amp.lib.poi.MediaManager;
import com.zenvevia.amp.lib.poi.PoiAlbumActivity;
import com.zenvevia.amp.lib.poi.PoiGalleryActivity;
import com.zenvevia.amp.lib.poi.StandardPoiActivity;
import com.zenvevia.amp.lib.poi.StandardPoiFragment;
import com.zenvevia.amp.lib.video.VideoViewActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

/** A point of interest shows its Overview page and its visit link; an album loads its media. */
@RunWith(RobolectricTestRunner.class)
public class WebPoiTest {

	@Test
	public void poiShowsTheOverviewAndVisitsTheLink() {
		// The fifth argument places the Overview page and the Website link under 9641, with ranks
		// 1 and 2.
		CoreContent.item(9641, "Old barn", "PointOfInterest", "<p>barn item itself</p>", -1, 0);
		CoreContent.item(9642, "Overview", "page", "<p>Overview of the barn</p>", 9641, 1);
		CoreContent.item(9643, "Website", "url", "http://localhost/barn", 9641, 2);
		Intent intent = Factory.getNavigationManager().getIntentForItem(9641);
		assertEquals(StandardPoiActivity.class.getName(), intent.getComponent().getClassName());
		StandardPoiActivity activity = Robolectric.buildActivity(StandardPoiActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		String html = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Overview of the barn"));
		// The POI's own content is left out; only its Overview child is shown.
		assertFalse(html.contains("barn item itself"));

		activity.findViewById(R.id.visit_button).performClick();
		Intent visit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		// The visit button opens the url child's content in an outside viewer.
		assertEquals("http://localhost/barn", visit.getDataString());
	}

	@Test
	public void poiWithoutALinkIgnoresTheVisitButton() {
		// There is no url child here, so the visit button must start nothing.
		CoreContent.item(9680, "Mill", "PointOfInterest", "", -1, 0);
		CoreContent.item(9681, "Overview", "page", "<p>The mill</p>", 9680, 1);
		StandardPoiActivity activity = Robolectric.buildActivity(StandardPoiActivity.class,
				Factory.getNavigationManager().getIntentForItem(9680)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.visit_button).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void poiLinkedToALocationOffersMapAndDirections() {
		CoreContent.item(9670, "Harbour map", "map", "", -1, 0);
		CoreContent.item(9671, "Castle gate", "Location", "", 9670, 1);
		CoreContent.item(9672, "Harbour Castle", "PointOfInterest", "", -1, 0);
		CoreContent.item(9673, "Overview", "page", "<p>The castle</p>", 9672, 1);
		// Links the POI to location 9671, which sits under map 9670.
		CoreContent.itemLocation(9672, 9671);
		final ActivityController<StandardPoiActivity> controller = Robolectric.buildActivity(StandardPoiActivity.class,
				Factory.getNavigationManager().getIntentForItem(9672));
		// the page's map check runs on its own thread; it must find the POI's landmark already set when it starts
		final int[] landmarkAtCheck = { 0 };
		// Each task handed to AsyncTask is intercepted. The landmark id the fragment holds at that
		// moment is recorded, and then the task runs. A 0 would mean the check started before the
		// landmark was set.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			landmarkAtCheck[0] = poi(controller.get()).getLandmarkId();
			task.run();
		});
		StandardPoiActivity activity = controller.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// 9671 shows that the location was read before the background check started.
		assertEquals(9671, landmarkAtCheck[0]);

		MenuBuilder menu = new MenuBuilder(activity);
		poi(activity).onCreateOptionsMenu(menu, activity.getSupportMenuInflater());
		// Item 2 is the map option. Item 3, selected next, asks for walking directions to the
		// landmark on its map.
		assertNotNull(menu.findItem(2));
		assertTrue(poi(activity).onOptionsItemSelected(menu.findItem(3)));
		Intent directions = shadowOf(activity).getNextStartedActivity();
		assertEquals(9670, directions.getIntExtra("Id", 0));
		assertEquals(9671, directions.getIntExtra("LandmarkId", 0));
		assertTrue(directions.getBooleanExtra("WalkingDirections", false));
	}

	/**
	 * The fragment is added as the activity's content view, so it is looked up by
	 * android.R.id.content.
	 */
	private static StandardPoiFragment poi(StandardPoiActivity activity) {
		return (StandardPoiFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void albumLoadsItsMediaInRankOrder() {
		CoreContent.item(9645, "Barn album", "Menu", "", -1, 0);
		// Roof is inserted first with rank 2, and Door with rank 1, so Door must come back first.
		CoreContent.item(9647, "Roof", "media", "", 9645, 2);
		CoreContent.item(9646, "Door", "media", "", 9645, 1);
		CoreContent.iep(9646, "Caption", "The old door");
		CoreContent.iep(9646, "AccessibilityCaption", "A wooden door");
		CoreContent.iep(9646, "MediaType", "Video");
		CoreContent.iep(9646, "MediaUrl", "http://localhost/door.mp4");
		// Roof gets only a type, with no caption or url.
		CoreContent.iep(9647, "MediaType", "Image");

		List<MediaItem> media = MediaManager.getMediaItems(null, 9645);
		assertEquals(2, media.size());
		assertEquals("Door", media.get(0).getName());
		assertEquals("The old door", media.get(0).getCaption());
		// The AccessibilityCaption property is read back through getAccessCaption.
		assertEquals("A wooden door", media.get(0).getAccessCaption());
		assertEquals("Video", media.get(0).getMediaType());
		assertEquals("http://localhost/door.mp4", media.get(0).getMediaUrl());

		// The album is built from a hand-made intent that carries only Id and Name.
		Intent intent = new Intent().putExtra("Id", 9645).putExtra("Name", "Barn album");
		PoiAlbumActivity album = Robolectric.buildActivity(PoiAlbumActivity.class, intent).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.album_grid);
		assertEquals(2, grid.getAdapter().getCount());

		// a tap opens the full-screen gallery; the video's play button opens the player
		grid.performItemClick(null, 0, 0);
		Intent opened = shadowOf(album).getNextStartedActivity();
		assertEquals(PoiGalleryActivity.class.getName(), opened.getComponent().getClassName());
		PoiGalleryActivity gallery = Robolectric.buildActivity(PoiGalleryActivity.class, opened).setup().get();
		Gallery strip = (Gallery) gallery.findViewById(R.id.gallery);
		// Cell 0 is Door, a Video, so its play button shows. Its MediaUrl is passed to the player
		// as VideoUrl.
		View cell = strip.getAdapter().getView(0, null, strip);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.play_button).getVisibility());
		cell.findViewById(R.id.play_button).performClick();
		Intent player = shadowOf(gallery).getNextStartedActivity();
		assertEquals(VideoViewActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("http://localhost/door.mp4", player.getStringExtra("VideoUrl"));
	}

	@Test
	public void galleryShowsAMediaItemWithoutAType() {
		CoreContent.item(9619, "Plain album", "Menu", "", -1, 0);
		CoreContent.item(9620, "Wall", "media", "", 9619, 1);
		CoreContent.iep(9620, "Caption", "The north wall");
		Intent intent = new Intent().putExtra("Id", 9619).putExtra("Name", "Plain album");
		// A media item with a caption but no MediaType must still produce a cell, with the play
		// button hidden.
		PoiGalleryActivity gallery = Robolectric.buildActivity(PoiGalleryActivity.class, intent).setup().get();
		Gallery strip = (Gallery) gallery.findViewById(R.id.gallery);
		View cell = strip.getAdapter().getView(0, null, strip);
		assertEquals(View.GONE, cell.findViewById(R.id.play_button).getVisibility());
	}
}
