/*
 * A plain holder for one parsed KML style, with one nested class per style kind. Colours stay as
 * the text that was read and are not turned into colour ints here.
 */
package com.zenvevia.amp.lib.map.gps_map.trail;

/**
 * One KML Style: its id and its label, line and polygon styles (colours as KML aabbggrr text).
 */
public class NavigationStyle
{
	/**
	 * The style id that a placemark's styleUrl points at.
	 */
	private String id;
	private LabelStyle labelStyle;
	private LineStyle lineStyle;
	private PolyStyle polyStyle;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public LabelStyle getLabelStyle()
	{
		return labelStyle;
	}

	public void setLabelStyle(LabelStyle labelStyle)
	{
		this.labelStyle = labelStyle;
	}

	public LineStyle getLineStyle()
	{
		return lineStyle;
	}

	public void setLineStyle(LineStyle lineStyle)
	{
		this.lineStyle = lineStyle;
	}

	public PolyStyle getPolyStyle()
	{
		return polyStyle;
	}

	public void setPolyStyle(PolyStyle polyStyle)
	{
		this.polyStyle = polyStyle;
	}

	public static class LabelStyle
	{
		private String color;
		/**
		 * Stays 0 when it is never set.
		 */
		private float scale;

		public String getColor()
		{
			return color;
		}

		public void setColor(String color)
		{
			this.color = color;
		}

		public float getScale()
		{
			return scale;
		}

		public void setScale(float scale)
		{
			this.scale = scale;
		}
	}

	public static class LineStyle
	{
		private String color;
		private int width;

		public String getColor()
		{
			return color;
		}

		public void setColor(String color)
		{
			this.color = color;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}
	}

	public static class PolyStyle
	{
		private String color;
		/**
		 * The KML outline flag as read, 0 or 1.
		 */
		private int outline;

		public String getColor()
		{
			return color;
		}

		public void setColor(String color)
		{
			this.color = color;
		}

		public int getOutline()
		{
			return outline;
		}

		public void setOutline(int outline)
		{
			this.outline = outline;
		}
	}
}
