/*
 * Sends each link tapped in a WebView to an app screen or a system intent instead of letting the
 * WebView load it. shouldOverrideUrlLoading tests the URL in a fixed order (item links, internal
 * sub-item links, mail, phone, invite, video, maps, then ordinary links), and the first match
 * wins. init must run first with the hosting context, which several branches cast to Activity, and
 * with the page text used in invite emails. leaveApp decides whether ordinary links open in the
 * in-app browser or an external viewer.
 */
package com.zenvevia.amp.lib.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.gps_map.share.MailTo;
import com.google.inject.Inject;

/** Class that allows developers to write a webviewactivity that works with AMP
 * This class will handle all the webviewActivities in the application similarly such as
 * 1) Opening AMP links
 * 2) Showing email intent
 * 3) Dialing phone links
 * 4) Opening Google Maps links with the current location
 * 5) Opening YouTube links in an external viewer
 */

public class AmpWebViewClient extends WebViewClient
{
	private static String TAG = "AmpWebViewClient";
	protected Context ctx;
	/**
	 * Never null after init, since a null argument becomes "", so the trim() in the invite body
	 * cannot fail.
	 */
	protected String pageContent;
	
	private boolean leaveApp;

	@Inject AmpLocationManager locationManager;

	public void init( Context activity, String pageContent )
	{
		ctx = activity;
		if (pageContent == null)
		{
			this.pageContent = "";
		}
		else
		{
			this.pageContent = pageContent;
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading( WebView view, String url )
	{
		Log.d( TAG, "URL is " + url );
		if( url.startsWith( "pbn" ) )
		{
			// "pbn:/42" becomes "42", item 42; the rest of the URL must parse as an int, or
			// parseInt throws.
			String rowID = url.replaceFirst( "pbn:/", "" );
			Intent newIntent = Factory.getNavigationManager().getIntentForItem(Integer.parseInt(rowID));
			ctx.startActivity( newIntent );
		}
		else if (url.startsWith("internal"))
		{
			String rowId = url.replaceFirst( "internal://", "" );
			if (rowId.endsWith( "/" ))
			{
				rowId = rowId.substring( 0, rowId.length() - 1);
			}
			int itemId = ItemManager.getItemIdForItemSubItem( Integer.parseInt(rowId) );
			Item item = ItemManager.getItemForId(itemId);
			Factory.getNavigationManager().handleItemClickAndLoadActivity((Activity)ctx, 0, item);
		}
		else if (url.contains("mailto:"))
		{
			// The test is contains rather than startsWith, so any URL with "mailto:" anywhere
			// lands here unless an earlier branch matched.
			MailTo mt = MailTo.parse(url);

			Log.d( TAG, "show email " + url );
			Intent i = new Intent(android.content.Intent.ACTION_SEND);  
			i.setType("plain/text");  
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ mt.getTo()});  
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
			// The CC extra is added only when the link has one.
			if (mt.getCc() != null)
				i.putExtra(android.content.Intent.EXTRA_CC, new String[]{ mt.getCc()});
			i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());

			ctx.startActivity(i);

			//Reloading the html to avoid black screen for uri scheme not supported error. 
			view.reload();
		}
		else if (url.startsWith("tel:"))  // phone link
		{
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url)); 
			ctx.startActivity(intent);
		}
		else if (url.startsWith("invite"))  // invite-email link
		{
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			
			String inviteEmailHeader = ctx.getString(R.string.invite_email_header);
			// Both resources are format strings that take the app name.
			String inviteEmailFooter = String.format(ctx.getString(R.string.invite_email_footer), ctx.getString(R.string.extended_app_name));
			String downloadOurApp = String.format(ctx.getString(R.string.invite_download_prompt), ctx.getString(R.string.extended_app_name));
			String moreInformation = ctx.getString(R.string.more_info_string);
			String moreInformationUrl = ctx.getString(R.string.more_info_url);
			String moreInformationUrlName = ctx.getString(R.string.more_info_url_name);
           
            
            // Takes the page content and converts it to readable html
			final String emailBody =
					"<div style=\"font-family:Helvetica; font-size:13px;\"> " +
					"<p>" + inviteEmailHeader + "</p>" +
					"<p>" + pageContent.trim() + "</p>" +
                    "<p style=\"color:#009900; font-size:12px;\">" + "<b>"+ inviteEmailFooter + "</b>"+"</p>" +
                    "<p style=\"font-size:13px\">" + downloadOurApp + "<br><br>" + 
                    moreInformation + " "+"<a href=\""+moreInformationUrl+"\"> <b>" + moreInformationUrlName +"</b></a></p>" +
                    "</div>";

			// The subject is the "Name" extra of the launching activity, or empty when it is
			// missing.
			String name = ((Activity)ctx).getIntent().getStringExtra("Name");
			if( name == null )
			{
				name="";
			}
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, name);
			// Html.fromHtml turns the markup into styled text for the mail body.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
			
			ctx.startActivity(Intent.createChooser(emailIntent, "Email:"));
		}

		else if (url.contains("www.youtube.com") || url.contains("youtu.be"))
		{
			ctx.startActivity( new Intent(android.content.Intent.ACTION_VIEW, 
		             Uri.parse(url)));
		}
		else if( url.contains("maps.google.com"))
		{
			// Falls back to the network provider when GPS has no fix; with neither, the URL passes
			// unchanged.
			Location loc = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
			if( loc == null )
			{
				loc = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );					
			}
			if( loc != null )
			{
				String newString = loc.getLatitude() + "," + loc.getLongitude();

				// With a fix at 40.1, -75.2, "saddr=My%20Location" becomes "saddr=40.1,-75.2";
				// both spellings are replaced.
				url = url.replace( "My Location", newString );
				url = url.replace( "My%20Location", newString );
				
			}
			Intent intent = new Intent(ctx.getApplicationContext(), UrlActivity.class);
			intent.putExtra( "Name", "Directions" );
			intent.putExtra( "Content", url );
			ctx.startActivity(intent);
			
		}
		else if ( ! (url.contains("about:blank") ) && ! leaveApp )
		{
			// our default behavior, open the link in the in-app browser
			Intent intent = new Intent(ctx.getApplicationContext(), UrlActivity.class);
			String title = ((Activity)ctx).getIntent().getStringExtra("Name");
			String urlTitle;
			if (title != null)
			{
				// A launching activity named "Parks" gives the title "Info - Parks".
				urlTitle = "Info - " + title;
			}
			else
			{
				urlTitle = ctx.getString(R.string.information);
			}
			intent.putExtra( "Name", urlTitle );
			intent.putExtra( "Content", url );
			ctx.startActivity(intent);
		}
		else if (leaveApp) {
			// take user to the external web client.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			ctx.startActivity(intent);
		}
		// Always true, so the WebView never loads any URL itself, about:blank included; every link
		// is handled only through the intents above.
		return true;
	}

	public boolean getLeaveApp() {
		return leaveApp;
	}

	public void setLeaveApp(boolean leaveApp) {
		this.leaveApp = leaveApp;
	}
}
