/*
 * Runs post-launch work off the UI thread. It starts the sponsorship sync when the
 * SponsorshipEnabled app domain setting is true, launches the post-loading sync, and follows
 * static friends for the given activity. The optional listener passed to execute receives
 * onSponsorsLoaded, relayed to the UI thread, and onPostLaunchCompleted after doInBackground
 * returns.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.sponsor.SponsorLoadingService;
import com.google.inject.Inject;

public class PostLaunchTask extends AsyncTask<PostLaunchTask.PostLaunchCompletedListener, Void, Void> implements SponsorLoadingService.SponsorsLoadedListener {

	private static final String TAG = "PostLaunchTask";
	@Inject private PostLoadingService postLoadingService;
	@Inject private SponsorLoadingService sponsorLoadingService;
	@Inject private FriendFinderManager ffManager;
	
	private Activity activity;
	private PostLaunchCompletedListener listener;

	@Inject
	public PostLaunchTask(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Void doInBackground(PostLaunchCompletedListener... listeners) {
		// Only the first listener is kept; with none, both callbacks are skipped.
		if (listeners.length > 0) {
			listener = listeners[0];
		}
		if (LibraryApplication.getAppDomainSettingBoolean("SponsorshipEnabled", false)) {
            Log.d(TAG, "launching sponsor sync");
			sponsorLoadingService.launchSponsorshipSync(this);
		} else {
			Log.d(TAG, "not launching sponsor sync");
		}
		postLoadingService.launchPostLoadingService();
		ffManager.followStaticFriends(activity);
		return null;
	}

	public interface PostLaunchCompletedListener {
		void onPostLaunchCompleted();
		void onSponsorsLoaded();
	}
	
	@Override
	public void onSponsorsLoaded() {
		// Posted to the activity's UI thread so the listener runs there whatever thread calls this
		// method.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onSponsorsLoaded();
				}
			}
		});

	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onPostLaunchCompleted();
		}
	}
}
