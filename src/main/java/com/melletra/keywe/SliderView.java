/*
 * A vertical slide-to-unlock control: a lock bitmap is drawn through a translation matrix at the
 * bottom of a track 2.5 button-heights tall, and one pointer drags it upward. onTouchEvent claims
 * a press in the icon's band. On each move it swaps between the blue and golden bitmaps and fades
 * them by how far the pointer has risen. A release at or above the top mark latches hasReachedTop
 * and notifies the listener; any other release or a cancel calls onResetLocation, which snaps the
 * icon back. A press released without moving starts slideAnimation.
 */
package com.melletra.keywe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class SliderView extends View {

    /**
     * Called when the icon is released at or above the top mark; later events are ignored, so it
     * fires at most once per view.
     */
    public static interface OnSliderReachTopListener {
        void onSliderReachTopListener();
    }

    /**
     * Stays null for the layout-file constructor; the release path checks it before calling.
     */
    private OnSliderReachTopListener mListener = null;

    /**
     * The bitmap onDraw paints; in the sized constructor it always points at either mBlueLock or
     * mGoldenLock.
     */
    private Bitmap mIcon;
    private Bitmap mBlueLock;
    private Bitmap mGoldenLock;
    /**
     * Holds only a vertical translation; it starts at mViewHeight so the icon rests at the bottom,
     * and negative y offsets move it up.
     */
    private Matrix mSlideMatrix;
    /**
     * Alpha from 0 to 255, applied through mOpacity at draw time.
     */
    private int mIconOpacity;
    private Paint mOpacity;
    private GestureDetector mGestures;
    
    /**
     * y of the press, which is also the lowest point the drag may report.
     */
    private int mTouchPositionY;
    private boolean mLockMoved;
    private int mTopOffset;
    /**
     * Pointer index of the active drag, or -1 when none is claimed.
     */
    private int mActionIndex;
    
    /**
     * Distance the icon travels: 2.5 button heights, so an 80 px button gives 200.
     */
    private int mViewHeight;
    private int mButtonHeight;
    private int mButtonWidth;
    /**
     * Once true, onTouchEvent skips every event and returns false; nothing in this class sets it
     * back to false.
     */
    private boolean hasReachedTop;
    
    /**
     * Only calls super; every field keeps its default value.
     */
    public SliderView(Context context) {
        super(context);
    }
    
    public SliderView(Context context, int width, int height, OnSliderReachTopListener l) {
        super(context);
        
        mButtonWidth = width;
        mButtonHeight = height;
        mViewHeight = (int)(height * 2.5);
        
        mSlideMatrix = new Matrix();
        
        mGestures = new GestureDetector(context, new MyGestureListener(this));
        
        mOpacity = new Paint();
        
        mListener = l;
        
        Bitmap blue_lock = BitmapFactory.decodeResource(getResources(), R.drawable.big_lock);
        // Both locks are scaled to exactly the button size, so they can be swapped without moving
        // the drawn position.
        mBlueLock = Bitmap.createScaledBitmap(blue_lock, mButtonWidth, mButtonHeight, false);
        Bitmap golden_lock = BitmapFactory.decodeResource(getResources(), R.drawable.certificate);
        mGoldenLock = Bitmap.createScaledBitmap(golden_lock, mButtonWidth, mButtonHeight, false);
        
        mIcon = mBlueLock;
        mIconOpacity = 255;
        mActionIndex = -1;
        
        // The view is as wide as the icon and as tall as icon plus track, anchored bottom-right;
        // an 80x80 icon gives 80x280.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mIcon.getWidth(), mIcon.getHeight() + mViewHeight, Gravity.BOTTOM | Gravity.RIGHT);
        setLayoutParams(params);
        
        // Places the icon at the bottom of that height as its rest position.
        mSlideMatrix.postTranslate(0, mViewHeight);
    }
    
    /**
     * A slider from a layout file has no listener and no track; it draws the lock at the bitmap's
     * own size at the top left.
     */
    public SliderView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mSlideMatrix = new Matrix();
        mOpacity = new Paint();
        mIcon = BitmapFactory.decodeResource(getResources(), R.drawable.big_lock);
        mIconOpacity = 255;
        mActionIndex = -1;
    }
    
    /**
     * x is ignored; translations accumulate, so y is a delta, not an absolute position.
     */
    public void onMove(float x, float y) {
        mSlideMatrix.postTranslate(0, y);
        invalidate();
    }
    
    /**
     * Drops all accumulated translation and restores the rest position, the blue icon and full
     * opacity; hasReachedTop is left as it is.
     */
    public void onResetLocation() {
        mSlideMatrix.reset();
        mSlideMatrix.postTranslate(0, mViewHeight);
        
        mIcon = mBlueLock;
        mIconOpacity = 255;
        
        invalidate();
    }
    
    /**
     * Same shift as onMove but without invalidate, so it shows only on the next redraw.
     */
    public void onSetLocation(float x, float y) {
        mSlideMatrix.postTranslate(0, y);
    }

    protected void onDraw(Canvas canvas) {
        mOpacity.setAlpha(mIconOpacity);
        canvas.drawBitmap(mIcon, mSlideMatrix, mOpacity);
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        
        int action = event.getAction();
        // Strips the pointer-index bits so POINTER_DOWN and POINTER_UP match their case labels.
        int actionCode = action & MotionEvent.ACTION_MASK;

        int actionIndex = event.getActionIndex();

        int x = (int)event.getX(actionIndex);
        int y = (int)event.getY(actionIndex);
        
        if (!hasReachedTop) {
            switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only one drag at a time; a press while another is claimed is dropped.
                if (-1 == mActionIndex) {
                    // A press counts only if it lands in the icon's band at the bottom edge of the
                    // view (y is in the view's own coordinates).
                    if (x <= getLayoutParams().width && y <= getHeight() && y >= getHeight() - mButtonHeight) {
                        mActionIndex = actionIndex;
                        mTouchPositionY = y;
                        // This is the y the pointer must reach to count as the top: one track
                        // length above the press.
                        mTopOffset = y - mViewHeight;
                        mLockMoved = false;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                // Only claimed events reach the gesture detector; a rejected DOWN returns false,
                // so under Android's rules the view gets no more events of that gesture.
                ret = mGestures.onTouchEvent(event);
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (mActionIndex == actionIndex) {
                    mLockMoved = true;
                    
                    // Stops a running slide animation as soon as the user drags.
                    clearAnimation();

                    // Clamps the event given to the gesture detector between the press point and
                    // the top mark; the local y stays unclamped, and the opacity math clamps it
                    // separately.
                    if (y > mTouchPositionY) {
                        event.setLocation(0, mTouchPositionY);
                    } else if (y < mTopOffset) {
                        event.setLocation(0, mTopOffset);
                    }
                    
                    float opacity;
                    // With mViewHeight 200 and a press at 280, mTopOffset is 80 and half is 100.
                    // At y 230 the blue lock shows at (230-180)/100 = 0.5, alpha 127. At y 130 the
                    // golden lock shows at (180-130)/100 = 0.5. At exactly 180 the golden lock is
                    // fully transparent.
                    int half = (mViewHeight / 2);
                    
                    if (y > mTopOffset + half) {
                        int newY = y > mTopOffset + mViewHeight ? mTopOffset + mViewHeight : y;
                        opacity = ((float) (newY - (mTopOffset + half))) / half;
                        // Only the upper bound can be exceeded here, because this branch keeps
                        // newY above mTopOffset + half.
                        if (1.0 < opacity) {
                            opacity = 1.0f;
                        }

                        mIconOpacity = (int)(opacity * 255.0f);
                        mIcon = mBlueLock;
                    } else {
                        // A pointer above the top mark counts as being on it, so the golden
                        // opacity tops out at 1.
                        int newY = y < mTopOffset + 0 ? mTopOffset + 0 : y;
                        int offset = mTopOffset + half;
                        opacity = ((float) (offset - newY)) / half;
                        
                        mIconOpacity = (int)(opacity * 255.0f);
                        mIcon = mGoldenLock;
                    }
                } else {
                    break;
                }
                ret = mGestures.onTouchEvent(event);
                break;
                
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Only the claimed pointer ends the drag; freeing mActionIndex lets a new press be
                // claimed.
                if (mActionIndex == actionIndex) {
                    mActionIndex = -1;
                    // A press released without any move plays the decelerating slide animation on
                    // this view.
                    if (!mLockMoved) {
                        SliderView.this.slideAnimation(SliderView.this, 1);    
                    }
                    
                    // Not high enough, or the gesture was cancelled, so the icon snaps back to rest.
                    if (y > mTopOffset || actionCode == MotionEvent.ACTION_CANCEL) {
                        onResetLocation();
                        ret = true;
                        break;
                    } else {
                        // Latched before the listener runs, so no later event can trigger it
                        // again.
                        hasReachedTop = true;
                        if (null != mListener) {
                            mListener.onSliderReachTopListener();
                        }
                    }
                } else {
                    break;
                }
                ret = mGestures.onTouchEvent(event);
                break;
                
            default:
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Slides the given view up by this view's track length over 1000 ms after a 300 ms delay,
     * running three times in all. type 0 to 6 picks the interpolator; any other value keeps
     * TranslateAnimation's default. It moves only the drawing, not mSlideMatrix.
     */
    public void slideAnimation(View view, int type) {
        float toY = 0 - mViewHeight;
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, toY);
        animation.setDuration(1000);
        animation.setStartOffset(300);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(2);
        Context context = getContext();
        switch(type) {
        case 0:
            animation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_interpolator));
            break;
        case 1:
            animation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.decelerate_interpolator));
            break;
        case 2:
            animation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_decelerate_interpolator));
            break;
        case 3:
            animation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.anticipate_interpolator));
            break;
        case 4:
            animation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.overshoot_interpolator));
            break;
        case 5:
            animation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.anticipate_overshoot_interpolator));
            break;
        case 6:
            animation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.bounce_interpolator));
            break;
        }
        
        view.startAnimation(animation);
    }
}
