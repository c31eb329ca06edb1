/*
 * Robolectric tests drive the CameraPreview activity through its screen, camera, accelerometer and
 * files, with PictureCamera standing in for the device camera. Each test starts from start(),
 * which resets PictureCamera's static fields and builds a resumed activity. Tests then use
 * Start.surface and Start.tap to play the host's part, reading() to send accelerometer events, and
 * overlay() to render TouchView at screen size. They check TouchView.state, the camera shadow, the
 * saved files and the balls. PictureCamera's fields are static and are shared by every test, so
 * any test that sets them relies on start() having reset them first.
 */
package org.ixvenex.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers give a landscape screen of 640x360 dp at xxhdpi, which is 3 pixels per dp, so
 * 1920x1080 pixels. That is the size that surface() and overlay() use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi", shadows = PictureCamera.class)
public class CameraPreviewTest {

	private ActivityController<CameraPreview> controller;
	private CameraPreview activity;
	private Preview preview;
	private TouchView touchView;
	private SensorManager sensors;

	@Before
	public void start() {
		// Static fields can keep values from an earlier test, so an old picture, focus count or
		// broken flag would leak into this test without this reset.
		PictureCamera.picture = new byte[0];
		PictureCamera.focusRequests = 0;
		PictureCamera.broken = false;
		// setup() carries the activity through create, start and resume, so the accelerometer
		// listener is registered before any test sends a reading.
		controller = Robolectric.buildActivity(CameraPreview.class).setup();
		activity = controller.get();
		preview = activity.findViewById(R.id.prev);
		touchView = activity.findViewById(R.id.tch);
		sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	}

	private ShadowCamera camera() {
		return shadowOf(preview.getCamera());
	}

