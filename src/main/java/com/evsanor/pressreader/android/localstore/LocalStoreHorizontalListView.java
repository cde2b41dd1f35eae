/*
 * A horizontal list with a gallery mode in which items overlap. In that mode children are drawn in
 * reverse order, so lower positions sit on top. Touch lookup tries the neighbouring positions as
 * well as the base result, with each hit box narrowed by the item padding. setViewMode switches
 * the mode, divider width and custom drawing order together.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.evsanor.pressreader.android.view.HListViewEx;

public class LocalStoreHorizontalListView extends HListViewEx {
    private final Rect mTouchFrame = new Rect();
    private int mItemHorizontalPadding;
    private boolean mGalleryMode;

    public LocalStoreHorizontalListView(Context paramContext,
                                        AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        init();
    }

    public void setViewMode(boolean on, int divValue, int itemHorizontalPadding) {
        // Only the absolute value of the padding is used when hit testing.
        mGalleryMode = on;
        mItemHorizontalPadding = itemHorizontalPadding;
        setDividerWidth(divValue);
        setChildrenDrawingOrderEnabled(on);
    }

    private void init() {
        // A ColorDrawable of 0 is fully transparent, so no selection highlight is drawn.
        setSelector(new ColorDrawable(0));
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // For example, with 5 children, drawing step 0 draws child 4 and step 4 draws child 0, so
        // child 0 ends up on top.
        return mGalleryMode && i >= 0 ? childCount - i - 1 : super.getChildDrawingOrder(childCount, i);
    }

    @Override
    public int pointToPosition(int coordinateX, int coordinateY) {
        // Overlapping items can make the base lookup return a position covered by a neighbour.
        // Positions are tried in the order previous, next, then itself, and the base result is the
        // fallback.
        int position = super.pointToPosition(coordinateX, coordinateY);
        // In gallery mode items overlap, so check the neighbours too, ignoring the horizontal padding
        if (mGalleryMode && position >= 0 && getChildCount() > 1) {
            Rect frame = mTouchFrame;
            int childCount = getChildCount();
            for (int i : new int[]{position - 1, position + 1, position}) {
                final int childIndex = i - mFirstPosition;
                if (childIndex >= 0 && childIndex < childCount) {
                    final View child = getChildAt(childIndex);
                    if (child.getVisibility() == View.VISIBLE) {
                        child.getHitRect(frame);
                        // For example, with padding 10, a hit rect spanning 0 to 100 shrinks to 10
                        // to 90, leaving the overlapped edges to the neighbours.
                        frame.left += Math.abs(mItemHorizontalPadding);
                        frame.right -= Math.abs(mItemHorizontalPadding);
                        if (frame.contains(coordinateX, coordinateY)) {
                            // mFirstPosition turns the child index back into an adapter position.
                            return mFirstPosition + childIndex;
                        }
                    }
                }
            }
        }
        return position;
    }
}
