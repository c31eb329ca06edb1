package org.ixvenex.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Overlay drawn above the preview; state selects one of three renderings in onDraw.
 */
public class TouchView extends View {

	/* States the process goes through
	 * SPIRIT_LEVEL = drawing the spirit level tool
	 * PROCESSING = writing out a message letting the user know the image is being processed
	 * RESULTS = drawing the results
	 */
	public enum processState {
	    SPIRIT_LEVEL,
	    PROCESSING,
	    RESULTS
	}
 
	/**
	 * Set by Preview.haar and read only in the RESULTS state; the entry at index 0 is drawn
	 * without a number.
	 */
	public ArrayList<Ball> ballList;
	public processState state;
	Context context;
	
	public Bitmap mImage;
	/**
	 * The ratio from source-image pixels to detection-image pixels; ball coordinates are divided
	 * by it.
	 */
	public float mScale;
	/**
	 * The target ring radius as a fraction of the smaller screen dimension.
	 */
	public float butRatio;
	
	
	private Paint paint;
	private final Rect textBounds = new Rect();
	
	private int screenHeight;
	private int screenWidth;
	
	/**
	 * Both setters recompute these values, so they are correct only after both have run; until
	 * then the unset dimension is 0.
	 */
	private int minDimension=0;
	private int centerX=0;
	private int centerY=0;
	
    public void setScreenHeight(int screenHeight) {
    	this.screenHeight = screenHeight;
    	minDimension=Math.min(screenWidth,screenHeight);
    	centerY=screenHeight/2;
    }
    
    public void setScreenWidth(int screenWidth) {
    	this.screenWidth = screenWidth;
    	minDimension=Math.min(screenWidth, screenHeight);
    	centerX=screenWidth/2;
    }
    
	/**
	 * The latest accelerometer values, set by the activity before each invalidate; only x and y
	 * are used.
	 */
	float sensorX,sensorY,sensorZ;
	
	public void setSensorX(float x){
		sensorX=x;
	}
	
	public void setSensorY(float y){
		sensorY=y;
	}
	
	public void setSensorZ(float z){
		sensorZ=z;
	}
	

	public TouchView(Context context) {
		super(context);
		this.context=context;
		state= processState.SPIRIT_LEVEL;
		initPaint(context);
	}
	
	public TouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		state= processState.SPIRIT_LEVEL;
		initPaint(context);
	}

	public TouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		state= processState.SPIRIT_LEVEL;
		initPaint(context);
	}
	
	private void initPaint(Context context){
	
		paint = new Paint();
		paint.setColor(Color.argb(100, 255, 0, 0));
		paint.setStrokeWidth(10);
		paint.setAntiAlias(true);
		paint.setTextSize(30);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (state==processState.RESULTS) {
			drawCircles(canvas);
		} else if (state==processState.SPIRIT_LEVEL){
			drawSpiritLevel(canvas);
		} else {
			drawProcessing(canvas);
		}
	}
	
	public void drawSpiritLevel(Canvas canvas){
		// For example, 1080 × 0.0377777777778 = 40.8, which truncates to a 40-pixel radius.
		int butRadius=(int)(minDimension*butRatio);
		paint.setColor(Color.argb(50, 0, 0, 0));
		// A stroke as wide as the screen height on radius screenHeight/2 + butRadius has its inner
		// edge exactly on the ring, so it darkens everything outside the target.
		paint.setStrokeWidth(screenHeight);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(centerX, centerY, screenHeight/2+butRadius, paint);
		paint.setColor(Color.argb(200, 255, 255, 255));
		paint.setStrokeWidth(1);
		canvas.drawCircle(centerX, centerY, butRadius, paint);
		// The tilt is the length of the x and y components. A value below 2 colours the border
		// green, otherwise red; for example, x=1.2 and y=1.5 give 1.92, which is green.
		float tilt=(float) Math.sqrt(Math.pow(sensorX, 2)+Math.pow(sensorY, 2));
		paint.setStrokeWidth(60);
		if(tilt<2){
			paint.setColor(Color.argb(150, 127, 255, 0));
		}
		else{
			paint.setColor(Color.argb(150, 255, 50, 0));
		}

		// Still in STROKE style, the full-canvas rectangle draws as a 60-pixel frame whose outer
		// half lies off-canvas.
		canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(),paint);
		
		paint.setTextSize(40);
		paint.setTextAlign(Align.CENTER);
		paint.setColor(Color.argb(255, 255, 255, 255));
		// The messages sit at 1.5 and 1.75 times centerY, which is three quarters and seven
		// eighths of the way down.
		drawTextCentred(canvas, paint, context.getResources().getString(R.string.message_hold_pos), centerX, (int) (1.5*centerY));
		drawTextCentred(canvas, paint, context.getResources().getString(R.string.message_tap), centerX, (int) (1.75*centerY));
	}
	
	public void drawCircles(Canvas canvas){
		// Update screen
		paint.setColor(Color.argb(255, 0, 0, 0));
		canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
		
		// Draw Image
		float startX=-(mImage.getWidth()-canvas.getWidth())/2f;
		float startY=-(mImage.getHeight()-canvas.getHeight())/2f;
		canvas.drawBitmap(mImage, startX, startY, paint);
		
		// Update Screen and print circles
		paint.setColor(Color.argb(50, 0, 0, 0));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
		paint.setStrokeWidth(4);
		paint.setTextAlign(Align.CENTER);
		
		// Set colours to draw with
		ArrayList<Integer> colours = new ArrayList<Integer>();
		colours.add(Color.argb(255, 100, 173, 69));
		colours.add(Color.argb(255, 246, 235, 57));
		colours.add(Color.argb(255, 248, 153, 29));
		colours.add(Color.argb(255, 236, 51, 35));
		colours.add(Color.argb(255, 124, 54, 146));
		colours.add(Color.argb(255, 62, 92, 169));

		
		for(int i=0; i<ballList.size(); i++){
			// Set Colour
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(colours.get(i % colours.size()));
			paint.setStrokeWidth(10);
			
			// Draw Circles
			float curX = (float) ballList.get(i).x/mScale;
			float curY = (float) ballList.get(i).y/mScale;
			float curRadius = ballList.get(i).r/mScale;
			canvas.drawCircle(curX+startX, curY+startY, curRadius, paint);
			
			// Print on circles
			paint.setTextSize(curRadius);
			if(i!=0){
				drawTextCentred(canvas, paint, String.valueOf(i), curX+startX, curY+startY);
			}
		}
	}
	
	/**
	 * Forces LEFT alignment and subtracts the text-bounds centre, so the text's bounding box is
	 * centred on (cx, cy); the paint is left in FILL style with LEFT alignment.
	 */
	public void drawTextCentred(Canvas canvas, Paint paint, String text, float cx, float cy) {
	    paint.setTextAlign(Align.LEFT);
	    paint.setStyle(Paint.Style.FILL);
	    paint.getTextBounds(text, 0, text.length(), textBounds);
	    canvas.drawText(text, cx - (textBounds.exactCenterX()), cy - textBounds.exactCenterY(), paint);
	}
	
	/**
	 * Dims the screen and centres the processing message.
	 */
	public void drawProcessing(Canvas canvas){
		paint.setColor(Color.argb(50, 0, 0, 0));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
		paint.setTextSize(40);
		paint.setTextAlign(Align.CENTER);
		paint.setColor(Color.argb(255, 255, 255, 255));
		drawTextCentred(canvas, paint, context.getResources().getString(R.string.message_processing), centerX, centerY);
	}
}
