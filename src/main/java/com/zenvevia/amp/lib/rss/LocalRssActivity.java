/*
 * Shows a single RSS item as HTML in a WebView, with the page title, item title, item HTML and an
 * optional link all taken from intent extras. loadWebviewContent builds the page from the stored
 * content. If styles.css exists in the app's files directory, its text goes into a head tag.
 * Otherwise the body gets an inline text colour, taken from an app domain setting or from a colour
 * resource. A non-blank link shows a button that opens UrlActivity. The injected web client calls
 * reloadWebview, which repeats the build and load when getRootId() is non-zero.
 */
package com.zenvevia.amp.lib.rss;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.AmpWebViewClient;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LocalRssActivity extends AMPActivity implements AbstractWebviewManager.WebviewManagerDelegate
{
	/**
	 * Raw item HTML from the "RssContent" extra; loadWebviewContent wraps it again on every load,
	 * so a reload reuses this field rather than re-reading the intent.
	 */
	String content = "";
	/**
	 * Shown in the header TextView and passed on to UrlActivity as its "Name" extra.
	 */
	String rssTitle = "";
	
	private WebView contentView;
	
	/**
	 * Key of the app domain setting holding a hex colour without the leading '#'; it is used only
	 * when no styles.css is present.
	 */
	private static final String ADS_RSS_DESC_COLOR = "rssdesccolor";
	private static final String TAG = "LOCALRSSACTIVITY"; 
	
	@Inject
	private AmpWebViewClient webClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_rss);
		
		String title = this.getIntent().getStringExtra("PageTitle");
		rssTitle = this.getIntent().getStringExtra("RssTitle");
		String rssContent = this.getIntent().getStringExtra("RssContent");
		final String link = this.getIntent().getStringExtra("Link");
		
		content = rssContent;
		setTitle(title);
		
		TextView titleTV = (TextView)findViewById(R.id.rss_title);
		if (contentView == null)
		{
			contentView = (WebView) findViewById(R.id.rss_content);
		}
		Button fullArticleButton = (Button)findViewById(R.id.followLinkButton);
		
		titleTV.setText(rssTitle);
		Log.d(TAG, "rssContent: " + rssContent);
		
		// The client is given this activity and the content before it is attached to the WebView,
		// so its callbacks (reloadWebview and the image download hooks) arrive here.
		webClient.init(this, this.content);
		contentView.setWebViewClient(webClient);
		contentView.setHorizontalScrollBarEnabled(false);
		contentView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		contentView.setWillNotCacheDrawing(true);
		contentView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); 
		contentView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 
		
		loadWebviewContent();
		
		// A null, empty or whitespace-only link leaves the button with whatever visibility the
		// layout gives it.
		if (link != null && link.trim().length() > 0)
		{
			fullArticleButton.setVisibility(View.VISIBLE);
			fullArticleButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(LocalRssActivity.this, UrlActivity.class);
					// UrlActivity receives the link under "Content" and the item title under
					// "Name".
					intent.putExtra("Content", link);
					intent.putExtra("Name", rssTitle);
					LocalRssActivity.this.startActivity(intent);
				}
			});
		}
		
		View mainLayout = findViewById(R.id.main_layout);
		if (mainLayout != null)
			setupBackground(mainLayout);
	}
	
	/**
	 * Sets the appropriate styles to the webview.
	 * This can be based off a css file, a color override from the app domain settings
	 * or the default rss title color.
	 */
	public void loadWebviewContent()
	{
		// Same view id as contentView, so this is the WebView that onCreate configured.
		WebView webview = (WebView) findViewById(R.id.rss_content);
		
		// debug code to print all files in the dir prior to checking agains the one we want
		File dir = getFilesDir();
		for (File f : dir.listFiles())
		{
			Log.d(TAG, "file name: " + f.getName());
		}
		
		File file = null;
		FileInputStream stream = null;
		// Whether this file exists decides the styling mode: stylesheet class or inline colour.
		String path = getFilesDir() + "/styles.css";
		Log.d(TAG, "looking for file at " + path);
		file = new File(path);
		
		// head tag holding the css, if a css file was put in place
		String style = "";
		
		// load content for the html body tag
		String bodyContent = "";
		
		if (file.exists())
		{
			Log.d(TAG, "found file:" + path);
			
			// read the file into a string
			try
			{
				stream = new FileInputStream(file);
			}
			catch (IOException e)
			{
				Log.d(TAG, "CSS does not exist!");
			}
			String text = FileService.getStringForInputStream(stream);
			// A non-empty style string later makes the body use the defaultFont class instead of
			// an inline colour.
			style = "<head> <style type=\"text/css\">" + text + "</style> </head>";
		}
		
		// load up content depending on style file
		bodyContent = content;
		if (!style.equals(""))
			bodyContent = "<body class=\"defaultFont\";>" + content + "</body>";
		else {
			// check if a color was specified for this or use the color resource
			String desccolor = LibraryApplication.getAppDomainSetting(ADS_RSS_DESC_COLOR);
			
			String color = "";
			if (desccolor == null)
			{
				// The mask drops the alpha byte and %06x zero-pads to six hex digits, so
				// 0xFF336699 gives "336699" and 0xFF0000FF gives "0000ff", which becomes
				// color:#0000ff;.
				desccolor = String.format("%06x", 0xFFFFFF & this.getResources().getColor(R.color.rss_title));
			}
			
			// If there was an entry
			if (desccolor != null)
			{
				color = "color:#" + desccolor + ";";
			}
			
			
			bodyContent = "<body style=\"" + color + "\">" + content + "</body>";
		}
		
		
		// put the head and body tag together to load
		String displayString = style + bodyContent;
		
		Log.d(TAG, "loading content:" + displayString);

		// The android_res drawable base URL lets relative image references in the item HTML
		// resolve to the app's drawable resources.
		webview.loadDataWithBaseURL("file:///android_res/drawable/", displayString, "text/html", "UTF8", null);
		// Colour 0 is fully transparent, so the background set by setupBackground shows behind the
		// text.
		webview.setBackgroundColor(0);
	}
	
	
	@Override
	public void reloadWebview(String content) {
		if (getRootId() != 0)
		{
			// The old page is cleared before the rebuilt HTML is loaded again.
			contentView.clearCache(false);
			contentView.clearView();
			loadWebviewContent();
		}
	}
	
	/**
	 * Image download progress needs no handling on this screen, so both delegate callbacks are
	 * empty.
	 */
	@Override
	public void onStartImageDownload() {
	}

	@Override
	public void onCompleteImageDownload() {
	}
}
