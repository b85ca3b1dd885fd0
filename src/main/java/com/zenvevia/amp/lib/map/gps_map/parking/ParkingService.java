/*
 * getParkingUpdate builds the lots URL from the injected host and the app domain id, asks
 * HttpAmpService for an array of ParkingLotTO, and wraps each entry into a ParkingLot keyed by its
 * item id. The static tables are shared by the whole process and start empty. Parking map
 * activities pick a pair of them, as ExpressParkingMapActivity does with EXPRESS_INFO and
 * EXPRESS_BUTTON_INFO.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the live status of the parking lots from the data service, and holds the tables that
 * place each lot's label and tap area on the parking map images (in map image pixels, keyed by
 * the lot's item id). The tables belong to a venue's map images, so an app fills them for its own
 * images; a lot without an entry is not labelled.
 */
public class ParkingService
{
	private static final String TAG = "ParkingService";
	/**
	 * %1$s is replaced by the app domain id, and the result is appended to the data service URL.
	 */
	private static final String PARKING_URL_EXT = "parking.svc/app/%1$s/lots";

	/**
	 * These tables are mutable and static, so whatever fills them does so for every screen that
	 * reads them.
	 */
	public static final Map<Integer, ParkingDetails> ON_SITE_INFO = new HashMap<Integer, ParkingDetails>();
	public static final Map<Integer, ParkingDetails> ON_SITE_INFO_WITHOUT_GREEN = new HashMap<Integer, ParkingDetails>();
	public static final ArrayList<ParkingButtonInfo> ONSITE_BUTTON_INFO = new ArrayList<ParkingButtonInfo>();
	public static final ArrayList<ParkingButtonInfo> ONSITE_BUTTON_INFO_WITHOUT_GREEN = new ArrayList<ParkingButtonInfo>();
	public static final Map<Integer, ParkingDetails> EXPRESS_INFO = new HashMap<Integer, ParkingDetails>();
	public static final ArrayList<ParkingButtonInfo> EXPRESS_BUTTON_INFO = new ArrayList<ParkingButtonInfo>();

	/**
	 * Field injection: the field stays null unless the instance comes from the injector.
	 */
	@Inject HostProvider hostProvider;

	/**
	 * Returns the lots keyed by item id; empty when the service cannot be reached.
	 */
	public HashMap<Integer, ParkingLot> getParkingUpdate(Context ctx)
	{
		HashMap<Integer, ParkingLot> lots = new HashMap<Integer, ParkingLot>();
		String url = hostProvider.getDataServiceUrl() + String.format(PARKING_URL_EXT, AppDomain.getAppDomainID());
		Log.d(TAG, "parking url is " + url);
		HttpAmpService svc = new HttpAmpService(url);
		ParkingLotTO[] result = (ParkingLotTO[]) svc.getJsonForGet(ParkingLotTO[].class);
		// A null answer leaves the returned map empty.
		if (result != null)
		{
			for (ParkingLotTO to : result)
			{
				ParkingLot lot = new ParkingLot(to);
				// If an item id repeats, the last lot wins.
				lots.put(lot.getItemId(), lot);
			}
		}
		Log.d(TAG, "got " + lots.size() + " lots");
		return lots;
	}

	/**
	 * Where a lot's fill level is written on the map image, and in which colour.
	 */
	public static class ParkingDetails
	{
		private int parkingXVal;
		private int parkingYVal;
		/**
		 * A colour int.
		 */
		private int parkingColor;

		public ParkingDetails(int parkingXVal, int parkingYVal, int parkingColor)
		{
			this.parkingXVal = parkingXVal;
			this.parkingYVal = parkingYVal;
			this.parkingColor = parkingColor;
		}

		public int getParkingXVal()
		{
			return parkingXVal;
		}

		public int getParkingYVal()
		{
			return parkingYVal;
		}

		public int getParkingColor()
		{
			return parkingColor;
		}
	}

	/**
	 * The rectangle on the map image that opens a lot's item.
	 */
	public static class ParkingButtonInfo
	{
		private int itemId;
		/**
		 * The tap area runs from topLeftX to topLeftX + width and from topLeftY to topLeftY +
		 * height.
		 */
		private int topLeftX;
		private int topLeftY;
		private int width;
		private int height;

		public ParkingButtonInfo(int itemId, int topLeftX, int topLeftY, int width, int height)
		{
			this.itemId = itemId;
			this.topLeftX = topLeftX;
			this.topLeftY = topLeftY;
			this.width = width;
			this.height = height;
		}

		public int getItemId()
		{
			return itemId;
		}

		public int getTopLeftX()
		{
			return topLeftX;
		}

		public int getTopLeftY()
		{
			return topLeftY;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}
	}
}
