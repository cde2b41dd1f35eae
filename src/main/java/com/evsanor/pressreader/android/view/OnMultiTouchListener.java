/*
 * Touch listener that turns raw events into scale, single-tap and horizontal-swipe callbacks,
 * which are empty until a subclass overrides them. Each event first goes to the pinch tracker.
 * Only when that tracker does not report a scale is the event passed on to the GestureDetector for
 * taps and flings. onTouch always returns false, so the view's own touch handling still runs.
 */
package com.evsanor.pressreader.android.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnMultiTouchListener implements View.OnTouchListener {

    private final GestureDetector mGestureDetector = new GestureDetector(new GestureFlingListener());
    private final GestureScaleListener mGestureScaleDetector = new GestureScaleListener();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The one move event that triggers a scale is withheld from the gesture detector; the
        // other events of the same gesture still reach it.
        if (!mGestureScaleDetector.onTouch(event)) {
            mGestureDetector.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Tracks the distance between two fingers. A second pointer going down records the starting
     * distance, and a move with at least two pointers that changes that distance by more than 100
     * px fires onScale once. The tracker then resets, so the same pinch fires again only after a
     * new second-pointer down; lifting the last finger also resets it.
     */
    private final class GestureScaleListener {

        private int mInitialDistance;
        private int mTouchPointerCount;
        private boolean mIsFlingInProgress;
        private static final int SCALE_THRESHOLD = 100;

        public boolean onTouch(MotionEvent motionEvent) {
            mTouchPointerCount = motionEvent.getPointerCount();
            // The raw action is compared without masking, so this matches a pointer-down only for
            // pointer index 1.
            if (motionEvent.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
                if (mTouchPointerCount > 1) {
                    mIsFlingInProgress = true;
                    mInitialDistance = getDistance(motionEvent);
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                resetScale();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (mIsFlingInProgress && mTouchPointerCount > 1 && mInitialDistance != -1) {
                    // Example: fingers start 300 px apart and are now 420 apart, and |300 - 420| =
                    // 120 > 100, so the scale fires; at 380 it would not. Direction is ignored, so
                    // pinching in and pinching out both count.
                    if (Math.abs(mInitialDistance - getDistance(motionEvent)) > SCALE_THRESHOLD) {
                        resetScale();
                        onScale();
                        return true;
                    }
                }
            }
            return false;
        }

        private void resetScale() {
            mIsFlingInProgress = false;
            mInitialDistance = -1;
        }

        /**
         * Uses pointers 0 and 1 only and truncates to whole pixels; the callers check for two
         * pointers first.
         */
        private int getDistance(MotionEvent motionEvent) {
            float xDiff = motionEvent.getX(0) - motionEvent.getX(1);
            float yDiff = motionEvent.getY(0) - motionEvent.getY(1);
            return (int) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
        }
    }

    private final class GestureFlingListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            OnMultiTouchListener.this.onSingleTap();
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only flings that are more horizontal than vertical, longer than 100 px and
                // faster than 100 px/s horizontally count. A positive diffX (the finger moving
                // right) calls onSwipeLeft; for example, x going from 50 to 250 at 800 px/s gives
                // diffX 200 and so onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // horizontal swipe - left/right
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeLeft();
                        } else {
                            onSwipeRight();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // result is never set, so the fling is always reported as not consumed.
            return result;
        }
    }

    /**
     * Empty hooks for subclasses; the scale, swipe and tap handling above calls them.
     */
    public void onScale() {
    }

    public void onSwipeLeft() {
    }

    public void onSingleTap() {
    }

    public void onSwipeRight() {
    }
}
