/*
 * Callbacks for filter changes, backward navigation with an animation value, and finished push
 * refreshes.
 */
package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;

public interface LocalStoreListener {

	void onFilterChanged(NewspaperFilter filter, boolean filterOnly);

	void showPrevious(int anim);

    void onPushRefreshDone();
}
