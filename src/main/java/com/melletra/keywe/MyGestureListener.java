/*
 * Turns scroll gestures into moves of one SliderView. Each scroll step is passed to the view's
 * onMove with its sign flipped, so the offset follows the finger's direction on screen.
 */
package com.melletra.keywe;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Moves the SliderView icon with the finger. SliderView clamps the events it passes on, so the
 * icon stays between its rest position and the top of the track.
 */
public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final SliderView mView;

    public MyGestureListener(SliderView view) {
        mView = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // SliderView returns this for ACTION_DOWN; false would stop the later MOVE and UP events.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The distance is the last position minus the current one. Example: moving 50 px up
        // gives distanceY = 50, so the icon moves by -50.
        mView.onMove(-distanceX, -distanceY);
        // Returning true marks the scroll as handled.
        return true;
    }
}
