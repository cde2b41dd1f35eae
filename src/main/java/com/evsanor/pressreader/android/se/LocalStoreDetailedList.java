/*
 * Detailed list that behaves like its base except that it reports the filter panel as not allowed;
 * the constructor passes its arguments straight through.
 */
package com.evsanor.pressreader.android.se;

import android.content.Context;

import com.evsanor.pressreader.android.localstore.LocalStoreController;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedListState;

public class LocalStoreDetailedList extends com.evsanor.pressreader.android.localstore.LocalStoreDetailedList {

    public LocalStoreDetailedList(Context context, LocalStoreController controller, LocalStoreDetailedListState state) {
        super(context, controller, state);
    }

    @Override
    protected boolean isFilterPanelAllowed() {
        return false;
    }

}
