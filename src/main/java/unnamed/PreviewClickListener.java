package unnamed;

import android.view.View;

import org.ixvenex.preview.CameraPreview;

/**
 * Set on the preview: a click arms autofocus again.
 */
public class PreviewClickListener implements View.OnClickListener {

	private CameraPreview cp;

	public PreviewClickListener(CameraPreview cp) {
		this.cp = cp;
	}

	public void onClick(View v) {
		CameraPreview.setFocusArmed(cp, true);
	}
}
