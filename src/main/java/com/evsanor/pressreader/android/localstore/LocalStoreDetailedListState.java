/*
 * Holds a detailed list's state (first visible cid, root flag and filter) and deep-copies the
 * filter both when constructed and when cloned.
 */
package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;

public class LocalStoreDetailedListState implements Cloneable {
    public String firstVisibleCid;
    public boolean isRoot;
    public NewspaperFilter filter;

    public LocalStoreDetailedListState(NewspaperFilter filter) {
        // The filter must be non-null here, whereas clone tolerates a null filter.
        this.filter = (NewspaperFilter) filter.clone();
    }

    private LocalStoreDetailedListState() {
    }

    @Override
    protected Object clone() {
        LocalStoreDetailedListState localStoreState = new LocalStoreDetailedListState();
        localStoreState.firstVisibleCid = firstVisibleCid;
        localStoreState.isRoot = isRoot;
        if (filter != null) {
            localStoreState.filter = (NewspaperFilter) filter.clone();
        }
        return localStoreState;
    }
}
