/*
 * Holds one trail's id, name, parsed KML data and display settings.
 */
package com.zenvevia.amp.lib.map.gps_map.trail;

/**
 * A trail of a park: a geographic annotation item whose KML content has been parsed into a
 * NavigationDataSet, with the user's visibility choice and the item's image.
 */
public class Trail
{
	private int id;
	private String name;
	private NavigationDataSet data;
	/**
	 * False until setVisible is called.
	 */
	private boolean visible;
	private String imageUrl;
	private String imageFileName;

	public Trail(int id, String name, NavigationDataSet data)
	{
		this.id = id;
		this.name = name;
		this.data = data;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public void setImageFileName(String imageFileName)
	{
		this.imageFileName = imageFileName;
	}
}
