/*
 * Shows a tooltip bubble with one pointer arrow and places it next to a target rectangle so that
 * it stays inside a parent rectangle and clear of rectangles already taken. locate() builds an
 * ordered list of candidate sides and hands it to locateInternal(), which tries each side in turn.
 * For each side, setArrowVisibility() re-measures the view so the bubble's size is known before
 * the candidate rectangle is built. intersects() rejects any candidate that leaves the parent or
 * overlaps a taken rectangle. The caller's list is shared state: each placed tooltip adds its
 * rectangle, so later calls on the same list avoid the earlier tooltips.
 */
package com.evsanor.pressreader.android.tooltips;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToolTipView extends RelativeLayout {

    /**
     * The declaration order is the fallback order that locate() appends after the caller's
     * preferred sides.
     */
    public enum LocationEnum {
        TopStart, TopEnd, BottomStart, BottomEnd, Left, Right
    }

    public ImageView toolTipArrowUp;
    public ImageView toolTipArrowDown;
    public ImageView toolTipArrowLeft;
    public ImageView toolTipArrowRight;

    /**
     * Holds the arrows in the order Up, Down, Left, Right, so they can be reset together and the
     * visible one can be found.
     */
    private final ImageView[] tipArrowList;
    private TextView txtTip;

    public ToolTipView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.tool_tip_view, this);

        toolTipArrowUp = (ImageView)findViewById(R.id.toolTipArrowUp);
        toolTipArrowDown = (ImageView)findViewById(R.id.toolTipArrowDown);
        toolTipArrowLeft = (ImageView)findViewById(R.id.toolTipArrowLeft);
        toolTipArrowRight = (ImageView)findViewById(R.id.toolTipArrowRight);

        txtTip = (TextView)findViewById(R.id.txtTip);

        tipArrowList = new ImageView[] {toolTipArrowUp, toolTipArrowDown,
                toolTipArrowLeft, toolTipArrowRight};

        // Multiplying each arrow's pixels by the text background colour tints the arrows to match
        // the bubble body.
        final int COLOR_TOOLTIP_TEXT_BG = getContext().getResources().getColor(R.color.tooltips_text_bg);

        for (final ImageView arrow : tipArrowList) {
            arrow.setColorFilter(COLOR_TOOLTIP_TEXT_BG, PorterDuff.Mode.MULTIPLY);
            // Every arrow starts hidden, and setArrowVisibility() later shows at most one of them.
            arrow.setVisibility(View.GONE);
        }
    }

    public TextView getTextView() {
        return txtTip;
    }

    public void setArrowVisibility(final boolean left, final boolean top, final boolean right,
                                   final boolean bottom) {
        setArrowVisibility(left, top, right, bottom, 0);
    }

    /**
     * Shows at most one arrow, chosen by the priority top, bottom, left, right, even if several
     * flags are true. It applies the gravity only to that arrow; a gravity of 0 clears any gravity
     * left over from an earlier call.
     */
    public void setArrowVisibility(final boolean left, final boolean top, final boolean right,
                                   final boolean bottom, final int gravity) {
        for (final ImageView v : tipArrowList) {
            v.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams)v.getLayoutParams()).gravity = 0;
        }

        if (top) {
            toolTipArrowUp.setVisibility(View.VISIBLE);
        } else if (bottom) {
            toolTipArrowDown.setVisibility(View.VISIBLE);
        } else if (left) {
            toolTipArrowLeft.setVisibility(View.VISIBLE);
        } else if (right) {
            toolTipArrowRight.setVisibility(View.VISIBLE);
        }

        for (final ImageView v : tipArrowList) {
            if (v.getVisibility() == View.VISIBLE) {
                ((LinearLayout.LayoutParams)v.getLayoutParams()).gravity = gravity;
            }
        }

        // Measuring with 0 specs, which are unspecified, refreshes getMeasuredWidth/Height for the
        // new arrow; locateInternal reads those values right after this call.
        measure(0, 0);
    }

    public void locate(final List<Rect> listRect, final Rect rect, final Rect parentRect) {
        locate(listRect, rect, parentRect, LocationEnum.values());
    }

    /**
     * Does nothing while the view is not visible or rect is null. On success the tooltip is moved
     * through its RelativeLayout margins, so the parent must be a RelativeLayout.
     */
    public void locate(final List<Rect> listRect, final Rect rect, final Rect parentRect, final LocationEnum[] preferredLocation) {
        if ((getVisibility() == View.VISIBLE)
                && rect != null) {
            final List<LocationEnum> locationEnumAll = new ArrayList<ToolTipView.LocationEnum>();
            // Preferred sides come first and every other side follows in enum order; for example,
            // {Left} gives Left, TopStart, TopEnd, BottomStart, BottomEnd, Right.
            Collections.addAll(locationEnumAll, preferredLocation);
            for (final LocationEnum locationEnum : LocationEnum.values()) {
                if (!locationEnumAll.contains(locationEnum)) {
                    locationEnumAll.add(locationEnum);
                }
            }

            final Rect viewRect = locateInternal(listRect, rect, parentRect, locationEnumAll.toArray(new LocationEnum[locationEnumAll.size()]));
            if (viewRect != null) {
                // Recording the placed rectangle makes later locate() calls that use the same list
                // keep clear of this tooltip.
                listRect.add(viewRect);
                ((RelativeLayout.LayoutParams)getLayoutParams()).leftMargin = viewRect.left;
                ((RelativeLayout.LayoutParams)getLayoutParams()).topMargin = viewRect.top;
            } else {
                // If no position fits, the tooltip is hidden rather than drawn over other tooltips
                // or off the parent.
                setVisibility(View.GONE);
            }
        }
    }

    private Rect locateInternal(final List<Rect> listRect, final Rect rect, final Rect parentRect, final LocationEnum[] location) {
        Rect viewRect;

        for (final LocationEnum locationEnum : location) {
            viewRect = null;
            if (LocationEnum.TopStart.equals(locationEnum)) {
                // The arrow points back at the target, so a tooltip above the target gets the down
                // arrow; the flags are given as (left, top, right, bottom).
                setArrowVisibility(false, false, false, true);
                // Example: for a target of (100,200,300,250) and a measured size of 150x80,
                // TopStart gives (100,120,250,200).
                viewRect = new Rect(rect.left,
                        rect.top - this.getMeasuredHeight(),
                        rect.left + this.getMeasuredWidth(), rect.top);
            } else if (LocationEnum.TopEnd.equals(locationEnum)) {
                setArrowVisibility(false, false, false, true, Gravity.RIGHT);
                viewRect = new Rect(
                        rect.right - this.getMeasuredWidth(),
                        rect.top - this.getMeasuredHeight(), rect.right,
                        rect.top);
            } else if (LocationEnum.BottomStart.equals(locationEnum)) {
                setArrowVisibility(false, true, false, false);
                viewRect = new Rect(rect.left, rect.bottom, rect.left
                        + this.getMeasuredWidth(), rect.bottom
                        + this.getMeasuredHeight());
            } else if (LocationEnum.BottomEnd.equals(locationEnum)) {
                setArrowVisibility(false, true, false, false, Gravity.RIGHT);
                viewRect = new Rect(rect.right - this.getMeasuredWidth(),
                        rect.bottom, rect.right, rect.bottom
                        + this.getMeasuredHeight());
            } else if (LocationEnum.Left.equals(locationEnum)) {
                // A tooltip to the left of the target points right, so the right flag is set here.
                setArrowVisibility(false, false, true, false);
                viewRect = new Rect(rect.left - this.getMeasuredWidth(),
                        rect.top, rect.left, rect.top
                        + this.getMeasuredHeight());
            } else if (LocationEnum.Right.equals(locationEnum)) {
                setArrowVisibility(true, false, false, false);
                viewRect = new Rect(rect.right, rect.top, rect.right
                        + this.getMeasuredWidth(), rect.top
                        + this.getMeasuredHeight());
            }

            // The first candidate that lies fully inside the parent and overlaps no taken
            // rectangle wins.
            if (!intersects(listRect, viewRect, parentRect)) {
                return viewRect;
            }
        }

        // none of the positions of the item fit onscreen so put it onscreen
        setArrowVisibility(false, true, false, false, Gravity.RIGHT);
        // Fallback: start from the BottomEnd position, then slide down one pixel at a time.
        viewRect = new Rect(rect.right - this.getMeasuredWidth(),
                rect.bottom, rect.right, rect.bottom
                + this.getMeasuredHeight());

        // Each step is tested after the shift, because the starting position was already rejected
        // in the loop above; once the rectangle leaves the parent, the method gives up with null.
        while (parentRect.contains(viewRect)) {
            viewRect.top++;
            viewRect.bottom++;

            if (!intersects(listRect, viewRect, parentRect)) {
                return viewRect;
            }
        }

        return null;
    }

    /**
     * Returns true, meaning the candidate is rejected, when viewRect is not fully inside
     * parentRect or when it overlaps any rectangle in the list. With an empty list, only
     * containment counts.
     */
    private boolean intersects(final List<Rect> list, final Rect viewRect, final Rect parentRect) {
        boolean result = true;
        if (parentRect.contains(viewRect)) {
            for (final Rect r : list) {
                // Rect.intersects ignores rectangles that only share an edge, so tooltips may
                // touch each other without counting as overlapping.
                if (Rect.intersects(r, viewRect)) {
                    return true;
                }
            }
            result = false;
        }
        return result;
    }
}
