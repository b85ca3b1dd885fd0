/*
 * Full-screen swipeable view of an item list, with a caption overlay that slides in and out.
 * onCreate loads the items for the Id extra, selects StartPosition, and wires the prev/next
 * buttons, the selection listener and four slide animations. The adapter builds a cell per
 * position with an image, a caption and a play button for audio or video. The captionHidden flag
 * is shared by taps, caption clicks and selection changes. showInfo and hideInfo flip it, and the
 * animation callbacks set the selected caption's visibility. Prev, next and swipes all move the
 * selection by calling the gallery's own onFling.
 */
package com.zenvevia.amp.lib.poi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.video.VideoViewActivity;

import java.util.List;

public class PoiGalleryActivity extends AMPActivity implements
		Animation.AnimationListener {

	/**
	 * Loaded once in onCreate; the adapter count, the counter text and the next-button bound all
	 * read it.
	 */
	private List<MediaItem> albumContents;
	Animation slideOnDown;
	Animation slideOffDown;
	Animation slideOnUp;
	Animation slideOffUp;

	/**
	 * True after hideInfo until showInfo or a new selection runs; it decides which way a tap or
	 * caption click toggles.
	 */
	private boolean captionHidden;
	private LinearLayout titleLayout;
	private int titleLayoutHeight;
	private int albumId;
	private Gallery gallery;
	private int startPosition;
	
	/**
	 * Swipe limits in pixels and pixels per second, checked in MyGestureDetector.onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.album_gallery);

		Intent i = getIntent();
		title = i.getStringExtra("Name");
		setTitle(title);
		Log.d("AMPActivity", "title is " + this.title);
		
		this.albumId = getIntent().getIntExtra("Id", 0);

		this.startPosition = getIntent().getIntExtra("StartPosition", 0);
		
		this.albumContents = MediaManager.getMediaItems(this,
				this.albumId);

		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setSelection(startPosition);
		captionHidden = false;
		// This local TextView shadows the title field inside onCreate, so title.setText in the
		// selection listener writes the counter. The adapter's play button still passes the String
		// field.
		final TextView title = (TextView) findViewById(R.id.title_text);

		titleLayout = (LinearLayout) findViewById(R.id.title_layout);
		
		titleLayoutHeight = titleLayout.getHeight();
		Log.d("AMPActivity", "title layoutHeight:" + titleLayoutHeight);
		Log.d("AMPActivity", "measured Height:" + titleLayout.getMeasuredHeight());
		
		slideOnDown = AnimationUtils.loadAnimation(this, R.anim.slide_on_down);
		slideOnUp = AnimationUtils.loadAnimation(this, R.anim.slide_on_up);

		slideOffUp = AnimationUtils.loadAnimation(this, R.anim.slide_off_up);
		slideOffDown = AnimationUtils
				.loadAnimation(this, R.anim.slide_off_down);

		// Every slide animation reports to this activity, but only the start of slideOnUp and the
		// end of slideOffDown change visibility.
		slideOnDown.setAnimationListener(this);
		slideOnUp.setAnimationListener(this);

		slideOffUp.setAnimationListener(this);
		slideOffDown.setAnimationListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev_image_button);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next_image_button);
		
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("AMPActivity", "clicked prev");
				handlePrevButton();
				
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("AMPActivity", "clicked next");
				handleNextButton();
				
			}
		});

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view,
					int position, long arg3) {
				Log.d("AMPActivity", "selected gallery item");
				// The counter is 1-based: position 2 in a list of 10 shows "3 of 10".
				String titleText = (position + 1) + " of "
						+ albumContents.size();
				Log.d("AMPActivity", "setting title text:" + titleText);
				title.setText(titleText);
				TextView caption = (TextView) view.findViewById(R.id.description);
				// Moving to another item brings a hidden caption back, animating the description
				// view of the newly selected cell.
				if (captionHidden) {
					titleLayout.startAnimation(slideOnDown);
					caption.startAnimation(slideOnUp);
					captionHidden = false;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
	}

	/**
	 * Slides the title bar down and the caption up into view; the caption is made visible in
	 * onAnimationStart.
	 */
	private void showInfo(View caller) {
		// The caption is looked up in the selected cell.
		TextView caption = (TextView) gallery.getSelectedView().findViewById(R.id.description);
		titleLayout.startAnimation(slideOnDown);
		caption.startAnimation(slideOnUp);
		captionHidden = false;

	}

	/**
	 * Slides both out; the caption is set GONE only once slideOffDown ends, so it stays on screen
	 * during the slide.
	 */
	private void hideInfo(View caller) {
		TextView caption = (TextView) gallery.getSelectedView().findViewById(R.id.description);
		titleLayout.startAnimation(slideOffUp);
		caption.startAnimation(slideOffDown);
		captionHidden = true;
	}

    private void handlePrevButton ( )
    {
        Log.d("AMPActivity", "clicked previous");
        // get current index
        int currSelected = gallery.getSelectedItemPosition ( );
        
        // Nothing happens on the first item. A positive horizontal velocity makes the Gallery
        // scroll back toward earlier positions.
        if (currSelected > 0) {
        	
        	gallery.onFling(null, null, 1150, 0);
        }
    }

    private void handleNextButton ( )
    {
        
        Log.d("AMPActivity", "clicked next");
        // get current index
        int currSelected = gallery.getSelectedItemPosition ( );
        
        // Nothing happens on the last item: with 5 items, position 4 fails 4 < 4. The negative
        // velocity scrolls forward with the same magnitude the prev button uses.
        if (currSelected < albumContents.size ( ) - 1)
        {        	
        	gallery.onFling(null, null, -1150, 0);  
        }
    }
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		int mGalleryItemBackground;

		private LayoutInflater mInflater;

		public ImageAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);

		}

		public int getCount() {
			return albumContents.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call instead of using convertView, so each cell's
			// listeners are bound to this position's item.
			MediaItem mediaItem = albumContents.get(position);

			View galleryCellView = mInflater.inflate(
					R.layout.cell_media_gallery, null);

			ImageView i = (ImageView) galleryCellView
					.findViewById(R.id.main_image);

			TextView text = (TextView) galleryCellView
					.findViewById(R.id.description);

			ImageButton playButton = (ImageButton) galleryCellView
					.findViewById(R.id.play_button);

			// The large image comes from the item's Content value, not from the thumbnail file
			// name and URL that the album grid uses.
			Drawable myDrawable = ImageFinder.getDrawable(mediaItem.getContent());
			i.setImageDrawable(myDrawable);
			i.setContentDescription(mediaItem.getAccessCaption());

			text.setText(mediaItem.getCaption());
			text.setClickable(true);
			text.setContentDescription(mediaItem.getCaption());
			// Tapping the caption toggles the overlay the same way a single tap on the image does.
			text.setOnClickListener(new View.OnClickListener() {				
				   public void onClick(View v) {
				   if (captionHidden)
						showInfo(gallery);
					else
						hideInfo(gallery);
				   }
			});

			// getMediaType may be null when an item has no MediaType property, because the extras
			// loader only sets it when present.
			if ("Audio".equalsIgnoreCase(mediaItem.getMediaType())
					|| "Video".equalsIgnoreCase(mediaItem.getMediaType())) {
				// show the media controls
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
			 // Gesture detection
	        final GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
	                
	        // Set View with gesture detector and touch listener
	        i.setOnTouchListener(new View.OnTouchListener() {
	                public boolean onTouch(View v, MotionEvent event) {
	                        return gestureDetector.onTouchEvent(event);
	                }
	        });

			
			playButton.setOnClickListener (new View.OnClickListener () {

				public void onClick(View v) {
					String url = mediaItem.getMediaUrl();
					// A null or blank MediaUrl leaves the button without effect. Otherwise the
					// URL, the media type and the album's Name string go to VideoViewActivity.
					if ((url != null) && (url.trim().length() != 0)) {

						// go to video image activity
						Intent i = new Intent(PoiGalleryActivity.this,
								VideoViewActivity.class);
						i.putExtra("VideoUrl", url);
						i.putExtra("MediaType", mediaItem.getMediaType());
						i.putExtra("Name", title);
						startActivity(i);
					}
				}
			});
			return galleryCellView;


		}

	}
	
    /**
     * Turns swipes on a cell's image into gallery moves and taps into caption toggles.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                        // Rejects mostly vertical drags whose vertical travel exceeds 250 pixels.
                        // If e1 is null, the exception is caught and the fling is ignored.
                        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                                return false;
                        // right to left swipe
                        if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        	gallery.onFling(null, null, velocityX, 0);
                        }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        	gallery.onFling(null, null, velocityX, 0);
                        }
                } catch (Exception e) {
                        // nothing
                }
                // Always returns false, so the touch listener reports the fling as not consumed.
                return false;
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	Log.d("AMPActivity", "single tap up");
        	if (captionHidden)
				showInfo(gallery);
			else
				hideInfo(gallery);
        	// The superclass returns false, so the tap is also reported as not consumed.
        	return super.onSingleTapUp(e);
        }
        
    }


	@Override
	public void onAnimationEnd(Animation anim) {
		// Hides the caption of whichever cell is selected when the slide-out ends, after it has
		// been shown sliding away.
		if (anim.equals(slideOffDown)) {
			Log.d("AMPActivity", "hide text view");
			TextView caption = (TextView) gallery.getSelectedView().findViewById(R.id.description);
			caption.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation anim) {

	}

	@Override
	public void onAnimationStart(Animation anim) {
		// The caption is made visible as slideOnUp starts, so a caption left GONE can be seen
		// while it slides in.
		if (anim.equals(slideOnUp)) {
			Log.d("AMPActivity", "show text view");
			TextView caption = (TextView) gallery.getSelectedView().findViewById(R.id.description);
			caption.setVisibility(View.VISIBLE);
		}
	}

}
