/*
 * Runs a full-screen landscape activity that hosts the camera preview and its overlay, feeds
 * accelerometer readings to the overlay and asks the preview to autofocus when the device moves.
 * onCreate passes the screen size and target-ring ratio to both views, links the preview to the
 * overlay, loads an ad and decrypts the cascade files into the private "cascade" directory.
 * onResume registers the sensor listener and onPause unregisters it, so onSensorChanged only runs
 * while the activity is resumed. focusArmed allows one focus request per arming, and setFocusArmed
 * sets it again from outside.
 */
package org.ixvenex.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import unnamed.FocusCallbackHandler;
import unnamed.PreviewClickListener;

@SuppressLint("NewApi") public class CameraPreview extends Activity implements SensorEventListener{
	
    private SensorManager sensorManager; 
    private Sensor sensor;
    /**
     * These hold the previous accelerometer reading, which each new reading is compared against to
     * detect movement.
     */
    private float lastX=0, lastY=0, lastZ=0;
    
    /**
     * While this is true, the next movement over the threshold requests autofocus. It is cleared
     * as soon as a request goes out, so no further request is made until setFocusArmed sets it
     * again.
     */
    private boolean focusArmed=true;
    /**
     * This stays false until the first reading seeds lastX/Y/Z, so the first event cannot count as
     * movement.
     */
    private boolean initialized=false;
    public MCrypt crypt=new MCrypt();
    
    private TouchView touchView;
    private Preview previewView;
    
    /**
     * This is the fraction of the smaller screen dimension used as the target ring radius. For
     * example, 1080 × 0.0377777777778 ≈ 40.8, which TouchView truncates to a 40-pixel ring.
     */
    private float ratio=.0377777777778f;

	private View.OnClickListener clickListener = new PreviewClickListener(this);
	private Camera.AutoFocusCallback focusCallback = new FocusCallbackHandler(this);
	
	/**
	 * A static setter that takes the activity explicitly and returns the value it just stored.
	 */
	public static boolean setFocusArmed(CameraPreview cp, boolean b){
		cp.focusArmed=b;
		return cp.focusArmed;
	}

	public CameraPreview() {
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.preview);
        
        // Landscape is requested before the display metrics below are read and handed to both
        // views.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        
        
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	
    	// Keeps the screen from sleeping while the preview is shown.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight=metrics.heightPixels;
        int screenWidth=metrics.widthPixels;
        
        // Both views get the same size; TouchView derives its centre and smaller dimension from
        // it.
        touchView = (TouchView) findViewById(R.id.tch);
        touchView.setScreenHeight(screenHeight);
        touchView.setScreenWidth(screenWidth);
        touchView.butRatio=ratio;
        

        
        previewView = (Preview) findViewById(R.id.prev);
        previewView.setScreenHeight(screenHeight);
        previewView.setScreenWidth(screenWidth);
        // The preview drives this overlay's state and writes detection results into it.
        previewView.mTouchView=touchView;
        previewView.setOnClickListener(clickListener);
        
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        // The cascade files are decrypted up front. A failure is only logged, and Preview.haar
        // decrypts again if either file is still missing.
        try{
        	crypt.decrypt(getDir("cascade", Context.MODE_PRIVATE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    	
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key finishes the activity, but the event is still passed to the superclass.
    	if( keyCode == KeyEvent.KEYCODE_BACK )
    		this.finish();
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Every action falls to the default branch, so this always returns false.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) 
    {
    	boolean result = false;
    	
        switch(event.getAction())
        {
        	default:
        		result = false;
        }
        
    	return result;
    }
    
	public void onSensorChanged(SensorEvent event) {
	       
		
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        
        // The first reading seeds the previous values, so dx, dy and dz start at zero.
        if(!initialized){
        	lastX=x;
        	lastY=y;
        	lastZ=z;
        	initialized=true;
        }
        float dx=Math.abs(lastX-x);
        float dy=Math.abs(lastY-y);
        float dz=Math.abs(lastZ-z);
        
        if(focusArmed){
	        // A change above 0.5 m/s² on any axis counts as movement. For example, y going from
	        // 9.6 to 9.0 gives dy 0.6, which triggers a single focus request.
	        if( dx > .5 || dy > .5 || dz > .5){
	        	focusArmed=false;
	    		previewView.setCameraFocus(focusCallback);
	        }
        }
        
        // The previous values update on every event, so the threshold compares consecutive
        // readings, not the reading at the last focus.
        lastX=x;
    	lastY=y;
    	lastZ=z;

        // The raw values go to the overlay, and invalidate makes it redraw the level indicator
        // from x and y.
        touchView.setSensorX(x);
        touchView.setSensorY(y);
        touchView.setSensorZ(z);
        touchView.invalidate();
        
        
	}

	/**
	 * Accuracy changes are ignored.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("", "ORIENTATION_LANDSCAPE");

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            Log.d("", "ORIENTATION_PORTRAIT");

        }
        
    }

    @Override
    protected void onDestroy(){
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    	// Stops sensor delivery while paused; onResume registers the listener again.
    	sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

	@Override
    protected void onRestart(){
    	super.onRestart();
    	
    }

	@Override
    protected void onStop(){
    	super.onStop();
    	
    }

	@Override
    protected void onStart() {
    	super.onStart();
    }
}
