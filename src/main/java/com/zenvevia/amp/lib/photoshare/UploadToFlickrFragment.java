package com.zenvevia.amp.lib.photoshare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.image.ImageFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * Fragment that uploads photos to Flickr.
 */
public class UploadToFlickrFragment extends AmpFragment implements View.OnClickListener, DialogInterface.OnCancelListener, PhotoshareConstants, DetachableDelegate
{

	private static final int DIALOG_GETIMAGE_ID = 1;

	private static final String TAG = "UploadToFlickrFragment";

	private static final String KEY_AMOUNT_UPLOADED = "amountUploaded";
	private static final String KEY_IMAGE_PATH = "imagePath";
	private static final String KEY_IMAGE_SIZE = "imageSize";
	private static final String KEY_SHOW_PROGRESS = "showProgress";

	private static final String UPLOAD_URL_BASE = "https://api.flickr.com/services/upload/";
	private static final String MIMETYPE_JPEG = "image/jpeg";

	private static final String[] IMAGE_DATA_COLUMNS = { Media.DATA, };

	private String imagePath;
	private int imageSizeInKb;
	private int amountUploaded;

	private String authToken;
	private Bitmap image;
	
	private String mFlickrApiKey;
	private String mFlickrApiSecret;

	/**
	 * Pairs a running task with its decoded bitmap.
	 */
	private static class InstanceData
	{
		private final DetachableAsyncTask<?, ?, ?> task;
		private final Bitmap bm;

		InstanceData(DetachableAsyncTask<?, ?, ?> task, Bitmap bm)
		{
			this.task = task;
			this.bm = bm;
		}

		@Override
		public String toString()
		{
			return "InstanceData [task=" + task + ", bm=" + bm + "]";
		}

	}

	// UI references.
	private ImageView imageView;
	private ProgressBar progressBar;
	private ViewGroup buttonLayout;
	private Button uploadButton;
	private ViewGroup progressLayout;
	private TextView progressText;
	private ProgressBar progressSpinner;
	private TextView progressAmount;

	private boolean showProgress;

	private boolean isDestroyed;

	// Store possible exceptions to be shown to manager when he moves to another
	// Activity.
	private Exception exceptionForDialog;

	private DetachableAsyncTask<?, ?, ?> asyncTask;

	// Used to keep a reference to the dialog that is currently visible so we
	// can hide it in hideDialog().
	private Dialog visibleDialog;

	/** Called when the fragment's view is created. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView");
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.flickr_upload);
		
		mFlickrApiKey = FlickrHelper.getFlickrApiKey();
		mFlickrApiSecret = FlickrHelper.getFlickrApiSecret();
		
		// Must run before restoreState, which writes to the progress views when an upload was in
		// progress.
		setupViews(view);

		// Try to restore the saved state.
		restoreState(savedInstanceState);

		// Check if we were uploading. In that case we should go straight to the
		// progress layout.
		if (showProgress)
		{
			showProgressLayout();
		}
		else
		{
			showButtonLayout();
		}

		// Get authToken from the fragment arguments.
		if (authToken == null)
		{
			authToken = getArguments().getString("authToken");
		}

		// No image selected yet.
		if (imagePath == null)
		{

			final Uri uri = getActivity().getIntent().getData();
			// A file URI already holds the path and is decoded right away. Any other scheme is
			// resolved through the media store in the background.
			if (uri.getScheme().equals("file"))
			{
				imagePath = uri.getPath();
				image = decodeWithOptions(imagePath, getActivity());
				setImage(imagePath, image);
			}
			else
			{

				// First see if there is a pending asynctask. Then no new one
				// has to be started.
				if (asyncTask == null)
				{

					// The activity was started with an image. Check gallery
					// what image was selected.
					asyncTask = new QueryImageAsyncTask(this);
					((QueryImageAsyncTask) asyncTask).execute(uri);
				}
			}
		}
		else
		{
			// There is a selected image saved. Check if there is an already
			// loaded image (probably because of screen rotation) to avoid
			// loading it from
			// disk again.
			if (image == null)
			{
				this.image = decodeWithOptions(imagePath, getActivity());
			}

			// Finally show the image in the ImageView.
			setImage(imagePath, image);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "onActivityCreated");
	}

	/**
	 * Properly sample the bitmaps to reduce memory usage so we don't run out.
	 */
	private static Bitmap decodeWithOptions(String filePath, Context context)
	{

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		ImageFinder.decode(context, filePath, options);

		// Calculate inSampleSize
		int inSampleSize = 1;
		// Example for a 4000x3000 photo: the loop halves once to 2000x1500 (inSampleSize 2), then
		// stops because 1000x750 has a side below 840. The extra doubling gives 4, so the bitmap
		// decodes at about 1000x750.
		int h = options.outWidth, height = options.outHeight;
		while ((h / 2) >= 840 && (height / 2) >= 840)
		{
			h /= 2;
			height /= 2;
			inSampleSize *= 2;
		}
		// This doubling always runs, so the sample size is at least 2 and every image is decoded
		// at half size or less.
		inSampleSize *= 2;

		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = inSampleSize;
		options2.inJustDecodeBounds = false;
		Log.d(TAG, "sample size:" + inSampleSize);
		Bitmap newImg = ImageFinder.decode(context, filePath, options2);

		return newImg;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.d(TAG, "onDestroy");

		// Recycle the bitmap to free its memory.
		if (image != null)
		{
			Log.d(TAG, "  * recycling");
			// The bitmap is recycled once the fragment is destroyed. The reference is cleared so
			// it is not used after recycling.
			image.recycle();
			image = null;
		}
		// Read by asyncExceptionOccurred to skip showing a dialog after destruction.
		isDestroyed = true;
		System.gc();
	}

