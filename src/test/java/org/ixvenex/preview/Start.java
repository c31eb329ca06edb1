package org.ixvenex.preview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app on Robolectric, its host here, and does the host's part only: a landscape
 * 1920x1080 screen, the surface callbacks, a few accelerometer readings, the camera's picture
 * (the JPEG given as -Dpicture) and two taps. It saves the screen as target/level.png and
 * target/results.png and prints the balls that the results show. Left out of the test run:
 * mvn -B test -Dtest=Start -Dpicture=photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi", shadows = PictureCamera.class)
public class Start {

	@Test
	public void run() throws Exception {
		PictureCamera.picture = Files.readAllBytes(Paths.get(System.getProperty("picture")));
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		CameraPreview activity = Robolectric.setupActivity(CameraPreview.class);
		Preview preview = activity.findViewById(R.id.prev);
		TouchView touchView = activity.findViewById(R.id.tch);
		surface(preview, 1920, 1080);
		for (float x : new float[] {0.8f, 0.3f, 0.1f}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] {x, 0.2f, 9.8f}).build());
		}
		View screen = activity.getWindow().getDecorView();
		save(screen, "target/level.png");
		tap(screen);
		save(screen, "target/results.png");
		System.out.println("state: " + touchView.state);
		if (touchView.ballList != null) {
			for (Ball b : touchView.ballList) {
				System.out.println("ball x=" + b.x + " y=" + b.y + " r=" + b.r + (b.mark == 0 ? " (jack)" : ""));
			}
		}
		tap(screen);
		System.out.println("after the second tap: " + touchView.state);
	}

	/** What the host does when the preview's surface comes and is sized. */
	static void surface(Preview preview, int width, int height) {
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.TRANSPARENT, width, height);
		}
	}

	/** A finger down and up at the middle of the screen. */
	static void tap(View screen) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void save(View screen, String path) throws Exception {
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(path)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
