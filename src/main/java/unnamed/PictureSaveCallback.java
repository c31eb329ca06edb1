package unnamed;

import android.hardware.Camera;

import org.ixvenex.preview.Preview;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the JPEG that the camera hands over to image.jpg in the given directory, then runs the
 * preview's detection on it.
 */
public class PictureSaveCallback implements Camera.PictureCallback {

	private Preview preview;
	private File dir;

	public PictureSaveCallback(Preview preview, File dir) {
		this.preview = preview;
		this.dir = dir;
	}

	public void onPictureTaken(byte[] data, Camera camera) {
		try {
			FileOutputStream fos = new FileOutputStream(new File(dir, "image.jpg"));
			fos.write(data);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		preview.haar();
	}
}
