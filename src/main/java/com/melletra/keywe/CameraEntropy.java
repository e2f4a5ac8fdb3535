package com.melletra.keywe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Invisible 1x1 activity. It grabs one camera preview frame, hashes it into IN_BUFFER_SIZE bytes
 * and hands the result to the service when the surface is destroyed.
 */
public class CameraEntropy extends Activity implements Camera.PreviewCallback {
	private Preview mDummyPreview;
	private ServiceMessenger mServiceMessenger;
	/**
	 * Stays empty if no frame arrives before teardown, so the service then receives an empty
	 * array.
	 */
	private byte[] mResult = new byte[0];
	private int mInputBufferSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mServiceMessenger = ServiceMessenger.getInstance(this);

		// Set the window to 1 pixel.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.height = 1;
		params.width = 1;
		getWindow().setAttributes((WindowManager.LayoutParams) params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		// Create preview activity
		mInputBufferSize = 0;
		Intent aIntent = getIntent();
		if (aIntent != null) {
			// Without the extra the size stays 0. generateHash then returns null, because the
			// digest length exceeds it.
			mInputBufferSize = aIntent.getIntExtra("IN_BUFFER_SIZE", 0);
		}
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		int width = display.getWidth();

		mDummyPreview = new Preview(this, height, width); // create a preview
															// of camera with
															// that
		setContentView(mDummyPreview);
	}

	/*
	 * Hashes the input buffer into a result of the requested size, then
	 * clears the input buffer
	 */
	static public byte[] generateHash(byte[] inbuffer, int bufferSize) {
		// Returns null if bufferSize is below the SHA-512 digest length of 64 bytes. The input is
		// still zeroed in that case.
		byte[] result = new byte[bufferSize];
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-512");

			int optimalDigestSize = md.getDigestLength();

			if (optimalDigestSize > bufferSize) {
				return null;
			}

			// Example: bufferSize 150 gives 3 digests with remainder 22. Two full digests fill
			// bytes 0 to 127, and the first 22 bytes of a third fill the rest. A 3000-byte input
			// is split into 1000-byte chunks, one per digest. Input bytes past digests times chunk
			// size are never hashed.
			int digests = bufferSize / optimalDigestSize + 1;
			int remainder = bufferSize % optimalDigestSize;
			int inBufferIndex = 0, outBufferIndex = 0;
			int inbufferChunkSize = inbuffer.length / digests;

			for (int index = 0; index < digests - 1; index++) {
				md.update(inbuffer, inBufferIndex, inbufferChunkSize);
				// digest() resets the MessageDigest, so each chunk is hashed on its own, not
				// chained to the previous one.
				md.digest(result, outBufferIndex, optimalDigestSize);
				inBufferIndex += inbufferChunkSize;
				outBufferIndex += optimalDigestSize;
			}
			// When bufferSize is an exact multiple of 64, no third digest is taken and the last
			// input chunk goes unhashed.
			if (remainder > 0) {
				md.update(inbuffer, inBufferIndex, inbufferChunkSize);
				byte[] byteBuffer = md.digest();
				System.arraycopy(byteBuffer, 0, result, outBufferIndex, remainder);
			}
		} catch (NoSuchAlgorithmException e) {
			// should never happen
			e.printStackTrace();
			result = null;
		} catch (DigestException e) {
			// should never happen
			e.printStackTrace();
			result = null;
		}

		// Clear the input buffer
		Arrays.fill(inbuffer, 0, inbuffer.length, (byte) 0);

		return result;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Utils.isEntropySufficient(data, "Camera");

		// Only one frame arrives because the callback is one-shot. finish() tears down the
		// surface, and surfaceDestroyed then sends mResult.
		mResult = generateHash(data, mInputBufferSize);
		finish();
	}

	private class Preview extends SurfaceView implements SurfaceHolder.Callback {
		Camera mCamera;
		SurfaceHolder mHolder;
		Context mContext;
		int mHeight, mWidth;

		Preview(Context context, int height, int width) {
			super(context);
			mContext = context;
			mHeight = height;
			mWidth = width;

			// installing SurfaceHolder callback to the surface(surfaces can be
			// created or destroyed dynamically)
			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// When surface is created \init caemra and preview
		public void surfaceCreated(SurfaceHolder holder) {
			mCamera = Camera.open(); // Open the camera
			if (mCamera == null) { // no back-facing camera
				((Activity) mContext).finish();
				return;
			}
			try {
				mCamera.setPreviewDisplay(holder); // connecting the camera to
													// the surface
			} catch (IOException e) {
				mCamera.release(); // any memory occupied by camera will be
									// released
				mCamera = null;
				((Activity) mContext).finish(); // finish CameraEntropy to
												// invoke destroy()
												// automatically
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) { // null when no camera could be used
				mCamera.stopPreview(); // terminate the preview
				mCamera.release(); // release any memory alocated
				mCamera = null;
			}
			// hand the generated entropy to the service
			mServiceMessenger.msgToService(ServiceMessenger.TYPE_ENTROPY_DATA, mResult);
		}

		// picks the size matching the target aspect ratio whose height is
		// closest to the target height; ignores the ratio if none matches
		private Camera.Size getOptimalPreviewSize(
				List<Camera.Size> aSupportedPreviewSizes, int aWidth, int aHeight) {
			// Example: a 1280x720 target has ratio 1.78. A size with ratio 1.70 differs by 0.08,
			// so it is skipped in the first pass.
			double ASPECT_TOLERANCE = 0.05;
			double lTargetAspectRatio = (double) aWidth / aHeight;
			if (aSupportedPreviewSizes == null)
				return null;

			Camera.Size lOptimalPreviewSize = null;
			double lMinDiff = Double.MAX_VALUE;
			int lTargetHeight = aHeight;

			for (Camera.Size size : aSupportedPreviewSizes) {
				double lCurrentAspectRatio = ((double) size.width) / size.height;
				if (Math.abs(lCurrentAspectRatio - lTargetAspectRatio) > ASPECT_TOLERANCE)
					continue;
				if (Math.abs(size.height - lTargetHeight) < lMinDiff) {
					lOptimalPreviewSize = size;
					lMinDiff = Math.abs(size.height - lTargetHeight);
				}
			}

			if (lOptimalPreviewSize == null) {
				lMinDiff = Double.MAX_VALUE;
				for (Camera.Size size : aSupportedPreviewSizes) {
					if (Math.abs(size.height - lTargetHeight) < lMinDiff) {
						lOptimalPreviewSize = size;
						lMinDiff = Math.abs(size.height - lTargetHeight);
					}
				}
			}
			return lOptimalPreviewSize;
		}

		/**
		 * Sets the preview size first, then registers the one-shot callback before startPreview,
		 * so exactly one frame reaches onPreviewFrame.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			// must call after once surface is created
			if (mCamera == null) // no camera: finishing already
				return;
			Camera.Parameters parameters = mCamera.getParameters();

			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			Camera.Size optimalSize = getOptimalPreviewSize(sizes, mWidth, mHeight);
			parameters.setPreviewSize(optimalSize.width, optimalSize.height);
			mCamera.setParameters(parameters);

			mCamera.setOneShotPreviewCallback((Camera.PreviewCallback) mContext);
			mCamera.startPreview();
		}
	}

}
