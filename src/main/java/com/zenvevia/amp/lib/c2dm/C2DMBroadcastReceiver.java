/*
 * Receives push broadcasts, passes each intent to C2DMBaseReceiver.runIntentInService, then marks
 * the ordered broadcast as handled with RESULT_OK and no result data or extras.
 */
package com.zenvevia.amp.lib.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("C2DM", "broadcast receiver received message");
		C2DMBaseReceiver.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
	}
}
