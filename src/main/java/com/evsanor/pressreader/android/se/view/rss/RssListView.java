package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Horizontal list of a channel's items (or pages of items), one in view at a time, with the dot
 * pager following the selected one. A fling moves to the neighbouring item only, so no page is
 * skipped under the pager.
 */
public class RssListView extends Gallery {

    public RssListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A positive velocityX (a rightward fling) steps to the previous item and a negative one to
     * the next; the speed is ignored.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The key handling of Gallery scrolls to the neighbour with its own animation.
        onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        // Returning true consumes the fling, so Gallery does not also run its own fling scroll.
        return true;
    }
}
