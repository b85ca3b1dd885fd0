/*
 * Filled field by field while a KML placemark is parsed. The line string being read is held as
 * current and appended to the list with addLineString.
 */
package com.zenvevia.amp.lib.map.gps_map.trail;

import java.util.ArrayList;
import java.util.List;

/**
 * One KML Placemark: its title, description, style id and line strings.
 */
public class Placemark
{
	private String title;
	private String description;
	private String styleUrl;
	/**
	 * Only a working slot; getLineStrings holds what has been added.
	 */
	private LineString currentLineString;
	private List<LineString> lineStrings = new ArrayList<LineString>();

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getStyleUrl()
	{
		return styleUrl;
	}

	public void setStyleUrl(String styleUrl)
	{
		this.styleUrl = styleUrl;
	}

	public LineString getCurrentLineString()
	{
		return currentLineString;
	}

	public void setCurrentLineString(LineString currentLineString)
	{
		this.currentLineString = currentLineString;
	}

	public void addLineString(LineString lineString)
	{
		lineStrings.add(lineString);
	}

	public List<LineString> getLineStrings()
	{
		// The live list, in the order the line strings were added.
		return lineStrings;
	}

	@Override
	public String toString()
	{
		// For example, "Loop (2 line strings, style #red)"; a missing title or style prints as
		// null.
		return title + " (" + lineStrings.size() + " line strings, style " + styleUrl + ")";
	}

	/**
	 * A KML LineString: its raw "lon,lat[,alt] ..." coordinate text.
	 */
	public static class LineString
	{
		/**
		 * Kept as text and not split into points here.
		 */
		private String coordinates;

		public String getCoordinates()
		{
			return coordinates;
		}

		public void setCoordinates(String coordinates)
		{
			this.coordinates = coordinates;
		}
	}
}
