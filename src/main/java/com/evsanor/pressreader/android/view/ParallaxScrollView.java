package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll offset, so a header can move at a different speed
 * than the content.
 */
public class ParallaxScrollView extends ScrollView {

    public interface ParallaxListener {
        void onScrollChanged(int t);
    }

    private ParallaxListener mListener;

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null stops the reports.
     */
    public void setListener(ParallaxListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            // Only the vertical offset in pixels is passed on. It is called after super on every
            // scroll change, and does nothing while no listener is set.
            mListener.onScrollChanged(t);
        }
    }
}
