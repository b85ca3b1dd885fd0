/*
 * Shows a Twitter user's timeline as a list of tweet texts. onActivityCreated reads the screen
 * name from the "Content" argument, styles the list with a text color from settings, adds an
 * optional header image and starts the download. DownloadTwitterTask calls getResponse off the
 * main thread, which gets a client from getTwitter built from app domain OAuth settings, and hands
 * the statuses to showTweets on the main thread. showTweets fills a TwitterAdapter, whose rows use
 * the twitterColor field that onActivityCreated set before any download began.
 */
package com.zenvevia.amp.lib.sn.twitter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.image.ImageFinder;

import java.util.ArrayList;
import java.util.List;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterFragment extends AmpListFragment {
    static String TAG = "TwitterActivity";
    private String name;
    private ListView lv;

    /**
     * Keys for the OAuth credentials in the app domain settings; getTwitter reads all four on each
     * call.
     */
    protected static final String ADS_TWITTER_CONSUMER_KEY = "twitterconsumerkey";
    protected static final String ADS_TWITTER_CONSUMER_SECRET = "twitterconsumersecret";
    protected static final String ADS_TWITTER_ACCESS_TOKEN = "twitteraccesstoken";
    protected static final String ADS_TWITTER_ACCESS_SECRET = "twitteraccesssecret";

    private int twitterColor;		// store the text color here when it's loaded from SettingsManager in onActivityCreated: save a tiny bit of processing time during the Adapter getView method

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments must be present; the "Id" value is stored before the base class inflates the
        // twitter layout.
        this.rootId = this.getArguments().getInt("Id");
        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.twitter);
    return v;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated(savedInstanceState);

        name = getArguments().getString("Content");

        lv = getListView();
        setupBackground(lv);
        // A zero cache color hint is transparent, so the list background stays visible while
        // scrolling.
        lv.setCacheColorHint(0x00000000);

        // The setting is normalized before parsing: "0" becomes "000000", and a value without "#"
        // gets one, so "ff0000" parses as "#ff0000".
        String textColor = SettingsManager.getStringSetting(null, "twittertextcolor", "#000000" );
        if (!textColor.equals("")) {
            if (textColor.equals("0")) {
                textColor="000000";
            }
            if (!textColor.contains("#")) {
                textColor = "#" + textColor;
            }
        }
        this.twitterColor = Color.parseColor(textColor);

        // setDivider takes its height from the drawable, which a ColorDrawable does not give, so
        // the one pixel height is set after it.
        lv.setDivider(new ColorDrawable(this.twitterColor));
        lv.setDividerHeight(1);

        String twitterImageUrl = getArguments().getString("twitterpicture");
        if (twitterImageUrl != null) {
            //if a twitter header image is given, show it above the tweets
            ImageView imageView = new ImageView(this.getActivity());

            Log.d(TAG, "looking for twitter image at " + twitterImageUrl);
            // Only a drawable that actually loads adds a header; otherwise the list has none.
            Drawable image = ImageFinder.getDrawable( twitterImageUrl );

            if (image != null) {
                imageView.setImageDrawable(image);

                int width = image.getIntrinsicWidth();
                int height = image.getIntrinsicHeight();
                int screenWidth = getResources().getDisplayMetrics().widthPixels;

                //Set the image view to full screen width
                float widthScale = ((float) screenWidth / (float) width);
                // Both sides scale by screen width over image width, rounded half up: a 400 by 200
                // image on a 1080 pixel wide screen scales by 2.7 to 1080 by 540.
                int newWidth = (int) ((width * widthScale) + 0.5f);
                int newHeight = (int) ((height * widthScale) + 0.5f);

                imageView.setLayoutParams(new AbsListView.LayoutParams(newWidth, newHeight));
                // CENTER_CROP fills the computed size, cropping any overflow instead of leaving
                // gaps.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                lv.addHeaderView(imageView);
            }
        } else {
            Log.d(TAG, "twitter image url is null");
        }

        this.startTwitterDownload(savedInstanceState);
    }

    protected void startTwitterDownload( Bundle savedInstanceState ) {
        // The connection mode decides whether network use is permitted and shows its own alert
        // when it is not; when refused, no task runs and the list gets no adapter.
        boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(this.getActivity(), "Viewing a twitter feed");
        if (allow) {
            DownloadTwitterTask twitterDownloader = new DownloadTwitterTask();
            // The screen name is the task's single parameter and reaches getResponse as name[0].
            twitterDownloader.execute(new String[] {name});
        }
    }

    public TweetHandler getHandler() {
        return new RssHandler();
    }

    /**
     * A null or empty response, such as the null that getResponse returns after a
     * TwitterException, becomes one row holding the feed error text formatted with the screen
     * name.
     */
    private void showTweets(List<twitter4j.Status> tweetResponse) {
        List<String> tweets = new ArrayList<String>();

        if (tweetResponse != null && tweetResponse.size() > 0) {
            for (int i = 0; i < tweetResponse.size(); i++) {
                tweets.add(tweetResponse.get(i).getText());
            }
        } else {
            tweets.add(String.format(getString(R.string.twitter_feed_error), name));
        }

        TwitterAdapter twitterAdapter = new TwitterAdapter(getActivity(), tweets);
        // Each call replaces the list adapter with a new one built from the latest result.
        setListAdapter(twitterAdapter);
    }

    /**
     * A new client is built on every call from the four app domain settings, with debug output on;
     * nothing is cached between downloads.
     */
    public Twitter getTwitter() {
        String consumerKey = LibraryApplication.getAppDomainSetting( ADS_TWITTER_CONSUMER_KEY );
        String consumerSecret = LibraryApplication.getAppDomainSetting( ADS_TWITTER_CONSUMER_SECRET );
        String accessToken = LibraryApplication.getAppDomainSetting( ADS_TWITTER_ACCESS_TOKEN );
        String accessTokenSecret = LibraryApplication.getAppDomainSetting( ADS_TWITTER_ACCESS_SECRET );

        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setDebugEnabled(true)
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret)
                .setOAuthAccessToken(accessToken)
                .setOAuthAccessTokenSecret(accessTokenSecret);

        TwitterFactory tf = new TwitterFactory(cb.build());
        return tf.getInstance();
    }

    /**
     * Returns the user timeline statuses, or null when twitter4j throws a TwitterException; other
     * exceptions reach the caller.
     */
    public List<twitter4j.Status> getResponse(String name) {
        Twitter twitter = getTwitter();
        ResponseList<twitter4j.Status> userTimeline = null;
        try {
            userTimeline = twitter.getUserTimeline(name);
        } catch (TwitterException e) {
            e.printStackTrace();
        }
        return userTimeline;
    }


    /**
     * Adapter over plain tweet strings, one row per string, using the position as the item id.
     */
    public class TwitterAdapter extends BaseAdapter {

        private List<String> tweets;
        private LayoutInflater inflater;

        public TwitterAdapter(Context context, List<String> data) {
            tweets = data;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return tweets.size();
        }

        public Object getItem(int position) {
            return tweets.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a new row is inflated only when convertView is null, and its TextView
         * is kept in a TweetHolder tag so reused rows skip findViewById. Colors are set on every
         * bind, so a recycled row shows the current twitterColor.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            TweetHolder tweetHolder;

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.cell_twitter, parent, false);

                tweetHolder = new TweetHolder();
                tweetHolder.textView = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(tweetHolder);
            } else {
                tweetHolder = (TweetHolder) convertView.getTag();
            }

            tweetHolder.textView.setTextColor( twitterColor );	// using the color we loaded from SettingsManager in onActivityCreated for speed
            tweetHolder.textView.setLinkTextColor( twitterColor );	// using the color we loaded from SettingsManager in onActivityCreated for speed
            tweetHolder.textView.setText(tweets.get(position));

            return convertView;
        }

        private class TweetHolder {

            private TextView textView;

        }

    }

    /**
     * Runs getResponse on a background thread and passes its result, possibly null, to showTweets
     * on the main thread.
     */
    public class DownloadTwitterTask extends AsyncTask<String, Void, List<twitter4j.Status>> {
        @Override
        protected List<twitter4j.Status> doInBackground(String... name) {
            List<twitter4j.Status> answer = null;
            try {
                answer = getResponse( name[0] );  // download and parse twitter input stream
            } catch (Exception e) {
                // Any exception from the download is logged and becomes a null result, which
                // showTweets shows as the error row.
                Log.e(TAG, "unable to download and parse twitter input stream. unable to continue.", e);
            }
            return answer;
        }

        @Override
        protected void onPostExecute(List<twitter4j.Status> tweets) {
            // the screen may have been left while the tweets were loading
            if (!isAdded()) {
                // Without this return, showTweets would call getString and getActivity on a
                // detached fragment.
                return;
            }
            showTweets( tweets );
        }
    }


}
