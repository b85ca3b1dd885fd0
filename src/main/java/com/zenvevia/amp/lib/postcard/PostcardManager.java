/*
 * Runs the camera and builds framed photos for a delegate. init stores the delegate and starts
 * downloading the frame image, and startCamera hooks the preview surface, whose callbacks open the
 * camera, size and start the preview, and release it. takePhoto fires the shutter, and the picture
 * callback passes the JPEG bytes to processPhoto. processPhoto rotates and scales the photo or the
 * frame, crops both to the smaller size and draws the frame on top into currentPhoto. savePhoto
 * writes that composite to the camera folder, and resetCurrentPhoto restarts the preview; these
 * steps are reported through ProcessPhotoDelegate.
 */
package com.zenvevia.amp.lib.postcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class PostcardManager implements SurfaceHolder.Callback
{
	private final String TAG = "PostcardManager";
	
	/**
	 * finishedLoadingPostcard comes from the image loader and handleSurfaceCreated from the
	 * surface; the other three come from the capture, processing and save steps.
	 */
	public interface ProcessPhotoDelegate 
	{
		void finishedProcessingPhoto();
		void finishedSavingPhoto(Bitmap photo);
		void handlePictureTaken();
		void handleSurfaceCreated();
		void finishedLoadingPostcard();
	}
	
	
	private ProcessPhotoDelegate delegate;
	/**
	 * Downloaded frame image, null until loading completes; processPhoto draws it over each photo
	 * and changes its density.
	 */
	private Bitmap webframe;
	private Camera mCamera;
	SurfaceHolder previewHolder;
	/**
	 * Tracks whether startPreview has run, so surfaceChanged knows to stop the preview before
	 * reconfiguring.
	 */
	boolean isPreviewRunning = false;
	/**
	 * Current composite; processPhoto recycles and replaces it, and resetCurrentPhoto recycles and
	 * clears it.
	 */
	private Bitmap currentPhoto;
	@Inject protected Provider<ImageLoader> providerForImageLoader;
	/**
	 * Frame size cached when the image loads and compared with the supported picture sizes in
	 * surfaceChanged.
	 */
	private int frameHeight;
	private int frameWidth;
	/**
	 * Written by setOrientation and sent as the camera's "rotation" parameter; processPhoto
	 * declares its own local rotation instead of using this field.
	 */
	private int rotation;
	
	@Inject
	public PostcardManager(){}
	
	/**
	 * Must run before startCamera, because the surface and loader callbacks call the delegate
	 * stored here.
	 */
	public void init(ProcessPhotoDelegate delegate, String framePath)
	{
		this.delegate = delegate;
		setupFrame(framePath);
	}
	
	public void startCamera(SurfaceHolder holder)
	{
		previewHolder = holder;
		previewHolder.addCallback(this);
		// Push buffers is the surface type that camera preview needed on older Android versions;
		// newer versions ignore the setting.
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	private void setupFrame(String framePath)
	{
		Log.d(TAG, "setup frame. path is "+framePath);

		// A null path only logs, so no load starts and finishedLoadingPostcard is never called;
		// the fragment then never sets up capture.
		if(framePath==null)
		{
			Log.e(TAG, "Frame Path is NULL");
		}
		else
		{
			// Loader options come from ImageParams built with the screen width.
			ImageParams params = new ImageParams(LibraryApplication.getScreenWidth(), -1, false);
			DisplayImageOptions customOptions = params.createNewOptions();
			
			providerForImageLoader.get().loadImage(framePath,customOptions,new ImageLoadingListener()
			{
	
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					
				}
	
				// Failure and cancellation do nothing, which leaves webframe null and the delegate
				// unnotified.
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
				}
	
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					// Dimensions are cached only for a non-null image, but the delegate is
					// notified in either case.
					webframe = loadedImage;
					
					if(webframe != null)
					{
						frameHeight = webframe.getHeight();
						frameWidth = webframe.getWidth();
					}
					
					delegate.finishedLoadingPostcard();
				}
	
				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{
				}
	
			}); 
		}
	}
	
	
	/**
	 * Passed as both the raw and the JPEG callback; null data is ignored, and non-null data
	 * switches the UI before the slower processing starts.
	 */
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(final byte[] imageData, Camera mCamera)
		{
			if (imageData != null)
			{
				
				delegate.handlePictureTaken();
				
				processPhoto(imageData);
			}
		}
		
	};
	
	/**
	 * Builds the composite from camera bytes. Example: a frame 720 wide, a 1920x1080 photo and
	 * EXIF orientation 6 give width 720, shorter side 1080 and scale 720/1080 ≈ 0.667. The photo
	 * becomes 720x1280 after the 90° turn, and the crop is 720 wide by the lesser of 1280 and the
	 * frame height.
	 */
	public void processPhoto(byte[] imageData)
	{		
	    Bitmap photo = null;
	    BitmapFactory.Options allocOptions = new BitmapFactory.Options();
	    allocOptions.inScaled = false;
	    
	    // Frees the previous composite before a new full-size photo is decoded, which lowers peak
	    // bitmap memory.
	    if(currentPhoto != null)
	    {
	    	if(!currentPhoto.isRecycled())
	    	{
		    	currentPhoto.recycle();
	    	}
	    	currentPhoto = null;
	    }
	    
	    System.gc();
	    
	    photo = ImageFinder.getBitmap(imageData);
		
	    allocOptions.inDensity = photo.getDensity();
	    Bitmap frame = webframe;
	    // Matching densities make the canvas draw the frame pixel for pixel; the call changes the
	    // shared webframe itself.
	    frame.setDensity(photo.getDensity());
	  			
	    Matrix m = new Matrix();
        
    	boolean shrinkFrame;
    	int width;
    	// Compares the frame with the photo's unrotated width: a narrower frame means the photo is
    	// scaled down, otherwise the frame is scaled down.
    	if(frame.getWidth() < photo.getWidth())
    	{
    		shrinkFrame = false;
    		width = frame.getWidth();
    	}
    	else
    	{
    		shrinkFrame = true;
    		width = photo.getWidth();
    	}
    	
    	// This local shadows the rotation field, so here only the EXIF orientation decides the
    	// turn.
    	int rotation = 0;
    	
    	try
		{
			// Reads the EXIF orientation from the JPEG bytes; any read failure is printed and
			// leaves rotation at 0.
			Metadata metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(new ByteArrayInputStream(imageData)));
			ExifIFD0Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
			if(directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
			{
				int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
				rotation = getOrientationFromMetadata(orientation);
			}
        	
		} 
    	catch (ImageProcessingException e) 
        {
			e.printStackTrace();
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		} 
    	catch (MetadataException e) 
    	{
			e.printStackTrace();
		}
    	
    	int actualPhotoWidth;
    	int actualPhotoHeight;
    	// The shorter side is taken as the width, giving the photo's size once it stands upright.
    	if(photo.getWidth() < photo.getHeight())
    	{
    		actualPhotoWidth = photo.getWidth();
    		actualPhotoHeight = photo.getHeight();
    	}
    	else
    	{
    		actualPhotoWidth = photo.getHeight();
    		actualPhotoHeight = photo.getWidth();
    	}
    	
   	
    	Bitmap newPhoto;

    	if(rotation != 0)
    	{
    		m.postRotate(rotation);
    	}
    	
    	Log.d(TAG, "actualPhotoWidth:"+ actualPhotoWidth +" actualPhotoHeight:" + actualPhotoHeight);
    	
    	// Caps the target width at the upright photo width. Example: a frame 1200 wide and a
    	// 1024x768 photo start width at 1024, cap it to 768, and scale the frame by 768/1200 =
    	// 0.64.
    	if(width > actualPhotoWidth)
    	{
    		Log.d(TAG, "use photo width");
    		width = actualPhotoWidth;
    	}

    	Log.d(TAG, "photo height:"+ photo.getHeight()+" photo width:" + photo.getWidth());
    	
    	float scale = 1;

    	if(shrinkFrame)
    	{
    		scale = (float)width / (float)frame.getWidth();
    	}
    	else
    	{
    		scale = (float)width / (float)actualPhotoWidth;
    	}
    	
    	Log.d(TAG, "scaling by factor:"+scale);
    			
    	// The frame branch only rotates the photo and scales the frame; the photo branch applies
    	// rotation and scale to the photo through one matrix.
    	if(shrinkFrame)
    	{
    		Log.d(TAG, "shrink frame");
    		 
    		newPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true);
	    	
    		Matrix frameMatrix = new Matrix();

			frameMatrix.postScale(scale, scale);
    		
    		Bitmap newFrame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), frameMatrix, true);

	    	frame = newFrame;
    	}
    	else
    	{
    		Log.d(TAG, "shrink photo");
    		
    		m.postScale(scale, scale);
    		

            Log.d(TAG, "frame width:"+ frame.getWidth()+" frame height:" + frame.getHeight());
    		newPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true);
    	}
	    
	    Log.d(TAG, "rotated photo width:"+newPhoto.getWidth()+","+newPhoto.getHeight());
	        	
    	// The crop takes the smaller of frame and transformed photo in each dimension, because
    	// createBitmap rejects a region that reaches outside its source.
    	int height = frame.getHeight();
    	int finalWidth = frame.getWidth();
    	
    	if(height>newPhoto.getHeight())
    	{
    		height = newPhoto.getHeight();
    	}
    	
    	if(finalWidth>newPhoto.getWidth())
    	{
    		finalWidth = newPhoto.getWidth();
    	}
    		
    	//crop the photo to the frame's size
        Bitmap croppedBitmap = Bitmap.createBitmap(newPhoto, 0, 0, finalWidth, height);
        
        //a mutable copy is needed to draw the frame onto it
        Bitmap mutableBitmap = croppedBitmap.copy(Bitmap.Config.ARGB_8888,true);
        
        Canvas comboImage = new Canvas(mutableBitmap);
        // Draws the frame at the top-left corner, over the cropped photo.
        comboImage.drawBitmap(frame, 0f, 0f, null);
        
        // Stored before the delegate is notified, so the delegate reads the composite through
        // getCurrentPhoto.
        currentPhoto = mutableBitmap;
        
    	delegate.finishedProcessingPhoto();
        
    	System.gc();
	}
	
	/**
	 * Maps EXIF orientation values 3, 6 and 8 to rotations of 180, 90 and 270 degrees; any other
	 * value gives 0.
	 */
	private int getOrientationFromMetadata(int orientation)
	{
		if(orientation == 3)
    	{
    		return 180;
    	}
    	else if (orientation == 8)
    	{
    		return 270;
    	}
    	else if (orientation == 6)
    	{
    		return 90;
    	}
    	else
    	{
    		return 0;
    	}
	}
	
	 public void savePhoto()
	    {
	    	if(currentPhoto != null)
	    	{
	    		try 
	    		{
	    			// The name is built from the current time in milliseconds and placed under the
	    			// external storage camera folder.
	    			String fileName = "nama_" + new Date().getTime() + ".jpg";
	        		
	    			String filePath = Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera/" + fileName;
	    			
	        		File file = new File(filePath);
	        		
	        		OutputStream os = new FileOutputStream(file);
	        		
	        		Log.d(TAG, "writing to file:"+file.getAbsolutePath());
	        		
	        		boolean success = currentPhoto.compress(Bitmap.CompressFormat.JPEG, 100, os);
	        		os.close();
	        		// Called only after the stream is closed, because the fragment responds by
	        		// recycling currentPhoto; an IOException skips this call.
	        		delegate.finishedSavingPhoto(currentPhoto);
	        		
	        		Log.d(TAG, "successfully wrote image?"+success);
	        		
				}
	    		catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    
	
	public void takePhoto()
	{
		if (mCamera == null)
		{
			return;
		}
		// takePicture stops the preview, and resetCurrentPhoto restarts it.
		mCamera.takePicture(null, mPictureCallback, mPictureCallback);
	}
	
	public void resetCurrentPhoto()
	{
		// Restarts the preview that takePicture stopped, then frees the composite.
		mCamera.startPreview();
		
		currentPhoto.recycle();
		
		currentPhoto = null;
	}
	
	
    public Bitmap getCurrentPhoto()
	{
		return currentPhoto;
	}
	public void setCurrentPhoto(Bitmap currentPhoto)
	{
		this.currentPhoto = currentPhoto;
	}
	
	public Bitmap getWebframe()
	{
		return webframe;
	}
	public void setWebframe(Bitmap webframe)
	{
		this.webframe = webframe;
	}
	
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {	      
	        // Nothing can be configured until surfaceCreated has opened the camera.
	        if (mCamera == null)
	        {
	            return;
	        }
	        if (isPreviewRunning)
	        {
	            // The preview is stopped before its display and parameters change.
	            mCamera.stopPreview();
	            isPreviewRunning = false;
	        }
	        try 
	        {
	            mCamera.setPreviewDisplay(previewHolder);
	        } 
	        catch (IOException e)
	        {
	            // If the surface cannot be attached, the camera is released, and the check below
	            // returns.
	            e.printStackTrace();
				mCamera.release();
	        	mCamera = null;
	        }
	        if (mCamera == null)
	        {
	            return;
	        }
	        
	        Camera.Parameters parameters = mCamera.getParameters();
	        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
	        
	        int w;
	        int h;
	        
	        // Orders the surface size as portrait, with w the shorter side, before the preview
	        // size lookup.
	        if(width > height)
	        {
	        	w = height;
	        	h = width;
	        }
	        else
	        {
	        	w = width;
	        	h = height;
	        }
	     
	        
	        Camera.Size optimalSize = CameraManager.getOptimalPreviewSize(sizes, h, w);
	        
	        if(optimalSize != null)
	        {
	        	Log.d(TAG, "size is not null");
		        parameters.setPreviewSize(optimalSize.width, optimalSize.height);
		        
		        parameters = setOrientation(parameters);
		        
		        parameters.setPictureFormat(ImageFormat.JPEG);
		        
		        parameters.setJpegQuality(100);
		        
		        /*use a picture size matching the frame dimensions, otherwise the first supported one */
		        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
	        	// Uses the first supported picture size that shares any dimension with the frame,
	        	// otherwise the first size in the list. Example: a 1080x1440 frame picks a
	        	// 1920x1080 size because its height equals 1080.
	        	Camera.Size sizeToUse = pictureSizes.get(0);
	        	for(Camera.Size s : pictureSizes)
	        	{
	        		if(s.height == frameHeight || s.width == frameHeight || s.height == frameWidth || s.width == frameWidth)
	        		{
	        			sizeToUse = s;
	        			break;
	        		}
	        	}
	        	Log.d(TAG, "set pic size. height: "+sizeToUse.height+", width: "+sizeToUse.width);
	        	parameters.setPictureSize(sizeToUse.width, sizeToUse.height);
	        	
		        Log.d(TAG, "flash");
		        Log.d(TAG, "focus");
		        Log.d(TAG, "set params");
		        mCamera.setParameters(parameters);
		        // The preview starts only when a preview size was found; otherwise it stays
		        // stopped.
		        mCamera.startPreview();
		        isPreviewRunning = true;
	        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    	// Releases the camera when the surface goes away, and nulling it lets surfaceCreated open
    	// it again.
    	if(mCamera != null)
    	{
            mCamera.stopPreview();
            isPreviewRunning = false;
            mCamera.release();
            mCamera = null;
    	}   
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {	
    	// The delegate is told before the camera opens.
    	delegate.handleSurfaceCreated();
    	
        if (mCamera == null)
        {
        	try 
    		{
    		    // Camera.open() opens the first back-facing camera; on failure mCamera stays null,
    		    // which takePhoto and surfaceChanged check.
    		    mCamera = Camera.open();
    		} 
        	catch (Exception e)
        	{
        		Log.e(TAG, "camera not available");
        		e.printStackTrace();
        	}
        }
	}

    /**
     * Sets the preview display rotation from the screen rotation and records the image rotation:
     * ROTATION_0 gives 90 and ROTATION_270 gives 180. ROTATION_90 and ROTATION_180 give 0 and
     * leave the display orientation as it was.
     */
    public Camera.Parameters setOrientation(Camera.Parameters params)
    {
        Display display = ((WindowManager)LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display.getRotation() == Surface.ROTATION_0)
        {
            Log.d(TAG, "rotation 0");
            mCamera.setDisplayOrientation(90);
            rotation = 90;
        }
        
        if (display.getRotation() == Surface.ROTATION_90)
        {
            Log.d(TAG, "rotation 90");
            rotation = 0;
        }
        
        if (display.getRotation() == Surface.ROTATION_180)
        {
            Log.d(TAG, "rotation 180");
            rotation = 0;
        }
        
        if (display.getRotation() == Surface.ROTATION_270)
        {
            Log.d(TAG, "rotation 270");
            mCamera.setDisplayOrientation(180);
            rotation = 180;
        }

        // Stored under the "rotation" key, the same key that Camera.Parameters.setRotation writes.
        params.set("rotation", rotation);
       
        
        return params;
    }

}
