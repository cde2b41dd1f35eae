/*
 * A Gallery that shows its children as an overlapping carousel. Each child is scaled down and
 * pulled toward the middle according to how far its outer edge lies from the center, and the
 * center child is drawn on top. The view also moves forward one item every AUTO_SCROLL_MS through
 * a runnable on the shared HandlerHolder handler. Touches, taps and flings hold that step off for
 * a second by stamping mLastClickTime. Taps beside the center item and fast flings jump several
 * children, either through the superclass's scrollToChild reached by reflection or through single
 * key steps as a fallback.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;

import java.lang.reflect.Method;

public class CarouselView extends Gallery {
    private static long AUTO_SCROLL_MS = 5000;

    /**
     * Share of a scaled child's width that each step outward from the center adds to the distance
     * budget; used both for scaling children and for mapping taps to items.
     */
    private static final float VISIBLE_PART = 1 / 3.0F;
    /**
     * Scale is multiplied by 0.9 per step outward and never drops below this value.
     */
    private static final float SCALE_STEP = 0.1F;
    private Method mScrollToChildMethod;
    private final Camera mCamera = new Camera();
    private boolean mAutoScrollEnabled = true;
    /**
     * Direction of automatic steps; the last fling sets it, and a leftward fling (negative
     * velocity) makes it true.
     */
    private boolean mAutoScrollRight = true;
    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSoundEffectsEnabled(false);
        // Turning these on is what makes Gallery call getChildDrawingOrder and
        // getChildStaticTransformation below.
        setChildrenDrawingOrderEnabled(true);
        setStaticTransformationsEnabled(true);

        try {
            // Any failure leaves the field null, so scrollToChildInternal uses its one-step key
            // fallback.
            mScrollToChildMethod = getClass().getSuperclass().getDeclaredMethod("scrollToChild", int.class);
            if (mScrollToChildMethod != null)
                mScrollToChildMethod.setAccessible(true);
        } catch (Throwable e) {
        }
    }

    public void postDelayedScrollNext(long delay) {
        // Removing first keeps at most one pending auto-scroll run from this view on the shared
        // handler.
        HandlerHolder.getHandler().removeCallbacks(mAutoScrollRunnable);
        HandlerHolder.getHandler().postDelayed(mAutoScrollRunnable, delay);
    }

    private void postDelayedScrollNext() {
        postDelayedScrollNext(AUTO_SCROLL_MS);
    }

    public void setAutoScrollEnabled(boolean value) {
        mAutoScrollEnabled = value;
    }

    public void startAutoScroll(boolean start) {
        HandlerHolder.getHandler().removeCallbacks(mAutoScrollRunnable);
        // Stopping always cancels; starting also needs auto-scroll enabled, otherwise the pending
        // run is simply dropped.
        if (start && mAutoScrollEnabled) {
            HandlerHolder.getHandler().postDelayed(mAutoScrollRunnable, AUTO_SCROLL_MS);

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancel before detaching so the runnable does not keep firing key events at a view that
        // is off screen.
        HandlerHolder.getHandler().removeCallbacks(mAutoScrollRunnable);
        super.onDetachedFromWindow();
    }

    private Runnable mAutoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The context is cast to an Activity; once it is finishing, the runnable stops
            // rescheduling itself.
            if (!((Activity) getContext()).isFinishing()) {
                SpinnerAdapter adapter = getAdapter();

                // Skips the step with fewer than two items or within 1000 ms of the last touch,
                // tap or fling, but still reschedules below.
                if (mAutoScrollEnabled && adapter != null && adapter.getCount() > 1 && Math.abs(mLastClickTime - System.currentTimeMillis()) > 1000) {
                    int key = mAutoScrollRight ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
                    // A synthetic DPAD key reuses Gallery's own animated one-item move.
                    onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
                }

                postDelayedScrollNext();
            }
        }
    };

    /**
     * Moves the selection toward a child index, which is a position among the current children and
     * not in the adapter. A reflection failure clears mScrollToChildMethod for good and prints the
     * trace. Without the method it moves one item right when index is at or past the center child,
     * otherwise left, so distant targets are only approached. It always ends by re-enabling
     * auto-scroll.
     */
    private void scrollToChildInternal(int index) {
        if (mScrollToChildMethod != null) {
            try {
                mScrollToChildMethod.invoke(this, index);
            } catch (Throwable ex) {
                mScrollToChildMethod = null;
                ex.printStackTrace();
            }
        }
        if (mScrollToChildMethod == null) {
            if (index >= indexOfChild(getCenterView()))
                onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            else
                onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);

        }
        setAutoScrollEnabled(true);
    }

    /**
     * need change origin setAdapter to handle main point case
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Cancel pending auto-scroll before the data changes under it.
        startAutoScroll(false);
        super.setAdapter(adapter);

        if (getAdapter() != null && getAdapter().getCount() > 0) {

            // Start from the middle so there are items on both sides of the selection.
            int main = getAdapter().getCount() / 2;

            // With MIN_COUNT_INFINITY or more items, search outward from the middle for the
            // nearest item sharing item 0's id, checking left before right at each distance; for
            // count 7 the order is 3, 4, 2, 5, 1, 6, 0. Index 0 always matches itself, so the loop
            // always ends with a hit.
            if (getAdapter().getCount() >= MIN_COUNT_INFINITY) {
                long id = getAdapter().getItemId(0);
                int l = main;
                int r = l + 1;
                while (l >= 0 || r < getAdapter().getCount()) {
                    if (l >= 0) {
                        if (getAdapter().getItemId(l) == id) {
                            main = l;
                            break;
                        }
                        l--;
                    }
                    if (r < getAdapter().getCount()) {
                        if (getAdapter().getItemId(r) == id) {
                            main = r;
                            break;
                        }
                        r++;
                    }
                }
            }

            setSelection(main);
        }

        for (int delay : new int[]{500, 1000, 2000}) {
            postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            requestLayout();
                        }
                    },
                    delay
            );
        }

        // Restarts the auto-scroll timer; the runnable itself checks whether auto-scroll is
        // enabled.
        postDelayedScrollNext();
    }

    /**
     * Horizontal center of a child in this view's coordinates.
     */
    private int getItemCenter(View item) {
        return (int) (item.getLeft() + item.getWidth() / 2.);
    }

    /**
     * Returns the child whose center is nearest the middle of the padded content area, or null
     * when there are no children; on a tie the later child wins because of <=.
     */
    private View getCenterView() {
        View mainChild = null;
        int mainCenter = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (mainChild == null)
                mainChild = child;
            else {
                if (Math.abs(getItemCenter(child) - mainCenter) <= Math.abs(getItemCenter(mainChild) - mainCenter))
                    mainChild = child;
            }
        }

        return mainChild;
    }

    /**
     * A child is either the item itself or a wrapper holding it under R.id.viewItem; the
     * transformation and tap code read sizes from this view.
     */
    private View getCarouselViewItem(View view) {
        return (view instanceof CarouselViewItem ? view : view.findViewById(R.id.viewItem));
    }

    /**
     * Item count from which setAdapter centers on item 0's id and children get the center-on-top
     * drawing order.
     */
    public static final int MIN_COUNT_INFINITY = 3;

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        View view = getCarouselViewItem(child);

        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) view.getLayoutParams());
        // The item's layout params must be RelativeLayout.LayoutParams. A negative spacing of 46%
        // of the item width makes neighbours overlap, and it is reset on every transformation
        // call.
        int spacing = -(int) (layoutParams.width * 0.46F);

        setSpacing(spacing);

        float centerX = child.getWidth() / 2f;
        float centerY = child.getHeight() / 2f;
        int center = (int) (getRight() / 2f);
        int childCenter = (int) (child.getLeft() + child.getWidth() / 2.);

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        mCamera.save();

        final Matrix matrix = t.getMatrix();

        mCamera.getMatrix(matrix);

        double scale = 1;

        double distSum =
                (double) child.getWidth() / 2f;

        // dist runs from the middle of the carousel to the child's far edge, so a centered child
        // of width w has dist w/2, which matches the starting distSum.
        int dist = 0;
        if (childCenter <= center)
            dist = center - child.getLeft();
        else
            dist = child.getRight() - center;

        // Each step i adds w*0.9^i/3 to the budget, and the scale is interpolated linearly within
        // the step where dist falls. With w=300, a centered child has dist 150; step 1 gives
        // distSum 240 and scale 0.9+0.1*90/90 = 1.0, while dist 240 gives 0.9. Once 0.9^i reaches
        // 0.1 (i=22) the scale stays at 0.1.
        for (int i = 1; ; i++) {
            double newScale = Math.pow(1 - SCALE_STEP, i);
            double newDist = child.getWidth() * newScale * VISIBLE_PART;
            if (newScale <= SCALE_STEP) {
                scale = SCALE_STEP;
                break;
            } else distSum += newDist;

            if (dist <= distSum) {
                double prevScale = Math.pow(1 - SCALE_STEP, i - 1);
                scale = newScale + (prevScale - newScale) * Math.abs(dist - distSum) / newDist;
                break;
            }
        }

        // Shift the shrunken child toward the center by the width it lost: rightward for children
        // left of center, leftward for those on the right.
        float h = (float) ((1 - scale) * child.getWidth());
        if (childCenter > center)
            h *= -1f;

        // Scale about the child's own center, then add the horizontal shift.
        matrix.setScale((float) scale, (float) scale);
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX + h, centerY);

        mCamera.restore();
        child.invalidate();

        return true;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Below MIN_COUNT_INFINITY the default order is kept; getAdapter() must be non-null here.
        if (getAdapter().getCount() < MIN_COUNT_INFINITY)
            return super.getChildDrawingOrder(childCount, i); //If children < count then draw by default way

        // Maps draw step i to a child: children left of the center in order, the rest from the
        // outermost inward, and the center child last so it sits on top. With 5 children the order
        // is 0, 1, 4, 3, 2; with 4 the center is child 1 and the order is 0, 3, 2, 1.
        int centerItemIndex = childCount % 2 == 1 ? childCount / 2 : childCount / 2 - 1;

        if (i == centerItemIndex)
            return childCount - 1;

        else if (i > centerItemIndex)
            return childCount - i - 1 + centerItemIndex;

        else
            return i;
    }

    /**
     * Implemented by carousel items so tap handling can subtract the padding around their visible
     * content.
     */
    public interface CarouselViewItem {
        Rect getContentPadding();
    }

    /**
     * Time in ms of the last touch, tap or fling; the auto-scroll runnable waits until more than
     * 1000 ms have passed since then.
     */
    private long mLastClickTime = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch re-enables auto-scroll and postpones its next step.
        setAutoScrollEnabled(true);
        mLastClickTime = System.currentTimeMillis();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mLastClickTime = System.currentTimeMillis();
        View centerView = getCenterView();
        if (centerView != null) {
            float x = e.getX();

            View itemView = getCarouselViewItem(centerView);
            // The item view must implement CarouselViewItem, or this cast fails.
            CarouselViewItem item = (CarouselViewItem) itemView;

            // Half the content width minus the tap's distance from the center item's middle; a
            // non-negative value means the tap fell on that item's content.
            double dimension = (itemView.getWidth() - item.getContentPadding().left - item.getContentPadding().right) / 2. -
                    (Math.abs(getItemCenter(centerView) - x));

            if (dimension >= 0) { //centerClick
                performItemClick(centerView, getPositionForView(centerView), getId());
            } else {

                // Otherwise walk outward with the same 0.9^i/3 step widths used for scaling, here
                // applied to content width, to count how many items away the tap lies. With
                // content width 300 and a tap 200 px right of center, a starts at 150 and step 1
                // adds 90 to reach 240, so the target is one child to the right. At most 20 steps
                // are tried.
                double a = (double) (itemView.getWidth() - item.getContentPadding().left - item.getContentPadding().right) / 2;

                int r = 20;

                for (int i = 1; i <= r; i++) {
                    double scale = Math.pow(1 - SCALE_STEP, i);
                    double dist = (itemView.getWidth() - item.getContentPadding().left - item.getContentPadding().right) * scale * VISIBLE_PART;
                    a += dist;
                    if (Math.abs(getItemCenter(centerView) - x) <= a) {
                        int index = indexOfChild(centerView);

                        if (getItemCenter(centerView) <= x) {
                            index = index + i;
                        } else {
                            index = index - i;
                        }

                        // Clamp to the existing children, since the index counts laid-out children
                        // and not adapter positions.
                        if (index < 0) index = 0;
                        if (index >= getChildCount())
                            index = getChildCount() - 1;

                        scrollToChildInternal(index);

                        break;
                    }
                }
            }
            // The tap is consumed whenever a center child exists, even if no step matched.
            return true;
        }

        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mLastClickTime = System.currentTimeMillis();
        // Negative velocity, with the finger moving left, means move right, and auto-scroll keeps
        // that direction.
        mAutoScrollRight = velocityX <= 0;
        View centerView = getCenterView();
        // A fling no faster than 1.5 center-item widths per second moves one item and restarts the
        // auto-scroll timer.
        if (centerView != null && Math.abs(velocityX) <= 1.5 * centerView.getWidth()) {
            if (velocityX <= 0) {
                onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            } else {
                onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
            }
            postDelayedScrollNext();
        } else {
            // Faster flings jump two children, or one when two would leave the child range on
            // either side. With 5 children and the center at 2, both 0 and 4 are valid, so it
            // jumps two.
            int count = 2;

            int itemIndex = indexOfChild(getCenterView());
            if (itemIndex - count < 0 || itemIndex + count >= getChildCount()) {
                count--;
            }

            if (velocityX <= 0) {
                scrollToChildInternal(itemIndex + count);
            } else {
                scrollToChildInternal(itemIndex - count);
            }
        }
        return true;
    }
}
