/*
 * Binds a list of Event objects to schedule rows using a view holder that is reused across
 * recycled cells. The rendering source depends on which init is used. One variant takes a
 * background drawable and the shared social tour text colour. The other reads global menu settings
 * through MenuFormatter. Each bind recomputes expiry from the current time, then sets row height,
 * background and icon. It also sets the my-schedule toggle, the date, time and location lines, and
 * a date section header that appears only when the start date differs from the previous row's.
 * Toggle taps are reported to the ScheduleToggleDelegate by row position. An empty list is drawn
 * as a single placeholder "no events" row.
 */
package com.zenvevia.amp.lib.schedule;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuFormatter;
import com.zenvevia.amp.lib.tour.SocialTourMenuFragment;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class AbstractScheduleAdapter extends AmpAdapter
{
	
	protected Context ctx;
	/**
	 * Row order here is the order getView shows, and the section-header logic compares each row
	 * with the one before it.
	 */
	public List<Event> menuItems;
	/**
	 * When set, this replaces the inherited background on every row.
	 */
	Drawable itembar;
	/**
	 * Zero means no override; any other value replaces the text colour on every line of a row.
	 */
	int socialTourColor = 0;
	MenuFormatter.MenuSettings appDomainSettings;
	ScheduleToggleDelegate toggleDelegate;
	
	@Inject
	EventService eventSvc;
	
	private final String TAG = AbstractScheduleAdapter.class.getSimpleName();
	
	/**
	 * Receives the list position of a row whose schedule toggle was tapped.
	 */
	public interface ScheduleToggleDelegate
	{
		public void changeMyScheduleState(int eventPos, boolean isInSchedule);
	}
	
	
	
	public class EventViewHolder implements RowHolder
	{
		ImageView icon;
		ToggleButton nextarrow;
		TextView name;
		TextView secondRow;
		TextView optionalThirdRow;
		TextView bottomRow;
		TextView sectionHeaderView;
		
		@Override
		public ImageView getIcon()
		{
			return icon;
		}
	}
	
	/**
	 * 86,340,000 ms is 23 h 59 min, which is 60,000 ms short of a full day. Events at least this
	 * long show the all-day text instead of a time.
	 */
	private static final long ALL_DAY_MIN_LENGTH_MILLIS = 86340000;
	
	@Inject
	public AbstractScheduleAdapter(Context context)
	{
		super(context);
	}
	
	public void init(Item rootItem, List<Event> menuItems, Context ctx, ScheduleToggleDelegate delegate)
	{
		super.init(rootItem);
		setupAdapter(rootItem, menuItems, ctx, delegate);
	}
	
	/**
	 * This variant does not pass rootItem on, and it leaves appDomainSettings as it was.
	 */
	public void init(Item rootItem, List<Event> menuItems, Context ctx, ScheduleToggleDelegate delegate, Drawable menubar)
	{
		super.init(rootItem);
		setupAdapter(menuItems, ctx, delegate, menubar);
	}
	
	protected void setupAdapter(List<Event> menuItems, Context ctx, ScheduleToggleDelegate delegate, Drawable menubar)
	{
		this.menuItems = menuItems;
		// If the social tour settings are null, socialTourColor keeps whatever value it already
		// held.
		if(SocialTourMenuFragment.menuSettings!=null)
			socialTourColor = SocialTourMenuFragment.menuSettings.getChildrenTextColor();
		
		this.ctx = ctx;
		this.toggleDelegate = delegate;
		itembar = menubar;
	}
	
	protected void setupAdapter(Item item, List<Event> menuItems, Context ctx, ScheduleToggleDelegate delegate)
	{
		// Resetting to zero means rows bound after this init use only the inherited text colour.
		socialTourColor = 0;
		this.menuItems = menuItems;
		this.ctx = ctx;
		this.toggleDelegate = delegate;
		
		MenuFormatter formatter = new MenuFormatter(item);
		appDomainSettings = formatter.getGlobalSettings();
	}

	public int getCount()
	{
		return this.menuItems.size();
	}

    /**
     * Returns the position itself, not the Event; callers wanting the Event must index menuItems.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int eventsSize = this.menuItems.size();
		// Every position is an event row while the list is non-empty and position is in range. An
		// empty list also routes here, so setupEvent draws its placeholder.
		if ((eventsSize == 0) || (position < eventsSize))
		{
			convertView = setupEvent(position, convertView, parent);
		}
		else if (position < getCount())
		{
			Log.d(TAG, "show more row");
			// A recycled event cell is not reused for the more-events cell. The null tag makes
			// setupEvent inflate a fresh cell instead of reusing this one.
			if ((convertView == null) || (convertView.getTag() instanceof EventViewHolder))
			{
				convertView = getInflater().inflate(R.layout.cell_more_events, parent, false);
				convertView.setTag(null);
			}
			convertView = setBackground(null, convertView);
		}
		
		return convertView;
	}
	
	
	protected void setTextColor(Item row, EventViewHolder eventHolder)
	{
        // The inherited colour applies only when non-zero. socialTourColor is applied afterwards,
        // so it wins whenever both are set.
        int color = getTextColor(row);
        if (color != 0)
        {
        	eventHolder.name.setTextColor(color);
        	eventHolder.secondRow.setTextColor(color);
        	if (eventHolder.optionalThirdRow != null)
        		eventHolder.optionalThirdRow.setTextColor(color);
        	eventHolder.bottomRow.setTextColor(color);

        }
        
		if(socialTourColor!=0)
		{
        	eventHolder.name.setTextColor(socialTourColor);
        	eventHolder.secondRow.setTextColor(socialTourColor);
        	if (eventHolder.optionalThirdRow != null)
        		eventHolder.optionalThirdRow.setTextColor(socialTourColor);
        	eventHolder.bottomRow.setTextColor(socialTourColor);		
		}
	}
	
	private View setupEvent(final int position, View convertView, ViewGroup parent)
	{
		EventViewHolder eventHolder; 
		
		// Only cells tagged with an EventViewHolder are reused. Any other tag, such as the
		// more-events cell's null tag, forces a new cell_schedule inflation.
		if ((convertView != null) && (convertView.getTag() instanceof EventViewHolder))
			eventHolder = (EventViewHolder)convertView.getTag();
		else
		{
			convertView = getInflater().inflate(R.layout.cell_schedule, parent, false);
			eventHolder = new EventViewHolder();
			eventHolder.icon = (ImageView)convertView.findViewById(R.id.image);
			
			eventHolder.nextarrow = (ToggleButton)convertView.findViewById(R.id.nextarrow);
			// Clearing the toggle's texts and button drawable means only what
			// setupRegularScheduleRow sets is ever shown on it.
			eventHolder.nextarrow.setText(null);  
			eventHolder.nextarrow.setTextOn(null);  
			eventHolder.nextarrow.setTextOff(null);  
			eventHolder.nextarrow.setButtonDrawable(null); 
			
			eventHolder.name = (TextView)convertView.findViewById(R.id.name);
			eventHolder.secondRow = (TextView)convertView.findViewById(R.id.date);
			eventHolder.optionalThirdRow = (TextView)convertView.findViewById(R.id.location);
			eventHolder.bottomRow = (TextView)convertView.findViewById(R.id.time);
			
			eventHolder.sectionHeaderView = (TextView)convertView.findViewById(R.id.sectionHeaderView);
			
			convertView.setTag(eventHolder);
		}
		
		Event row;
		
		// With no events, a placeholder Event named from no_events_row fills the row so the cell
		// still has text.
		if(menuItems.size() > 0)
		{
			row = this.menuItems.get(position);
		}
		else
		{
			row = new Event();
			row.setName(LibraryApplication.context.getString(R.string.no_events_row));
			row.setId(0);
		}
		
		int eventId = row.getEventId();
		
		// Expiry is recomputed on every bind, so a row becomes expired once its end passes while
		// the list is on screen.
		setEventExpired(row);
		
		setupRowHeight(convertView.findViewById(R.id.schedule_layout), row, eventHolder);
		setBackground(row, convertView.findViewById(R.id.schedule_layout));
		
		eventHolder.name.setText(row.getName());
		// Only rows with a positive event id get the icon, toggle, date lines and header. Other
		// rows are blanked by setupNonEvent, so a recycled cell shows nothing stale.
		if (eventId > 0)
		{
			eventHolder.icon.setVisibility(View.VISIBLE);
			// The icon is requested at the ImageView's declared layout width.
			int size = eventHolder.icon.getLayoutParams().width;
			loadIcon(position, row, size, eventHolder.icon);
			
			setupScheduleRow(position, convertView, row, eventHolder);
			
			handleDateTimeAndLocationText(row, eventHolder);
			
			
			// Headers are decided by comparing formatted start-date strings. Rows with dates A, A,
			// B get a header at positions 0 and 2 only.
			boolean needHeader = true;
			if(position != 0)
			{
				Event previousEvent = menuItems.get(position - 1);
				String currDate = row.getStartDateString();
				String prevEventDate = previousEvent.getStartDateString();
				if(currDate.equals(prevEventDate))
				{
					needHeader = false;
				}
			}
			
			if (needHeader && eventHolder.sectionHeaderView != null)
			{
				eventHolder.sectionHeaderView.setVisibility(View.VISIBLE);
				eventHolder.sectionHeaderView.setText(row.getStartDateString());
				// A non-empty ItemTextColor app domain setting recolours the header; otherwise it
				// keeps the layout colour.
				String color = LibraryApplication.getAppDomainSetting("ItemTextColor");
				if(color != null && color.length() > 0)
				{
					int iColor = ColorService.getColorInt(color);
					eventHolder.sectionHeaderView.setTextColor(iColor);
				}
			}
			else if (eventHolder.sectionHeaderView != null)
			{
				eventHolder.sectionHeaderView.setVisibility(View.GONE);
			}
		}
		else
		{
			setupNonEvent(eventHolder);
		}
		
		setTextColor(row, eventHolder);
		
		return convertView;
	}
	
	private void handleDateTimeAndLocationText(Event row, EventViewHolder eventHolder)
	{
		String secondLineString, thirdLineString;
		
		String thirdRowText = getThirdRowText(row);
		
		if (eventHolder.optionalThirdRow != null)
		{
			// The location appears on its own line only when the layout resource allows a fourth
			// line and the location is not already the bottom line.
			boolean has4thLine = ctx.getResources().getBoolean(R.bool.has_4th_line);
			
			// If there is a 4th line, and a location that's not already shown as the third row
			if (has4thLine && (thirdRowText == null || !thirdRowText.equals(row.getLocationName())))
			{
				eventHolder.optionalThirdRow.setVisibility(View.VISIBLE);
				eventHolder.optionalThirdRow.setText(row.getLocationName());
			}
			else // Make sure there is no spot open for a 4th line
			{
				eventHolder.optionalThirdRow.setVisibility(View.GONE);
			}
		}
		
		if (row.isGrouped())
		{
			// Grouped events show the multiple-occurrences text. Their bottom line is the location
			// when locations are enabled, and hidden otherwise.
			secondLineString = LibraryApplication.context.getString(R.string.multiple_occurrences);
			thirdLineString = (thirdRowText != null) ? row.getLocationName() : null;
		}
		else
		{
			boolean showEndTimes = LibraryApplication.getAppDomainSettingBoolean("ShowEventEndTimes", false);
			
			// An event 86,340,000 ms or longer shows the all-day text. Otherwise, with
			// ShowEventEndTimes on, the result is "start - end", and with it off only the start
			// time.
			String timeString = row.getStartTimeString();
			
			// Show "All Day" or the Start/End time if event is not over a day long
			if (row.getEventLength() >= ALL_DAY_MIN_LENGTH_MILLIS)
				timeString = ctx.getString(R.string.all_day_text);
			else if (showEndTimes)
			{
				String end = row.getEndTimeString(); 
				timeString += " - " + end;
			}
			
			// If there is a third row of data, the date and time share the second line
			if (thirdRowText != null)
			{
				// With a location shown, line two is "short date - time" and the bottom line is
				// the location. Without one, line two is the full date and the bottom line is the
				// time.
				secondLineString = row.getShortStartDateString() + " - " + timeString;
				thirdLineString = thirdRowText;
			}
			else // Otherwise there is only two lines to fill up
			{
				secondLineString = row.getStartDateString();
				thirdLineString = timeString;
			}
		}
		
		// A null line is hidden rather than emptied, so it takes no space in the cell.
		if (secondLineString != null)
		{
			eventHolder.secondRow.setVisibility(View.VISIBLE);
			eventHolder.secondRow.setText(secondLineString);
		}
		else
		{
			eventHolder.secondRow.setVisibility(View.GONE);
		}
		
		if (thirdLineString != null)
		{
			eventHolder.bottomRow.setVisibility(View.VISIBLE);
			eventHolder.bottomRow.setText(thirdLineString);
		}
		else
		{
			eventHolder.bottomRow.setVisibility(View.GONE);
		}
		
	}
	
	// Returns the location name if locations are shown on events, otherwise null
	public String getThirdRowText(Event row)
	{
		// A null location yields null even when locations are enabled, which gives the two-line
		// layout.
		boolean showLocations = ctx.getResources().getBoolean(R.bool.show_locations_on_events);
		
		if (showLocations && row.getLocationName() != null)
			return row.getLocationName();
		
		return null;
	}
	
	private Event setEventExpired(Event row)
	{
		// The local wall-clock fields are placed into a GMT calendar. "Now" is therefore local
		// time read as GMT: at UTC+2 with a local clock of 14:00, the instant is 14:00 GMT.
		Calendar local = new GregorianCalendar();
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("gmt"));
		cal.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
		Date now = cal.getTime();
		// An event with no end date is never marked expired.
		if(row.getEndDate() != null)
		{
			if(row.getEndDate().before(now))
			{
				row.setExpired(true);
			}
			else
			{
				row.setExpired(false);
			}
		}
		else
		{
			row.setExpired(false);
		}
		
		return row;
	}
	
	/**
	 * Clears the icon, toggle images and text lines so a recycled event cell does not show a
	 * previous row's data.
	 */
	private void setupNonEvent(EventViewHolder eventHolder)
	{
		eventHolder.icon.setImageDrawable(null);
		eventHolder.nextarrow.setBackgroundDrawable(null);
		eventHolder.nextarrow.setButtonDrawable(null);
		eventHolder.secondRow.setText(null);
		eventHolder.bottomRow.setText(null);
		if (eventHolder.optionalThirdRow != null)
			eventHolder.optionalThirdRow.setText(null);
	}
	
	@Override
	protected View setBackground(Item row, View convertView)
	{
		// itembar comes only from the drawable init; with it unset, the inherited background logic
		// handles the row.
		if (itembar!=null)
			DrawableWrapper.setBackgroundDrawable(convertView, itembar);
		else
			convertView = super.setBackground(row, convertView);
		
		return convertView;
	}
	
	/**
	 * Defines how to populate a row in a schedule. Override to provide different functionality
	 */
	public void setupScheduleRow(int position, View convertView, final Event row, final EventViewHolder eventHolder)
	{
		setupRegularScheduleRow(row, position, convertView, eventHolder);
	}
	
	public void setupRegularScheduleRow(final Event row, final int position, View convertView, final EventViewHolder eventHolder)
	{
		Log.d(TAG, "setupRegularScheduleRow");
		// setup regular event icons
		eventHolder.nextarrow.setButtonDrawable(ctx.getResources().getDrawable(R.drawable.event_checkarrow));
		eventHolder.nextarrow.setBackgroundDrawable(null); 

		// The checked state mirrors the event's my-schedule flag.
		final boolean inMySchedule = row.getMySchedule();
		eventHolder.nextarrow.setVisibility(View.VISIBLE);
				
		// A grouped row not in the schedule keeps the checked state the recycled toggle already
		// had.
		if(inMySchedule)
		{
			eventHolder.nextarrow.setChecked(true);
		}
		// grouped rows keep their checked state
		else if(!row.isGrouped())
		{
			eventHolder.nextarrow.setChecked(false);
		}
		
		// A tap flips the toggle on screen first, then reports the row position to the delegate
		// with isInSchedule false.
		if(!row.isGrouped())
			eventHolder.nextarrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		
					Log.d(TAG, "toggle schedule:" + position);
					eventHolder.nextarrow.toggle();
					toggleDelegate.changeMyScheduleState(position, false);
				}
			});
		else
			eventHolder.nextarrow.setOnClickListener(null);

	}
	
	/**
	 * Puts the location name in the bottom line, replacing whatever handleDateTimeAndLocationText
	 * set there.
	 */
	public void setEventTimeText(EventViewHolder eventHolder, Event row) {
		eventHolder.bottomRow.setText(row.getLocationName());
	}
}
