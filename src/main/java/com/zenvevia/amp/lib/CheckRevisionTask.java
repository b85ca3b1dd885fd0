package com.zenvevia.amp.lib;

import android.os.AsyncTask;

import com.zenvevia.amp.lib.sync.LoadingService;
import com.google.inject.Inject;

import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/*
 * A task for checking revision numbers
 * This allows us to check the value off the UI thread so any database access is not blocking the UI
 */
public class CheckRevisionTask extends AsyncTask<Void, Void, Boolean>{

	/*
	 * A listener to tell the calling activity when this task is complete
	 */
	private RevisionCheckListener listener;

	public void setRevisionCheckListener(RevisionCheckListener l){
		listener = l;
	}

	@Inject
	private LoadingService loadingService;

	/**
	 * A connect timeout is swallowed and leaves the map null, which reports false: no update.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {

		Map<String, TableRevision> tablesToUpdate = null;
		try {
			// Needs the main database set on the service before the table revisions can be
			// compared.
			loadingService.setDatabase(Factory.getMainDatabase());
			tablesToUpdate = loadingService.getTablesToUpdate();
		} catch (ConnectTimeoutException el) {
			el.printStackTrace();
		}

		// True only when at least one table needs updating; null and empty both mean false.
		return (tablesToUpdate != null && !tablesToUpdate.isEmpty());
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The result is dropped if no listener was set before execute.
		if(listener != null)
			listener.revisionCheckComplete(result);
	}

	/*
	 * A callback interface to tell the calling activity that this async task is complete
	 */
	public interface RevisionCheckListener{
		public void revisionCheckComplete(boolean doUpdate);
	}
}