	/**
	 * Sends one accelerometer event to every registered listener, in m/s². A reading of (0, 0,
	 * 9.8) stands for a phone lying flat.
	 */
	private void reading(float x, float y, float z) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
	}

	/**
	 * At 1920x1080 the bitmap matches the screen, so pixel (960, 540) is the centre of the target
	 * circle.
	 */
	private Bitmap overlay() {
		Bitmap shot = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
		touchView.draw(new Canvas(shot));
		return shot;
	}

	/** A jack and three boules drawn on a 1600x1200 JPEG as the camera's picture, and a tap. */
	private void measure(boolean jack) {
		// The jack is drawn at (810, 615), near the photo centre (800, 600), so it sits in the
		// target circle. The boules have radius 112, about 2.5 times the jack's 45.
		Start.surface(preview, 1920, 1080);
		Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.rgb(170, 170, 170));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(235, 235, 235));
		if (jack) canvas.drawCircle(810, 615, 45, paint);
		paint.setColor(Color.rgb(70, 70, 70));
		canvas.drawCircle(450, 375, 112, paint);
		canvas.drawCircle(1275, 975, 112, paint);
		canvas.drawCircle(1050, 630, 112, paint);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		PictureCamera.picture = jpeg.toByteArray();
		// PictureCamera calls the JPEG callback inside takePicture, so detection finishes within
		// the tap and the state can be checked right away.
		Start.tap(activity.getWindow().getDecorView());
		assertEquals(TouchView.processState.RESULTS, touchView.state);
	}

	@Test
	public void startSetsUpTheScreenAndDecryptsTheCascades() {
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		// The test checks only that both cascade files in the app's private "cascade" directory
		// are not empty, not what they contain.
		File dir = activity.getDir("cascade", Context.MODE_PRIVATE);
		assertTrue(new File(dir, "boules.xml").length() > 0);
		assertTrue(new File(dir, "but.xml").length() > 0);
	}

	@Test
	public void surfaceStartsThePreviewAtScreenSizeAndReleasesTheCamera() {
		assertTrue(shadowOf(preview).getFakeSurfaceHolder().getCallbacks().contains(preview));
		preview.surfaceCreated(preview.getHolder());
		shadowOf(preview.getCamera().getParameters()).addSupportedPreviewSize(1440, 1080);
		shadowOf(preview.getCamera().getParameters()).addSupportedPreviewSize(1280, 720);
		// The sizes come from the screen that the activity handed over, not from these.
		preview.surfaceChanged(preview.getHolder(), 0, 640, 360);
		ShadowCamera camera = camera();
		Camera.Parameters parameters = preview.getCamera().getParameters();
		assertTrue(camera.isPreviewing());
		// 1280x720 has the screen's ratio; no picture size has it, so the nearest height wins.
		assertEquals("1280x720", parameters.get("preview-size"));
		assertEquals("800x600", parameters.get("picture-size"));
		// The layout takes the 1920x1080 screen handed to surface(), not the 640x360 passed to
		// surfaceChanged.
		assertEquals(1920, preview.getLayoutParams().width);
		assertEquals(1080, preview.getLayoutParams().height);
		preview.surfaceDestroyed(preview.getHolder());
		assertTrue(camera.isReleased());
	}

	@Test
	public void aCameraThatWillNotOpenShowsTheToastAndTheScreenStays() {
		// With broken set, Camera.open throws. The later readings and the tap must then leave the
		// level screen as it is and take no picture.
		PictureCamera.broken = true;
		Start.surface(preview, 1920, 1080);
		assertEquals("Camera broken, quitting :(", ShadowToast.getTextOfLatestToast());
		reading(0, 0, 9.8f);
		reading(0.6f, 0, 9.8f);
		Start.tap(activity.getWindow().getDecorView());
		assertEquals(TouchView.processState.SPIRIT_LEVEL, touchView.state);
		preview.surfaceDestroyed(preview.getHolder());
	}

	@Test
	public void spiritLevelFollowsTheAccelerometerWhileResumed() {
		assertTrue(shadowOf(sensors).hasListener(activity));
		reading(0.5f, 0.5f, 9.7f);
		Bitmap level = overlay();
		// Pixel (10, 540) lies on the left edge of the level frame, whose colour shows the tilt. A
		// small tilt gives green, and the stronger tilt at (3, 2, 8) gives red.
		int frame = level.getPixel(10, 540);
		assertTrue(Color.green(frame) > 200 && Color.red(frame) < 160);
		// Outside the target circle is dimmed, inside it is not.
		assertEquals(0, Color.alpha(level.getPixel(960 + 20, 540)));
		assertTrue(Color.alpha(level.getPixel(960 + 100, 540)) > 0);
		reading(3f, 2f, 8f);
		frame = overlay().getPixel(10, 540);
		assertTrue(Color.red(frame) > 200 && Color.green(frame) < 120);
		// Pausing must unregister the listener, so the sensor does not keep reporting to a paused
		// activity.
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(activity));
	}

	@Test
	public void movementAsksOnceForAutofocusUntilFocusIsDone() {
		Start.surface(preview, 1920, 1080);
		// The flat reading sets the starting point. Moving x by 0.6 then counts as movement and
		// asks for one autofocus.
		reading(0, 0, 9.8f);
		reading(0.6f, 0, 9.8f);
		assertEquals(1, PictureCamera.focusRequests);
		// Going back to flat is a movement too, yet the count stays at 1 because focus has not
		// been armed again.
		reading(0, 0, 9.8f);
		assertEquals(1, PictureCamera.focusRequests);
		// The callback reaches FocusCallbackHandler, which arms focus again, so the next movement
		// asks a second time.
		camera().invokeAutoFocusCallback(true, preview.getCamera());
		reading(0.6f, 0, 9.8f);
		assertEquals(2, PictureCamera.focusRequests);
		camera().invokeAutoFocusCallback(true, preview.getCamera());
		Camera.Parameters parameters = preview.getCamera().getParameters();
		// While the focus mode is infinity, a movement must not ask for autofocus, even though
		// focus is armed.
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
		reading(0, 0, 9.8f);
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		assertEquals(2, PictureCamera.focusRequests);
	}

	@Test
	public void previewClickArmsAutofocusAgain() {
		Start.surface(preview, 1920, 1080);
		reading(0, 0, 9.8f);
		reading(0.6f, 0, 9.8f);
		// The click reaches PreviewClickListener and arms focus without any autofocus callback.
		preview.performClick();
		reading(0, 0, 9.8f);
		assertEquals(2, PictureCamera.focusRequests);
	}

	@Test
	public void tapOnTheLevelTakesThePictureAndSavesItForHaar() throws Exception {
		Start.surface(preview, 1920, 1080);
		PictureCamera.picture = new byte[] {1, 2, 3};
		Start.tap(activity.getWindow().getDecorView());
		// Not a JPEG: haar stops, the processing text stays and the saved file is left.
		assertEquals(TouchView.processState.PROCESSING, touchView.state);
		// PictureCamera stops the preview inside takePicture, as a real camera does, and nothing
		// starts it again because haar stops early.
		assertFalse(camera().isPreviewing());
		File saved = new File(Environment.getExternalStorageDirectory(), "image.jpg");
		assertArrayEquals(PictureCamera.picture, Files.readAllBytes(saved.toPath()));
		saved.delete();
	}

	@Test
	public void measureShowsTheJackThenTheBoulesNearestFirst() {
		measure(true);
		// The expected order comes from distances to the jack at (810, 615). (1050, 630) is about
		// 240 away, (450, 375) about 433, and (1275, 975) about 588.
		int[][] drawn = {{810, 615}, {1050, 630}, {450, 375}, {1275, 975}};
		assertEquals(drawn.length, touchView.ballList.size());
		for (int i = 0; i < drawn.length; i++) {
			Ball ball = touchView.ballList.get(i);
			assertEquals(i == 0 ? 0 : 1, ball.mark);
			// Ball positions are in screen scale. Dividing by mScale brings them back to photo
			// pixels, within 8 pixels of where the circles were drawn.
			assertEquals(drawn[i][0], ball.x / touchView.mScale, 8);
			assertEquals(drawn[i][1], ball.y / touchView.mScale, 8);
		}
		File storage = Environment.getExternalStorageDirectory();
		// After a measurement succeeds, neither image.jpg nor imfile.jpg is left in external
		// storage.
		assertFalse(new File(storage, "image.jpg").exists());
		assertFalse(new File(storage, "imfile.jpg").exists());
	}

	@Test
	public void withoutAJackNoBallIsRanked() {
		measure(false);
		assertTrue(touchView.ballList.isEmpty());
		// Even with no jack found, mImage still holds the photo at its full width of 1600 pixels.
		assertEquals(1600, touchView.mImage.getWidth());
	}

	@Test
	public void tapOnTheResultsGoesBackToTheLevel() {
		Start.surface(preview, 1920, 1080);
		// The preview is stopped and the state is forced to RESULTS, so the test does not need a
		// detection run to reach that state.
		preview.getCamera().stopPreview();
		touchView.state = TouchView.processState.RESULTS;
		Start.tap(activity.getWindow().getDecorView());
		assertEquals(TouchView.processState.SPIRIT_LEVEL, touchView.state);
		assertTrue(camera().isPreviewing());
	}

	@Test
	public void backKeyClosesTheActivity() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void decryptWritesCascadesThatOpenCvLoadsIntoDownloads() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		new MCrypt().decrypt();
		// The native OpenCV library has to be loaded before a CascadeClassifier can be built.
		// empty() is false only when the file was loaded as a cascade.
		nu.pattern.OpenCV.loadLocally();
		assertFalse(new CascadeClassifier(new File(downloads, "boules.xml").getPath()).empty());
		assertFalse(new CascadeClassifier(new File(downloads, "but.xml").getPath()).empty());
	}

	@Test
	public void torchTurnsOnAndOff() {
		Start.surface(preview, 1920, 1080);
		preview.setFlash(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, preview.getCamera().getParameters().getFlashMode());
		preview.setFlash(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, preview.getCamera().getParameters().getFlashMode());
	}

	@Test
	public void intersectionKeepsTheFirstListsSizesThatTheSecondHolds() {
		Start.surface(preview, 1920, 1080);
		Camera camera = preview.getCamera();
		// Camera.Size compares width and height. The result keeps the sizes of the first list, in
		// that list's order, that the second list also holds. Here 640x480 is dropped because the
		// second list lacks it.
		Camera.Size wide = camera.new Size(1280, 720);
		Camera.Size small = camera.new Size(320, 240);
		List<Camera.Size> first = Arrays.asList(camera.new Size(640, 480), wide, small);
		List<Camera.Size> second = Arrays.asList(camera.new Size(320, 240), camera.new Size(800, 600), camera.new Size(1280, 720));
		assertEquals(Arrays.asList(wide, small), preview.intersection(first, second));
	}
}
