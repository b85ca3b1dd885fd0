/*
 * Builds a menu screen from fragment arguments: an auto-advancing image pager, an optional square
 * header image, and up to twelve image buttons bound to menu items. onCreateView wires up the
 * pager and the header. The buttons are filled in on each resume and after item download, but only
 * once the inherited menuItems list is non-null. A Handler reposts one Runnable every interval to
 * move the pager to the next page, wrapping around. onResume starts that chain, onPause removes
 * it, and any page scroll restarts the countdown. Clicking a button passes the Item stored in its
 * tag to the navigation manager.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.List;

/**
 * Basic Menu with Rotating Image
 * Uses the Circle Page Indicator from Viewpager Indicator
 */
public class RotatingImageMenuFragment extends AbstractMenuFragment
{
   private static final String TAG = "RotatingImageMenuFragment";
   /**
    * Argument key for a comma-separated list of image paths, and each piece becomes one pager
    * page. The split does no trimming, so "a.png, b.png" gives two paths, the second starting with
    * a space.
    */
   public static final String ROTATING_IMAGE_PATHS_IEP = "rotatingimagepaths";
   /**
    * Argument key for the rotation interval in seconds. It is parsed with Math.abs, so "-5"
    * becomes 5.
    */
   public static final String IMAGE_ROTATION_SECONDS_IEP = "imagerotationseconds";
   public static final String HEADER_IMAGE_PATH_IEP = "headerimagepath";
   /**
    * Argument key for the header size in dp, which is applied to both the width and the height.
    */
   public static final String HEADER_IMAGE_WIDTH_IEP = "headerimagewidth";

   // when set to ICON_DISPLAY_TYPE_ICON_TEXT, the item name is shown as a label for each image button
   public static final String ICON_DISPLAY_TYPE_IEP = "icondisplaytype";
   /**
    * Only this exact value turns labels on; "icon", any other value, or no value leaves them off.
    */
   public static final String ICON_DISPLAY_TYPE_ICON_TEXT = "icontext";
   public static final String ICON_DISPLAY_TYPE_ICON_ONLY = "icon";

   /**
    * Looked up in the fragment arguments first, then as an app domain setting under the same key.
    */
   public static final String MENU_ICON_WIDTH_IEP = "menuiconwidth";

   /**
    * Buttons are found by the ids button0 through button11, so layout buttons beyond that range
    * are never set up.
    */
   public static final int MAX_MENU_ITEM_COUNT = 12;
   public static final int IMAGE_ROTATION_SECONDS_DEFAULT = 10;
   public static final int MENU_ICON_WIDTH_DEFAULT = 100;
   public static final int HEADER_IMAGE_WIDTH_DEFAULT = 200;

   /**
    * The provider is asked for a loader each time one is needed, in setupHeader and again in
    * setupMenuButtons.
    */
   @Inject private Provider<ImageLoader> providerForImageLoader;

