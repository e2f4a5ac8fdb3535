/*
 * Draws its image through its own Matrix. fit sets the scale and centring for the current image
 * and view size. Pinches go through ScaleListener to zoomBy, and one-finger moves translate the
 * matrix in onTouchEvent. Every change ends in clamp, which pulls the mapped image back into the
 * view. mZoom tracks the scale relative to the fitted size, so zoomBy can keep it between 1 and
 * MAX_ZOOM. A new bitmap or a new view size refits the image, and the zoom is kept only after
 * maintainZoomAfterSetImage(true).
 */
package com.melletra.keywe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its image in the view, zooms it with two fingers up to MAX_ZOOM times the
 * fitted size, and pans it with one finger. The image never leaves a gap at an edge it covers.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 3.0f;

    /**
     * This is the one matrix that every gesture changes; it is handed to setImageMatrix after each
     * change.
     */
    private Matrix mMatrix;
    private ScaleGestureDetector mScaleDetector;
    private boolean mMaintainZoom;
    // Zoom relative to the fitted image, from 1 to MAX_ZOOM.
    private float mZoom = 1.0f;
    /**
     * The last touch position and finger count are kept between events to give each pan step.
     */
    private float mLastX;
    private float mLastY;
    private int mLastPointerCount;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // The MATRIX scale type makes the view draw with the image matrix instead of a built-in
        // fit.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * false fits each new image in the view; true keeps the zoom level, centred.
     */
    public void maintainZoomAfterSetImage(boolean maintain) {
        mMaintainZoom = maintain;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Only this setter refits; other setImage calls go through ImageView unchanged.
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This also runs on the first layout, when the size becomes known, so an image set before
        // layout is fitted then.
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so a pinch may zoom before the pan check
        // below.
        mScaleDetector.onTouchEvent(event);

        // Only a move with one finger down before and after pans. When the number of fingers
        // changes, the position is taken again, so lifting one finger of a pinch does not jump.
        int count = event.getPointerCount();
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && count == 1 && mLastPointerCount == 1) {
            // Example: a last position of (100, 200) and a current one of (130, 190) move the
            // image 30 right and 10 up.
            mMatrix.postTranslate(x - mLastX, y - mLastY);
            clamp();
        }
        mLastX = x;
        mLastY = y;
        mLastPointerCount = count;
        // Every event is consumed, so the view keeps getting the whole gesture.
        return true;
    }

    private void resetMatrix() {
        // The zoom is saved before fit resets mZoom to 1.
        float zoom = mZoom;
        fit();
        if (mMaintainZoom) {
            // Zooming from the fitted state about the view centre restores the old level, still
            // clamped to the range from 1 to MAX_ZOOM.
            zoomBy(zoom, getWidth() / 2.0f, getHeight() / 2.0f);
        }
    }

    /**
     * Scales the image to fit the view and centres it. With no image, or before layout, the
     * matrix stays identity.
     */
    private void fit() {
        mMatrix.reset();
        mZoom = 1.0f;
        Drawable d = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // A BitmapDrawable without a bitmap (a failed decode) has size -1.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            int imageWidth = d.getIntrinsicWidth();
            int imageHeight = d.getIntrinsicHeight();
            // Example: a 1000x500 image in a 480x800 view gives min(0.48, 1.6) = 0.48, so it is
            // 480x240 and moved down by (800 - 240) / 2 = 280.
            float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((viewWidth - imageWidth * scale) / 2.0f, (viewHeight - imageHeight * scale) / 2.0f);
        }
        // The matrix is set even when nothing was fitted, so an old transform is not left on
        // screen.
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Example: at zoom 2.5 a factor of 1.5 is cut to 1.2, which reaches MAX_ZOOM.
        float zoom = Math.max(1.0f, Math.min(MAX_ZOOM, mZoom * factor));
        // This is the factor actually applied. It keeps mZoom and the matrix scale in step.
        // Example: at zoom 1, a factor of 0.5 becomes 1, so the image never shrinks below the fit.
        factor = zoom / mZoom;
        mZoom = zoom;
        // Scaling about the pinch focus keeps the point under the fingers in place.
        mMatrix.postScale(factor, factor, focusX, focusY);
        clamp();
    }

    /**
     * Centres the image along an axis where it is smaller than the view, and otherwise closes any
     * gap at either edge.
     */
    private void clamp() {
        Drawable d = getDrawable();
        if (d != null) {
            // Mapping the image bounds through the matrix gives where the image lies on screen.
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(r);
            mMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float shift(float start, float end, int size) {
        // The image is no wider than the view, so it is centred. Example: a 240 px span starting
        // at 10 in an 800 px view gives (800 - 240) / 2 - 10 = 270.
        if (end - start <= size) {
            return (size - (end - start)) / 2.0f - start;
        } else if (start > 0) {
            // The image is larger than the view with a gap at the start, so its start moves to 0.
            return -start;
        } else if (end < size) {
            // There is a gap at the end, so the end moves to the view edge. Example: an end at 700
            // in an 800 px view moves by 100.
            return size - end;
        }
        // The image covers the view on both sides, so nothing moves.
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale factor is the change since the previous scale event, so zoomBy multiplies
            // it in step by step.
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }
}
