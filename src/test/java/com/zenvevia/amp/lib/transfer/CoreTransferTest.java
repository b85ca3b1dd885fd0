package com.zenvevia.amp.lib.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentValues;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvevia.amp.lib.TableToServiceNameMap;

/** The data service's JSON read as the sync reads it, and the rows as the database gets them. */
@RunWith(RobolectricTestRunner.class)
public class CoreTransferTest {
	private final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

	private ContentValues row(String json, Class<? extends AbstractResponseTO<?>> type) {
		ObjectTO row = gson.fromJson("{\"AddedOrUpdated\":[" + json + "],\"Deleted\":[4,5]}", type).getAddedOrUpdated().get(0);
		row.canonicalize();
		return row.asContentValues();
	}

	@Test
	public void rowsBecomeBracketedColumnsWithLowerCaseNames() {
		ItemResponseTO items = gson.fromJson("{\"AddedOrUpdated\":[{\"Id\":7},{\"Id\":8}],\"Deleted\":[4,5]}", ItemResponseTO.class);
		assertEquals(2, items.getAddedOrUpdated().size());
		assertEquals(Integer.valueOf(5), items.getDeleted().get(1));
		assertEquals(0, gson.fromJson("{}", KeywordResponseTO.class).getDeleted().size());

		ContentValues item = row("{\"Id\":7,\"Name\":\"Map\",\"ItemType\":\"Map\",\"ImageId\":3,\"Revision\":12}", ItemResponseTO.class);
		assertEquals(9, item.size());
		assertEquals(Integer.valueOf(7), item.getAsInteger("[_id]"));
		assertEquals("map", item.getAsString("[ItemType]"));

		ContentValues iep = row("{\"Id\":1,\"ItemId\":7,\"PropertyName\":\"AndroidProductId\",\"Value\":\"Sku.One\"}", ItemExtraPropertyResponseTO.class);
		assertEquals("androidproductid", iep.getAsString("[PropertyName]"));
		assertEquals("Sku.One", iep.getAsString("[Value]"));
	}

	@Test
	public void tableSpecialCases() {
		assertEquals(Integer.valueOf(31), row("{\"ID\":31,\"ItemID\":7,\"KeywordID\":2}", ItemKeywordResponseTO.class).getAsInteger("[_id]"));
		assertEquals(Integer.valueOf(44), row("{\"Id\":2,\"RevisionNumber\":44}", ItemLocationResponseTO.class).getAsInteger("[RevisionNumber]"));
		assertEquals(Integer.valueOf(2), row("{\"Id\":1,\"BannerId\":4,\"Order\":2}", SponsorOrderResponseTO.class).getAsInteger("[Order]"));
		ContentValues sponsor = row("{\"Id\":4,\"AdType\":\"FullScreen\",\"ImageSizingMode\":\"ScaleAndCrop\"}", SponsorResponseTO.class);
		assertEquals("fullscreen", sponsor.getAsString("[AdType]"));
		assertEquals("scaleandcrop", sponsor.getAsString("[ImageSizingMode]"));

		ContentValues event = row("{\"Id\":5,\"ItemId\":70,\"LocationIds\":[9],\"StartTimeWithOffset\":"
				+ "{\"DateTime\":\"/Date(1700000000000-0500)/\",\"OffsetMinutes\":-300}}", EventResponseTO.class);
		assertEquals(8, event.size());
		assertEquals("[9]", event.getAsString("[LocationIds]"));
		assertEquals("/Date(1700000000000-0500)/", event.getAsString("[StartTimeWithOffsetDateTime]"));
		assertEquals(Integer.valueOf(-300), event.getAsInteger("[StartTimeWithOffsetOffsetMinutes]"));
		assertTrue(event.containsKey("[EndTimeWithOffsetDateTime]"));
		assertNull(event.get("[EndTimeWithOffsetOffsetMinutes]"));
	}

	@Test
	public void eventRevisionIsKeptUnderTheEventsService() {
		assertEquals("events", TableToServiceNameMap.getServiceName("Event", 2));
	}
}
