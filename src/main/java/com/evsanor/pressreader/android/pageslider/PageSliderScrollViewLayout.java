package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One strip of the page slider (the sections strip or the pages strip), declared empty in the
 * layout and filled here: a {@link PageSliderScrollView} whose only child {@link #scrollViewChild}
 * holds the items in a row, and two floating section labels laid over the strip's top edge, one
 * pinned left (left-to-right issues) and one pinned right (right-to-left issues). The labels start
 * hidden; PageSliderView shows, fills and slides them while the pages strip scrolls.
 */
public class PageSliderScrollViewLayout extends FrameLayout {

    public final PageSliderScrollView scrollView;
    public final ViewGroup scrollViewChild;
    public final TextView txtCurrentGroupLeft;
    public final TextView txtCurrentGroupRight;

    public PageSliderScrollViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        scrollView = new PageSliderScrollView(context);
        // The scroll view is added first, so the floating labels added after it are drawn above
        // the strip.
        addView(scrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The row's left margin is changed by PageSliderView to centre a short sections strip, so
        // the row keeps its natural width instead of filling the viewport.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        scrollViewChild = row;
        // The row fills the strip's height and wraps its width, so the strip scrolls when the
        // items are wider than the viewport.
        scrollView.addView(scrollViewChild, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // Built by the same method as the pair labels, so size, colours and padding match and one
        // hides the other exactly.
        txtCurrentGroupLeft = PageSliderPagesRowPair.createSectionLabel(context);
        txtCurrentGroupLeft.setVisibility(View.GONE);
        // Each label is pinned to a top corner of the strip, not to the scrolled content, so it
        // stays put while the strip scrolls.
        addView(txtCurrentGroupLeft, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        txtCurrentGroupRight = PageSliderPagesRowPair.createSectionLabel(context);
        txtCurrentGroupRight.setVisibility(View.GONE);
        addView(txtCurrentGroupRight, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }
}
