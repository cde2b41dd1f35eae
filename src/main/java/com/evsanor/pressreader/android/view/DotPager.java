/*
 * Row of plain colored views used as page dots. initView rebuilds the row, and setCurrentItem
 * recolors the existing dots so only the current index uses the selected color.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;

import java.util.ArrayList;

public class DotPager extends LinearLayout {
	private ArrayList<View> mDots;

	public DotPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DotPager(Context context) {
		super(context);
	}

	/**
	 * Clears the row and creates length dots; length 0 leaves it empty, and a current outside
	 * 0..length-1 selects no dot.
	 */
	public void initView(int length, int current) {
		this.removeAllViews();

		mDots = new ArrayList<View>();

		if (length == 0)
			return;

		// Layout parameters for page elements
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Size comes from dimension resources, while the 2 px side margins are raw pixels; every
		// dot shares this one params object.
		lp.width = this.getResources()
				.getDimensionPixelOffset(R.dimen.pager_width);
		lp.height = this.getResources().getDimensionPixelOffset(
				R.dimen.pager_height);
		lp.leftMargin = 2;
		lp.rightMargin = 2;

		for (int i = 0; i < length; ++i) {

			View iv = new View(getContext());

			iv.setBackgroundResource(i == current ? R.color.pager_selected
					: R.color.pager_other);

			iv.setLayoutParams(lp);

			mDots.add(iv);
			addView(iv);
		}

		this.setGravity(Gravity.CENTER);
		this.setOrientation(HORIZONTAL);
		this.requestLayout();
	}

	public void setCurrentItem(int current) {
		// Ignored before initView, when there are no dots, or when current is past the last dot; a
		// negative index leaves every dot unselected.
		if (mDots != null && mDots.size() != 0 && current < mDots.size()) {
			int dotsCount = mDots.size();
			int dotsWrapCount = this.getChildCount();
			if (dotsWrapCount != 0 && dotsWrapCount >= current) {
				for (int i = 0; i < dotsCount; ++i) {
					View iv = mDots.get(i);
					iv.setBackgroundResource(i == current ? R.color.pager_selected
							: R.color.pager_other);
				}
			}
		}
	}
}
