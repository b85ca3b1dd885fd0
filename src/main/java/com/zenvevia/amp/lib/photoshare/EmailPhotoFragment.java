package com.zenvevia.amp.lib.photoshare;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;

/**
 * User selects or takes an image and then we fire off an intent to send an
 * email with the image attached.
 */
public class EmailPhotoFragment extends AbstractPhotoFragment implements OnClickListener, OnCancelListener {

	private static final String TAG = "EmailPhotoFragment";
	/**
	 * Static, so a running task is shared across fragment instances rather than owned by one.
	 */
	public static DetachableAsyncTask<?, ?, ?> asyncTask;

	private static final int MIN_SDK_FOR_TAKE_PHOTO = 5;

	private int sdkVersion;
	private Button takePhotoButton;
	private Button choosePhotoButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:" + rootId);
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.public_photo_share);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		sdkVersion = Build.VERSION.SDK_INT;
		setupViews();
	}

	/**
	 * Inflates the xml controls by looking up their fields by ID
	 */
	private void setupViews() {
		FrameLayout layout = (FrameLayout) getView().findViewById(R.id.photo_share_layout);
		// A missing "Id" argument falls back to 0; a null background then uses the default
		// drawable resource named in the strings.
		Drawable backgroundImage = ImageFinder.getBackgroundImage(getArguments().getInt("Id", 0));
		if (backgroundImage == null) {
			layout.setBackgroundResource(AppDomain.getResID(LibraryApplication.context,
					LibraryApplication.context.getResources().getString(R.string.background_image_default), "drawable"));
		} else {
			DrawableWrapper.setBackgroundDrawable(layout, backgroundImage);
		}
		// Add the listeners for the Take Photo and Choose Photo buttons
		takePhotoButton = (Button) getView().findViewById(R.id.take_photo_button);
		takePhotoButton.setOnClickListener(this);

		choosePhotoButton = (Button) getView().findViewById(R.id.choose_photo_button);
		choosePhotoButton.setOnClickListener(this);

		// If we're on an older version of the SDK, remove the Take Photo button
		if (sdkVersion < MIN_SDK_FOR_TAKE_PHOTO) {
			takePhotoButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Start external activity to take a new Photo using the device's camera
	 */
	@Override
	public void handleTakePhoto() {
		super.handleTakePhoto();
	}

	/**
	 * Generic click handler for the various buttons in this activity
	 * 
	 * @param v
	 *            - the view that was clicked
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.take_photo_button) {
			handleTakePhoto();
		} else if (v.getId() == R.id.choose_photo_button) {
			handleChoosePhoto();
		}
	}

	/**
	 * Results from external activities are returned here
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
		switch (requestCode) {

		// A chosen photo returns the image's Uri in the intent data, so it is sent as is.
		case REQUEST_CHOOSE_PHOTO:
			// Cancelled or failed picks are ignored silently.
			if (resultCode == Activity.RESULT_OK) {
				startUploadImageActivity(data.getData());
			}
			break;

		// A taken photo returns no usable Uri in the intent, so the image is located with
		// findImageToUpload; a null result shows the problem dialog.
		case REQUEST_TAKE_PHOTO:
			Log.d(TAG, "Intent: " + data);
			if (resultCode == Activity.RESULT_OK) {
				Uri imageToUploadUri = findImageToUpload();
				if (imageToUploadUri != null) {
					startUploadImageActivity(imageToUploadUri);
				} else {
					showProblemDialog(R.string.exception_retrieving_image, null);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Launches the email client to send a message with the image attached
	 * 
	 * @param imageUri
	 */
	private void startUploadImageActivity(Uri imageUri) {
		Log.d(TAG, "Uploading " + imageUri);
		String[] recipients = parseEmails(getString(R.string.flickr_email));
		Intent uploadIntent = new Intent(android.content.Intent.ACTION_SEND);
		uploadIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		// The rfc822 type limits the chooser to email-capable apps.
		uploadIntent.setType("message/rfc822");
		uploadIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		uploadIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Here's My Photo from the Event!");
		startActivity(Intent.createChooser(uploadIntent, "Upload to Event"));
	}

	/**
	 * Parses apart the email string that can be configured in the Strings.xml
	 * file.
	 * 
	 * @param emails
	 * @return
	 */
	private String[] parseEmails(String emails) {
		String[] recipients = emails.split(",");
		return recipients;
	}

}
