/*
 * Small working replacement for the horizontal list library the app used (not served here): a
 * horizontally scrolling adapter view. Items are laid out left to right from a scroll offset, views are
 * recycled by type, a drag scrolls, a fling or smoothScrollToPosition animates, and a tap clicks the item.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        int viewType;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * The left edge of the first visible item relative to this view's left edge, counted from the
     * start of the list: zero or less once the list is scrolled.
     */
    protected int mFirstPositionDistanceGuess;

    protected ListAdapter mAdapter;
    /** How far the list is scrolled, in pixels from the left edge of the first item. */
    protected int mScrollOffset;
    protected int mDividerWidth;
    /** Measured item widths by position, filled as items are measured; -1 where unknown. */
    private int[] mItemWidths = new int[0];
    private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();

    private Drawable mSelector;
    private int mPressedPosition = -1;
    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetItems();
        }

        @Override
        public void onInvalidated() {
            resetItems();
        }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mScrollOffset = 0;
        mScrap.clear();
        resetItems();
    }

    private void resetItems() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        mItemWidths = new int[count];
        java.util.Arrays.fill(mItemWidths, -1);
        for (int i = getChildCount() - 1; i >= 0; i--) {
            addScrap(getChildAt(i));
        }
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
    }

    public void setSelector(int resId) {
        setSelector(getContext().getResources().getDrawable(resId, getContext().getTheme()));
    }

    public void setSelector(Drawable selector) {
        if (mSelector != null) {
            mSelector.setCallback(null);
        }
        mSelector = selector;
        if (mSelector != null) {
            mSelector.setCallback(this);
        }
        invalidate();
    }

    /** Shows the item at the position at the left edge. */
    public void setSelection(int position) {
        mScroller.forceFinished(true);
        setScrollOffset(itemStart(position));
    }

    /**
     * This always moves the item to the left edge, as far as the list can scroll. Android's
     * ListView version scrolls only until the item is in view.
     */
    public void smoothScrollToPosition(int position) {
        mScroller.forceFinished(true);
        mScroller.startScroll(mScrollOffset, 0, clampOffset(itemStart(position)) - mScrollOffset, 0);
        postInvalidateOnAnimation();
    }

    // ---- item geometry ----

    protected int itemWidth(int position) {
        if (mItemWidths[position] < 0) {
            View view = obtainView(position);
            measureItem(view, position);
            addScrap(view);
        }
        return mItemWidths[position];
    }

    /** Where the item starts, measured from the left edge of the first item. */
    protected int itemStart(int position) {
        int start = 0;
        int count = mAdapter == null ? 0 : Math.min(position, mAdapter.getCount());
        for (int i = 0; i < count; i++) {
            start += itemWidth(i) + mDividerWidth;
        }
        return start;
    }

    private int maxOffset() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (count == 0) {
            return 0;
        }
        int contentWidth = itemStart(count - 1) + itemWidth(count - 1);
        return Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int clampOffset(int offset) {
        return Math.max(0, Math.min(offset, maxOffset()));
    }

    protected void setScrollOffset(int offset) {
        offset = clampOffset(offset);
        if (offset != mScrollOffset) {
            mScrollOffset = offset;
            requestLayout();
            invalidate();
            onScrollChanged(0, 0, 0, 0);
        }
    }

    // ---- recycling ----

    protected View obtainView(int position) {
        int type = mAdapter.getItemViewType(position);
        ArrayList<View> scrap = type >= 0 ? mScrap.get(type) : null;
        View convert = scrap != null && !scrap.isEmpty() ? scrap.remove(scrap.size() - 1) : null;
        View view = mAdapter.getView(position, convert, this);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        LayoutParams params;
        if (lp instanceof LayoutParams) {
            params = (LayoutParams) lp;
        } else if (lp != null) {
            params = new LayoutParams(lp.width, lp.height);
        } else {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        params.viewType = type;
        view.setLayoutParams(params);
        return view;
    }

    protected void addScrap(View view) {
        int type = view.getLayoutParams() instanceof LayoutParams ? ((LayoutParams) view.getLayoutParams()).viewType : 0;
        if (type < 0) {
            return;
        }
        ArrayList<View> scrap = mScrap.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrap.put(type, scrap);
        }
        scrap.add(view);
    }

    /** Measures the item view for the position and records its width. */
    protected void measureItem(View view, int position) {
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : height > 0 ? MeasureSpec.makeMeasureSpec(height, lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        mItemWidths[position] = view.getMeasuredWidth();
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    mLastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    /**
     * No long press is detected, so an item long click never happens here, unlike ListView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mScroller.forceFinished(true);
                mPressedPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    mPressedPosition = -1;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    setScrollOffset(mScrollOffset + (int) (mLastX - ev.getX()));
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mScroller.fling(mScrollOffset, 0, -velocity, 0, 0, maxOffset(), 0, 0);
                        postInvalidateOnAnimation();
                    }
                } else {
                    int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (position >= 0 && mAdapter.isEnabled(position)) {
                        View child = getChildAt(position - mFirstPosition);
                        // ListView plays this sound inside performItemClick, and only when a click
                        // listener is set. Here it plays from the item view for any tap on an
                        // enabled item.
                        child.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        performItemClick(child, position, mAdapter.getItemId(position));
                    }
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void endTouch() {
        mDragging = false;
        mPressedPosition = -1;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            setScrollOffset(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    // ---- drawing ----

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int index = mPressedPosition - mFirstPosition;
        if (mSelector != null && index >= 0 && index < getChildCount()) {
            View child = getChildAt(index);
            mSelector.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            mSelector.setState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled});
            mSelector.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mSelector || super.verifyDrawable(who);
    }
}
