/*
 * Builds a NavigationDataSet from KML as a SAX parser reports elements and text. Flags record
 * which element is open, and one shared StringBuffer collects the text of name, description,
 * styleUrl and coordinates. A placemark is created when a Placemark opens, and a line string when
 * a LineString opens. Coordinates are stored when their element closes, and a line string is added
 * to its placemark when it closes. When a placemark closes, one titled "Route" becomes the route
 * placemark and any other is added through addCurrentPlacemark. Read the result with getParsedData
 * after parsing.
 */
package com.zenvevia.amp.lib.map.gps_map.trail;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * KML SAX (Simple API for XML) Handler This class extends the DefaultHandler
 * (empty/do-nothing) class that is provided in the android sdk. SAX allows to
 * handle specific events occurring during the parsing which are described in
 * the various methods
 * 
 */
public class NavigationSaxHandler extends DefaultHandler {

	// KML Tags to look out for
	private boolean in_kmltag = false;
	private boolean in_placemarktag = false;
	private boolean in_styletag = false;
	private boolean in_nametag = false;
	private boolean in_descriptiontag = false;
	private boolean in_geometrycollectiontag = false;
	private boolean in_linestringtag = false;
	private boolean in_pointtag = false;
	private boolean in_coordinatestag = false;

	// For storing data
	private StringBuffer buffer;
	/**
	 * Initialised here so getParsedData is never null before a parse; startDocument replaces it,
	 * so each parse starts with an empty set.
	 */
	private NavigationDataSet navigationDataSet = new NavigationDataSet();

	// Getter for retrieving data
	public NavigationDataSet getParsedData() {
		return this.navigationDataSet;
	}

	@Override
	public void startDocument() throws SAXException {
		this.navigationDataSet = new NavigationDataSet();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/**
	 * Gets be called on opening tags like: <tag> Can provide attribute(s), when
	 * xml was like: <tag attribute="attributeValue">
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Names are compared case-sensitively against localName.
		if (localName.equals("kml")) {
			this.in_kmltag = true;
		} else if (localName.equals("Placemark")) {
			this.in_placemarktag = true;
			// Create a new Place mark object
			navigationDataSet.setCurrentPlacemark(new Placemark());
		} else if (localName.equals("name")) {
			// The buffer is renewed for each text element so text from the previous element does
			// not carry over.
			this.buffer = new StringBuffer();
			this.in_nametag = true;
		} else if (localName.equals("description")) {
			this.buffer = new StringBuffer();
			this.in_descriptiontag = true;
		} else if (localName.equals("styleUrl")) {
			this.buffer = new StringBuffer();
			this.in_styletag = true;
		} else if (localName.equals("GeometryCollection")) {
			this.in_geometrycollectiontag = true;
		} else if (localName.equals("LineString")) {
			// A LineString seen before any Placemark gets a placemark created for it, so the line
			// string has somewhere to live.
			if (navigationDataSet.getCurrentPlacemark() == null) {
				navigationDataSet.setCurrentPlacemark(new Placemark());
			}
			// The line string becomes current only here; it joins the placemark's list at its end
			// tag.
			navigationDataSet.getCurrentPlacemark().setCurrentLineString(
					new Placemark.LineString());
			this.in_linestringtag = true;
		} else if (localName.equals("point")) {
			this.in_pointtag = true;
		} else if (localName.equals("coordinates")) {
			this.buffer = new StringBuffer();
			this.in_coordinatestag = true;
		}
	}

	/**
	 * Gets be called on closing tags like: </tag>
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("kml")) {
			this.in_kmltag = false;
		} else if (localName.equals("Placemark")) {
			this.in_placemarktag = false;

			// Calling equals on the literal copes with a null title. The route placemark is kept
			// apart rather than added to the list.
			if ("Route".equals(this.navigationDataSet.getCurrentPlacemark()
					.getTitle())) {
				this.navigationDataSet
						.setRoutePlacemark(this.navigationDataSet
								.getCurrentPlacemark());
			} else {
				this.navigationDataSet.addCurrentPlacemark();
			}
		} else if (localName.equals("name")) {
			this.in_nametag = false;
		} else if (localName.equals("description")) {
			this.in_descriptiontag = false;
		} else if (localName.equals("GeometryCollection")) {
			this.in_geometrycollectiontag = false;
		} else if (localName.equals("LineString")) {
			// By this point the coordinates end tag has already filled the current line string.
			navigationDataSet.getCurrentPlacemark().addLineString(
					navigationDataSet.getCurrentPlacemark()
							.getCurrentLineString());
			this.in_linestringtag = false;
		} else if (localName.equals("styleUrl")) {
			this.in_styletag = false;
		} else if (localName.equals("point")) {
			this.in_pointtag = false;
		} else if (localName.equals("coordinates")) {
			this.in_coordinatestag = false;
			// The coordinate text is stored trimmed but not parsed.
			navigationDataSet
					.getCurrentPlacemark()
					.getCurrentLineString()
					.setCoordinates(this.buffer.toString().trim());
		}
	}

	/**
	 * Gets be called on the following structure: <tag>characters</tag>
	 */
	@Override
	public void characters(char ch[], int start, int length) {
		if (this.in_nametag) {
			if (navigationDataSet.getCurrentPlacemark() == null) {
				navigationDataSet.setCurrentPlacemark(new Placemark());
			}
			// Name, description and style text are joined across chunks.
			this.buffer.append(ch, start, length);
			// The title is rewritten with the whole buffer on each chunk, so "Ro" then "ute"
			// leaves "Route".
			navigationDataSet.getCurrentPlacemark().setTitle(
					this.buffer.toString());
		} else if (this.in_descriptiontag) {
			if (navigationDataSet.getCurrentPlacemark() == null) {
				navigationDataSet.setCurrentPlacemark(new Placemark());
			}
			this.buffer.append(ch, start, length);
			navigationDataSet.getCurrentPlacemark().setDescription(
					this.buffer.toString());
		} else if (this.in_styletag) {
			if (navigationDataSet.getCurrentPlacemark() == null) {
				navigationDataSet.setCurrentPlacemark(new Placemark());
			}
			this.buffer.append(ch, start, length);
			String styleString = this.buffer.toString();
			// A leading '#' is dropped before trimming, so "#red" is stored as "red".
			if (styleString.startsWith("#")) {
				styleString = styleString.substring(1);
			}
			navigationDataSet.getCurrentPlacemark().setStyleUrl(
					styleString.trim());
		} else if (this.in_coordinatestag) {
			if (navigationDataSet.getCurrentPlacemark() == null) {
				navigationDataSet.setCurrentPlacemark(new Placemark());
			}
			// A line string is created on demand so that text inside coordinates has a target when
			// the end tag sets it.
			if (navigationDataSet.getCurrentPlacemark().getCurrentLineString() == null) {
				navigationDataSet.getCurrentPlacemark().setCurrentLineString(
						new Placemark.LineString());
			}
			// Coordinate text is only gathered here; it is written to the line string at the end
			// tag.
			this.buffer.append(ch, start, length);
		}
	}
}
