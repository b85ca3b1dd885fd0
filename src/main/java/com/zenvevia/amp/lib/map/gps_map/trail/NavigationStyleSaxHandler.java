package com.zenvevia.amp.lib.map.gps_map.trail;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NavigationStyleSaxHandler extends DefaultHandler {

	private static final String TAG = "NavigationStyleSaxHandler";

	// KML Tags to look out for
	private boolean in_styletag = false;
	private boolean in_labelstyletag = false;
	private boolean in_colortag = false;
	private boolean in_scaletag = false;
	private boolean in_linestyletag = false;
	private boolean in_widthtag = false;
	private boolean in_polystyletag = false;
	private boolean in_outlinestyletag = false;

	// For storing data
	private StringBuffer buffer;
	private Map<String, NavigationStyle> navStyleList = new HashMap<String, NavigationStyle>();
	private NavigationStyle currentStyle;

	// Getter for retrieving data
	public Map<String, NavigationStyle> getParsedData() {
		return this.navStyleList;
	}

	@Override
	public void startDocument() throws SAXException {
		this.navStyleList = new HashMap<String, NavigationStyle>();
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

		boolean clearBuffer = false;

		if (localName.equals("Style")) {
			this.in_styletag = true;
			this.currentStyle = new NavigationStyle();
			// Reads the id attribute before the Style is stored; a Style with no id attribute
			// keeps the default id.
			if (atts.getValue("id") != null)
				this.currentStyle.setId(atts.getValue("id").trim());
			Log.d(TAG, "id value:" + atts.getValue("id"));
		} else if (localName.equals("LabelStyle")) {
			this.in_labelstyletag = true;
			this.currentStyle.setLabelStyle(new NavigationStyle.LabelStyle());
		} else if (localName.equals("LineStyle")) {
			this.in_linestyletag = true;
			this.currentStyle.setLineStyle(new NavigationStyle.LineStyle());
		} else if (localName.equals("PolyStyle")) {
			this.in_polystyletag = true;
			this.currentStyle.setPolyStyle(new NavigationStyle.PolyStyle());
		} else if (localName.equals("color")) {
			clearBuffer = true;
			this.in_colortag = true;
		} else if (localName.equals("scale")) {
			clearBuffer = true;
			this.in_scaletag = true;
		} else if (localName.equals("width")) {
			clearBuffer = true;
			this.in_widthtag = true;
		} else if (localName.equals("outline")) {
			clearBuffer = true;
			this.in_outlinestyletag = true;
		}

		// Only value tags get a fresh buffer; text between other tags is appended to the previous
		// buffer but never read.
		if (clearBuffer)
			this.buffer = new StringBuffer();
	}

	/**
	 * Gets be called on closing tags like: </tag>
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("Style")) {
			// Styles are keyed by id, so a later Style with the same id replaces the earlier one.
			this.navStyleList.put(this.currentStyle.getId(), this.currentStyle);
			this.in_styletag = false;
		} else if (localName.equals("LabelStyle")) {
			this.in_labelstyletag = false;
		} else if (localName.equals("LineStyle")) {
			this.in_linestyletag = false;
		} else if (localName.equals("PolyStyle")) {
			this.in_polystyletag = false;
		} else if (localName.equals("color")) {
			// Color goes to whichever of label, line or poly style is open; a color outside all
			// three is dropped.
			if (in_labelstyletag)
				this.currentStyle.getLabelStyle().setColor(
						this.buffer.toString().trim());
			else if (in_linestyletag)
				this.currentStyle.getLineStyle().setColor(
						this.buffer.toString().trim());
			else if (in_polystyletag)
				this.currentStyle.getPolyStyle().setColor(
						this.buffer.toString().trim());
			this.in_colortag = false;
		} else if (localName.equals("scale")) {
			this.in_scaletag = false;
			// Scale is applied to the label style only while one is open; width goes to the line
			// style and outline to the poly style regardless of which parent is open, so a value
			// outside that parent hits a missing style, and non-numeric text makes the parse throw.
			if (in_labelstyletag)
				this.currentStyle.getLabelStyle().setScale(
						Float.parseFloat(this.buffer.toString().trim()));
		} else if (localName.equals("width")) {
			this.in_widthtag = false;
			this.currentStyle.getLineStyle().setWidth(
					Integer.parseInt(this.buffer.toString().trim()));
		} else if (localName.equals("outline")) {
			this.in_outlinestyletag = false;
			this.currentStyle.getPolyStyle().setOutline(
					Integer.parseInt(this.buffer.toString().trim()));
		}
	}

	/**
	 * Gets be called on the following structure: <tag>characters</tag>
	 */
	@Override
	public void characters(char ch[], int start, int length) {
		// Guards text that arrives before any value tag has created a buffer.
		if (this.buffer == null)
			this.buffer = new StringBuffer();

		this.buffer.append(ch, start, length);
	}
}
