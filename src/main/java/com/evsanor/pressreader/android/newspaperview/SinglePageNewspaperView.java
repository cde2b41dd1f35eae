package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page view showing one page at a time.
 */
public class SinglePageNewspaperView extends BaseRenderView {

	public SinglePageNewspaperView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Always true: this view stays in single-page mode.
	 */
	@Override
	public boolean isSinglePageMode() {
		return true;
	}
}
