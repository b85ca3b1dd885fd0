/*
 * Drives in-app sponsorship: a rotating banner on a caller-supplied button, static banner and
 * full-screen ads tied to an item, and per-ad view and click counters kept in SharedPreferences
 * and uploaded to a submit endpoint. checkSponsorBarAndShow is the entry point; on first use it
 * runs init in a background task, which loads banner rows from the database and then calls back
 * into checkSponsorBarAndShow. UpdateSponsorImageTask then shows a static banner for the item or
 * resumes rotation through mHandler and mUpdateSponsorTask, and may launch a full-screen ad. The
 * banner list, index, current button and activity, and cached full-screen ads are shared by these
 * tasks and the handler.
 */
package com.zenvevia.amp.lib.sponsor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.AdItem.AdType;
import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SponsorService {

    private static final String PREFS_NAME = "AMP_Prefz";
    private static final String TAG = "SponsorService";
    private static final String CLICK_ACTION = "Clicked";
    private static final String VIEW_ACTION = "Viewed";
    private static final String SPONSOR_PLATFORM = "AndroidDevice";
    private static final String SUBMIT_URL = "SponsorService.svc/submit";

    private static final int MAX_POST_ATTEMPTS = 3; // # of times to retry a post to the server until a failure is registered
    /**
     * A cached full-screen ad is returned on every ninth getNextAd call for that item.
     */
    private static final int INTERVAL_BETWEEN_FULL_ADS = 9;

    /**
     * Full-screen ads per item id, filled lazily by getStaticAd; null until the first full-screen
     * lookup and reset to null by init.
     */
    private Map<Integer, FullScreenAdInfo> fullScreenAds;

    private boolean showSponsorBar;
    private boolean adsSupported = false;
    /**
     * Cleared by setReinitialize; while false, checkSponsorBarAndShow reruns init before showing
     * anything.
     */
    private boolean initialized = false;
    /**
     * Set from the latest UpdateSponsorImageTask; setupCurrentSponsor and showFullScreenAd act on
     * these shared values, not on a task's own copies.
     */
    private Button currSponsorButton;
    private Activity currSponsorActivity;
    /**
     * Rotating banners in database order; imageIndex is persisted under the key imageIndex so
     * rotation resumes across restarts.
     */
    private ArrayList<AdItem> bannerList;
    private int imageIndex;
    int currentDuration;
    /**
     * Created in SponsorInitializeTask.onPreExecute and used to run mUpdateSponsorTask; null until
     * then, so pause and resume do nothing before the first init.
     */
    private Handler mHandler;
    /**
     * Timezone offset text appended to upload timestamps, set in init.
     */
    private String gmtOffset;

    private SharedPreferences settings;

    @Inject 
    private HostProvider hostProvider;

    /**
     * Ads for one item with a cursor and a view counter. currentPosition always points at the ad
     * most recently added or returned, so getCurrentDrawable and logClick act on that ad.
     */
    private class FullScreenAdInfo {
        private List<AdItem> ads;
        private int currentPosition = 0;
        /**
         * Starts at 1 so that cached lookups return an ad only when the counter reaches a multiple
         * of INTERVAL_BETWEEN_FULL_ADS.
         */
        private int viewCount = 1;
        
        public FullScreenAdInfo() {
            ads = new ArrayList<AdItem>();
        }
        
        public void addAd(AdItem item) {
            ads.add(item);
            // Moves the cursor to the new ad, matching getStaticAd, which returns the last row it
            // adds.
            currentPosition = ads.size() - 1;
        }
        
        /**
         * Returns the next ad item to be shown.  Returns null if the number of views have
         * not exceeded minimum configured.
         * @return
         */
        public AdItem getNextAd() {
            AdItem item = null;
            
            if (ads.size() > 0) {
                // Trace: viewCount starts at 1, so calls 1 to 8 only raise it to 9 and return
                // null; call 9 sees 9 % 9 == 0, advances the cursor (wrapping, e.g. from index 2
                // of 3 ads back to 0) and returns that ad; the next one comes at 18. An empty list
                // never returns an ad and never counts.
                if ((viewCount % INTERVAL_BETWEEN_FULL_ADS) == 0) {
                    // Increment position
                    currentPosition = (currentPosition+1)%ads.size();
                   
                    viewCount++;
                    item = ads.get(currentPosition);
                }
                else {
                    viewCount++;
                }
            }
            
            return item;
        }
        
        public Drawable getCurrentDrawable() {
            return (ads.size() == 0) ? null : ads.get(currentPosition).getBannerImage();
        }
        
        /**
         * Requires at least one ad; the click is counted on the ad at the cursor and uploaded at
         * once.
         */
        public void logClick() {
            AdItem item = ads.get(currentPosition);
            
            item.incrementClickCount();
            
            // Post to the server
            postAnalytic(item);
        }
    }

    /**
     * Runs on SponsorInitializeTask's worker thread. When sponsorshipEnabled is false,
     * adsSupported stays false. Either way initialized ends true, so the outcome is kept until
     * setReinitialize.
     */
    private void init() {

        this.showSponsorBar = LibraryApplication.getAppDomainSettingBoolean("sponsorshipEnabled", false);
 
        if (showSponsorBar) {
            
            if (showSponsorBar) {
                this.adsSupported = true;
                
                // Settings must exist before getBannerAds, which reads and writes the per-ad
                // counters through it.
                this.settings = LibraryApplication.context.getSharedPreferences(PREFS_NAME, 0);
                this.bannerList = new ArrayList<AdItem>();
                // Dropping cached full-screen ads makes getStaticAd query the refreshed tables
                // again.
                this.fullScreenAds = null;
                
                getBannerAds();

                // Restores the rotation position; a stored index past the end of a shorter list
                // restarts at 0, e.g. 5 stored with 3 banners becomes 0.
                this.imageIndex = this.settings.getInt("imageIndex", 0);

                if (this.bannerList.size() != 0) {
                    if (this.imageIndex >= this.bannerList.size()) {
                        this.imageIndex = 0;
                    }
                    saveToSharedPreferences("imageIndex", imageIndex);
                }

                String timezone = Time.getCurrentTimezone();
                int mills = TimeZone.getTimeZone(timezone).getRawOffset();
                // Dividing by 36000 gives hours times 100: a -5 hour offset, -18000000 ms, gives
                // -500 and then "-0500", and +1 hour gives 100 and "+0100". DecimalFormat supplies
                // the minus sign, so only non-negative values get an explicit plus.
                int hrs = mills / 10 / 60 / 60;

                DecimalFormat nf = new DecimalFormat("0000");
                this.gmtOffset = (hrs >= 0 ? "+" : "") + nf.format(hrs);
            } 
            else {
                this.adsSupported = false;
            }
        } 
        else {
            this.adsSupported = false;
        }

        this.initialized = true;
         
    }

    /**
     * Lets SponsorLoadingService force a reload after new rows arrive; the next
     * checkSponsorBarAndShow reruns init.
     */
    public void setReinitialize() { this.initialized = false; }
        
    /**
     * Must be called on a thread with a Looper, because the task creates a Handler in
     * onPreExecute.
     */
    public void handleSponsorBar(Button currSponsorButton, Activity currSponsorActivity, int itemId) {
        UpdateSponsorImageTask task = new UpdateSponsorImageTask(currSponsorButton, currSponsorActivity, itemId);
        task.execute();
    }
    
    /**
     * Checks to determine if we need to load ad metadata from the DB
     * 
     * @param currSponsorButton
     * @param currSponsorActivity
     */
    public void checkSponsorBarAndShow(Button currSponsorButton, Activity currSponsorActivity, int itemId) {
        // The init task calls back into this method from onPostExecute, so the item's ads are
        // shown once loading ends. When initialized but ads are unsupported, nothing happens and
        // the button is left as it is.
        if (!this.initialized) {
            SponsorInitializeTask task = new SponsorInitializeTask(currSponsorButton, currSponsorActivity, itemId);
            task.execute();
        } 
        else if (adsSupported) {
            handleSponsorBar(currSponsorButton, currSponsorActivity, itemId);
        }
    }

    /**
     * Stops banner rotation by clearing every pending message and callback on mHandler;
     * resumeSponsorBar restarts it.
     */
    public void pauseSponsorBar(){
        if (this.mHandler != null && this.mUpdateSponsorTask != null) {
            this.mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Loads banner rows joined with their sponsor records, sorted by Order, into bannerList.
     * Images are fetched, scaled to the screen width, while the database lock is held; finally
     * releases it.
     */
    private void getBannerAds() {

        String query = "SELECT * FROM SponsorOrder INNER JOIN Sponsor ON SponsorOrder.BannerId = Sponsor._id " 
            + "WHERE AdType='banner' ORDER BY [Order]";

        DatabaseService database = Factory.getMainDatabase();

        try {
            database.lock();

            Cursor cursor = database.rawQuery(query);
            int width = LibraryApplication.getScreenWidth();

            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
                String navigateUrl = cursor.getString(cursor.getColumnIndex("NavigateUrl"));
                int order = cursor.getInt(cursor.getColumnIndex("Order"));
                int time = cursor.getInt(cursor.getColumnIndex("DisplayTime"));

                // The image name is the text after the last '/' of the raw URL; backslashes become
                // '/' only afterwards, so the fetch URL and the preference keys use the converted
                // form.
                String[] pathList = imageUrl.split("/");
                String imageName = pathList[pathList.length - 1];
                imageUrl = imageUrl.replace("\\", "/");

                Drawable image = ImageFinder.getDrawable(imageName, imageUrl, width);

                AdItem ad = new AdItem(id, 0, image, imageUrl, imageName, navigateUrl);
                ad.setDisplayOrder(order);
                ad.setDisplayTime(time);

                // Get stats
                int views = settings.getInt(imageUrl + "_views", 0);
                int clicks = this.settings.getInt(imageUrl + "_clicks", 0);

                ad.setViewCount(views);
                ad.setClickCount(clicks);

                bannerList.add(ad);
                // Counters live under "<url>_views" and "<url>_clicks" and are written back at
                // once, so both keys exist for every loaded banner.
                saveToSharedPreferences(imageUrl + "_views", views);
                saveToSharedPreferences(imageUrl + "_clicks", clicks);
            }

            cursor.close();

        } 
        finally {
            database.unlock();
        }
    }

    /**
     * commit writes synchronously; this helper is called both from UI callbacks and from
     * background tasks.
     */
    private void saveToSharedPreferences(String key, int val) {        
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    /**
     * Asks the database for sponsor information based on the current item id
     */
    private AdItem checkStaticFullScreenAd(int itemId) {
        // A cached entry answers without touching the database, even when it holds no ads. The
        // first lookup for an item that has sub-item ids caches an entry and returns its last row
        // directly, so the first visit shows an ad at once if any rows exist.
        if (this.fullScreenAds != null) {
            FullScreenAdInfo adInfo = this.fullScreenAds.get(itemId);
            if (adInfo != null)
                return adInfo.getNextAd();
        }
        
        return getStaticAd(itemId, AdType.FULL_SCREEN);
    }
    
    /**
     * Asks the database for sponsor information based on the current item id
     * @param itemId
     * @return
     */
    private AdItem checkStaticBannerAd(int itemId) {
        return getStaticAd(itemId, AdType.BANNER);
    }
    
    /**
     * Returns the last matching row as the ad, or null when the item has no sub-items or no rows.
     * A full-screen lookup also replaces the item's cached FullScreenAdInfo with one holding every
     * row, even if it ends up empty.
     */
    private AdItem getStaticAd(int itemId, AdType adType) {
        AdItem ad = null;
        String type = adType == AdType.FULL_SCREEN ? "fullscreen" : "banner";
        
        // get all the itemSubItemIds that belong to the itemId
        List<Integer> ids = ItemManager.getItemSubItemIdsForItem(itemId);
        
        if(ids.size()>0)
        {
            // build the string for the where clause
            String idStr = "(";
            // Builds the IN list from the integer ids: [3, 7] gives "(3,7," and then "(3,7)" once
            // the trailing comma is cut. The size check above keeps the list from being empty.
            for (int id : ids) {
                idStr += id + ",";
            }
            // don't forget to strip trailing comma
            idStr = idStr.substring(0, idStr.length() - 1);
            idStr += ")";

            String query = "SELECT Sponsor._id, Sponsor.ImageUrl, Sponsor.NavigateUrl, Sponsor.AdType, " +
                    "Sponsor.ImageSizingMode, Sponsor.Timer " +
                    "FROM StaticSponsor JOIN Sponsor ON StaticSponsor.AdId = Sponsor._id " 
                    + "WHERE AdType = '" + type + "'"
                    + " AND ItemSubItemId IN " + idStr + " AND Deleted = '0'";

            DatabaseService database = Factory.getMainDatabase();

            try {
                database.lock();

                Cursor cursor = database.rawQuery(query);

                FullScreenAdInfo adInfo = null;
                
                if (adType.equals(AdType.FULL_SCREEN)) {
                    adInfo = new FullScreenAdInfo();
                    
                    if (this.fullScreenAds == null)
                        this.fullScreenAds = new HashMap<Integer, FullScreenAdInfo>();
                        
                    this.fullScreenAds.put(itemId, adInfo);
                }
                
                while (cursor.moveToNext()) 
                {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
                    String navigateUrl = cursor.getString(cursor.getColumnIndex("NavigateUrl"));
                   
                    String[] pathList = imageUrl.split("/");
                    String imageName = pathList[pathList.length - 1];
                    imageUrl = imageUrl.replace("\\","/");

                    String imageSizingMode = cursor.getString(cursor.getColumnIndex("ImageSizingMode"));
                    
                    Drawable image = null;
                    
                    if (adType == AdType.FULL_SCREEN)
                        image = getFullScreenDrawable(imageName, imageUrl, imageSizingMode);
                    else
                        image = ImageFinder.getDrawable(imageName, imageUrl);

                    ad = new AdItem(id, itemId, image, imageUrl, imageName, navigateUrl);
                    ad.setAdType(cursor.getString(cursor.getColumnIndex("AdType")));
                    ad.setSizingMode(imageSizingMode);
                    ad.setDisplayTime(cursor.getInt(cursor.getColumnIndex("Timer")));
                    // Only banner ads take the stored counters; full-screen ads skip them.
                    if (adType == AdType.BANNER) {
                        ad.setClickCount(this.settings.getInt(imageUrl + "_clicks", 0));
                        ad.setViewCount(this.settings.getInt(imageUrl + "_views", 0));
                    }
                    
                    if (adType.equals(AdType.FULL_SCREEN)) {
                        Log.d(TAG,"adding item for full screen ad");
                        
                        adInfo.addAd(ad);
                    }
                }
                cursor.close();

            } 
            finally { database.unlock(); }
        }
        
        return ad;
    }

    /**
     * Gets the drawable for the given full screen ad
     * @param imageName
     * @param imageUrl
     * @param imageSizingMode
     * @return
     */
    private Drawable getFullScreenDrawable(String imageName, String imageUrl,
            String imageSizingMode) {
        
        int maxWidth = LibraryApplication.getScreenWidth();
        int maxHeight = LibraryApplication.getScreenHeight();
        
        // Any mode other than scaleandcrop passes crop as false; the image is bounded by the
        // screen width and height.
        boolean crop = imageSizingMode.equals("scaleandcrop");
        
        Drawable image = ImageFinder.getDrawable(imageName, imageUrl, maxWidth, maxHeight, crop);
        
        return image;
    }
    
    /**
     * A runnable to handle showing and updating the ad banner
     */
    private Runnable mUpdateSponsorTask = new Runnable() {
        // One rotation step: clears pending posts so only one chain runs, advances to the next
        // banner, shows it, and reschedules itself after its DisplayTime in seconds, e.g. 5 gives
        // 5000 ms. With no banner the chain stops until resumeSponsorBar.
        public void run() {
            // Make sure to remove any pending callbacks since this will call one again with the latest time
            mHandler.removeCallbacksAndMessages(null);
                        
            AdItem ad = getCurBanner();
            setupCurrentSponsor(ad);
            
            if(ad != null && mHandler != null)
            {
                mHandler.postDelayed(this, ad.getDisplayTime()*1000);
            }
        }; 
    };

    /**
     * Restarts rotation at once, dropping any pending step first.
     */
    public void resumeSponsorBar() {
        if(this.mHandler != null)
        {
            this.mHandler.removeCallbacksAndMessages(null);
            this.mHandler.postDelayed(mUpdateSponsorTask, 0);
        }
    }

    /**
     * Advances first, so the returned banner is the one after the current index: with 3 banners
     * and index 2, banner 2 gets a view and banner 0 is returned.
     */
    private AdItem getCurBanner() {
        AdItem ad = null;

        if (bannerList != null && bannerList.size() != 0) {
            cycleImage();            
            if (imageIndex < bannerList.size())
                ad = bannerList.get(imageIndex);           
        }

        return ad;
    }

    /**
     * Counts a view for the banner being replaced, then advances and persists the index.
     */
    private void cycleImage() {
        if (bannerList.size() != 0) {
            incrementViewCount();
            try {
                imageIndex = (imageIndex + 1) % bannerList.size();
                saveToSharedPreferences("imageIndex", imageIndex);
            } 
            catch (ArithmeticException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void incrementViewCount() {
        if (imageIndex < bannerList.size()) {
            AdItem ad = bannerList.get(imageIndex);

            String url = ad.getImageUrl();

            ad.incrementViewCount();
            saveToSharedPreferences(url + "_views", ad.getViewCount());
        }
    }

    /**
     * Updates both the in-memory count and the stored "<url>_clicks" value.
     */
    private void incrementClickCount(AdItem ad) {
        String url = ad.getImageUrl();

        ad.incrementClickCount();
        saveToSharedPreferences(url + "_clicks", ad.getClickCount());
    }
    
    /**
     * Uses the activity stored by the latest UpdateSponsorImageTask; the extras carry the ad's
     * item id, navigate URL and display time for FullScreenSponsorActivity, and the start uses a
     * fade transition.
     */
    private void showFullScreenAd(AdItem ad) {
        if (this.currSponsorActivity != null) {
            Log.d(TAG, "show sponsor!!!");
            Intent i = new Intent(this.currSponsorActivity, FullScreenSponsorActivity.class);
            i.putExtra("AdItemId", ad.getItemId());
            i.putExtra("AdNavUrl", ad.getNavigateUrl());
            i.putExtra("AdTimeout", ad.getDisplayTime());
            currSponsorActivity.startActivity(i);
            currSponsorActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Returns the image at the item's full-screen cursor, or null when nothing is cached for the
     * item.
     */
    public Drawable getFullScreenAdDrawable(int itemId) {
        Drawable fullScreenAdDrawable = null;
        
        if (this.fullScreenAds != null) {
            FullScreenAdInfo adInfo = this.fullScreenAds.get(itemId);
            
            if (adInfo != null)
                fullScreenAdDrawable = adInfo.getCurrentDrawable();
        }

        return fullScreenAdDrawable;
    }
    
    /**
     * Callers must pass an item whose full-screen ads were already loaded and are non-empty; no
     * null or size check is made here.
     */
    public void logClick(int itemId) {
        FullScreenAdInfo adInfo = this.fullScreenAds.get(itemId);
        adInfo.logClick();
    }
    
    /**
     * Shows the ad on the shared button only when button, activity and ad are all set. Each
     * showing also uploads every rotating banner's counters when connected.
     */
    private void setupCurrentSponsor(final AdItem ad) {

        if (currSponsorButton != null && currSponsorActivity != null && ad != null) {

            // Set banner
            Drawable image = ad.getBannerImage();		

            DrawableWrapper.setBackgroundDrawable(currSponsorButton, image);
            currSponsorButton.setVisibility(View.VISIBLE);

            currSponsorButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Rotating banners trigger an upload of the whole list; a static banner not in
                    // bannerList is uploaded alone. The link then opens through ACTION_VIEW.
                    incrementClickCount(ad);

                    // Post to the server
                    if (bannerList.contains(ad))
                        postAnalytics();
                    else
                        postAnalytic(ad);

                    // Go to web link
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(ad.getNavigateUrl()));
                    currSponsorActivity.startActivity(i);
                }

            });

            postAnalytics();
        }
    }

    /**
     * Uploads every rotating banner's pending counts, only in connected mode; toArray fills the
     * presized array.
     */
    private void postAnalytics() {
        ConnectionModeService connSvc = Factory.getConnectionMode();
        
        if (connSvc.isConnectedMode()) {
            AdItem ads[] = new AdItem[this.bannerList.size()];
            this.postAnalytic(this.bannerList.toArray(ads));
        }
    }

    /**
     * Uploads happen only against the production host. When the AsyncTask executor refuses the
     * task with RejectedExecutionException, it is logged and this upload is skipped.
     */
    private void postAnalytic(AdItem... params) {

        try {
            if (hostProvider.isProduction()) {
                UploadSponsorDataTask task = new UploadSponsorDataTask();
                task.execute(params);
            }
        } 
        catch (RejectedExecutionException e) {
            android.util.Log.e(TAG, "Rejected execution", e);
        }
    }

    // Post contents to server. Returns true if the upload was successful
    private class UploadSponsorDataTask extends AsyncTask<AdItem, JSONObject, Boolean> {

        /**
         * Sends one request per pending click and per pending view, each tried up to
         * MAX_POST_ATTEMPTS times. E.g. 2 clicks and 5 views mean up to 7 successful posts; each
         * success decrements the counter, so unsent counts remain and are saved back to
         * "<url>_clicks" and "<url>_views". The result is false if any ad keeps a pending count.
         */
        @Override
        protected Boolean doInBackground(AdItem... params) {
            boolean success = true;

            for (AdItem ad : params) {
                String uri = ad.getImageUrl();

                int clicksToSync = ad.getClickCount();
                int viewsToSync = ad.getViewCount();
                boolean retSuccess = false;
                int clickcount = 0;
                int postAttempts;

                // Runs once per count captured before the loop, so counts added meanwhile wait for
                // a later upload.
                while (clickcount < clicksToSync) {
                    retSuccess = false;
                    postAttempts = SponsorService.MAX_POST_ATTEMPTS;
                    while (!retSuccess && postAttempts > 0) {
                        retSuccess = sendAnalytic(ad, CLICK_ACTION);
                        if (retSuccess) {
                            ad.decrementClickCount();
                        } 
                        else {
                            postAttempts--;
                        }
                    }
                    clickcount++;
                }

                if (ad.getClickCount() > 0) {
                    success = false;
                }

                saveToSharedPreferences(uri + "_clicks", ad.getClickCount());

                clickcount = 0;

                while (clickcount < viewsToSync) {
                    retSuccess = false;
                    postAttempts = SponsorService.MAX_POST_ATTEMPTS;
                    while (!retSuccess && postAttempts > 0) {
                        retSuccess = sendAnalytic(ad, VIEW_ACTION);
                        if (retSuccess) {
                            ad.decrementViewCount();
                        }
                        else {
                            postAttempts--;
                        }
                    }
                    clickcount++;
                }

                if (ad.getViewCount() > 0) {
                    success = false;
                }

                saveToSharedPreferences(uri + "_views", ad.getViewCount());
            }
            return success;
        }

        /**
         * Posts a one-element JSON array to the submit endpoint and reports the response's Success
         * field. Any exception, an unparsable body or a missing field yields false.
         */
        private boolean sendAnalytic(AdItem item, String action) {
            boolean success = false;
            String url = hostProvider.getDataServiceUrl() + SUBMIT_URL;
            String json = this.getJsonBody(item, action); 
            HttpPost httppost = new HttpPost(url);

            httppost.addHeader("Content-Type", "application/json");
            // Disable the "Expect: 100-continue" handshake
            httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);

            try {
                httppost.setEntity(new StringEntity(json, "UTF-8"));
                HttpResponse response = new DefaultHttpClient().execute(httppost);

                InputStream is = response.getEntity().getContent();

                if (is != null) { 
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // Reads the whole body as UTF-8 before parsing it as one JSON object.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);

                    while ((line = reader.readLine()) != null) { 
                        sb.append(line).append("\n"); 
                    } 
                    is.close(); 
                    json = sb.toString(); 

                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(json);
                    } 
                    catch (JSONException e) {
                        android.util.Log.e(TAG, "Error: Unable to convert downloaded data to JSON", e);
                        return false;
                    }
                    try {
                        success = jsonObj.getBoolean("Success");
                    } 
                    catch (JSONException e) {
                        android.util.Log.e(TAG, "Error: Unable to convert downloaded data to JSON", e);
                    }
                }
            } 
            catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        protected void onProgressUpdate(JSONObject... progress) {

        }

        /**
         * The result is not acted on; remaining counts were already stored in doInBackground.
         */
        protected void onPostExecute(Boolean result) {

        }

        /**
         * Submitted is "/Date(" + current millis + offset + ")/", e.g. "/Date(1000+0100)/"; the
         * object is wrapped in brackets as a one-element array.
         */
        private String getJsonBody(AdItem item, String action) {
            JSONObject jsonObj = new JSONObject();

            try {
                jsonObj.put("PlatformName", SPONSOR_PLATFORM);
                jsonObj.put("SponsorActionName", action);
                jsonObj.put("SponsorId", item.getId());

                String submitted = "/Date(" + System.currentTimeMillis() + gmtOffset + ")/";
                jsonObj.put("Submitted", submitted);
                String appDomainID = AppDomain.getAppDomainID();
                jsonObj.put("AppDomainId", appDomainID);
            } 
            catch (JSONException e) {
                e.printStackTrace();
            }
            String ret = jsonObj.toString();
            return "[" + ret + "]";
        }
    }
    
    /**
     * Loads ad data off the calling thread, then re-enters checkSponsorBarAndShow, which now finds
     * initialized set. mHandler is created in onPreExecute so it is bound to the thread calling
     * execute.
     */
    private class SponsorInitializeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Members
         */
        private Button currSponsorButton;
        private Activity currSponsorActivity;
        private int itemId;
        
        public SponsorInitializeTask(Button sponsorButton, Activity fromActivity, int itemId) {
            this.currSponsorButton = sponsorButton;
            this.currSponsorActivity = fromActivity;
            this.itemId = itemId;
        }
        
        /**
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SponsorService.this.mHandler = new Handler();
        }
        
        /**
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute()
         */
        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
            SponsorService.this.checkSponsorBarAndShow(currSponsorButton, currSponsorActivity, itemId);
        }
        
        /**
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground()
         */
        @Override
        protected Void doInBackground(Void... params) {            
            SponsorService.this.init();
            return null;
        }
    }
    
    /**
     * Picks the ads for one item in the background and applies them in onProgressUpdate, on the
     * thread that started the task. Returns false when ads are unsupported, which hides the
     * button.
     */
    private class UpdateSponsorImageTask extends AsyncTask<Void, AdItem, Boolean> {
        /**
         * Members
         */
        private Button currSponsorButton;
        private Activity currSponsorActivity;
        private Handler handler;
        private int itemId;
        
        public UpdateSponsorImageTask(Button sponsorButton, Activity fromActivity, int itemId) {
            this.currSponsorButton = sponsorButton;
            this.currSponsorActivity = fromActivity;
            this.itemId = itemId;
        }  
        
        /**
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Bound to the calling thread, so resumeSponsorBar posted through it runs there rather
            // than on the worker.
            this.handler = new Handler();
        }
        
        /**
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground()
         */
        @Override
        protected Boolean doInBackground(Void... params) {                
            boolean retVal = false;
            
            if (SponsorService.this.adsSupported) {
                // Stores this task's button and activity on the service, so rotation and the
                // full-screen launch use the latest screen.
                SponsorService.this.currSponsorButton = this.currSponsorButton;
                SponsorService.this.currSponsorActivity = this.currSponsorActivity;
                
                // Get a banner ad for the item's sub item
                AdItem bannerAd = null;
    
                // Handle banner ad
                if (itemId != 0) {
                    // Item id 0 skips the static banner lookup and falls back to rotation.
                    bannerAd = SponsorService.this.checkStaticBannerAd(itemId);
                    
                    // Only display if not null
                    if (bannerAd != null) {
                        this.publishProgress(bannerAd);
                    }
                }
                
                // Without a static banner, rotation resumes on the handler's thread; with one,
                // rotation pauses so it cannot replace the static banner.
                if (bannerAd == null) {
                    // No banner, make sure to kick off actual banners
                    handler.post(new Runnable () {
                        public void run(){
                            SponsorService.this.resumeSponsorBar();
                        }
                     });
                    
                }
                else {
                    // Pause the banner rotation ad
                    SponsorService.this.pauseSponsorBar();
                }            
                
                // Handle full screen ad
                AdItem fullScreenAd = SponsorService.this.checkStaticFullScreenAd(itemId);
                
                // Only show if full screen ad is not null
                if (fullScreenAd != null)
                    this.publishProgress(fullScreenAd);
                
                // Reaching here means ads are supported, even if nothing was published; the
                // full-screen check above runs for every item id, including 0.
                retVal = true;
            }    
            
            return retVal;
        }
        
        /**
         * (non-Javadoc)
         * @see android.os.AsyncTask#onProgressUpdate()
         */
        @Override
        protected void onProgressUpdate(AdItem... values) {
            super.onProgressUpdate(values);
            
            AdItem item = values[0];
            
            // Full-screen ads are launched as an activity, counted as viewed and uploaded alone;
            // any other ad is shown as a banner on the shared button.
            if (item.getAdType() == AdType.FULL_SCREEN) {
                // Show it
                SponsorService.this.showFullScreenAd(item);

                item.incrementViewCount();
                postAnalytic(item);
            }
            else {
                SponsorService.this.setupCurrentSponsor(item);
            }
        }
        
        /**
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute()
         */
        @Override
        protected void onPostExecute(Boolean params) {
            super.onPostExecute(params);
            
            // Hides this task's own button when ads are unsupported.
            if (!params) 
                currSponsorButton.setVisibility(View.GONE);
        }
    }
}
