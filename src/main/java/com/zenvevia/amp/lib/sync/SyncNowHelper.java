/*
 * Offers a content resync from any activity: the two public entry points show the same confirm
 * dialog with different texts. Confirming replaces the current activity with LoadingActivity set
 * to force a sync; cancel only closes the dialog.
 */
package com.zenvevia.amp.lib.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.R;

/**
 * Dialogs that offer to download the content again. On confirm LoadingActivity is started with
 * ForceSync, so it syncs whatever the "sync at launch" setting says.
 */
public class SyncNowHelper {
	private static final String TAG = "SyncNowHelper";

	public static void showSyncAlert(Activity activity) {
		showAlert(activity, R.string.sync_now_title, R.string.sync_now_message);
	}

	/**
	 * Shown when there is no content to display.
	 */
	public static void showSyncProblemAlert(Activity activity) {
		showAlert(activity, R.string.sync_problem_title, R.string.sync_problem_message);
	}

	private static void showAlert(final Activity activity, int title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before the activity finishes, so it is not left showing
				// on a finishing window.
				dialog.dismiss();
				startSync(activity);
			}
		});
		builder.show();
	}

	private static void startSync(Activity activity) {
		Log.d(TAG, "sync requested");
		Intent intent = new Intent(activity, LoadingActivity.class);
		intent.putExtra(LoadingActivity.FORCE_SYNC_EXTRA, true);
		// with several domains this keeps LoadingActivity from going back to the start menu
		intent.putExtra("is_sub_loading", activity.getResources().getBoolean(R.bool.has_multiple_domains));
		activity.startActivity(intent);
		// Finishing the caller means Back from the loading screen does not return to it.
		activity.finish();
	}
}
