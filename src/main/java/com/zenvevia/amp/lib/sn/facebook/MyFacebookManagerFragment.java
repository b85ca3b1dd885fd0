/*
 * Forwards its lifecycle and activity results to the Facebook SDK's UiLifecycleHelper, built in
 * onCreate around the FacebookHelper's status callback so session changes reach that helper. It
 * can be given the activity and helper directly, or look them up itself after the fragment manager
 * recreates it with the no-argument constructor.
 */
package com.zenvevia.amp.lib.sn.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.zenvevia.amp.lib.Factory;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;

public class MyFacebookManagerFragment extends RoboSherlockFragment {
	public static final String TAG = "MyFacebookManagerFragment";
	
	private Activity activity; 

	
	private FacebookHelper helper;
	
	private UiLifecycleHelper uiLifecycleHelper;
	
	
	/**
	 * Values given here are not saved with the fragment, so a recreated instance starts with both
	 * fields null.
	 */
	public MyFacebookManagerFragment(Activity activity, FacebookHelper helper) {
		this.activity = activity;
		this.helper = helper;
	}

	/** Used when the fragment manager makes the fragment again, as after a process restore. */
	public MyFacebookManagerFragment() {
	}




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "is activity null?" + (activity == null));
		Log.d(TAG, "is helper null?" + (helper == null));
		// After recreation both fields are null and are refilled from the attached activity and
		// the factory.
		if (activity == null) {
			activity = getActivity();
			helper = Factory.getFacebookHelper(activity);
		}
		// The other lifecycle methods rely on this object having been created in onCreate.
		uiLifecycleHelper = new UiLifecycleHelper(activity, helper.getStatusCallback());
		Log.d(TAG, "MyFacebookManagerFragment onCreate");
		// Passing the saved state lets the SDK helper restore the session it was tracking.
		uiLifecycleHelper.onCreate(savedInstanceState);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "MyFacebookManagerFragment onResume");
		uiLifecycleHelper.onResume();
	}




	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "MyFacebookManagerFragment onPause");
		uiLifecycleHelper.onPause();
	}




	@Override
	public void onDestroy() {
		Log.d(TAG, "MyFacebookManagerFragment onDestroy");
		// The SDK helper is torn down before the fragment itself is destroyed.
		uiLifecycleHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "MyUiLifecycleHelperWrapper onActivityResult");
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
		// Besides the SDK helper, the result is handed straight to the active session, completing
		// a login or permission request started from this activity.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "MyUiLifecycleHelperWrapper onSaveInstanceState");
		uiLifecycleHelper.onSaveInstanceState(outState);
	}

}
