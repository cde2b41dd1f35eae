/*
 * Small working replacement for the horizontal list library the app used (not served here): the base of
 * its adapter views, with the item click listener and the first visible position.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /** Adapter position of the first child. */
    protected int mFirstPosition;

    private OnItemClickListener mOnItemClickListener;
    private final Rect mTouchFrame = new Rect();

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null) {
            return false;
        }
        view.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED);
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    /** The adapter position of the visible item under the point (in this view's coordinates), or -1. */
    public int pointToPosition(int x, int y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(mTouchFrame);
                if (mTouchFrame.contains(x, y)) {
                    return mFirstPosition + i;
                }
            }
        }
        return -1;
    }

    /**
     * Ignores the point and meta state; Android's list picks the item under the point for the
     * context menu.
     */
    public boolean showContextMenu(float x, float y, int metaState) {
        return showContextMenu();
    }
}
