package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A tappable region of a page (a highlight or a comment bubble). Its rectangle is in page
 * coordinates at scale 1; the screen position comes from the page offset and scale passed in.
 */
public interface PageDisplayActiveRegion {

	/**
	 * Rectangle in page coordinates at scale 1; multiply by the current scale and add the page
	 * offset to get where it lies on screen.
	 */
	RectF getRect();

	/**
	 * Draws the region with the page origin at pageOffsetX/pageOffsetY; showReflect marks the
	 * keyboard selection. Returns the drawn screen rectangle, or null when nothing is reported.
	 */
	RectF draw(Canvas canvas, float pageOffsetX, float pageOffsetY, float mCurrentScale, boolean showReflect);

	/**
	 * rect is in page coordinates multiplied by scale.
	 */
	boolean intersects(RectF rect, float scale);

	/**
	 * x and y are relative to the page origin, in page coordinates multiplied by scale.
	 */
	boolean intersects(float x, float y, float scale);

	/**
	 * The object the region stands for: an Article, a Link or a cross link.
	 */
	Object getActiveObject();
}
