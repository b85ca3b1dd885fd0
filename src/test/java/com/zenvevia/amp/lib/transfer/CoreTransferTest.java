package com.zenvevia.amp.lib.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentValues;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/** The data service's JSON read the way the sync reads it, and the rows as the database gets them. */
@RunWith(RobolectricTestRunner.class)
public class CoreTransferTest {

	private final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

	@Test
	public void itemRowsBecomeBracketedColumnsWithLowerCaseType() {
		ItemResponseTO response = gson.fromJson("{\"AddedOrUpdated\":[{\"Id\":7,\"Name\":\"Map\",\"ItemType\":\"Map\",\"ImageId\":3,\"Revision\":12},"
				+ "{\"Id\":8,\"Name\":\"Page\",\"Content\":\"<p>x</p>\",\"ItemType\":\"Page\",\"Revision\":13}],\"Deleted\":[4,5]}", ItemResponseTO.class);

		assertEquals(2, response.getAddedOrUpdated().size());
		assertEquals(2, response.getDeleted().size());
		ObjectTO row = response.getAddedOrUpdated().get(0);
		row.canonicalize();
		ContentValues values = row.asContentValues();
		assertEquals(7, row.getId());
		assertEquals(12, row.getRevision());
		assertEquals(Integer.valueOf(7), values.getAsInteger("[_id]"));
		assertEquals("Map", values.getAsString("[Name]"));
		assertEquals("map", values.getAsString("[ItemType]"));
		assertEquals(Integer.valueOf(3), values.getAsInteger("[ImageId]"));
		assertTrue(values.containsKey("[ImageUrl]"));
		assertEquals(null, values.get("[ImageUrl]"));
		assertEquals(9, values.size());
	}

	@Test
	public void missingListsAreEmpty() {
		KeywordResponseTO response = gson.fromJson("{}", KeywordResponseTO.class);
		assertEquals(0, response.getAddedOrUpdated().size());
		assertEquals(0, response.getDeleted().size());
	}

	@Test
	public void propertyNamesAreLowerCase() {
		ItemExtraPropertyResponseTO response = gson.fromJson(
				"{\"AddedOrUpdated\":[{\"Id\":1,\"ItemId\":7,\"PropertyName\":\"AndroidProductId\",\"Value\":\"Sku.One\",\"Revision\":2}]}",
				ItemExtraPropertyResponseTO.class);
		ObjectTO row = response.getAddedOrUpdated().get(0);
		row.canonicalize();
		ContentValues values = row.asContentValues();
		assertEquals("androidproductid", values.getAsString("[PropertyName]"));
		assertEquals("Sku.One", values.getAsString("[Value]"));
		assertEquals(Integer.valueOf(7), values.getAsInteger("[ItemId]"));
	}

	@Test
	public void itemKeywordIdIsCalledID() {
		ItemKeywordResponseTO response = gson.fromJson("{\"AddedOrUpdated\":[{\"ID\":31,\"ItemID\":7,\"KeywordID\":2,\"Revision\":5}]}",
				ItemKeywordResponseTO.class);
		ContentValues values = response.getAddedOrUpdated().get(0).asContentValues();
		assertEquals(Integer.valueOf(31), values.getAsInteger("[_id]"));
		assertEquals(Integer.valueOf(7), values.getAsInteger("[ItemID]"));
		assertEquals(Integer.valueOf(2), values.getAsInteger("[KeywordID]"));
	}

	@Test
	public void itemLocationRevisionComesFromRevisionNumber() {
		ItemLocationResponseTO response = gson.fromJson("{\"AddedOrUpdated\":[{\"Id\":2,\"ItemId\":7,\"LocationId\":9,\"RevisionNumber\":44}]}",
				ItemLocationResponseTO.class);
		ObjectTO row = response.getAddedOrUpdated().get(0);
		assertEquals(44, row.getRevision());
		assertEquals(Integer.valueOf(44), row.asContentValues().getAsInteger("[RevisionNumber]"));
	}

	@Test
	public void eventDateAndLocationsAreFlattened() {
		EventResponseTO response = gson.fromJson("{\"AddedOrUpdated\":[{\"Id\":5,\"ItemId\":70,\"LocationIds\":[9],"
				+ "\"StartTimeWithOffset\":{\"DateTime\":\"/Date(1700000000000-0500)/\",\"OffsetMinutes\":-300},\"Revision\":3}]}", EventResponseTO.class);
		ContentValues values = response.getAddedOrUpdated().get(0).asContentValues();
		assertEquals("[9]", values.getAsString("[LocationIds]"));
		assertEquals("/Date(1700000000000-0500)/", values.getAsString("[StartTimeWithOffsetDateTime]"));
		assertEquals(Integer.valueOf(-300), values.getAsInteger("[StartTimeWithOffsetOffsetMinutes]"));
		// no end time sent: both of its columns are written empty
		assertTrue(values.containsKey("[EndTimeWithOffsetDateTime]"));
		assertEquals(null, values.get("[EndTimeWithOffsetOffsetMinutes]"));
		assertEquals(8, values.size());
	}

	@Test
	public void eventRevisionIsKeptUnderTheEventsService() {
		assertEquals("events", com.zenvevia.amp.lib.TableToServiceNameMap.getServiceName("Event", 2));
		assertEquals("eventitems", com.zenvevia.amp.lib.TableToServiceNameMap.getServiceName("Item", 2));
	}

	@Test
	public void sponsorOrderKeepsTheOrderColumnAndSponsorTypeIsLowerCase() {
		SponsorOrderResponseTO order = gson.fromJson("{\"AddedOrUpdated\":[{\"Id\":1,\"BannerId\":4,\"Order\":2,\"DisplayTime\":5,\"Revision\":1}]}",
				SponsorOrderResponseTO.class);
		assertEquals(Integer.valueOf(2), order.getAddedOrUpdated().get(0).asContentValues().getAsInteger("[Order]"));

		SponsorResponseTO sponsor = gson.fromJson("{\"AddedOrUpdated\":[{\"Id\":4,\"AdType\":\"FullScreen\",\"ImageSizingMode\":\"ScaleAndCrop\",\"Timer\":5}]}",
				SponsorResponseTO.class);
		ObjectTO row = sponsor.getAddedOrUpdated().get(0);
		row.canonicalize();
		assertEquals("fullscreen", row.asContentValues().getAsString("[AdType]"));
		assertEquals("scaleandcrop", row.asContentValues().getAsString("[ImageSizingMode]"));
	}

	@Test
	public void maxRevisionsAndErrorMessage() {
		Collection<MaxRevisionTO> revisions = gson.fromJson("[{\"Key\":\"NonEventItems\",\"Value\":12},{\"Key\":\"images\",\"Value\":3}]",
				new TypeToken<Collection<MaxRevisionTO>>() {
				}.getType());
		List<MaxRevisionTO> list = new ArrayList<MaxRevisionTO>(revisions);
		assertEquals("NonEventItems", list.get(0).getKey());
		assertEquals(12, list.get(0).getValue());
		assertEquals("Not found", gson.fromJson("{\"ErrorMessage\":\"Not found\"}", ErrorMessageTO.class).getErrorMessage());
	}
}
