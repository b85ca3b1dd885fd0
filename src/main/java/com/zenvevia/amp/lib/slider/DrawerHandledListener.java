/*
 * Lets the slide menu ask its host activity to close the drawer and to act on a chosen item.
 */
package com.zenvevia.amp.lib.slider;

import com.zenvevia.amp.lib.item.Item;

/**
 * Implemented by the activity that holds the slide menu drawer.
 */
public interface DrawerHandledListener {

	void closeDrawer();

	void handleItemSelected(Item item);
}
