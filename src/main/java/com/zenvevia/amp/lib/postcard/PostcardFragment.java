/*
 * Runs the postcard camera screen: a live camera preview sits under a downloaded frame image, the
 * user takes a photo, and the framed result can then be shared, saved or discarded.
 * PostcardManager does the camera and image work and reports back through ProcessPhotoDelegate,
 * and this fragment reacts by swapping views, buttons and click handlers. Control goes from
 * onActivityCreated to the manager's init and startCamera. finishedLoadingPostcard then sizes the
 * views and arms the take-photo button. handlePictureTaken and finishedProcessingPhoto show the
 * composite, and save or discard return to capture through resetPhoto.
 */
package com.zenvevia.amp.lib.postcard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.google.inject.Inject;

/**
 * Registered with the injected manager as its delegate in onActivityCreated; the callbacks below
 * carry out the UI change for each capture step.
 */
public class PostcardFragment  extends AmpFragment  implements PostcardManager.ProcessPhotoDelegate
{

	public static final String TAG = "PostcardActivity";
	/**
	 * Holds the camera, the frame bitmap and the current composite; init must run before
	 * startCamera because the surface callbacks report to the delegate stored by init.
	 */
	@Inject private PostcardManager postcardManager;

	private SurfaceView cameraView;
	private ImageView frame;
	private Button takePhotoButton;
	private Button shareButton;
	private Button saveButton;
	private Button discardButton;
	private View postcardBackground;
	/**
	 * Argument key for the frame image location that is handed to PostcardManager.init.
	 */
	public static final String FRAME_PATH = "frameurl";
    public static final String ALLOW_FACEBOOK = "allowFacebook";
	public static final String ALLOW_EMAIL = "allowEmail";
	public static final int FOTO_MODE = 0;
	protected ProgressDialog dialog;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView:"+rootId);
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState,R.layout.postcard);
        frame = (ImageView) fragmentView.findViewById(R.id.postcard_frame);
    	cameraView =  (SurfaceView) fragmentView.findViewById(R.id.camera_surfacepc);
    	postcardBackground = fragmentView.findViewById(R.id.postcard_background);

    	discardButton = (Button)fragmentView.findViewById(R.id.discard_button);
    	saveButton = (Button)fragmentView.findViewById(R.id.save_button);
    	shareButton = (Button)fragmentView.findViewById(R.id.share_button);
        takePhotoButton = (Button)fragmentView.findViewById(R.id.camera_button);
		
        setTextColor(discardButton);
        setTextColor(saveButton);
        setTextColor(shareButton);
        setTextColor(takePhotoButton);
        
    	return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The "Id" argument falls back to 0 when it is absent.
		rootId = getArguments().getInt("Id",0);
		
		//its possible that the device has no camera. Therefore checking just in case
    	if(!(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)))
    	{
    		String alertMessage = "Your device doesn't have a camera, which this feature requires.";
    		
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			  builder.setTitle("No Camera Detected");
			  builder.setMessage(alertMessage);
			  // This branch skips all manager setup, so no preview starts and no manager callbacks
			  // ever arrive.
			  builder.show();
    	}
    	else
        {
	    	String framePath = getArguments().getString(FRAME_PATH);
	    	// init starts the frame download asynchronously; startCamera only registers for
	    	// surface events, so the camera itself opens later in surfaceCreated.
	    	postcardManager.init(this,framePath);
	    	postcardManager.startCamera(cameraView.getHolder());
	    	
	    	// This local FrameLayout shadows the ImageView field named frame, and the null check
	    	// below refers to the local.
	    	FrameLayout frame = (FrameLayout)getView().findViewById(R.id.outer_framepc);
	    	setupBackground(frame);
	    	setupBackground(postcardBackground);
	    	
	    	// Lays the window out over the whole screen; the fullscreen flag is or-ed into the
	    	// attributes object and written back with setAttributes.
	    	WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		    getActivity().getWindow().setAttributes(attrs);
		    
			if(frame != null)
			{
				frame.setPadding(0, 0, 0, 0);
			}
			
			
        }
		
	}
	
    private void setFrameWithPhoto()
    {
    	runPhotoFrameAnimation(R.anim.shrink_image_view);
    }
	
	private void resetFrame()
	{
    	runPhotoFrameAnimation(R.anim.grow_image_view);
	}

	/**
	 * Sets the frame image first and, only if a composite exists, replaces it with the composite
	 * and plays the given animation; with no photo the frame is shown without animating.
	 * setFrameWithPhoto passes the shrink animation after processing, and resetFrame passes the
	 * grow animation on discard.
	 */
	private void runPhotoFrameAnimation(int animationResource) {
		frame.setImageBitmap(postcardManager.getWebframe());
    	if(postcardManager.getCurrentPhoto() != null)
    	{
    		frame.setImageBitmap(postcardManager.getCurrentPhoto());
    		
    		 Animation shrinkAnim = AnimationUtils.loadAnimation(getActivity(),animationResource);
    		 frame.startAnimation(shrinkAnim);
    	}
	}
	
	/**
	 * Capture mode, where only the take-photo button is visible; changeButtonsHideCamera below is
	 * the exact inverse for review mode.
	 */
	private void changeButtonsShowCamera()
	{
		takePhotoButton.setVisibility(View.VISIBLE);
		discardButton.setVisibility(View.GONE);
		saveButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
	}
	
	private void changeButtonsHideCamera()
	{
		takePhotoButton.setVisibility(View.GONE);
		discardButton.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called as soon as the shutter returns data, before the composite exists; the listeners are
	 * set again on each call and read getCurrentPhoto at tap time.
	 */
	private void changeUiForPhoto()
	{
		postcardBackground.setVisibility(View.VISIBLE);
		changeButtonsHideCamera();
		
		shareButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View paramView)
			{
			    if(postcardManager.getCurrentPhoto() != null)
			    {
			    	Intent i = new Intent(Intent.ACTION_SEND);
			        i.setType("image/jpeg");
			        // Inserts the composite into the MediaStore titled "Postcard" and shares the
			        // content URI it returns; a null return ends the tap without sharing.
			        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), postcardManager.getCurrentPhoto(), "Postcard", null);
			        if(path == null)
			        {
			        	return;
			        }
		            Uri uri = Uri.parse(path); 
		            i.putExtra(Intent.EXTRA_STREAM, uri);
		            startActivity(Intent.createChooser(i, getString(R.string.share_postcard_title)));
			    }
			}
		});
		
		
		
		
		saveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View paramView)
			{
				postcardManager.savePhoto();
			}
		});
		
		discardButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View paramView)
			{
				resetPhoto();
			}
		});
	}

	/**
	 * Order matters here: setupTakePhoto puts the frame bitmap back into the ImageView before
	 * resetCurrentPhoto recycles the composite, so the view is not left drawing a recycled bitmap.
	 * resetCurrentPhoto also restarts the camera preview.
	 */
	private void resetPhoto()
	{
		resetFrame();
		changeButtonsShowCamera();
		setupTakePhoto();
		postcardManager.resetCurrentPhoto();
		System.gc();
	}
	
	@Override
	public void finishedLoadingPostcard()
	{
		setupTakePhoto();
	}
	
	private void setupTakePhoto()
	{
		ViewGroup.LayoutParams params = frame.getLayoutParams();
		
		// Fits the frame to the screen width while keeping its aspect ratio, multiplying before
		// dividing to keep integer precision. Example: screen width 1080 and a frame 800 wide by
		// 1000 high give 1080*1000/800 = 1350.
		params.height = LibraryApplication.getScreenWidth() * postcardManager.getWebframe().getHeight() / postcardManager.getWebframe().getWidth();
		params.width = LibraryApplication.getScreenWidth();
		
		frame.setImageBitmap(postcardManager.getWebframe());
		
		ViewGroup.LayoutParams paramsCamera = cameraView.getLayoutParams();
		/*resize camera last because it uses the width and height variables we set above*/
		paramsCamera.height = params.height;
		// The preview gets the same box as the frame, so the live image lines up under it.
		paramsCamera.width = params.width;
		
		hideBackgroundAfterDelay();
		
		takePhotoButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View paramView)
			{
				postcardManager.takePhoto();
			}
		});
	}

	private void hideBackgroundAfterDelay() {
		Runnable hideBackgroundTask = new Runnable() {
			@Override
     		public void run() 
			{
     			/*hide background*/
     			postcardBackground.setVisibility(View.GONE);
     		}
 		};
 		
 		// Handler() binds to the calling thread's looper, and the background is hidden 400 ms
 		// after this call.
 		new Handler().postDelayed(hideBackgroundTask, 400);
	}
	
	//this is the callback. when postcard manager finishes processing the photo.
	@Override
	public void finishedProcessingPhoto()
	{
		// By this point getCurrentPhoto already returns the new composite, which is shown with the
		// shrink animation.
		setFrameWithPhoto();
	}


	@Override
	public void finishedSavingPhoto(Bitmap photo)
	{
		// Asks the media scanner to scan the camera folder so that the saved JPEG shows up in
		// galleries.
		android.media.MediaScannerConnection.scanFile(getActivity(), 
				new String[] { Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera" }, null, null);
		// resetPhoto recycles the composite, which is why the manager calls this only after the
		// JPEG stream has been closed.
		resetPhoto();
	}


	@Override
	public void handlePictureTaken()
	{
		// Arrives before processing, so the share, save and discard buttons appear while the
		// composite is still being built.
		changeUiForPhoto();
	}


	@Override
	public void handleSurfaceCreated()
	{
		// Clears the will-not-draw flag so the SurfaceView's own drawing is not skipped; this runs
		// before the manager opens the camera.
		cameraView.setWillNotDraw(false);
	}

}
