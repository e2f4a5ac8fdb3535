/*
 * Backs each SurfaceView's surface with one bitmap that is present only between create and
 * destroy.
 */
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the phone's surfaces. A SurfaceView's surface exists while its window is shown:
 * Phone creates it (surfaceCreated, surfaceChanged) when the screen comes to the front and
 * destroys it (surfaceDestroyed) when the screen goes. While it exists, lockCanvas draws on a
 * bitmap of the view's size. A VideoView (Video) has its surface the same way, and plays on it with
 * the platform's code, as on the phone.
 */
@Implements(SurfaceView.class)
public class Surfaces extends ShadowSurfaceView {

	private final Holder holder = new Holder();

	static class Holder extends FakeSurfaceHolder {
		Bitmap pixels;

		@Override
		public Canvas lockCanvas() {
			return pixels == null ? null : new Canvas(pixels);
		}

		/**
		 * The dirty rectangle is ignored and the canvas covers the whole bitmap, unlike the
		 * platform, which clips drawing to the dirty region.
		 */
		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public Rect getSurfaceFrame() {
			return pixels == null ? new Rect() : new Rect(0, 0, pixels.getWidth(), pixels.getHeight());
		}
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	void create(int width, int height) {
		holder.pixels = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	void destroy() {
		if (holder.pixels == null) {
			return;
		}
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceDestroyed(holder);
		}
		holder.pixels = null;
	}

	@Implements(VideoView.class)
	public static class Video extends Surfaces {
	}
}
