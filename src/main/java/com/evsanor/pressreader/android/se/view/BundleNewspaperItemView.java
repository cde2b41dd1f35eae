/*
 * A grid tile for one newspaper inside a bundle, built on LocalStoreNewspaperView. It adds a
 * selected state drawn as an overlay, a date label for the chosen issue, and a tint for titles
 * that cannot be picked. BundleItemsView calls buildItem once per tile, then select whenever the
 * user's choice changes. Free and favourite icons are suppressed.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspaperView;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;

import java.util.Date;

public class BundleNewspaperItemView extends LocalStoreNewspaperView {
	/**
	 * A single static drawable is shared by every tile; its bounds are set on each draw.
	 */
	protected static final Drawable sDrawableBundleNewspaperSelected = GApp.sInstance.getResources().getDrawable(R.drawable.bg_bundle_newspaper_selected).mutate();
	private boolean mIsSelected;
	private boolean mCanBeSelected;
	private Newspaper mNewspaper;

	public BundleNewspaperItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void buildItem(int bitmapWidth, int bitmapHeight, final ImageLoaderManager loaderManager, final ImageLoaderManager.LoadIssueThumbnailParams params, final Bundle parentBundle, final boolean needToBePurchased) {
		mNewspaper = params.newspaper;

		setSmartEnabled(false);
		setSmartVisible(false);
		// False only for an already purchased title in a flexible bundle that is not single-copy;
		// drawTint greys such tiles.
		mCanBeSelected = needToBePurchased || !parentBundle.isFlexible() || parentBundle.isSingleCopy();
		buildItemInternal(bitmapWidth, bitmapHeight, loaderManager, params, false, NewspapersBaseAdapter.ViewMode.Grid, mNewspaper.getTitle(), "", mNewspaper.getSupplementsCount(), null);
	}

	public void select(final Date selectedDate, final ImageLoaderManager loaderManager, final Boolean forcedValue) {
		// forcedValue null toggles; otherwise the flag takes the given value, matching the rule in
		// BundleItemsView.
		mIsSelected = forcedValue == null ? !mIsSelected : forcedValue;

		if(mIsSelected && selectedDate != null) {
			// GridSmall mode uses the short formatter; other modes use the full one.
			mDate = NewspapersBaseAdapter.ViewMode.GridSmall.equals(mViewMode) ? mFormatterSmall.format(selectedDate) : mFormatter.format(selectedDate);
			mDateList.clear();
			mDateList.addText(mDate, getDateTextPaint(mDateList.size()));

			// The thumbnail is reloaded only when the chosen date differs from the one already
			// loaded.
			if(!mParams.issueDate.equals(selectedDate)) {
				mParams.issueDate = selectedDate;
				loadImage(loaderManager, mParams);
			}
		} else {
			// Deselecting, or selecting without a date, clears the date label.
			mDate = "";
			mDateList.clear();
		}

		invalidate();
	}

	@Override
	protected boolean needDrawFreeIcon() {
		return false;
	}

	@Override
	protected boolean needDrawFavoriteIcon() {
		return false;
	}

	@Override
	protected void drawSelected(Canvas canvas, Rect imgRect) {
		if(mIsSelected) {
			sDrawableBundleNewspaperSelected.setBounds(imgRect);
			sDrawableBundleNewspaperSelected.draw(canvas);

			final int saveCount = canvas.save();
			canvas.translate(imgRect.right - CHECKED_MARGIN, imgRect.top + CHECKED_MARGIN);
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected void drawTint(final Canvas canvas, final Rect rect) {
		// The tint is drawn only once a bitmap exists.
		if(!mCanBeSelected && mBitmap != null) {
			canvas.drawRect(rect, PAINT_TINT);
		}
	}
}
