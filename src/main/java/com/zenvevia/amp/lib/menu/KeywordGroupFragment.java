package com.zenvevia.amp.lib.menu;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

public class KeywordGroupFragment extends MenuFragment {

	
	public KeywordGroupFragment() {
		super();
	}

	@Override
	public List<Item> populateMenuItems(int id) {
		String[] keywordarr = null;
		
		DatabaseService db = Factory.getMainDatabase();
		String keywords = "";
		try {
			db.lock();
			
			// get keywords 
			keywords = db.getItemExtraProperty(id, "filterkeywords");
			// A missing property makes keywords null and leaves keywordarr null; the finally block still
			// releases the lock.
			keywordarr = keywords == null ? null : keywords.split(",");
		} finally { db.unlock(); }
		
		if (keywordarr == null) {
			return new ArrayList<Item>();
		}
		
		return ItemManager.getItemsForKeywords(getActivity(), keywordarr);
	}
}