   private ViewPager mImagePager;
   private List<String> mRotatingImagePaths;
   /**
    * Held in seconds and multiplied by 1000 at every postDelayed call.
    */
   private int mImageRotationSeconds;
   /**
    * Created in setupImagePager, so it posts to the thread that built the view.
    */
   private Handler timerHandler;
   private Runnable timerRunnable;

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Subclasses can call the four-argument version with another layout, as long as it has the
      // same view ids.
      return onCreateView(inflater, container, savedInstanceState, R.layout.rotating_image_menu);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId)
   {
      View view = super.onCreateView(inflater, container, savedInstanceState, layoutId);
      // Must run before onResume, since it creates the timer Handler and Runnable that onResume
      // and onPause use.
      setupImagePager(view);
      setupHeader(view);

      return view;
   }

   @Override
   public void onResume()
   {
      super.onResume();

      if (menuItems != null)
      {
         // Rebinds the buttons on every resume when items are already loaded; otherwise
         // executePostItemDownloadTasks does it once the download finishes.
         setupMenuButtons(getView());
      }

      if (timerHandler != null)
      {
         // The first automatic advance comes one full interval after resume, which is 10 s with
         // the default.
         timerHandler.postDelayed(timerRunnable, mImageRotationSeconds * 1000);
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Stops the repost chain so pages don't change while paused; onResume starts it again.
      timerHandler.removeCallbacks(timerRunnable);
   }

   public ViewPager getImagePager()
   {
      return mImagePager;
   }

   public void setImagePager(ViewPager mImagePager)
   {
      this.mImagePager = mImagePager;
   }

   public List<String> getRotatingImagePaths()
   {
      return mRotatingImagePaths;
   }

   public void setRotatingImagePaths(List<String> mRotatingImagePaths)
   {
      this.mRotatingImagePaths = mRotatingImagePaths;
   }

   public int getImageRotationSeconds()
   {
      return mImageRotationSeconds;
   }

   public void setImageRotationSeconds(int mImageRotationSeconds)
   {
      this.mImageRotationSeconds = mImageRotationSeconds;
   }

   public Handler getTimerHandler()
   {
      return timerHandler;
   }

   public void setTimerHandler(Handler timerHandler)
   {
      this.timerHandler = timerHandler;
   }

   public Runnable getTimerRunnable()
   {
      return timerRunnable;
   }

   public void setTimerRunnable(Runnable timerRunnable)
   {
      this.timerRunnable = timerRunnable;
   }

   public Provider<ImageLoader> getProviderForImageLoader()
   {
      return providerForImageLoader;
   }

   /**
    * The setup code calls these getters rather than the constants, so a subclass can override the
    * limits and defaults.
    */
   public int getMaxMenuItemCount()
   {
      return MAX_MENU_ITEM_COUNT;
   }

   public int getMenuIconWidthDefault()
   {
      return MENU_ICON_WIDTH_DEFAULT;
   }

   public int getImageRotationSecondsDefault()
   {
      return IMAGE_ROTATION_SECONDS_DEFAULT;
   }

   public int getHeaderImageWidthDefault()
   {
      return HEADER_IMAGE_WIDTH_DEFAULT;
   }

   @Override
   public List<Item> populateMenuItems(int itemId)
   {
      Log.d(TAG, "populate menu items with id " + itemId);
      return ItemManager.getMenuItemsNoHeaders(itemId);
   }

   @Override
   public void executePostItemDownloadTasks()
   {
      // Runs after items are downloaded and binds the buttons against the current view.
      if (menuItems != null)
      {
         View view = getView();
         setupMenuButtons(view);
      }
   }

   @Override
   public void handleItemClick(long id, int position)
   {
      // no functionality required
   }

   protected void setupRotatingImages()
   {
      // If the argument is missing or empty, the list stays unset, the adapter reports 0 pages and
      // rotateImage does nothing.
      String imagePathsStr = getArguments().getString(ROTATING_IMAGE_PATHS_IEP);
      if (imagePathsStr != null && !imagePathsStr.equals(""))
      {
         String[] imagePathsArray = imagePathsStr.split(",");
         // Arrays.asList gives a fixed-size list backed by the split array.
         mRotatingImagePaths = Arrays.asList(imagePathsArray);
      }
   }

   protected void setupImagePager(View view)
   {
      // Must come before the adapter is attached, because the adapter reads the paths through
      // getRotatingImagePaths.
      setupRotatingImages();

      mImagePager = (ViewPager) view.findViewById(R.id.view_pager);
      mImagePager.setAdapter(new RotatingImageAdapter(getChildFragmentManager()));

      CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.view_pager_indicator);
      indicator.setViewPager(mImagePager);

      // The default is set before parsing, so a missing or non-numeric value leaves 10 seconds.
      mImageRotationSeconds = getImageRotationSecondsDefault();

      String secondsStr = getArguments().getString(IMAGE_ROTATION_SECONDS_IEP);
      if (secondsStr != null)
      {
         try
         {
            mImageRotationSeconds = Math.abs(Integer.valueOf(secondsStr));
         }
         catch (NumberFormatException nfe)
         {
            nfe.printStackTrace();
         }
      }

      timerHandler = new Handler();
      timerRunnable = new Runnable()
      {
         @Override
         public void run()
         {
            rotateImage();
            // Reposting itself makes a repeating chain that runs until removeCallbacks is called.
            timerHandler.postDelayed(this, mImageRotationSeconds * 1000);
         }
      };

      indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
      {
         @Override
         public void onPageSelected(int position)
         {

         }

         @Override
         public void onPageScrolled(int position, float arg1, int arg2)
         {
            // Any scroll, whether a user swipe or the animated move from rotateImage, removes
            // every pending tick and posts one fresh tick. This leaves exactly one pending tick
            // and pushes the next advance a full interval away.
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, mImageRotationSeconds * 1000);
         }

         @Override
         public void onPageScrollStateChanged(int arg0)
         {
         }
      });

      // keep parent views from intercepting the pager's touch events
      mImagePager.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            // On touch-down the pager asks its parents not to take the gesture. Returning false
            // still lets the pager handle the event itself.
            if (event.getAction() == MotionEvent.ACTION_DOWN && v instanceof ViewGroup)
            {
               ((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
            }
            return false;
         }
      });
   }

   protected void setupHeader(View view)
   {
      String headerImagePath = getArguments().getString(HEADER_IMAGE_PATH_IEP);
      String headerWidthStr = getArguments().getString(HEADER_IMAGE_WIDTH_IEP);
      // Used when the width argument is missing, empty or not a number.
      int headerWidth = getHeaderImageWidthDefault();

      // a header image is only shown when a non-empty path is given
      if (headerImagePath == null || headerImagePath.equals(""))
      {
         return;
      }

      if (headerWidthStr != null && !headerWidthStr.equals(""))
      {
         try
         {
            headerWidth = Integer.valueOf(headerWidthStr);
         }
         catch (NumberFormatException nfe)
         {
            nfe.printStackTrace();
         }
      }

      // the configured width is treated as dp and converted to pixels
      headerWidth = getDpFromPixelValue(headerWidth);

      ImageView headerImage = (ImageView) view.findViewById(R.id.header_image);
      ViewGroup.LayoutParams lp = headerImage.getLayoutParams();
      // The header is kept square, e.g. 200 dp on a display with density 2 gives 400 px for both
      // sides.
      lp.width = headerWidth;
      lp.height = headerWidth;

      ImageLoader loader = providerForImageLoader.get();
      // getOptions receives the width after conversion to pixels.
      loader.displayImage(headerImagePath, headerImage, getOptions(headerWidth));
   }

   /**
    * Only the width varies between calls. setupMenuButtons builds one options object and reuses it
    * for every button.
    */
   protected DisplayImageOptions getOptions(int width)
   {
      int height = -1;
      boolean maxDeviceWidth = false;
      ImageParams customParams = new ImageParams(width, height, maxDeviceWidth);

      DisplayImageOptions customOptions = customParams.createNewOptions();
      return customOptions;
   }

   protected void setupMenuButtons(View view)
   {
      if (menuItems != null)
      {
         boolean displayLabel = false;
         String iconDisplayType = getArguments().getString(ICON_DISPLAY_TYPE_IEP);
         if (iconDisplayType != null)
         {
            // Compares against the icon-text value only.
            displayLabel = iconDisplayType.equals(ICON_DISPLAY_TYPE_ICON_TEXT) ? true : false;
         }

         int width = getMenuIconWidthDefault();
         String widthStr = getArguments().getString(MENU_ICON_WIDTH_IEP);
         if (widthStr == null)
         {
            // The fallback applies only when the argument is absent. An empty argument skips the
            // fallback and then fails the next check, so the default of 100 is kept.
            widthStr = LibraryApplication.getAppDomainSetting(MENU_ICON_WIDTH_IEP);
         }
         if (widthStr != null && !widthStr.equals(""))
         {
            try
            {
               width = Integer.valueOf(widthStr);
            }
            catch (NumberFormatException nfe)
            {
               nfe.printStackTrace();
            }
         }

         // the configured width is treated as dp and converted to pixels
         width = getDpFromPixelValue(width);

         DisplayImageOptions options = getOptions(width);
         ImageLoader loader = providerForImageLoader.get();

         int maxMenuItemCount = getMaxMenuItemCount();
         // All twelve ids are visited even with fewer items. Buttons past menuItems.size() are
         // still resized but get no image, label, tag or listener.
         for (int i = 0; i < maxMenuItemCount; i++)
         {
            // References the button ids listed in the xml layout
            int id = getResources().getIdentifier("button" + i, "id", LibraryApplication.context.getPackageName());
            ImageButton btn = (ImageButton) view.findViewById(id);
            
            // Layouts may define fewer than twelve buttons, and any that are missing are skipped.
            if(btn == null)
            {
               continue;
            }

            ViewGroup.LayoutParams lp = btn.getLayoutParams();
            lp.width = width;
            lp.height = width;

            if (i < menuItems.size())
            {
               Item menuItem = menuItems.get(i);

               // we skip setup of any buttons with empty image urls
               String imageUrl = menuItem.getImageUrl();
               if (imageUrl.equals(""))
               {
                  // A skipped button keeps its new size but gets no image, label or click
                  // listener.
                  continue;
               }
               loader.displayImage(imageUrl, btn, options);

               if (displayLabel)
               {
                  id = getResources().getIdentifier("btn_label" + i, "id", LibraryApplication.context.getPackageName());
                  TextView label = (TextView) view.findViewById(id);
                  label.setText(menuItem.getName());
               }

               // Storing the item in the tag lets the shared listener code read the clicked item
               // from the view instead of the loop variable.
               btn.setTag(menuItem);
               btn.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(View v)
                  {
                     // menuitem is the item that was clicked
                     Item menuItem = (Item) v.getTag();
                     Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, menuItem);
                  }
               });
            }
         }
      }
   }

   protected void rotateImage()
   {
      // advance to the next page, wrapping around to the first one
      if (mRotatingImagePaths == null || mRotatingImagePaths.isEmpty())
      {
         return;
      }
      // Example with 3 pages and current page 2: (2 + 1) % 3 = 0, so the pager scrolls smoothly
      // back to the first page.
      int pagerIndex = mImagePager.getCurrentItem();
      pagerIndex = (pagerIndex + 1) % mRotatingImagePaths.size();
      mImagePager.setCurrentItem(pagerIndex, true);
   }

   /**
    * Converts a value given in dp to pixels, using the display metrics of the resources
    * 
    * @param pixelValue
    *           the dp value to convert
    * @return the pixel value
    */
   private int getDpFromPixelValue(int pixelValue)
   {
      // applyDimension multiplies by the display density, and the cast truncates, e.g. 100 dp at
      // density 1.5 gives 150 px.
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelValue, getResources().getDisplayMetrics());
   }
   
   /**
    * Pages are built per position from the current path list, using the child fragment manager
    * passed to the constructor.
    */
   protected class RotatingImageAdapter extends FragmentPagerAdapter
   {
      public RotatingImageAdapter(FragmentManager fm)
      {
         super(fm);
      }

      @Override
      public int getCount()
      {
         List<String> paths = getRotatingImagePaths();
         // A null list gives 0 pages, so getItem is never reached with no paths.
         return paths == null ? 0 : paths.size();
      }

      @Override
      public Fragment getItem(int position)
      {
         String imagePath = getRotatingImagePaths().get(position);
         return RotatingImageFragment.newInstance(imagePath);
      }
   }
}
