package com.evsanor.pressreader.android.newspaperview;

import android.graphics.RectF;

import java.util.List;

/**
 * D-pad navigation over the highlights of one page.
 */
public class HighlightNavigator {

	private final List<HighlightItem> mItems;

	public HighlightNavigator(List<HighlightItem> items) {
		mItems = items;
	}

	/**
	 * The first highlight in layout order, or null when the page has none.
	 */
	public PageDisplayActiveRegion getFirstHighlight() {
		return mItems.isEmpty() ? null : mItems.get(0);
	}

	/**
	 * The nearest highlight whose centre lies in the given direction from the current one (one of
	 * left, right, up, down is true). Distance along the direction counts once and the sideways
	 * distance twice, so items in line are preferred. Returns null when there is none.
	 */
	public PageDisplayActiveRegion searchNext(PageDisplayActiveRegion current, boolean left, boolean right, boolean up,
			boolean down) {
		RectF currentRect = current.getRect();
		PageDisplayActiveRegion found = null;
		float foundDistance = Float.MAX_VALUE;
		for (HighlightItem item : mItems) {
			RectF rect = item.getRect();
			// Matched by rectangle, not identity, so any other highlight with the same rectangle
			// is skipped too.
			if (rect.equals(currentRect)) {
				continue;
			}
			float dx = rect.centerX() - currentRect.centerX();
			float dy = rect.centerY() - currentRect.centerY();
			float distance;
			// Checks run left, right, up, down, and the first that fits decides. Left with dx -10
			// and dy 3 gives 10 + 6 = 16.
			if (left && dx < 0) {
				distance = -dx + 2 * Math.abs(dy);
			} else if (right && dx > 0) {
				distance = dx + 2 * Math.abs(dy);
			} else if (up && dy < 0) {
				distance = -dy + 2 * Math.abs(dx);
			} else if (down && dy > 0) {
				distance = dy + 2 * Math.abs(dx);
			} else {
				continue;
			}
			// Strictly less, so on a tie the earlier item in the list wins.
			if (distance < foundDistance) {
				foundDistance = distance;
				found = item;
			}
		}
		return found;
	}
}
