/*
 * Full-screen activity that shows one image file, given by path, scaled to the size of its frame.
 * The path comes from the launching intent or a restored instance state, but decoding waits until
 * the frame has a nonzero size, which onWindowFocusChanged records. In ghost mode an extra layer
 * holds a ParticleView and a dismiss button, and each user interaction calls its resetIdleTimer.
 */
package com.melletra.keywe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

public class ImageViewer extends Activity {
  public static final String FILE_PATH_KEY = "image_file_path";

  TouchImageView mImageView;

  ParticleView mPTView;

  int mWidth, mHeight;
  String mImagePath;

  FrameLayout mFrame, mInnerFrame;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.image_viewer);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // This runs before the views exist; it is harmless because reloadImage returns early while the
    // stored size is still 0.
    onNewIntent(getIntent());
    mFrame = (FrameLayout) findViewById(R.id.imageViewFrame);
    mImageView = new TouchImageView(this);
    mImageView.maintainZoomAfterSetImage(false);
    mFrame.addView(mImageView);
    // The extra layer is added after the image view, so it draws above the image until the button
    // hides it.
    if (Settings.getGhostMode(this)) {
      mInnerFrame = new FrameLayout(this);
      FrameLayout.LayoutParams frameParams =
          new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
              android.view.ViewGroup.LayoutParams.MATCH_PARENT);
      mInnerFrame.setLayoutParams(frameParams);
      mPTView = new ParticleView(this, mImageView, true);
      mInnerFrame.addView(mPTView);
      Button btnDismiss = new Button(this);
      FrameLayout.LayoutParams buttonParams =
          new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
              android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
      buttonParams.setMargins(20, 20, 20, 20);
      buttonParams.gravity = Gravity.RIGHT;
      btnDismiss.setText("x");
      btnDismiss.setLayoutParams(buttonParams);
      btnDismiss.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mInnerFrame.setVisibility(View.GONE);
        }
      });
      mInnerFrame.addView(btnDismiss);
      mFrame.addView(mInnerFrame);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    int w = mFrame.getWidth(), h = mFrame.getHeight();
    // The frame reports 0 before layout; without this check reloadImage would decode against a
    // zero target.
    if (w == 0 || h == 0) return;
    // The image is decoded again only when the frame size changes, not on every focus gain.
    if (mWidth != w || mHeight != h) {
      mWidth = w;
      mHeight = h;
      reloadImage();
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String imagePath = intent.getStringExtra(FILE_PATH_KEY);
    setImagePath(imagePath);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString(FILE_PATH_KEY, mImagePath);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    String imagePath = savedInstanceState.getString(FILE_PATH_KEY);
    setImagePath(imagePath);
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    if (mPTView != null) mPTView.resetIdleTimer();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Passing 0 for both animations makes the activity close without a transition.
    overridePendingTransition(0, 0);
  }

  private void setImagePath(String imagePath) {
    // A null or empty path leaves the current image in place.
    if (imagePath == null || imagePath.length() == 0) return;
    mImagePath = imagePath;
    reloadImage();
  }

  private void reloadImage() {
    if (mWidth == 0 || mHeight == 0) return;
    Bitmap imageBm = ImageUtil.decodeScaledBitmapFromFile(mImagePath, mWidth, mHeight);
    mImageView.setImageBitmap(imageBm);
    mImageView.postInvalidate();
  }
}
