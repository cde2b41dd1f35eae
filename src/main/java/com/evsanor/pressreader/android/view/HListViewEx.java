/*
 * Extends HListView to report horizontal scroll changes to a single listener. Its overrides return
 * false to turn off button actions on touch down and context menus.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import it.sephiroth.android.library.widget.HListView;

public class HListViewEx extends HListView {
	private Listener mListener;
	private Integer mOldLocation;

	public HListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public interface Listener {

		void onLocationChanged(HListViewEx view);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null) {
			int x = getAbsScrollX();
			// The null starting value makes the first scroll always report; after that the
			// listener fires only when the computed position changes.
			if (mOldLocation == null || mOldLocation != x) {
				mOldLocation = x;
				mListener.onLocationChanged(this);
			}
		}
	}

	/**
	 * At adapter position 0 the offset is the first child's left edge plus scrollX. Further along
	 * it adds mFirstPositionDistanceGuess to scrollX. An empty list reports 0.
	 */
	public int getAbsScrollX() {
		if (getChildCount() == 0) {
			return 0;
		}
		if (mFirstPosition == 0) {
			int scrollX = getScrollX();
			int left = getChildAt(0).getLeft() + scrollX;
			return left;
		} else {
			return getScrollX() + mFirstPositionDistanceGuess;
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected boolean performButtonActionOnTouchDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean showContextMenuForChild(View originalView) {
		return false;
	}

	@Override
	public boolean showContextMenu(float x, float y, int metaState) {
		return false;
	}

}
