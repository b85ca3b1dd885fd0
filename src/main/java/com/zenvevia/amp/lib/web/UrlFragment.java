/*
 * Shows an item's web address inside a WebView, choosing how to load it from the item's extra
 * properties in the main database and routing each clicked link to another app, a browser, a
 * Flickr token exchange, the calling activity, or back into the view. currentUrl holds the last
 * requested address; Refresh, the bookmark menu, location substitution and the media bridge all
 * read it. When the Flickr callback address is reached, GetAuthTokenTask fetches a token in the
 * background and finishes the activity with the username and token as its result, or hands any
 * failure to asyncExceptionOccurred.
 */
package com.zenvevia.amp.lib.web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.photoshare.DetachableAsyncTask;
import com.zenvevia.amp.lib.photoshare.DetachableDelegate;
import com.zenvevia.amp.lib.photoshare.FlickrHelper;
import com.zenvevia.amp.lib.photoshare.HttpClientHelper;
import com.zenvevia.amp.lib.photoshare.PhotoShareFragment;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class UrlFragment extends AmpFragment implements AmpLocationManager.AmpLocationListener, DetachableDelegate
{
	private String TAG = "UrlFragment";
	private WebView webview;
	private boolean gpsDisabled;
	private boolean networkDisabled;
	private boolean deletedFromBookmarks;
	private ProgressDialog loadingDialog;
	private String currentUrl;
	private final int BOOKMARK_ID = 109;
	private final int REFRESH_ID = 112;
	/**
	 * The item's address is appended percent-encoded, so the document is rendered by this viewer
	 * page rather than by the WebView directly.
	 */
	private static final String PDF_URL = "http://docs.google.com/gview?embedded=true&url=";
	/**
	 * Static, so it is shared by every instance; each Flickr callback replaces it with a new task.
	 */
	public static DetachableAsyncTask<String, Void, PhotoShareFragment.AuthInfo> asyncTask;
	public static String frob = null;
	boolean leaveApp;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.page);
		return (view);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// Item id from the fragment arguments, 0 when absent; it keys every database property read
		// below.
		rootId = getArguments().getInt("Id", 0);
		webview = (WebView) getView().findViewById(R.id.webview); 
		String url = getArguments().getString("Content");
		currentUrl = url;
		
		WebSettings ws = webview.getSettings();
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		ws.setJavaScriptEnabled(true);
		ws.setPluginsEnabled(true);
		ws.setUseWideViewPort(true);
		
		webview.setFocusable(true); 
		webview.requestFocus(View.FOCUS_DOWN);
		
		webview.setWebChromeClient(new WebChromeClient(){});  
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webview.setInitialScale(150);
		// Page script reaches playMedia through a JavaScript object named "amp".
		webview.addJavascriptInterface(new JavascriptInterface(), "amp");
		
		DatabaseService db = Factory.getMainDatabase();
		leaveApp = false;
		// Lock and unlock are paired in try/finally so the database lock is released even if the
		// read throws; parseBoolean treats anything but "true" (any case) as false.
		try
		{
			db.lock();
			String leaveAppString = db.getItemExtraProperty(rootId, "externalurl", "false");
			leaveApp = Boolean.parseBoolean(leaveAppString);
		}
		finally
		{
			db.unlock();
		}
		
		boolean traffic;
		try
		{
			db.lock();
			traffic = Boolean.parseBoolean(db.getItemExtraProperty(rootId, "traffic", "False"));
		}
		finally
		{
			db.unlock();
		}
		if(traffic)
		{
			int indexOfQuestion = currentUrl.indexOf("?");
			String trueUrl = indexOfQuestion < 0 ? currentUrl : currentUrl.substring(0, indexOfQuestion);
			currentUrl = trueUrl;
			webview.loadUrl(trueUrl);
		}
		else if(url.contains("pdf"))
		{
			String trueUrl = PDF_URL + Uri.encode(url);
			webview.loadUrl(trueUrl);
		}
		else
		{
			webview.loadUrl(url);
		}
		webview.getSettings().setDomStorageEnabled(true);
		webview.setWebViewClient(new WebViewClient() 
		{
			// Branches are tried in order and the first match wins; currentUrl is set before any
			// of them, even for links that leave the app. Every branch returns true, so the
			// WebView never loads on its own and the last branch loads the link explicitly.
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				currentUrl = url;
				if(url.contains("maps.google.com"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				else if(url.contains("youtube") || url.contains("youtu.be"))
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					// The hosting activity is closed once the video link is handed to another app.
					getActivity().finish();
				}		
				else if (url.startsWith(FlickrHelper.getFlickrCallbackUrl()))
				{
					// The "frob" query parameter of the callback is passed to the token task; the
					// static frob field is cleared first.
					Uri uri = Uri.parse(url);
					String returnedFrob = uri.getQueryParameter("frob");
					asyncTask = new GetAuthTokenTask(UrlFragment.this);
					UrlFragment.frob = null;
					asyncTask.execute(returnedFrob);
				}
				else if(url.contains("amp://twitter"))
				{
					// The whole address is returned to the caller as the "Url" extra with
					// RESULT_OK, then the activity closes.
					Intent data = new Intent();
					data.putExtra("Url", url);
					UrlFragment.this.getActivity().setResult(Activity.RESULT_OK, data);
					UrlFragment.this.getActivity().finish();
				}
				else if(leaveApp == true)
				{
					Intent lauchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(lauchBrowser);
				}
				else
				{
					view.loadUrl(url);
				}
				return true;
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// One dialog is reused across page loads; onPageFinished dismisses it.
				showWebLoadingDialog();
				super.onPageStarted(view, url, favicon);
			}

	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	        {
	            super.onReceivedError(view, errorCode, description, failingUrl);
	        }

			public void onPageFinished(WebView view, String url)
			{
				try
				{
					if(loadingDialog != null)
					{
						loadingDialog.dismiss();
					}
				}
				catch(IllegalArgumentException e)
				{
					// dismissing can fail when the dialog is no longer attached; ignore it
				}
				// The activity title is replaced by the page title only while it still reads
				// "information" (any case) and the page has a title.
				if(UrlFragment.this.getActivity() != null && UrlFragment.this.getActivity().getTitle() != null)
				{
					if(UrlFragment.this.getActivity().getTitle().toString().equalsIgnoreCase("information") && view.getTitle() != null)
					{
						UrlFragment.this.getActivity().setTitle(view.getTitle());
					}
				}
				super.onPageFinished(view, url);
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		webview.stopLoading();
	}

	private void showWebLoadingDialog()
	{
		if(loadingDialog == null)
		{
			loadingDialog = new ProgressDialog(getActivity());
			loadingDialog.setTitle("");
			loadingDialog.setMessage("Loading...");
			loadingDialog.show();
		}
		else if(!loadingDialog.isShowing())
		{
			loadingDialog.show();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		menu.clear(); //every new page should build its own menu
		
		menu.add(0, REFRESH_ID, 0, "Refresh").setIcon(android.R.drawable.ic_menu_rotate);
		
		//Check for favorites
		if((isFavoritable() || isFavoritableByUrl(currentUrl)) || (deletedFromBookmarks)) //add or edit favorites menu option
		{
			
			boolean favExists = ItemManager.itemIsFavorite(currentUrl);
			if(favExists)
			{
				menu.add(0, BOOKMARK_ID, 0, "Edit Bookmark").setIcon(R.drawable.add_icon);
			}
			else
			{
				menu.add(0, BOOKMARK_ID, 0, "Add Bookmark").setIcon(R.drawable.add_icon);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if(id == REFRESH_ID)
		{
			// Reloads the last requested address, which may be a followed link rather than the
			// item's own address.
			webview.loadUrl(currentUrl);
		}
		else if(id == BOOKMARK_ID)
		{
			Intent intent = new Intent(getActivity(), BookmarkActivity.class);
			intent.putExtra("Content", currentUrl);
        	intent.putExtra("ItemType", "Url");
        	intent.putExtra("Id", rootId);
        	Log.d(TAG, "Root ID: " + rootId);
        	startActivity(intent);	
        	return true;
		}
		// Other ids go to the superclass, but true is returned regardless of its answer.
		super.onOptionsItemSelected(item);
		return true;
	}

	public boolean isFavoritable() 
	{
		DatabaseService db = Factory.getMainDatabase();
		boolean isFavoritable = false;
		String isFavoritableString = "False";
	
		try 
		{
			db.lock();
			isFavoritableString = db.getItemExtraProperty(rootId, "FavoritesEnabled");
		} 
		finally 
		{
			db.unlock();
		}

		// A missing property (null) or any value other than "True" in any case leaves the item not
		// favoritable.
		if (isFavoritableString != null && isFavoritableString.equalsIgnoreCase("True")) 
		{
			isFavoritable = true;
		}

		return isFavoritable;
	}

	public boolean isFavoritableByUrl(String url)
	{
		boolean isFavoritable = false;
		List<Item> favoriteMap = ItemManager.getBookmarks();
		Iterator<Item> iter = favoriteMap.iterator();
		while(iter.hasNext())
		{
			// Each entry from getBookmarks is cast to Bookmark, so a list holding another Item
			// type throws ClassCastException; addresses are compared ignoring case.
			Bookmark item = (Bookmark) iter.next();
			if(item != null && url.equalsIgnoreCase(item.getUrl()))
			{
				isFavoritable = true;
				deletedFromBookmarks = true;
				break;
			}
		}
		return isFavoritable;
	}

	public void onLocationChanged(Location location)
	{
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		String url = currentUrl;
		url = url.replaceFirst("%f", Double.toString(latitude));
		url = url.replaceFirst("%f", Double.toString(longitude));
		webview.loadUrl(url);
	}
	
	public void onLocationDisconnected()
	{
		
	}
	public class GetAuthTokenTask extends DetachableAsyncTask<String, Void, PhotoShareFragment.AuthInfo>
	{

		private Exception exception;
		private boolean cancelled;
		
		GetAuthTokenTask(UrlFragment parent)
		{
			super(parent);
			setDialogId(3);
		}
		@Override
		protected PhotoShareFragment.AuthInfo doInBackground(String... frobObject) 
		{
            PhotoShareFragment.AuthInfo authDetails = null;
            String flickrApiKey = FlickrHelper.getFlickrApiKey();
            String flickrApiSecret = FlickrHelper.getFlickrApiSecret();
            // A TreeMap keeps the parameters in key order as they are passed to buildSignedURL,
            // which signs them with the API secret.
            SortedMap<String, String> args = new TreeMap<String, String>();
            args.put("method", "flickr.auth.getToken");
            args.put("api_key", flickrApiKey);
            args.put("format", "json");
            args.put("frob", frobObject[0]);
            // Asks Flickr for plain JSON rather than JSON wrapped in a callback function.
            args.put("nojsoncallback", "1");
            String urlString = FlickrHelper.buildSignedURL("https://flickr.com/services/rest/", args, flickrApiSecret);
            try
            {
                String responseBody = HttpClientHelper.callHttpGET(urlString);
                JSONObject responseJson = FlickrHelper.getJSONObject(responseBody);
                JSONObject authJson = responseJson.getJSONObject("auth");
                JSONObject userJson = authJson.getJSONObject("user");
                JSONObject tokenJson = authJson.getJSONObject("token");
                // Reads auth.user.username and auth.token._content; any failure, from the request
                // or a missing key, is stored and the result stays null.
                authDetails = new PhotoShareFragment.AuthInfo(userJson.getString("username"), tokenJson.getString("_content"));
            }
            catch (Exception e)
            {
                this.exception = e;
            }
            return authDetails;
	    }
		
		protected void onPostExecute(PhotoShareFragment.AuthInfo authDetails) 
		{
			// Nothing happens if the task was cancelled or the fragment detached; the stored
			// exception is checked first because authDetails is null whenever one was caught.
			if (!this.cancelled && isAttached())
			{
	            if (this.exception != null)
	            {
		        	getAttached().asyncExceptionOccurred(this.exception);
		        	return;
	            }

	            Intent i = new Intent();
	            i.putExtra("Username", authDetails.getUsername());
	            i.putExtra("AuthToken", authDetails.getAuthToken());

	            // When this activity is embedded in a parent, the result is set on the parent so
	            // it reaches the parent's caller.
	            if (UrlFragment.this.getActivity().getParent() == null)
	            {
	            	UrlFragment.this.getActivity().setResult(Activity.RESULT_OK, i);
	            }
	            else
	            {
	            	UrlFragment.this.getActivity().getParent().setResult(Activity.RESULT_OK, i);
	            }

	            UrlFragment.this.getActivity().finish();
			}
		}
		
		@Override
		protected void onCancelled()
		{
			this.cancelled = true;
		}
	}
	
	@Override
	public void asyncExceptionOccurred(Exception e) 
	{
		// Keeps the exception for the dialog, then asks the activity to show dialog 0.
		this.exceptionForDialog = e;
		this.getActivity().showDialog(0);
	}
	
	final class JavascriptInterface
	{
		@android.webkit.JavascriptInterface
		public void playMedia(String mediaAddress)
		{
			// only a page of the item's own host, over https, may start the player
			Uri page = Uri.parse(currentUrl);
			String host = Uri.parse(getArguments().getString("Content")).getHost();
			if(!"https".equals(page.getScheme()) || host == null || !host.equals(page.getHost()))
			{
				Log.d(TAG, "No media from " + currentUrl);
				return;
			}
			Intent videoAudio = new Intent();
			videoAudio.setAction(Intent.ACTION_VIEW);
			videoAudio.setDataAndType(Uri.parse(mediaAddress), "audio/mpeg"); //not entirely correct MIME type
			try 
			{
				startActivity(videoAudio);
			} 
			catch(ActivityNotFoundException ex) 
			{
				Log.e(TAG, "Error when starting player activity");
			}
		}
	}
	protected Exception exceptionForDialog;
	@Override
	public void showDialog(int dialogID) {
		
	}
	@Override
	public void hideDialog() {
		
	}
}
