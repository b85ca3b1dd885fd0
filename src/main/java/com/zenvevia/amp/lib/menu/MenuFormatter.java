/*
 * Builds a MenuSettings holding display values for a menu's child rows, either from the app-wide
 * domain settings or from one item's extra properties. Each value is read from a string map and
 * copied only when its key is present and not blank. Colors go through ColorService and sizes
 * through Integer.parseInt. A key that is missing or blank leaves its field at NOT_SET, or null
 * for strings. When the item carries no properties of its own, they are loaded from the main
 * database while it is locked.
 */
package com.zenvevia.amp.lib.menu;

import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.HashMap;
import java.util.Map;

public class MenuFormatter {
	private final String TAG = MenuFormatter.class.getSimpleName();
	private Item menuItem;
	
	
	public MenuFormatter(Item menuItem) {
		super();
		this.menuItem = menuItem;
	}

	/**
	 * The keys read here have no "children" prefix, unlike those in getMenuSettings. Only this
	 * method fills the menu icon width and the disclosure width.
	 */
	public MenuSettings getGlobalSettings() {

		Map<String,String> ieps =  LibraryApplication.getAppDomainSettings();
		MenuSettings settings = new MenuSettings();
		
		String imagePath = ieps.get("cellbackgroundimage");
		if (imagePath != null && imagePath.trim().length() > 0) {
			settings.setChildrenBkgImagePath(imagePath);
		}
		
		String txtColor = ieps.get("celltextcolor");
		if (txtColor != null && txtColor.trim().length() > 0) {
			settings.setChildrenTextColor(ColorService.getColorInt(txtColor));
		}
		String bkgColor = ieps.get("cellbackgroundcolor");
		if (bkgColor != null && bkgColor.trim().length() > 0) {
			settings.setChildrenBkgColor(ColorService.getColorInt(bkgColor));
		}
		String height = ieps.get("rowheight");
		if (height != null && height.trim().length() > 0) {
			// Integer.parseInt is given the untrimmed value, so " 48" or "48px" throws
			// NumberFormatException out of this method, while "48" sets 48.
			settings.setChildrenRowHeight(Integer.parseInt(height));
		}
		String menuIconWidth = ieps.get("menuiconwidth");
		if (menuIconWidth != null && menuIconWidth.trim().length() > 0) {
			settings.setChildrenMenuIconWidth(Integer.parseInt(menuIconWidth));
		}
		String discUrl = ieps.get("disclosureurl");
		if (discUrl != null && discUrl.trim().length() > 0) {
			settings.setChildrenDiscInd(discUrl);
		}
		String discWidth = ieps.get("disclosureiconwidth");
		if (discWidth != null && discWidth.trim().length() > 0) {
			settings.setChildrenDiscWidth(Integer.parseInt(discWidth));
		}
		
		String cellType = ieps.get("celltype");
		if (cellType != null && cellType.trim().length() > 0) {
			settings.setCellType(cellType);
		}
		
		return settings;

	}

	/**
	 * A null menuItem returns settings where every field is still unset.
	 */
	public MenuSettings getMenuSettings() {
		MenuSettings settings = new MenuSettings();
		
		if (menuItem != null) {

			Map<String, String> ieps = menuItem.getItemExtraProps();
			// Both a null map and an empty one fall back to the database copy, so an item whose
			// in-memory map was never filled still gets its stored properties.
			if (ieps == null || ieps.size() == 0) {
				ieps = getItemExtraProperties(menuItem.getId());
			}
			
			String imagePath = ieps.get("childrencellbackgroundimage");
			if (imagePath != null && imagePath.trim().length() > 0) {
				settings.setChildrenBkgImagePath(imagePath);
			}
			
			String txtColor = ieps.get("childrencelltextcolor");
			if (txtColor != null && txtColor.trim().length() > 0) {
				settings.setChildrenTextColor(ColorService.getColorInt(txtColor));
			}
			String bkgColor = ieps.get("childrencellbackgroundcolor");
			if (bkgColor != null && bkgColor.trim().length() > 0) {
				Log.d(TAG, "setting children bkg color:" + bkgColor);
				settings.setChildrenBkgColor(ColorService.getColorInt(bkgColor));
			}
			String height = ieps.get("childrenrowheight");
			if (height != null && height.trim().length() > 0) {
				settings.setChildrenRowHeight(Integer.parseInt(height));
			}
			String discUrl = ieps.get("childrendisclosureurl");
			if (discUrl != null && discUrl.trim().length() > 0) {
				settings.setChildrenDiscInd(discUrl);
			}
			
			// "celltype" is the one key shared with getGlobalSettings; it has no "children" prefix
			// here.
			String cellType = ieps.get("celltype");
			if (cellType != null && cellType.trim().length() > 0) {
				settings.setCellType(cellType);
			}
		}

		return settings;

	}

