/*
 * Shared by the photo fragments: starting the camera or the gallery, finding the photo to upload,
 * the dialogs, and the browser login. handleTakePhoto records the press time and a media store
 * Uri, and findImageToUpload later uses the Uri or that time, so the two must run in this order on
 * the same fragment. showDialog and hideDialog keep at most one dialog in visibleDialog, built by
 * getDialogFragment, and a progress dialog's cancel comes back to this fragment when it listens
 * for it. authenticateViaBrowser sends whatever frob holds at the time.
 */
package com.zenvevia.amp.lib.photoshare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.web.UrlActivity;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Base of the photo fragments: takes a photo with the camera or picks one from the gallery,
 * finds the photo afterwards, shows the problem and progress dialogs, and opens the Flickr login
 * page in the in-app browser.
 */
public abstract class AbstractPhotoFragment extends AmpFragment implements PhotoshareConstants {

	private static final String TAG = "AbstractPhotoFragment";
	private static final int DIALOG_PROBLEM = 0;
	private static final String DIALOG_TAG = "photoDialog";

	/**
	 * The value sent as the frob argument of the login page.
	 */
	protected String frob;
	/**
	 * Wall-clock milliseconds of the last handleTakePhoto; it names the new media entry and is the
	 * lower bound of the DATE_TAKEN search.
	 */
	protected long photoButtonPressedTime;
	/**
	 * Null when the media store refused the new entry or no photo was started.
	 */
	protected Uri snappedPhotoUri;

	/**
	 * The dialog shown by showDialog, null once it is hidden.
	 */
	private DialogFragment visibleDialog;

	/**
	 * Starts the camera. The photo goes to a new media store entry; its Uri is kept in
	 * snappedPhotoUri.
	 */
	public void handleTakePhoto() {
		// Stamped before the camera starts, so any photo taken afterwards is found by the
		// DATE_TAKEN search.
		photoButtonPressedTime = System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "photo_" + photoButtonPressedTime);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		try {
			// A failed insert is caught; the camera then runs without EXTRA_OUTPUT and
			// findImageToUpload falls back to the newest photo.
			snappedPhotoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (RuntimeException e) {
			Log.d(TAG, "no media store entry for the photo: " + e);
			snappedPhotoUri = null;
		}
		if (snappedPhotoUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, snappedPhotoUri);
		}
		try {
			// Without a camera app the failure is only logged, and the user sees nothing.
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no camera app", e);
		}
	}

	/**
	 * Lets the user pick a photo of the gallery; its Uri comes back as the result's data.
	 */
	public void handleChoosePhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no gallery app", e);
		}
	}

	/**
	 * Returns the photo just taken: the Uri the camera wrote to, or else the newest image taken
	 * since the photo button was pressed. Null when there is none.
	 */
	public Uri findImageToUpload() {
		// The reserved Uri is returned without checking that the camera wrote to it.
		if (snappedPhotoUri != null) {
			return snappedPhotoUri;
		}
		Cursor cursor = null;
		try {
			// DATE_TAKEN is in milliseconds, so photos taken at or after the press qualify, newest
			// first: pressed at 1000 with photos at 500 and 4000, only the one at 4000 is found.
			cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATE_TAKEN + " >= ?",
					new String[] { Long.toString(photoButtonPressedTime) }, MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				// The content Uri is built from the row's _ID.
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(cursor.getLong(0)));
			}
		} catch (RuntimeException e) {
			// A failing query is logged and null is returned.
			Log.e(TAG, "could not look for the photo", e);
		} finally {
			// Runs on every path, including the early return above.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Shows the problem dialog with the message and, if given, the exception.
	 */
	public void showProblemDialog(int messageResId, Exception e) {
		String message = getString(messageResId);
		if (e != null) {
			// The exception text goes on its own line below the message.
			message = message + "\n" + e.toString();
		}
		// Shown as a plain AlertDialog rather than through visibleDialog, so hideDialog does not
		// close it.
		new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_problem_title).setMessage(message)
				.setPositiveButton(R.string.button_ok, null).show();
	}

	/**
	 * Returns the dialog for the id: 0 is the problem dialog showing the exception, any other id
	 * a progress dialog whose cancelling reaches this fragment if it is an OnCancelListener.
	 */
	public DialogFragment getDialogFragment(int id, Exception e) {
		PhotoDialogFragment dialog = new PhotoDialogFragment();
		Bundle args = new Bundle();
		// The id and message travel in the arguments, which the fragment manager keeps when the
		// dialog is recreated.
		args.putInt(PhotoDialogFragment.ARG_ID, id);
		if (e != null) {
			args.putString(PhotoDialogFragment.ARG_MESSAGE, e.toString());
		}
		dialog.setArguments(args);
		// The id doubles as the request code; onCancel looks up this target to pass cancelling on.
		dialog.setTargetFragment(this, id);
		return dialog;
	}

	/**
	 * Opens the Flickr login page for the current frob in the in-app browser. The browser returns
	 * the user name and token as the result of REQUEST_FLICKR_LOGIN.
	 */
	public void authenticateViaBrowser() {
		// A TreeMap keeps the arguments in key order: api_key, frob, perms.
		SortedMap<String, String> args = new TreeMap<String, String>();
		args.put("api_key", FlickrHelper.getFlickrApiKey());
		args.put("frob", frob);
		args.put("perms", FLICKR_PERMS);
		// The login page address comes from a string resource, and the URL is signed with the API
		// secret.
		String url = FlickrHelper.buildSignedURL(getString(FLICKR_AUTH_URL_RES), args, FlickrHelper.getFlickrApiSecret());
		Log.d(TAG, "login at " + url);
		Intent intent = new Intent(getActivity(), UrlActivity.class);
		// These are the same Content and Name extras that QrCaptureActivity gives UrlActivity for
		// a web address.
		intent.putExtra("Content", url);
		intent.putExtra("Name", "Flickr");
		startActivityForResult(intent, REQUEST_FLICKR_LOGIN);
	}

	/**
	 * Shows the dialog of a DetachableAsyncTask.
	 */
	public void showDialog(int dialogId) {
		// Any earlier dialog is dismissed first, so only one stays tracked.
		hideDialog();
		visibleDialog = getDialogFragment(dialogId, null);
		visibleDialog.show(getFragmentManager(), DIALOG_TAG);
	}

	public void hideDialog() {
		if (visibleDialog != null) {
			// dismissAllowingStateLoss also works after the activity has saved its state, where a
			// plain dismiss would throw.
			visibleDialog.dismissAllowingStateLoss();
			visibleDialog = null;
		}
	}

	/**
	 * The dialogs of the photo screens.
	 */
	public static class PhotoDialogFragment extends DialogFragment {
		static final String ARG_ID = "dialogId";
		static final String ARG_MESSAGE = "message";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int id = getArguments().getInt(ARG_ID);
			// The problem dialog cannot be cancelled, and it shows "" when no exception was given.
			if (id == DIALOG_PROBLEM) {
				String message = getArguments().getString(ARG_MESSAGE);
				return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_problem_title)
						.setMessage(message == null ? "" : message).setCancelable(false)
						.setPositiveButton(R.string.button_ok, null).create();
			}
			// Any other id gives an indeterminate loading dialog, which the back key can cancel.
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.dialog_loading_text));
			dialog.setIndeterminate(true);
			return dialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			Fragment target = getTargetFragment();
			// Cancelling reaches the target fragment only if it implements OnCancelListener;
			// otherwise the dialog just closes.
			if (target instanceof DialogInterface.OnCancelListener) {
				((DialogInterface.OnCancelListener) target).onCancel(dialog);
			}
		}
	}
}
