/*
 * Owns the camera through the surface lifecycle: it opens the camera when the surface is created,
 * and on each surface change picks preview and picture sizes that match the screen and starts the
 * preview. It stops and releases the camera when the surface is destroyed. Taps move the overlay
 * between states: in SPIRIT_LEVEL a tap takes a picture handled by PictureSaveCallback, and in
 * RESULTS a tap restarts the preview. haar reads the saved image.jpg, scales it, passes it with
 * both cascade files to window and stores the resulting balls, image and scale in the overlay.
 * surfaceReady and previewing gate the activity's autofocus requests.
 */
package org.ixvenex.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.PictureSaveCallback;

public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	
	private Camera camera;
	
	private int screenHeight;
	private int screenWidth;
	
	public TouchView mTouchView;

	/**
	 * Set at the end of surfaceCreated even when the camera failed to open; nothing here clears
	 * it.
	 */
	boolean surfaceReady = false;
	/**
	 * True from startPreview until takePicture or surface destruction; setCameraFocus only acts
	 * while it holds.
	 */
	boolean previewing = false;
	
    public MCrypt crypt=new MCrypt();
	
	private boolean enabled=true;
	
	Context context;
	
	public Preview(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.context=context;
	    init();
	}

    public void setScreenHeight(int screenHeight) {
    	this.screenHeight = screenHeight;
    }
    
    public void setScreenWidth(int screenWidth) {
    	this.screenWidth = screenWidth;
    }

	public void init(){
		SurfaceHolder mHolder = getHolder();
		    mHolder.addCallback(this);
		    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		    getHolder().setFormat(PixelFormat.TRANSPARENT);
	}
	
	/**
	 * The tv argument is not stored; mTouchView has to be assigned separately.
	 */
	public Preview(Context context, TouchView tv) {
	
		super(context);
        this.context=context;
		init();
	}

	@SuppressWarnings("deprecation")
	public void surfaceCreated(SurfaceHolder holder) {
		try{
			// If opening fails, camera stays null. The setPreviewDisplay call below then throws
			// and is caught, and surfaceChanged returns early.
			camera = Camera.open();
		}
		catch(RuntimeException e){
			Toast.makeText(getContext() , "Camera broken, quitting :(", Toast.LENGTH_LONG).show();
		}

	
		try{
			camera.setPreviewDisplay(holder);
		} 

		catch(Exception exception){
			// On failure the camera is released and nulled, so the later callbacks see no camera.
			if(null != camera)
			{
				camera.release();
				camera=null;
			}
		}

		surfaceReady = true; // Surface is ready now.

	
	}

	public void surfaceDestroyed(SurfaceHolder holder){
		
		previewing = false;
		// Returns early when the camera never opened or was already released.
		if(camera == null) return;
		 
		camera.stopPreview();
		camera.release();
		camera=null;
		
		
	}
	
	/**
	 * Returns the size within 0.05 of the target aspect ratio whose matching side is closest:
	 * heights in landscape, widths in portrait. For example, with w=1920 and h=1080 the target is
	 * 1.778, so 640x480 (1.333) is skipped and 1920x1080 (height difference 0) beats 1280x720
	 * (difference 360). A null or empty list gives null.
	 */
	private Size getOptimalSize(final List<Size> sizes, final int w, final int h) {
		if (sizes == null) {
			return null;
		}
		Size optimalSize = null;
		if (w > h) {
			final double ASPECT_TOLERANCE = 0.05;
			final double targetRatio = (double)w/h;

			double minDiff = Double.MAX_VALUE;

			for (final Size size : sizes) {
				final double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
					continue;
				}

				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}

			}

			// No size matched the ratio, so this falls back to the closest height regardless of
			// shape.
			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (final Size size : sizes) {
					if (Math.abs(size.height - h) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - h);
					}
				}
			}
		}
		else
		{
			final double ASPECT_TOLERANCE = 0.05;
			final double targetRatio = (double)h/w;

			double minDiff = Double.MAX_VALUE;

			for (final Size size : sizes) {
				final double ratio = (double) size.height / size.width;
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
					continue;
				}

				if (Math.abs(size.width - w) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.width- w);
				}

			}

			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (final Size size : sizes) {
					if (Math.abs(size.width - w) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.width - w);
					}
				}
			}
		}
		return optimalSize;
	}
	
    /**
     * Keeps the elements of l1, in l1's order, that l2 contains by equals; duplicates in l1 are
     * kept.
     */
    public List<Size> intersection(List<Size> l1, List<Size> l2){
    	List<Size> sampleResult = new ArrayList<Size>();
    	
    	for( Size s1 : l1){
    		if( l2.contains(s1)){ sampleResult.add(s1); };
    	}
    	
    	return sampleResult;
    }
	
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
		if(camera == null) return;
		
		Camera.Parameters parameters = camera.getParameters();
		
		// Both sizes are chosen from the stored screen dimensions, not the width and height passed
		// to this callback.
		Size previewSize = getOptimalSize(parameters.getSupportedPreviewSizes(), screenWidth, screenHeight);
		Size pictureSize = getOptimalSize(parameters.getSupportedPictureSizes(), screenWidth, screenHeight);
		
		
		// A non-null result from getOptimalSize is required here.
		parameters.setPictureSize(pictureSize.width, pictureSize.height);
		parameters.setPreviewSize(previewSize.width, previewSize.height);

        // The view is resized to the full screen; the cast requires a FrameLayout parent.
        FrameLayout.LayoutParams tp = (FrameLayout.LayoutParams) getLayoutParams();
        tp.width=screenWidth;
        tp.height=screenHeight;
        
        setLayoutParams(tp);

        camera.setParameters(parameters);
        
        
        camera.startPreview();
        
        previewing=true;
	}

	public Camera getCamera(){
		return camera;
	}
	
	public void setCameraFocus(AutoFocusCallback afc){
		if(surfaceReady && previewing){
			// autoFocus is only requested in auto or macro focus mode; in any other mode the
			// method returns without calling the callback.
			if (!camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) && !camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO)) return;
			camera.autoFocus(afc);
		}
		
	}
	
	/**
	 * Requires an open camera. TORCH keeps the flash lit continuously.
	 */
	public void setFlash(boolean onOff){
		Camera.Parameters params = camera.getParameters();
		if(onOff)
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		else
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(params);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me){
	    File storageDir=Environment.getExternalStorageDirectory();
	    if (camera != null && me.getAction() == MotionEvent.ACTION_DOWN){

	    	// The state moves to PROCESSING and previewing is cleared before takePicture. Further
	    	// taps then match neither branch and are ignored until RESULTS is reached.
	    	if(mTouchView.state==TouchView.processState.SPIRIT_LEVEL){	    		
	    		mTouchView.state=TouchView.processState.PROCESSING;
	    		mTouchView.invalidate();
	    		
	    		PictureCallback pictureCallback = new PictureSaveCallback(this,storageDir);
	    		
	    		previewing=false;
	    		camera.takePicture(null, null, pictureCallback);
	    			    			
	    	}else if(mTouchView.state==TouchView.processState.RESULTS){
	    		mTouchView.state=TouchView.processState.SPIRIT_LEVEL;
	    		mTouchView.invalidate();
	    		// The preview is stopped once a picture is taken, so it has to be restarted before
	    		// the spirit level is useful again.
	    		camera.startPreview();
		        previewing=true;
	    	}
	    }
	    return super.onTouchEvent(me);
	}
	
    public void haar(){
    	 
    	// Does nothing if image.jpg is absent.
    	File storageDir=Environment.getExternalStorageDirectory();
    	File file = new File(storageDir, "/image.jpg");
    	// lets check if Image File has been written successfully or not
    	if(file.exists()){
    	try{
    		String boulesName= "boules.xml";
    		String butName = "but.xml";
    		
			Log.d("myTag", "This is my message: rec1");
    		
			File cascadeDir = context.getDir("cascade", Context.MODE_PRIVATE);
			File boulesFile = new File(cascadeDir, boulesName);
			File butFile = new File(cascadeDir, butName);

    		// Load Boules and but
        	if( !boulesFile.exists() || !butFile.exists() )
        	{
	        	try{
	        		Log.i("myTag", "This is my message : decrypt GO");
	        		crypt.decrypt(cascadeDir); 
	        		Log.i("myTag", "This is my message : decrypt finished");
	        	} catch (Exception e) {
	                e.printStackTrace();
	            }
        	}
        	if( !boulesFile.exists() || !butFile.exists() )
        	{
        		throw new FileNotFoundException(cascadeDir.getAbsolutePath());
        	}
			Log.d("myTag", "This is my message: rec4");
			Log.d("myTag", "This is my message: rec5");

    		Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
    		
    		// 800 is fixed width of image to process
    		float width = 800;
    		float scaledWidth, ratio;
    		// In landscape this reduces to ratio = 800 / height: a 3264x2448 image gives 0.327, or
    		// about 1067x800. In portrait it is 800 × width / height², so 2448x3264 gives about
    		// 0.184, or roughly 450x600.
    		if(src.getWidth()>src.getHeight()){
    			ratio=(float)src.getWidth()/src.getHeight();
    			scaledWidth=width*ratio;
    			ratio = scaledWidth/src.getWidth();
    		}
    		else{
    			ratio=(float)src.getHeight()/src.getWidth();
    			ratio = width/ratio/src.getHeight();
    		}
    		

    		// window here names the class, because the local variable with that name is only
    		// declared further down.
    		Bitmap convertedImage = window.scale(src, ratio);

        	String fileName = "/imfile.jpg";
    		File f = new File(storageDir, fileName);
    		FileOutputStream ostream = new FileOutputStream(f);
    		// The scaled image is written at JPEG quality 100 to imfile.jpg, whose path is then
    		// passed to window.
    		convertedImage.compress(CompressFormat.JPEG, 100, ostream);
    		ostream.flush();
    		ostream.close();

    		window window = new window(f.getAbsolutePath(), boulesFile.getAbsolutePath(), butFile.getAbsolutePath(),mTouchView.butRatio);
    		
    		// The overlay gets the unscaled source image and the ratio; it divides ball
    		// coordinates by the ratio to map them back onto the source.
    		mTouchView.mImage=src;
    	    mTouchView.mScale=ratio;
    	    mTouchView.ballList=window.balls;
    	    mTouchView.state=TouchView.processState.RESULTS;	    		
    		mTouchView.invalidate();
    		
    		// Delete
        	file.delete();
            f.delete();
        	
			Log.d("myTag", "This is my message: rec end");
    		
    		} catch (Exception e) {
    		e.printStackTrace();
    		}
    	}

    }
}
