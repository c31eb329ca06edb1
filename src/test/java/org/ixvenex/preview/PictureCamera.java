package org.ixvenex.preview;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's camera: Robolectric's hands the jpeg callback an empty array; this one stops the
 * preview as a camera does, hands over the bytes of picture, counts autofocus requests, and fails
 * to open while broken is set.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {

	static byte[] picture = new byte[0];
	static int focusRequests;
	static boolean broken;

	@RealObject private Camera camera;

	@Implementation
	protected static Camera open() {
		if (broken) throw new RuntimeException("Fail to connect to camera service");
		return ShadowCamera.open();
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		focusRequests++;
		super.autoFocus(callback);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		camera.stopPreview();
		jpeg.onPictureTaken(picture, camera);
	}
}
