/*
 * Small working replacement for the horizontal list library the app used (not served here): the
 * horizontal list itself. It fills the visible width with item views from the scroll offset, keeping
 * the views of items that stay visible and recycling the others; items are separated by the divider width.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HListView extends AbsHListView {

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDividerWidth(int width) {
        mDividerWidth = width;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            // Without an exact height the list is as tall as its first item.
            setMeasuredDimension(width, 0);
            View first = obtainView(0);
            measureItem(first, 0);
            int itemHeight = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            addScrap(first);
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(height, itemHeight) : itemHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        int oldFirst = mFirstPosition;
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        detachAllViewsFromParent();

        // The first item whose right edge passes the scroll offset.
        int position = 0;
        int start = 0;
        while (position < count - 1 && start + itemWidth(position) + mDividerWidth <= mScrollOffset) {
            start += itemWidth(position) + mDividerWidth;
            position++;
        }
        mFirstPosition = count == 0 ? 0 : position;
        mFirstPositionDistanceGuess = -mScrollOffset;

        int left = getPaddingLeft() + start - mScrollOffset;
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();
        int index = 0;
        while (position < count && left < right) {
            int oldIndex = position - oldFirst;
            View child;
            if (oldIndex >= 0 && oldIndex < old.length && old[oldIndex] != null) {
                child = old[oldIndex];
                old[oldIndex] = null;
                attachViewToParent(child, index, child.getLayoutParams());
            } else {
                child = obtainView(position);
                addViewInLayout(child, index, child.getLayoutParams(), true);
            }
            measureItem(child, position);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth() + mDividerWidth;
            position++;
            index++;
        }
        for (View view : old) {
            if (view != null) {
                removeDetachedView(view, false);
                addScrap(view);
            }
        }
        invalidate();
    }
}
