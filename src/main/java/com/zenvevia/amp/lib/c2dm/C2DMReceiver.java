/*
 * Handles push registration and incoming push messages. When a registration id arrives, it builds
 * a JSON body with the app domain id, the token, a fixed device type and the device id, and POSTs
 * it to the data service. When a message arrives, it parses the "payload" extra as JSON, reads the
 * alert text from "aps" and an item path from "c", and posts a high-priority notification. Tapping
 * that notification opens NotificationActivity with the item id taken from the end of the path.
 */
package com.zenvevia.amp.lib.c2dm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.google.inject.Inject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver {
	/**
	 * Appended directly to the data service URL with no separator added, so the base URL must
	 * supply any slash.
	 */
	public final String REGISTER_URL = "content.svc/push/register";
	
	/**
	 * Injected; handleRegistration dereferences it, so injection has to happen before a
	 * registration id is handled.
	 */
	@Inject HostProvider hostProvider;
	
	public C2DMReceiver() {
		super("dummy@google.com");
	}
	
	@Override
	public void onRegistered(Context context, String registrationId) throws IOException {
		Log.e("C2DM", "Registration ID arrived: Fantastic!!!");
		handleRegistration(context, registrationId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.e("C2DM", "Message: More Fantastic!!!");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			try {
				// A malformed payload throws JSONException, which is printed, and no notification
				// is shown.
				JSONObject obj = new JSONObject((String) extras.get("payload"));
				showMessage(context, obj);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void showMessage(Context ctx, JSONObject message) {
		Log.d("C2DM", "begin show message:"+message.toString());
		
		JSONObject aps;
		try {
			// Without an "aps" object there is no alert text, so the method returns before
			// building any notification.
			aps = message.getJSONObject("aps");
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		String path = null;
		try {
			// Both "c" and "Path" are optional; if either is missing the lookup throws, path stays
			// null and the item id falls back to 0.
			JSONObject c = message.getJSONObject("c");
			if ( c != null ) {
				path = c.getString("Path");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		String alert = null;
		try {
			// A missing alert leaves alert null, but the notification is still posted with no
			// text.
			alert = aps.getString("alert");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		
		// Stays 0 when the path is absent or empty, or when its last segment is not an integer.
		int itemId = 0;
		if ( path != null && path.length() > 0 ) {
			// strip off first forward slash if there is one
			if ( path.charAt(0) == '/' ) {
				path = path.substring(1);
			}
			// strip off last forward slash if there is one
			if ( path.length() > 0 && path.charAt(path.length()-1) == '/') {
				path = path.substring(0, path.length()-1);
			}
			// split path by slash
			String[] splitPath = path.split("/");
			
			// get last item in path (item id) and set so we can load item on notification click
			try {
				// For example "/items/42/" becomes "items/42", splits to ["items","42"], and gives
				// 42; a path that ends up empty splits to [""] and throws, leaving 0.
				itemId = Integer.valueOf(splitPath[splitPath.length-1]);
			} catch ( NumberFormatException e ) {
				
			}
		}
			
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(ctx.getString(R.string.app_name));
		builder.setContentText(alert);
		builder.setSmallIcon(R.drawable.icon);
		builder.setAutoCancel(true);
		
		// Sound and vibration together with PRIORITY_HIGH make the alert intrusive, and
		// BigTextStyle lets long alert text expand.
		builder.setDefaults( NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
		
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		
		Intent notificationIntent = new Intent(this, NotificationActivity.class);
		notificationIntent.putExtra("ItemIdToLoad", itemId);
		// FLAG_CANCEL_CURRENT discards any earlier pending intent for request code 0, so the new
		// ItemIdToLoad extra is the one delivered.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		builder.setContentIntent(contentIntent);
		
		NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id of 1 means each new message replaces the notification already shown rather
		// than stacking.
		notifyManager.notify(1, builder.build());
	}


	@Override
	public void onError(Context context, String errorId) {
		Log.e("C2DM", "Error occured!!!");
	}
	
	private void handleRegistration(final Context context, final String registrationId) {
		String url = hostProvider.getDataServiceUrl()+REGISTER_URL;
		Log.d("C2DM", "registering c2dm with server:"+url);
		JSONObject obj  = new JSONObject();
		
		String normID = context.getResources().getString(R.string.app_domain_id);
		boolean hasMult = context.getResources().getBoolean(R.bool.has_multiple_domains);
		String myID = AppDomain.getAppDomainID();
		
		// When has_multiple_domains is set, the runtime AppDomain id is used instead of the id
		// from resources.
		String theAppID = hasMult ? myID : normID;
		
		try {
			obj.put("AppDomainId", theAppID);
			obj.put("DeviceToken", registrationId);
			obj.put("DeviceType", "AndroidDevice");
			obj.put("UDID", DeviceInfo.getDeviceId());
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d("C2DM", "registering");
		
		Log.d("C2DM", "Post object:"+obj.toString());
		
		HttpAmpService httpService = new HttpAmpService(url);
		// A synchronous POST whose response is only logged; a null response is ignored and nothing
		// is retried.
		JSONObject response = httpService.getJsonForPost(obj.toString());
		if ( response != null ) {
			Log.d("C2DM", "response:"+response.toString());
		}
	}

}
