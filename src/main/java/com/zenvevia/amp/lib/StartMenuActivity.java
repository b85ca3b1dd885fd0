/*
 * Shows a menu of three or four choice buttons, each tied to an integer resource holding an app
 * domain ID; a tap stores that ID and opens LoadingActivity. Listeners are attached in onCreate
 * and again in onResume. Both first treat the views as Button and fall back to ImageButton through
 * the ClassCastException when the layout uses that type. Analytics sessions are opened in onStart
 * and onResume and closed in onStop.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.zenvevia.amp.lib.debug.MyLog;
import com.flurry.android.FlurryAgent;

public class StartMenuActivity extends Activity implements View.OnClickListener{
    
	private static final String TAG = "StartMenuActivity";
	private ProgressDialog pd;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choice_page);        
        
        View layout = this.findViewById(R.id.linearLayout);
    	
    	layout.setBackgroundResource(R.drawable.choice_bkg);
    	
    	// Button and ImageButton sit on separate branches of the view hierarchy, so the first
    	// failed cast jumps to the catch block, which attaches every listener again through the
    	// other type; listeners set before the failure are simply set a second time.
    	try{
    		Button c1=(Button)findViewById(R.id.choiceBtn1);
    		c1.setOnClickListener(this);
    		Button c2=(Button)findViewById(R.id.choiceBtn2);
    		c2.setOnClickListener(this);
    		Button c3=(Button)findViewById(R.id.choiceBtn3);
    		c3.setOnClickListener(this);
    		// The fourth button is optional: it is looked up only when the boolean resource says
    		// so, and the null check covers layouts that lack it even then.
    		if(this.getResources().getBoolean(R.bool.has_more_than_three)){
    			Button c4=(Button)findViewById(R.id.choiceBtn4);
    			if(c4!=null)
    				c4.setOnClickListener(this);
    		}
    	}catch(ClassCastException e){
    		ImageButton c1i=(ImageButton)findViewById(R.id.choiceBtn1);
    		c1i.setOnClickListener(this);
    		ImageButton c2i=(ImageButton)findViewById(R.id.choiceBtn2);
    		c2i.setOnClickListener(this);
    		ImageButton c3i=(ImageButton)findViewById(R.id.choiceBtn3);
    		c3i.setOnClickListener(this);
    		if(this.getResources().getBoolean(R.bool.has_more_than_three)){
    			ImageButton c4i=(ImageButton)findViewById(R.id.choiceBtn4);
    			if(c4i!=null)
    				c4i.setOnClickListener(this);
    		}
    	}    
    }

	public void onClick(View v) {
		
		//Assign button string values
		
		String website="";
		
		website = this.getResources().getString(R.string.button_website);

		// An appId of 0 means nothing is started; it stays 0 for any view other than the four
		// buttons (those open the website string in a browser instead), and a button whose integer
		// resource is 0 also does nothing.
		Integer appId = 0;
		
		int id = v.getId();
		if (id == R.id.choiceBtn1){
        	appId = this.getResources().getInteger(R.integer.start_menu_bttn1);
        } else if (id == R.id.choiceBtn2){
        	appId = this.getResources().getInteger(R.integer.start_menu_bttn2);
        } else if (id == R.id.choiceBtn3){
        	appId = this.getResources().getInteger(R.integer.start_menu_bttn3);
        } else if (id == R.id.choiceBtn4){
        	appId = this.getResources().getInteger(R.integer.start_menu_bttn4);
        } else
        	goToUrl(website);
		
        // The chosen ID is set through AppDomain as a string before LoadingActivity is launched,
        // and is_sub_loading is passed as true for that activity to read.
        if(appId != 0){      
        	Log.d(TAG,"appID is "+appId);
        	AppDomain.setAppDomainID(Integer.toString(appId));
        	
        	MyLog.d(TAG, "Starting mSplashThread");
            Intent intent = new Intent().setClass(getApplicationContext(), LoadingActivity.class);
    		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
    		intent.putExtra("is_sub_loading", true);
    		startActivity(intent); 
        }

    }
	
	/**
	 * Opens the URL with whichever app handles ACTION_VIEW; if no installed app can view it,
	 * startActivity throws ActivityNotFoundException.
	 */
	private void goToUrl (String url) {
	    Uri uriUrl = Uri.parse(url);
	    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	    launchBrowser.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
	    launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(launchBrowser);
	}
	
	/**
	 * Replaces the system search with an alert saying search is unavailable; returning false tells
	 * the framework no search was started.
	 */
	@Override
	public boolean onSearchRequested(){
		AlertService.presentAlert(this, this.getString(R.string.search_unavailable_title),
				this.getString(R.string.search_unavailable_text));
		
		return false;
	}
	
	// Flurry integration
	@Override
	public void onStart() {
	    super.onStart();
		FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurry_key));
	}
	
	/**
	 * Repeats the listener setup from onCreate, so returning to this screen leaves every present
	 * button wired to this activity.
	 */
	@Override
	protected void onResume(){
		
		try{
			Button c1=(Button)findViewById(R.id.choiceBtn1);
			c1.setOnClickListener(this);
			Button c2=(Button)findViewById(R.id.choiceBtn2);
			c2.setOnClickListener(this);
			Button c3=(Button)findViewById(R.id.choiceBtn3);
			c3.setOnClickListener(this);
			if(this.getResources().getBoolean(R.bool.has_more_than_three)){
				Button c4=(Button)findViewById(R.id.choiceBtn4);
				if(c4!=null)
					c4.setOnClickListener(this);
			}
		}catch(ClassCastException e){
			ImageButton c1i=(ImageButton)findViewById(R.id.choiceBtn1);
			c1i.setOnClickListener(this);
			ImageButton c2i=(ImageButton)findViewById(R.id.choiceBtn2);
			c2i.setOnClickListener(this);
			ImageButton c3i=(ImageButton)findViewById(R.id.choiceBtn3);
			c3i.setOnClickListener(this);
			if(this.getResources().getBoolean(R.bool.has_more_than_three)){
				ImageButton c4i=(ImageButton)findViewById(R.id.choiceBtn4);
				if(c4i!=null)
					c4i.setOnClickListener(this);
			}
		}
		super.onResume();
		// Flurry integration
		FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurry_key));
	}

	@Override
	public void onStop() {
	   super.onStop();
	   
	   // Flurry integration
	   FlurryAgent.onEndSession(this);
	   
	   if (pd != null)
		   pd.dismiss();
	}
}
