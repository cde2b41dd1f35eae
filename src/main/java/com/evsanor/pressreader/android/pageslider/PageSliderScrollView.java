package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view of one slider strip. It reports every scroll change to {@link #listener},
 * which the slider uses to keep the section strip and the pages strip in step.
 */
public class PageSliderScrollView extends HorizontalScrollView {

    public interface Listener {
        void onScrollChanged(int l, int t);
    }

    public Listener listener;

    public PageSliderScrollView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * super runs first, so the view's scroll position already equals l when the listener runs and
     * moves the other strip. With no listener, scrolling is not reported.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(l, t);
        }
    }
}
