/*
 * An accordion list of filter groups that keeps the headers styled by the adapter and chooses
 * which group opens first. Each expand or collapse is followed by the adapter's prepareGroupView,
 * so the arrow and splitter match the new state. When no index is given, the first non-empty group
 * other than types is expanded.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.evsanor.pressreader.android.view.AccortionListView;

public class LocalStoreFilterPanelAccordionListView extends AccortionListView {
    public LocalStoreFilterPanelAccordionListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void expandGroup(int index, View view, ListView list, boolean expand) {
        // Expansion is handled by the base view first; the adapter then restyles the header for
        // the new state.
        super.expandGroup(index, view, list, expand);
        LocalStoreFilterAdapter adapter = (LocalStoreFilterAdapter) getAdapter();
        if (adapter != null) {
            adapter.prepareGroupView(index, view, expand);
        }
    }

    @Override
    protected void bindItems(int indexToExpand) {
        // With no group chosen, expand the first non-empty group that is not the types group
        if (indexToExpand < 0) {
            LocalStoreFilterAdapter adapter = (LocalStoreFilterAdapter) getAdapter();
            if (adapter != null) {
                // For example, with types first and countries second, both non-empty, index 1 is
                // expanded. If no group qualifies, the index stays negative and is passed on
                // unchanged.
                int n = adapter.getGroupCount();
                for (int i = 0; i < n; ++i) {
                    LocalStoreFilterAdapter.Group group = (LocalStoreFilterAdapter.Group) adapter.getGroup(i);
                    if (!group.items.isEmpty() && group.type != LocalStoreFilterAdapter.Item.TYPES) {
                        indexToExpand = i;
                        break;
                    }
                }
            }
        }
        super.bindItems(indexToExpand);
    }
}
