package unnamed;

import android.hardware.Camera;

import org.ixvenex.preview.CameraPreview;

/**
 * Arms autofocus again once the camera reports that focus is done, so that the next movement
 * asks for focus once more.
 */
public class FocusCallbackHandler implements Camera.AutoFocusCallback {

	private CameraPreview cp;

	public FocusCallbackHandler(CameraPreview cp) {
		this.cp = cp;
	}

	public void onAutoFocus(boolean success, Camera camera) {
		CameraPreview.setFocusArmed(cp, true);
	}
}
