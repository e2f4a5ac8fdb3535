/*
 * startPreview posts one task. If previewing still holds when it runs, a random frame of
 * width*height*3/2 bytes goes to the callback.
 */
package phone;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stands in for the phone's camera sensor: once the preview has started, a preview frame (NV21 of
 * the preview size, the sensor's noise) reaches the preview callback on the main thread, as a
 * phone's camera delivers it. One frame per start, which is what a one-shot callback gets.
 */
@Implements(Camera.class)
public class CameraFrames extends ShadowCamera {

	/** A phone with no back-facing camera, where Camera.open() gives null. */
	public static boolean noBackCamera;

	@Implementation
	protected static Camera open() {
		return noBackCamera ? null : ShadowCamera.open();
	}

	@Resetter
	public static void reset() {
		noBackCamera = false;
	}

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isPreviewing()) {
					Camera.Size size = getParameters().getPreviewSize();
					byte[] frame = new byte[size.width * size.height * 3 / 2];
					new Random().nextBytes(frame);
					invokePreviewCallback(frame);
				}
			}
		});
	}
}
