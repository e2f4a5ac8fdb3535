/*
 * For every frame, applyTransformation builds the view's matrix from a Camera. It interpolates the
 * Y angle, moves the view along Z by an amount that grows or shrinks with time, and then puts the
 * result back around the given centre. The Camera is only created in initialize, so frames can be
 * applied only after the view system has initialized the animation.
 */
package com.melletra.keywe;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through the given centre, from one angle to another, while
 * moving it along the Z axis so the turn looks three-dimensional.
 */
public class Rotate3dAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    private final boolean mReverse;
    private Camera mCamera;

    /**
     * @param depthZ how far the view recedes at the far end of the turn
     * @param reverse true moves the view away while it turns (depth 0 to depthZ), false brings it
     *            back (depthZ to 0)
     */
    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
            float depthZ, boolean reverse) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
        mDepthZ = depthZ;
        mReverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // A new Camera is made each time the animation is initialized; applyTransformation relies
        // on it being set.
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: from 360 to 270 at time 0.5 gives 315 degrees.
        float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
        Matrix matrix = t.getMatrix();

        // save and restore bracket this frame's moves, so they do not add up from one frame to the
        // next.
        mCamera.save();
        if (mReverse) {
            // Example: with depthZ 300 at time 0.25 this branch gives 75, and the other branch
            // gives 225.
            mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
        } else {
            mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
        }
        mCamera.rotateY(degrees);
        // The camera's result is copied into the transformation's own matrix, which is what the
        // view is drawn with.
        mCamera.getMatrix(matrix);
        mCamera.restore();

        // The camera turns about the origin, so the view's centre is moved there and back.
        matrix.preTranslate(-mCenterX, -mCenterY);
        // Example: with centre (100, 50), that point is moved to the origin, turned in place and
        // moved back, so the view turns about its centre instead of its top-left corner.
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