	/**
	 * The unlock sits in finally, so the lock is released even when the query throws. The empty
	 * HashMap is only a starting value, and the database result replaces it.
	 */
	private Map<String, String> getItemExtraProperties(int id) {
		final DatabaseService database = Factory.getMainDatabase();
		
		Map<String, String> iepMap = new HashMap<String, String>();
		try {
			database.lock();
			iepMap = database.getItemExtraProperties(id);
		} finally {
			database.unlock();
		}

		return iepMap;

	}


	
	/**
	 * Holds the values read by MenuFormatter. Every int field starts at NOT_SET and every String
	 * at null until its setter runs, so readers must compare with these to tell unset values from
	 * set ones.
	 */
	public static class MenuSettings {
		/**
		 * This is a sentinel, so callers should compare with it rather than with zero.
		 */
		public static final int NOT_SET = -124;
		private int childrenTextColor = NOT_SET;
		private int childrenBkgColor = NOT_SET;
		private int childrenRowHeight = NOT_SET;
		private String childrenDiscInd;
		private String cellType;
		private int childrenDiscWidth = NOT_SET;
		
		private int childrenMenuIconWidth = NOT_SET;
		private String childrenBkgImagePath;



		public int getChildrenTextColor() {
			return childrenTextColor;
		}

		public void setChildrenTextColor(int childrenTextColor) {
			this.childrenTextColor = childrenTextColor;
		}

		public int getChildrenBkgColor() {
			return childrenBkgColor;
		}

		public void setChildrenBkgColor(int childrenBkgColor) {
			this.childrenBkgColor = childrenBkgColor;
		}

		public int getChildrenRowHeight() {
			return childrenRowHeight;
		}
		
		public int getChildrenDiscWidth() {
			return childrenDiscWidth;
		}
		
		public int getChildrenMenuIconWidth() {
			return childrenMenuIconWidth;
		}

		public void setChildrenRowHeight(int childrenRowHeight) {
			this.childrenRowHeight = childrenRowHeight;
		}

		public String getChildrenDiscInd(){
			return childrenDiscInd;
		}
		
		public void setChildrenDiscInd(String childrenDiscInd){
			this.childrenDiscInd = childrenDiscInd;
		}

		public void setChildrenDiscWidth(int childrenDiscWidth) {
			this.childrenDiscWidth = childrenDiscWidth;
		}
		
		public void setChildrenMenuIconWidth(int childrenMenuIconWidth) {
			this.childrenMenuIconWidth =childrenMenuIconWidth;
		}
		
		public String getCellType(){
			return cellType;
		}
		
		public void setCellType(String cellType){
			this.cellType = cellType;
		}
		
		public String getChildrenBkgImagePath() {
			return childrenBkgImagePath;
		}

		public void setChildrenBkgImagePath(String childrenBkgImagePath) {
			this.childrenBkgImagePath = childrenBkgImagePath;
		}

		@Override
		public String toString() {
			return "MenuSettings [childrenTextColor=" + childrenTextColor
					+ ", childrenBkgColor=" + childrenBkgColor
					+ ", childrenRowHeight=" + childrenRowHeight
					+ ", childrenDiscInd=" + childrenDiscInd
					+ ", cellType=" + cellType
					+ ", childrenDiscWidth=" + childrenDiscWidth
					+ ", childrenMenuIconWidth=" + childrenMenuIconWidth
					+ ", childrenBkgImagePath=" + childrenBkgImagePath
					+ "]";
		}

		
		

	}

}
