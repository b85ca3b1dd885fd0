/*
 * Checks that ParkingService fetches parking status over HTTP from a local MapFileServer and
 * returns it as a map keyed by each lot's ItemId. setUp points the service's hostProvider at the
 * server's base address, so every request goes to the in-process server, and tearDown stops that
 * server. One test serves a two-lot JSON array and checks both the single GET path and the parsed
 * fields. The other serves nothing and expects an empty map back rather than an exception.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.map.MapFileServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parking status is fetched from the data service and keyed by lot item id. */
@RunWith(RobolectricTestRunner.class)
public class ParkingServiceTest {
	private MapFileServer server;
	private ParkingService service;

	@Before
	public void setUp() throws Exception {
		server = new MapFileServer();
		service = new ParkingService();
		final String base = server.base();
		// The field is assigned directly, so only getDataServiceUrl needs overriding; base is
		// copied into a final local so the anonymous class can capture it.
		service.hostProvider = new HostProvider() {
			@Override
			public String getDataServiceUrl() {
				return base;
			}
		};
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void lotsAreReadFromTheDataService() throws Exception {
		// The service must request exactly this path, built from the app domain id; the first
		// assertion below compares against it.
		String path = "/parking.svc/app/" + AppDomain.getAppDomainID() + "/lots";
		// The second lot has -1 and Enabled false so the test can check that such values pass
		// through unchanged.
		server.serve(path, "application/json", ("[{\"ItemId\":501,\"PercentFull\":73,\"Type\":\"percentage\",\"Enabled\":true,\"Rank\":1},"
				+ "{\"ItemId\":502,\"PercentFull\":-1,\"Type\":\"boolean\",\"Enabled\":false,\"Rank\":2}]").getBytes("UTF-8"));

		HashMap<Integer, ParkingLot> lots = service.getParkingUpdate(RuntimeEnvironment.getApplication());

		// The server records each request as "METHOD path" in arrival order, so index 0 is the
		// update's first request.
		assertEquals("GET " + path, server.requested.get(0));
		assertEquals(2, lots.size());
		ParkingLot north = lots.get(501);
		assertEquals(73, north.getPercentFull());
		assertEquals("percentage", north.getType());
		assertTrue(north.isEnabled());
		assertEquals(1, north.getRank());
		assertFalse(lots.get(502).isEnabled());
		assertEquals(-1, lots.get(502).getPercentFull());
	}

	/**
	 * No path is served here, yet the call must return normally with an empty map.
	 */
	@Test
	public void unreachableServiceGivesNoLots() {
		HashMap<Integer, ParkingLot> lots = service.getParkingUpdate(RuntimeEnvironment.getApplication());
		assertEquals(0, lots.size());
	}
}
