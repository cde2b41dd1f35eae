/*
 * Places a filter list panel beside a main list on tablets. The panel slides partly off screen
 * through a negative left margin and slides back with an animation. updateMainListAttributes
 * decides whether sliding is active, shows or hides the panel, and tells the main list's adapter
 * how much room to leave before its first item. updatePosition clamps the margin so a strip of the
 * panel always stays visible, and shows the expand view only once the panel is collapsed; tapping
 * that view calls expandListView. onLayout reapplies the menu width whenever it changes.
 */
package com.evsanor.pressreader.android.localstore;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.view.ListLayout;

public class FilterPanelController {
    private ListLayout mListLayout;
    private ListLayout mMainListLayout;
    private View mFilterPanelExpand;
    private final LocalStoreThumbnailSize mThumbnailSize;
    /**
     * Starts as the tablet flag; updateMainListAttributes later also requires a non-empty filter
     * adapter.
     */
    private boolean mMainListAnimated = GlobalConfiguration.isTablet();
    /**
     * 44 dp in pixels: how much of the panel stays on screen when it is collapsed as far as
     * allowed.
     */
    private final int EXPAND_MENU_WIDTH = (int) (44 * GlobalConfiguration.DPI);
    /**
     * Cleared by hideFilterPanel. The next updateMainListAttributes then keeps the panel GONE and
     * gives the main list no first-item margin.
     */
    private boolean mFilterPanelSupport = true;

    public interface Adapter {
        void setFirstItemLeftMargin(int margin);
    }

    public FilterPanelController(ListLayout mListLayout, View mFilterPanelExpand, LocalStoreThumbnailSize thumbnailSize, ListLayout mainListLayout) {
        this.mListLayout = mListLayout;
        this.mFilterPanelExpand = mFilterPanelExpand;
        this.mThumbnailSize = thumbnailSize;
        this.mMainListLayout = mainListLayout;

        if (GlobalConfiguration.isTablet()) {
            this.mListLayout.getLayoutParams().width = mThumbnailSize.getMenuWidth();
            mFilterPanelExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandListView();
                }
            });
        }
    }

    public void hideFilterPanel() {
        mFilterPanelSupport = false;
    }

    public void initDone() {
    }

    public ListLayout getListLayout() {
        return mListLayout;
    }

    public void expandListView() {
        if (mMainListAnimated) {
            // Cancels any pending auto-expand callback so it cannot start a second animation over
            // this one.
            HandlerHolder.getHandler().removeCallbacks(mAutoExpandMenuRunnable);
            mListLayout.clearAnimation();

            mFilterPanelExpand.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mListLayout.getLayoutParams();
            int startX = layoutParams.leftMargin;
            // A margin of 0 means the panel is already fully shown, so there is nothing to
            // animate. Otherwise the margin jumps to 0 at once and the animation starts from the
            // old offset. For example, from -200 px it translates back to 0 over 300 ms, so the
            // panel appears to slide in.
            if (startX != 0) {
                ((RelativeLayout.LayoutParams) mListLayout.getLayoutParams()).leftMargin = 0;
                mListLayout.requestLayout();

                TranslateAnimation expandAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, startX,
                        TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
                expandAnimation.setInterpolator(new DecelerateInterpolator());
                expandAnimation.setDuration(300);
                mListLayout.setAnimation(expandAnimation);
            }
        }
    }

    public void updatePosition(int margin) {
        HandlerHolder.getHandler().removeCallbacks(mAutoExpandMenuRunnable);
        if (!mMainListAnimated) {
            mFilterPanelExpand.setVisibility(View.INVISIBLE);
        } else {
            int menuWidth = mThumbnailSize.getMenuWidth();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mListLayout.getLayoutParams();
            // Keeps the margin between -(menuWidth - handle) and 0. With a menu of 300 px and a
            // handle of 88 px, a request of -500 becomes -212, and +10 becomes 0.
            margin = Math.max(margin, -menuWidth + EXPAND_MENU_WIDTH);
            margin = Math.min(0, margin);
            if (layoutParams.leftMargin != margin) {
                layoutParams.leftMargin = margin;
                mListLayout.requestLayout();
            }

            // The expand view shows only when the visible width (menuWidth + margin) is no more
            // than the handle width; with the numbers above, only at -212.
            mFilterPanelExpand.setVisibility(menuWidth + layoutParams.leftMargin - EXPAND_MENU_WIDTH > 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Reports whether sliding is enabled, not whether the panel is currently fully shown.
     */
    public boolean isExpended() {
       return mMainListAnimated;
    }

    public void onLayout() {
        if (GlobalConfiguration.isTablet()) {
            int width = mThumbnailSize.getMenuWidth();
            if (width != mListLayout.getLayoutParams().width) {
                mListLayout.getLayoutParams().width = width;
                ((LinearLayout.LayoutParams) mListLayout.getCurrentList().getLayoutParams()).width = mListLayout.getLayoutParams().width;
                // If the panel was collapsed, passing -2 × width makes updatePosition clamp it to
                // the fully collapsed position for the new width.
                if (((RelativeLayout.LayoutParams) mListLayout.getLayoutParams()).leftMargin < 0)
                    updatePosition(-2 * width);
                mListLayout.requestLayout();
            }
        }
    }

    private Runnable mAutoExpandMenuRunnable = new Runnable() {
        @Override
        public void run() {
            HandlerHolder.getHandler().removeCallbacks(mAutoExpandMenuRunnable);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mListLayout.getLayoutParams();
            Animation anim = mListLayout.getAnimation();
            // Expands only when the panel is partly hidden (margin negative but no further left
            // than its own width) and no animation is running.
            if (layoutParams.leftMargin < 0 && layoutParams.leftMargin + layoutParams.width >= 0 && (anim == null || anim.hasEnded()))
                expandListView();

        }
    };

    public void updateMainListAttributes() {
        ListAdapter adapter = mListLayout.getAdapter();
        // With no filter adapter, nothing changes, including the sliding flag.
        if (adapter != null) {
            mMainListAnimated = GlobalConfiguration.isTablet() && !adapter.isEmpty();
            if (!mMainListAnimated && mFilterPanelExpand != null)
                mFilterPanelExpand.setVisibility(View.INVISIBLE);
            mListLayout.setVisibility(!adapter.isEmpty() && mFilterPanelSupport ? View.VISIBLE : View.GONE);

            ListAdapter mainAdapter = mMainListLayout.getAdapter();
            if (mainAdapter != null)
                ((Adapter) mainAdapter).setFirstItemLeftMargin(mMainListAnimated && mFilterPanelSupport ? mThumbnailSize.getMenuWidth() : 0);
        }
    }
}
