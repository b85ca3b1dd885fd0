/*
 * Builds a dialog with one text field per comma-separated option and, on OK, writes each answer
 * plus a registered flag to the app's private preferences. Once the flag is set every later call
 * returns at once, so the listener only runs after a successful OK. Cancel writes nothing, so the
 * dialog appears again on the next call.
 */
package com.zenvevia.amp.lib.score;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.R;

/**
 * Asks once for the score card registration: one field for each of the comma-separated options.
 * The answers are kept in the app's preferences as "ScoreCard" + option.
 */
public class RegisterUser {
	private static final String TAG = "RegisterUser";
	public static final String REGISTERED_KEY = "ScoreCardRegistered";
	public static final String VALUE_KEY_PREFIX = "ScoreCard";

	public interface onRegisteredListener {
		public void onRegistered(Activity act);
	}

	public void showRegistrationDialog(String options, final Activity act, final onRegisteredListener listener) {
		// The file name comes from a string resource, so every caller reads and writes the same
		// preferences.
		final SharedPreferences prefs = act.getSharedPreferences(act.getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
		if (prefs.getBoolean(REGISTERED_KEY, false)) {
			return;
		}
		// For "Name, Email" this gives two fields with hints Name and Email, stored under
		// ScoreCardName and ScoreCardEmail.
		final String[] fields = options.split(",");
		final EditText[] inputs = new EditText[fields.length];
		LinearLayout layout = new LinearLayout(act);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < fields.length; i++) {
			// The trimmed text is used for the stored key as well as the hint; untrimmed, " Email"
			// would be saved under a key holding a space.
			fields[i] = fields[i].trim();
			inputs[i] = new EditText(act);
			inputs[i].setHint(fields[i]);
			layout.addView(inputs[i]);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.scorecard_registration_title);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = prefs.edit();
				for (int i = 0; i < fields.length; i++) {
					// Inputs and fields share indexes, so the text of field i is stored under the
					// key of option i.
					editor.putString(VALUE_KEY_PREFIX + fields[i], inputs[i].getText().toString());
				}
				editor.putBoolean(REGISTERED_KEY, true);
				// commit writes synchronously before the listener runs, so the listener can read
				// the answers at once.
				editor.commit();
				listener.onRegistered(act);
			}
		});
		// A null click listener only closes the dialog; nothing is stored and the flag stays
		// false.
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
