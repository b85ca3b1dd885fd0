/*
 * Maps a local table name, compared without regard to case, to the name of the remote service that
 * serves it, and returns an empty string when there is no mapping. The one-argument form covers
 * the content tables and the plain item tables together. The two-argument form splits the same
 * tables by a service-type constant from AbstractContentSyncer, so the item tables get an "event"
 * or "nonevent" prefix. Callers must treat "" as meaning no service for that table.
 */
package com.zenvevia.amp.lib;

import com.zenvevia.amp.lib.sync.AbstractContentSyncer;

public class TableToServiceNameMap {

	/**
	 * Tests the known tables in order and the first match wins. A null table matches nothing and
	 * yields "", because equalsIgnoreCase(null) returns false. Example: "Item" returns "items".
	 */
	public static String getServiceName(String table) {
		if ("event".equalsIgnoreCase(table))
			return "events";
		
		if ("appdomainsettings".equalsIgnoreCase(table))
			return "appdomainsettings";
		
		if ("image".equalsIgnoreCase(table))
			return "images";
		
		if ("keywords".equalsIgnoreCase(table))
			return "keywords";
		
		if ("location".equalsIgnoreCase(table))
			return "locations";
		
		if ("lookup".equalsIgnoreCase(table))
			return "locationlookup";
		if ("surveyquestion".equalsIgnoreCase(table))
			return "questions";
		
		if ("surveyanswer".equalsIgnoreCase(table))
			return "answers";
		
		if ("geocache".equalsIgnoreCase(table))
			return "geocaches";
		
		if ("game".equalsIgnoreCase(table))
			return "games";
		
		if ("sponsoritemsubitem".equalsIgnoreCase(table))
			return "sponsoritemsubitem";
		
		if ("item".equalsIgnoreCase(table))
			return "items";
		
		if ("itemkeywords".equalsIgnoreCase(table))
			return "itemkeywords";
		
		if ("itemlocation".equalsIgnoreCase(table))
			return "itemlocations";
		
		if ("itemsubitem".equalsIgnoreCase(table))
			return "itemrelationships";
		
		if ("itemextraproperties".equalsIgnoreCase(table))
			return "itemextraproperties";

		return "";
	}
	
	/**
	 * The type picks one of three separate sets of names. An unknown type, or a table not listed
	 * under that type, falls through to "". Example: ("item", SERVICE_TYPE_EVENT) gives
	 * "eventitems", but ("item", SERVICE_TYPE_NORMAL) gives "".
	 */
	public static String getServiceName(String table, int type) {
		switch (type) {
		// Only the five item tables map here, so even "event" returns "" under this type.
		case AbstractContentSyncer.SERVICE_TYPE_NONEVENT:
			if ("item".equalsIgnoreCase(table))
				return "noneventitems";
			
			if ("itemkeywords".equalsIgnoreCase(table))
				return "noneventitemkeywords";
			
			if ("itemlocation".equalsIgnoreCase(table))
				return "noneventitemlocations";
			
			if ("itemsubitem".equalsIgnoreCase(table))
				return "noneventitemrelationships";
			
			if ("itemextraproperties".equalsIgnoreCase(table))
				return "noneventitemextraproperties";
			
			break;
			
			
		// Same names as the one-argument form, minus the item tables.
		case AbstractContentSyncer.SERVICE_TYPE_NORMAL:
			if ("event".equalsIgnoreCase(table))
				return "events";
			
			if ("appdomainsettings".equalsIgnoreCase(table))
				return "appdomainsettings";
			
			if ("image".equalsIgnoreCase(table))
				return "images";
			
			if ("keywords".equalsIgnoreCase(table))
				return "keywords";
			
			if ("location".equalsIgnoreCase(table))
				return "locations";
			
			if ("lookup".equalsIgnoreCase(table))
				return "locationlookup";
			if ("surveyquestion".equalsIgnoreCase(table))
				return "questions";
			
			if ("surveyanswer".equalsIgnoreCase(table))
				return "answers";
			
			if ("geocache".equalsIgnoreCase(table))
				return "geocaches";
			
			if ("game".equalsIgnoreCase(table))
				return "games";
			
			if ("sponsoritemsubitem".equalsIgnoreCase(table))
				return "sponsoritemsubitem";
			
			break;

		// Maps "event" itself plus the event-prefixed item tables.
		case AbstractContentSyncer.SERVICE_TYPE_EVENT:
			if ("event".equalsIgnoreCase(table))
				return "events";
			
			if ("item".equalsIgnoreCase(table))
				return "eventitems";
			
			if ("itemkeywords".equalsIgnoreCase(table))
				return "eventitemkeywords";
			
			if ("itemlocation".equalsIgnoreCase(table))
				return "eventitemlocations";
			
			if ("itemsubitem".equalsIgnoreCase(table))
				return "eventitemrelationships";
			
			if ("itemextraproperties".equalsIgnoreCase(table))
				return "eventitemextraproperties";
			
			break;
		}
		
		return "";
	}
	
	
}