	/**
	 * Detaches background drawable callbacks and empties every ViewGroup recursively, children
	 * first.
	 */
	private void unbindDrawables(View view)
	{
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{

				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}

	}

	private void setupViews(View v)
	{
		this.imageView = (ImageView) v.findViewById(R.id.upload_image);

		this.buttonLayout = (ViewGroup) v.findViewById(R.id.button_layout);
		this.uploadButton = (Button) v.findViewById(R.id.upload_button);
		this.uploadButton.setOnClickListener(this);

		this.progressLayout = (ViewGroup) v.findViewById(R.id.progress_layout);
		this.progressText = (TextView) v.findViewById(R.id.progress_txt);
		this.progressSpinner = (ProgressBar) v.findViewById(R.id.progress_spinner);
		this.progressAmount = (TextView) v.findViewById(R.id.progress_amount);
		this.progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys must match the ones read in restoreState and the "authToken" fallback in
		// onCreateView.
		outState.putString("authToken", this.authToken);
		outState.putString(KEY_IMAGE_PATH, this.imagePath);
		outState.putInt(KEY_IMAGE_SIZE, this.imageSizeInKb);
		outState.putInt(KEY_AMOUNT_UPLOADED, this.amountUploaded);
		outState.putBoolean(KEY_SHOW_PROGRESS, this.showProgress);
		outState.putSerializable("exception", this.exceptionForDialog);
	}

	private void restoreState(Bundle b)
	{
		if (b != null)
		{
			this.authToken = b.getString("authToken");
			this.imagePath = b.getString(KEY_IMAGE_PATH);
			this.imageSizeInKb = b.getInt(KEY_IMAGE_SIZE);
			this.exceptionForDialog = (Exception) b.getSerializable("exception");
			this.amountUploaded = b.getInt(KEY_AMOUNT_UPLOADED);
			this.showProgress = b.getBoolean(KEY_SHOW_PROGRESS);
		}

		// Check if upload progress needs to be restored.
		if (showProgress)
		{
			// The bar max is restored from the saved size before the saved amount is applied, so
			// the restored progress is scaled correctly.
			this.progressText.setText(R.string.dialog_uploading_text);
			this.progressBar.setMax(imageSizeInKb);
			updateUploadProgress(amountUploaded);
		}
	}

	public void onClick(View view)
	{
		if (view.getId() == R.id.upload_button)
		{
			handleUploadButton();
		}
	}

	/**
	 * Called when manager presses 'Upload' button.
	 */
	private void handleUploadButton()
	{
		// Prevent the user from starting one upload AND a queryImage async
		// task.
		if (asyncTask == null)
		{

			// Determine size of image.
			final File imageFile = new File(imagePath);
			// The cast applies to length() before the division, so a file of 2,500,000 bytes gives
			// 2441 KB. The progress bar max and the progress text both use this KB value.
			imageSizeInKb = (int) imageFile.length() / 1024;
			progressBar.setMax(imageSizeInKb);
			updateUploadProgress(0);

			// Show progress layout.
			showProgressLayout();
			progressText.setText(R.string.dialog_uploading_text);

			// Do the actual upload.
			InputStream is;
			try
			{
				is = new FileInputStream(imageFile);

				asyncTask = new UploadToFlickrAsyncTask(this);
				((UploadToFlickrAsyncTask) asyncTask).execute(is, authToken, imagePath);
			}
			catch (FileNotFoundException e)
			{
				exceptionForDialog = e;
				Dialog dialog = getDialog(0);
				dialog.show();
			}
		}
	}

