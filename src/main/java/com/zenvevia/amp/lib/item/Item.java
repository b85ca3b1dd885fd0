/*
 * A mutable, serializable bean for one content item. It has plain fields for the Item columns, a
 * lower-cased map of extra properties, and cell display settings. The int cell settings start at
 * NOT_SET, so a stored value, even 0, can be told apart from no value. The String settings stay
 * null until set.
 */
package com.zenvevia.amp.lib.item;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.zenvevia.amp.lib.map.AmpLocation;

/**
 * One content item (a row of the Item table) with its extra properties. Extra property names
 * are kept in lower case, as they are stored. The cell settings come from the item's extra
 * properties; the int ones stay at NOT_SET (-124) until set.
 */
public class Item implements Serializable {
	/**
	 * Fixed, so items serialized earlier can still be read back after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Sentinel for the int cell settings; a real value equal to -124 reads as unset.
	 */
	public static final int NOT_SET = -124;

	private int id;
	private String name;
	private String content;
	private String itemType;
	private String imageFileName;
	private String imageFolderName;
	private int imageId;
	private String imageUrl;
	private boolean favorite;
	/**
	 * Starts empty. setItemExtraProps may replace it with null, which the put and get methods
	 * allow.
	 */
	private Map<String, String> itemExtraProps = new HashMap<String, String>();
	/**
	 * Null until set.
	 */
	private AmpLocation location;

	private String cellType;
	private int cellBkgColor = NOT_SET;
	private int cellTxtColor = NOT_SET;
	private int cellHeight = NOT_SET;
	private String disclosureUrl;
	private String cellBkgImagePath;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public String getImageFolderName() {
		return imageFolderName;
	}

	public void setImageFolderName(String imageFolderName) {
		this.imageFolderName = imageFolderName;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public Map<String, String> getItemExtraProps() {
		// Returns the live map, not a copy, so changes made through it show in the item.
		return itemExtraProps;
	}

	public void setItemExtraProps(Map<String, String> itemExtraProps) {
		// The map is taken as given and its keys are not lower-cased, so getItemExtraProperty will
		// not find an upper-case key in it.
		this.itemExtraProps = itemExtraProps;
	}

	public void putItemExtraProperty(String name, String value) {
		if (itemExtraProps == null) {
			// Recreated when a null map was set, so a put always has a map to write to.
			itemExtraProps = new HashMap<String, String>();
		}
		// Lower-cased here and in the getter, so "Color" and "COLOR" store and find the same
		// entry.
		itemExtraProps.put(name.toLowerCase(), value);
	}

	/**
	 * Returns the value of the extra property (the name is not case sensitive), or null.
	 */
	public String getItemExtraProperty(String name) {
		if (itemExtraProps == null || name == null) {
			return null;
		}
		return itemExtraProps.get(name.toLowerCase());
	}

	public AmpLocation getLocation() {
		return location;
	}

	public void setLocation(AmpLocation location) {
		this.location = location;
	}

	public String getCellType() {
		return cellType;
	}

	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	public int getCellBkgColor() {
		return cellBkgColor;
	}

	public void setCellBkgColor(int cellBkgColor) {
		this.cellBkgColor = cellBkgColor;
	}

	public int getCellTxtColor() {
		return cellTxtColor;
	}

	public void setCellTxtColor(int cellTxtColor) {
		this.cellTxtColor = cellTxtColor;
	}

	public int getCellHeight() {
		return cellHeight;
	}

	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}

	public String getDisclosureUrl() {
		return disclosureUrl;
	}

	public void setDisclosureUrl(String disclosureUrl) {
		this.disclosureUrl = disclosureUrl;
	}

	public String getCellBkgImagePath() {
		return cellBkgImagePath;
	}

	public void setCellBkgImagePath(String cellBkgImagePath) {
		this.cellBkgImagePath = cellBkgImagePath;
	}
}
