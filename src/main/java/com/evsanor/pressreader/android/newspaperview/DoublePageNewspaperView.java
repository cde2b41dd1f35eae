package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page view showing spreads of two facing pages; the first and last pages can stand alone.
 */
public class DoublePageNewspaperView extends BaseRenderView {

	public DoublePageNewspaperView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Never single-page, even when a first or last page stands alone in its spread.
	 */
	@Override
	public boolean isSinglePageMode() {
		return false;
	}
}
