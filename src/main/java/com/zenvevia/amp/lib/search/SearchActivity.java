/*
 * Builds a search form whose region and category spinners are filled from the child items of menu
 * entries named by the module root's extra properties, next to a fixed distance spinner and
 * from/to date pickers. onCreate must run every setup method before a search can be submitted,
 * because submitSearch reads the spinner fields and the date objects those methods create. Both
 * the keyboard action on the text box and the search button lead to submitSearch. It puts the
 * trimmed query, plus only the filters the user actually set, into the Intent extras for the
 * results screen. Date choices live in SimpleDate objects and the setFrom/setTo flags, which the
 * picker callback updates.
 */
package com.zenvevia.amp.lib.search;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.schedule.ScheduleSearchResultsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SearchActivity extends AMPActivity 
{	
	/**
	 * Both dates start as the current day and are changed in place by the picker; they are sent
	 * with a search only once the matching setFrom or setTo flag is true.
	 */
	private SimpleDate fromDate;
    private SimpleDate toDate;
    /**
     * These flags become true only after the user confirms a date in the picker, and nothing here
     * resets them, so once a date is set it stays on for every later search from this screen.
     */
    private boolean setFrom, setTo;
    /**
     * Id of the module's root item, read from the launching Intent's "Id" extra (0 if absent),
     * used as the key for the regionItemId and categoryItemId lookups.
     */
    private int rootId;
    
    /**
     * Spinner labels with "Any" at index 0, so a spinner position indexes these lists directly;
     * each list stays null when no parent id was found for it.
     */
    private List<String> regionNames;
    private List<String> categoryNames;
    
    private final String TAG = "SearchActivity"; 
    
	private Spinner regionSpinner,categorySpinner,distanceSpinner;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTitle("Search");
		setContentView(R.layout.search);
		
		Intent i = getIntent();
        // Get the root id of the module from the menu button.
        // Use this to get menu buttons that contain data for regions and categories.
        rootId = i.getIntExtra("Id", 0);
		
		setupRegionSpinner();
		setupCategorySpinner();
        setupFromDates();
        setupToDates();
        setupDistanceSpinner();
        
        // Listeners are attached last, and they only fire after onCreate returns, by which time
        // every field that submitSearch reads has been initialised.
        setupEnterButton();
        setupSearchButton();
        
	}
	
	private void setupEnterButton()
	{
		EditText searchEdit = (EditText) findViewById(R.id.search_text);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{		
			@Override
			public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) 
			{
				// The event is null when the editor action did not come from a key press; such
				// calls fall through and return false.
				if(event != null)
				{
					Log.d(TAG, "keycode:"+keyCode);
					Log.d(TAG, " event:"+event.getAction());
					// Only the key-down half triggers a search, so a single press does not submit
					// twice; returning true marks the action as consumed.
					if((keyCode == KeyEvent.KEYCODE_SEARCH||  keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_UNKNOWN) && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						submitSearch(v.getText().toString());
						return true;
					}
				}
				return false;
			}
		});
	}
	private void setupSearchButton() 
	{
		Button searchmeButton = (Button) findViewById(R.id.searchme);
        searchmeButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// Grab the search text
            	EditText search = (EditText) findViewById(R.id.search_text);
            	String searchtxt = search.getText().toString();
            	
            	submitSearch(searchtxt);
            }
        });
	}
	/**
	 * Trims the query, then adds each optional filter only when the user chose one, so the results
	 * screen can treat a missing extra as no filter.
	 */
	private void submitSearch(String searchString)
	{
		//Trim the search string
    	String s = searchString.trim();
    	
    	// Start Intent to show results
    	Intent next = new Intent(this, ScheduleSearchResultsActivity.class);
    	next.putExtra("SearchQuery", s);
    	
    	//Check to see if a distance has been selected for filtering
        // Position 0 ("Any") will show the search results without distance filter
    	int distPos = distanceSpinner.getSelectedItemPosition();
        
        // Position 0 pairs with the -1 entry of distances and is never sent; for example, position
        // 3 sends 10 as DistanceFilter.
        if (distPos != 0) {
            next.putExtra("DistanceFilter", distances[distPos]);
        }
        
      //Check to see if dates have been set
        if (setFrom) {
            // The month is the zero-based value from Calendar and DatePicker, passed on unchanged.
            next.putExtra("FromYear", fromDate.getYear());
            next.putExtra("FromMonth", fromDate.getMonth());
            next.putExtra("FromDay", fromDate.getDay());
        }
        
        if (setTo) {
            next.putExtra("ToYear", toDate.getYear());
            next.putExtra("ToMonth", toDate.getMonth());
            next.putExtra("ToDay", toDate.getDay());
        }
        
        
        //Check for keywords
      //Use an list of strings since this will determine if extra needs
      //to be sent.
        List<String> keywordList = new ArrayList<String>();

        int regPos = regionSpinner.getSelectedItemPosition();
        // Position 0 is the "Any" entry; a spinner left without an adapter reports -1, so the null
        // name list is not read.
        if (regPos > 0) {
            keywordList.add(regionNames.get(regPos));
        }

        int catPos = categorySpinner.getSelectedItemPosition();
        if (catPos > 0) {
            keywordList.add(categoryNames.get(catPos));
        }

        //Only put keywords if not empty
        if (keywordList.size() > 0) {
            // Sent as a String[] holding the region name and then the category name, for example
            // two names when both spinners are past position 0; the extra is left out when neither
            // is set.
            String[] keywords = new String[keywordList.size()];
            keywordList.toArray(keywords);
            next.putExtra("Keywords", keywords);
        }

        startActivity(next);
	}
	
	private void setupDistanceSpinner()
	{
		distanceSpinner = (Spinner) findViewById(R.id.distance_spinner);
        // Labels come from distanceStrings, whose order must match distances index for index.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, distanceStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        distanceSpinner.setAdapter(adapter);
	}
	
	private void setupRegionSpinner()
	{
		regionSpinner = (Spinner) findViewById(R.id.region_spinner);
		
		// Stays 0 when the property is missing or not numeric, and 0 is treated as no regions
		// configured.
		int regionId = 0;
		DatabaseService dh = Factory.getMainDatabase();
		
		try
		{
			// The lookup runs under the database lock, which is released in finally so a failed
			// parse cannot leave it held.
			dh.lock();
			
			//Make sure that we can parse this as an int before setting.
			regionId = Integer.parseInt(dh.getItemExtraProperty(rootId, "regionItemId"));
		}
		catch(NumberFormatException nfe)
		{
			// A null or non-numeric property makes Integer.parseInt throw NumberFormatException;
			// it is logged and regionId keeps 0.
			Log.e(TAG, "Result is not a number", nfe);
		}
		finally
		{
			dh.unlock();
		}
		// With no region id the spinner gets no adapter and regionNames stays null.
		if(regionId == 0)
		{
			Log.e(TAG, "No regions found.");
		}
		else
		{
			regionNames = getItemNamesForParentId(regionId);

	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        regionSpinner.setAdapter(adapter);
		}
	}
	
	/**
	 * Same lookup as setupRegionSpinner but for the categoryItemId property, filling categoryNames
	 * and the category spinner.
	 */
	private void setupCategorySpinner()
	{
		categorySpinner = (Spinner) findViewById(R.id.category_spinner);
		
		int categoryId = 0;
		DatabaseService dh = Factory.getMainDatabase();
		
		try
		{
			dh.lock();


			//Make sure we can parse this number before setting.
			categoryId = Integer.parseInt(dh.getItemExtraProperty(rootId, "categoryItemId"));
		}
		catch(NumberFormatException nfe)
		{
			Log.e(TAG, "Result is not a number", nfe);
		}
		finally
		{
			dh.unlock();
		}
		
		if(categoryId == 0)
		{
			Log.e(TAG,"No categories found.");
		}
		else
		{
			categoryNames = getItemNamesForParentId(categoryId);

	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryNames);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        categorySpinner.setAdapter(adapter);
		}
	}
	
	/**
	 * Returns "Any" followed by the names of the menu items under the given parent, in the order
	 * ItemManager returns them; for example, children A and B give [Any, A, B].
	 */
	private List<String> getItemNamesForParentId(int id)
	{
		List<Item> items = ItemManager.getMenuItems(id);
		List<String> itemNames = new ArrayList<String>();
		itemNames.add("Any");
		for(Item i : items)
		{
			itemNames.add(i.getName());
		}
		
		return itemNames;
	}
	
	private void setupFromDates()
    {
        final TextView fromDateText = (TextView) findViewById(R.id.from_date);

        Button fromButton = (Button) findViewById(R.id.from_button);
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fromDate is read when the button is clicked, not when the listener is built, so
                // the assignment below is already in place and the picker writes into the same
                // object submitSearch reads.
                showDatePicker(fromDateText, fromDate, true);
            }
        });

        Calendar c = Calendar.getInstance();
        // Seeds the picker with today; this value is not sent until the user picks a date, because
        // setFrom is still false.
        fromDate = new SimpleDate(c);

            }

    private void setupToDates()
    {
        final TextView toDateText = (TextView) findViewById(R.id.to_date);

        Button toButton = (Button) findViewById(R.id.to_button);
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(toDateText, toDate, false);
            }
        });

        Calendar c = Calendar.getInstance();
        toDate = new SimpleDate(c);

    }

    /**
     * The listener sets the matching flag and changes the passed SimpleDate in place, so the next
     * opening of the same picker starts from the last chosen date.
     */
    private void showDatePicker(final TextView dateText, final SimpleDate date, final boolean settingFrom)
    {
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                if (settingFrom) {
                    setFrom = true;
                }
                else {
                    setTo = true;
                }

                date.setDate(year, monthOfYear, dayOfMonth);
                // DatePicker months are zero-based, so 1 is added for display: month index 0 shows
                // as 1, in month/day/year order.
                dateText.setText("" + (monthOfYear+1) + "/" + dayOfMonth + "/" + year);
            }
        }, date.getYear(), date.getMonth(), date.getDay());
        dialog.show();
    }

    /**
     * Mutable year, zero-based month and day, used to seed the date pickers and to carry the
     * chosen dates to submitSearch.
     */
    private class SimpleDate
    {
        int year, month, day;

        public SimpleDate(Calendar c)
        {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        public void setDate(int newYear, int newMonth, int newDay)
        {
            year = newYear;
            month = newMonth;
            day = newDay;
        }

        public int getYear() {return year;}
        public int getMonth() {return month;}
        public int getDay() {return day;}

        /**
         * Two dates are equal when both are exactly SimpleDate and their day, month and year all
         * match.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            else if (o == null)
            {
                return false;
            }
            else if (this.getClass() != o.getClass())
            {
                return false;
            }
            else
            {
                SimpleDate other = (SimpleDate) o;
                if (this.day != other.day)
                {
                    return false;
                }
                else if (this.month != other.month)
                {
                    return false;
                }
                else if (this.year != other.year)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
    }

    //Distance filter values and their labels, indexed by spinner position.
    int[] distances = {-1, 1, 5, 10, 25};
    /**
     * Must keep the same length and order as distances, since both are indexed by the distance
     * spinner position; for example, "10 miles" at index 3 pairs with 10.
     */
    String[] distanceStrings = {"Any", "1 Mile", "5 Miles", "10 miles", "25 miles"};

    static final int DATE_DIALOG_ID = 0;
	
}
