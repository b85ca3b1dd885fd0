/*
 * Robolectric test of the search form reached from a search item. The item's regionItemId property
 * names a menu whose page children fill the region spinner. The form trims the typed text and
 * sends it to ScheduleSearchResultsActivity, together with the chosen region name as the Keywords
 * extra and a non-zero DistanceFilter. That activity passes the query on in its fragment's
 * arguments.
 */
package com.zenvevia.amp.lib.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.schedule.ScheduleSearchResultsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

/** The search form: text, region keyword and distance go to the search results screen. */
@RunWith(RobolectricTestRunner.class)
public class ShellSearchTest {

	@Before
	public void emptyDatabase() {
		// Starts from an empty database, so only the regions created here fill the spinner.
		CoreContent.emptyDatabase();
	}

	@After
	public void resetInjector() {
		RoboGuice.util.reset();
	}

	@Test
	public void searchFormSendsItsChoicesToTheResults() throws Exception {
		CoreContent.item(7200, "Search", "search", "", 7199, 1);
		CoreContent.iep(7200, "regionItemId", "7210");
		CoreContent.item(7210, "Regions", "menu", "", -1, 0);
		CoreContent.item(7211, "North", "page", "", 7210, 1);
		CoreContent.item(7212, "South", "page", "", 7210, 2);

		// the user taps the Search row of a menu
		final Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
		Factory.getNavigationManager().handleItemClickAndLoadActivity(menu, 0, ItemManager.getItemForId(7200));
		final Intent[] started = new Intent[1];
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return (started[0] = shadowOf(menu).getNextStartedActivity()) != null;
			}
		}));
		Intent intent = started[0];
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		// Lets posted work run, so the spinners are filled before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		((EditText) activity.findViewById(R.id.search_text)).setText("  rodeo ");
		Spinner regions = (Spinner) activity.findViewById(R.id.region_spinner);
		// Three entries for two region pages. Index 2 is the second region, South, as the Keywords
		// extra confirms.
		assertEquals(3, regions.getCount());
		regions.setSelection(2);
		((Spinner) activity.findViewById(R.id.distance_spinner)).setSelection(1);
		activity.findViewById(R.id.searchme).performClick();

		Intent results = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScheduleSearchResultsActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("rodeo", results.getStringExtra("SearchQuery"));
		assertArrayEquals(new String[] { "South" }, results.getStringArrayExtra("Keywords"));
		assertFalse(results.getIntExtra("DistanceFilter", 0) == 0);
		// No date was entered, so no FromYear extra is sent.
		assertFalse(results.hasExtra("FromYear"));
		ScheduleSearchResultsActivity shown = Robolectric.buildActivity(ScheduleSearchResultsActivity.class, results).setup().get();
		assertEquals("rodeo", shown.getSupportFragmentManager().findFragmentById(android.R.id.content).getArguments().getString("SearchQuery"));
	}
}
