/*
 * Wraps AsyncTask so the DetachableDelegate it reports to can be swapped or cleared while
 * background work runs. If a dialog ID was set, onPreExecute asks the delegate to show that
 * dialog. onPostExecute asks for the dialog to be hidden only if a delegate is still attached.
 */
package com.zenvevia.amp.lib.photoshare;

import android.os.AsyncTask;
import android.util.Log;

public abstract class DetachableAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private static final String TAG = "DetachableAsyncTask";

	private DetachableDelegate delegate;
	private int dialogId;
	private boolean showDialog;

	public DetachableAsyncTask() {
	}

	public DetachableAsyncTask(DetachableDelegate delegate) {
		attach(delegate);
	}

	public void attach(DetachableDelegate delegate) {
		this.delegate = delegate;
	}

	public void detach() {
		attach(null);
	}

	public DetachableDelegate getAttached() {
		return delegate;
	}
	public boolean isAttached() {
		return delegate != null;
	}
	protected void setDialogId(int dialogId) {
		this.dialogId = dialogId;
		// Only this setter turns the dialog on. Call it before execute, because onPreExecute reads
		// the flag when the task starts.
		this.showDialog = true;
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "preExecute DetachableTask");
		super.onPreExecute();
		if (showDialog) {
			delegate.showDialog(dialogId);
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		Log.d(TAG, "postExecute DetachableTask");
		// The delegate may have been detached while the task was running
		if (isAttached()) {
			delegate.hideDialog();
		}
	}
}