	/**
	 * Called by {@link QueryImageAsyncTask} when it finished loading the image.
	 */
	private void imageLoaded(String imagePath, Bitmap image)
	{
		setImage(imagePath, image);
		// Clearing the task here is what lets the upload button start an upload afterwards.
		this.asyncTask = null;
	}

	private void setImage(String imagePath, Bitmap image)
	{
		this.imagePath = imagePath;
		this.image = image;
		this.imageView.setImageBitmap(image);
	}

	private void showButtonLayout()
	{
		showProgress = false;
		this.buttonLayout.setVisibility(View.VISIBLE);
		this.uploadButton.setVisibility(View.VISIBLE);
		this.progressLayout.setVisibility(View.GONE);
		this.progressText.setVisibility(View.GONE);
		this.progressSpinner.setVisibility(View.GONE);
		this.progressAmount.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.GONE);
	}

	private void showProgressLayout()
	{
		showProgress = true;
		this.buttonLayout.setVisibility(View.GONE);
		this.uploadButton.setVisibility(View.GONE);
		this.progressLayout.setVisibility(View.VISIBLE);
		this.progressText.setVisibility(View.VISIBLE);
		this.progressSpinner.setVisibility(View.VISIBLE);
		this.progressAmount.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Called by asynctask UploadToFlickrAsyncTask. Either totalKbRead is set or the progress indicates the uploading is
	 * finished and the response is being parsed (-1).
	 * 
	 * @param totalKbRead
	 *            The total amount of data read so far (in kilobytes).
	 */
	private void updateUploadProgress(int totalKbRead)
	{
		// Check if uploading is finished and response is being processed.
		if (totalKbRead == -1)
		{
			progressText.setText(R.string.dialog_finishingup_text);
		}
		else
		{
			amountUploaded = totalKbRead;
			progressBar.setProgress(amountUploaded);
			progressAmount.setText(amountUploaded + "/" + imageSizeInKb + " (KB)");
		}
	}

	/**
	 * Closes the activity when the upload succeeded.
	 */
	private void uploadComplete(boolean success)
	{
		// On success the hosting activity finishes. On failure the fragment stays open.
		if (success)
		{
			getActivity().finish();
		}
	}

	/**
	 * Simple extension of the default showDialog() because it also keeps track of the currently visible dialog.
	 * 
	 * @param id
	 *            The id of the dialog to show (should be one of the DIALOG_ constants).
	 */
	@Override
	public void showDialog(int id)
	{
		Log.d(TAG, "show dialog");
		// The dialog is remembered so hideDialog can hide it later.
		this.visibleDialog = getDialog(id);
		visibleDialog.show();
	}

	@Override
	public void hideDialog()
	{
		if (visibleDialog != null)
		{
			// hide() keeps the dialog object, so the same instance can be reused.
			visibleDialog.hide();
		}
	}

	public Dialog getDialog(int id)
	{
		AlertDialog.Builder builder;
		AlertDialog dialog = null;
		switch (id)
		{
		case 0:
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.dialog_problem_title).setCancelable(false).setMessage("");
			builder.setPositiveButton(R.string.button_ok, null);
			dialog = builder.create();
			break;
		case DIALOG_GETIMAGE_ID:
			Log.d(TAG, "get dialog for getImage");
			dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.dialog_gettingimage_text));
			break;

		default:
			dialog = null;
		}
		// For id 0 the empty placeholder message is replaced with the stored exception text.
		if (id == 0 && exceptionForDialog != null)
		{
			dialog.setMessage(exceptionForDialog.toString());
		}

		return dialog;
	}

	public void onCancel(DialogInterface dialog)
	{
		// Cancel the running async task, if any.
		if (asyncTask != null)
		{
			// The task reference is cleared so a new task can be started after a cancel.
			asyncTask.cancel(true);
			asyncTask = null;
		}
	}

	/**
	 * Called by an async task when an exception occurred.
	 */
	public void asyncExceptionOccurred(Exception e)
	{
		exceptionForDialog = e;
		asyncTask = null;
		// Returns to the button layout so the user can retry the upload.
		showButtonLayout();
		// No dialog is shown once onDestroy has run, but the stored exception and the button
		// layout are still reset.
		if (!isDestroyed)
		{
			Dialog dialog = getDialog(0);
			dialog.show();
		}
	}

	/**
	 * The AsyncTask that uploads the photo. It also publishes progress updates to the progress views.
	 */
	private class UploadToFlickrAsyncTask extends DetachableAsyncTask<Object, Integer, Void> implements Progress
	{

		private Exception exception;
		private boolean cancelled;

		UploadToFlickrAsyncTask(UploadToFlickrFragment activity)
		{
			super(activity);
		}

		@Override
		protected Void doInBackground(Object... args)
		{
			Log.d(TAG, "Starting upload");
			// Add regular Flickr parameters. The signature is added
			// later because it is computed from them.
			SortedMap<String, String> sp = new TreeMap<String, String>();
			sp.put("api_key", mFlickrApiKey);
			sp.put("auth_token", (String) args[1]);

			// Generate a signature from signed method properties.
			String sig = FlickrHelper.buildApiSig(sp, mFlickrApiSecret);
			sp.put("api_sig", sig);

			// Build a MultipartEntity to use with HttpClientHelper.
			MultipartEntity mpe = HttpClientHelper.buildMultipartEntity(sp);

			String responseXml = null;
			InputStream is = null;
			try
			{

				// Create progress tracking InputStream.
				is = new ProgressInputStream((InputStream) args[0], this);

				// Finalize MultipartEntity.
				mpe.addPart("photo", new InputStreamBody(is, MIMETYPE_JPEG, (String) args[2]));

				// Do the actual call to Flickr.
				responseXml = HttpClientHelper.callHttpPOST(UPLOAD_URL_BASE, mpe);

				// Check upload response from Flickr.
				FlickrHelper.checkXmlResponse(responseXml);
			}
			catch (Exception e)
			{
				// Any failure is stored and reported on the UI thread in onPostExecute, not thrown
				// from the background thread.
				this.exception = e;
			}
			finally
			{
				Log.d(TAG, "Finished upload");
				// The stream is closed here whether the upload succeeded or failed. An error on
				// close is ignored so it cannot replace the upload exception.
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Progress is dropped while detached, for example during a configuration change.
			if (isAttached())
			{
				((UploadToFlickrFragment) getAttached()).updateUploadProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Results are dropped after cancellation or once the task has no attached fragment, so
			// a detached fragment is never updated.
			if (!cancelled && isAttached())
			{
				if (exception != null)
				{
					// Something went wrong in doInBackground(). This is not
					// what we would want but at least notify manager about it.
					getAttached().asyncExceptionOccurred(exception);
				}
				else
				{
					((UploadToFlickrFragment) getAttached()).uploadComplete(true);
				}
			}
		}

		public void updateProgress(int totalBytesRead)
		{
			// Converts bytes to KB so progress uses the same units as imageSizeInKb and the bar
			// max. For example, 5120 bytes read publishes 5.
			publishProgress(totalBytesRead / 1024);
		}

		public void done()
		{
			// -1 is the marker that updateUploadProgress treats as upload finished, response being
			// parsed.
			publishProgress(-1);
		}

		@Override
		protected void onCancelled()
		{
			// Set so onPostExecute ignores any result that still arrives after cancellation.
			cancelled = true;
		}

	}

	/** Queries image and reduces its size (if necessary) in advance. */
	private static class QueryImageAsyncTask extends DetachableAsyncTask<Uri, Void, Bitmap>
	{

		private String path;
		private boolean cancelled;

		QueryImageAsyncTask(UploadToFlickrFragment activity)
		{
			super(activity);

			// The dialog shown while this AsyncTask is executing is managed by
			// the UploadToFlickrFragment.
			setDialogId(DIALOG_GETIMAGE_ID);
		}

		@Override
		protected Bitmap doInBackground(Uri... params)
		{
			final Cursor cursor = LibraryApplication.context.getContentResolver().query(params[0], IMAGE_DATA_COLUMNS,
					null, null, null);
			try
			{
				// The path is taken from the first row of the only requested column, Media.DATA.
				cursor.moveToFirst();
				this.path = cursor.getString(0);

				// First decode with inJustDecodeBounds=true to check dimensions
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);

				// Calculate inSampleSize
				int inSampleSize = 1;
				int h = options.outWidth, height = options.outHeight;
				// Same halving as decodeWithOptions but with a 1024 threshold. A 4000x3000 image
				// stops at 2000x1500 (1000 < 1024), and the final doubling gives inSampleSize 4.
				while ((h / 2) >= 1024 && (height / 2) >= 1024)
				{
					h /= 2;
					height /= 2;
					inSampleSize *= 2;
				}
				// Always at least 2, so even small gallery images are downsampled.
				inSampleSize *= 2;

				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = inSampleSize;
				return BitmapFactory.decodeFile(path, options2);
			}
			finally
			{
				// The cursor is closed even when decoding throws.
				cursor.close();
			}
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			super.onPostExecute(result);
			if (!cancelled && isAttached())
			{
				((UploadToFlickrFragment) getAttached()).imageLoaded(path, result);
			}
		}

		@Override
		protected void onCancelled()
		{
			// Set so a late result does not overwrite the image after cancellation.
			cancelled = true;
		}

	}
}
