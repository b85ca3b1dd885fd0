/*
 * Builds and shows a dialog with one button that only dismisses it. The caller gets no callback,
 * and presentAlert returns while the dialog is still on screen.
 */
package com.zenvevia.amp.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows simple messages to the user.
 */
public class AlertService {

	/**
	 * Shows a dialog with the title, the message and an OK button. The context must be an
	 * Activity.
	 */
	public static void presentAlert(Context ctx, CharSequence title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
