/*
 * Lays out an expandable adapter as a vertical accordion in which only one group's children are
 * shown at a time. Children sit in pairs: index 2i is the header of group i, and index 2i+1 is a
 * ListView that shows that group's children through ListViewAdapter. bindItems() reuses existing
 * headers and lists where it can, picks which list is visible, and trims extra children. Clicking
 * a header runs expandGroup(), which shows that group's list and hides the others through an
 * overridable hook. Adapter change notifications rebind the views while keeping the currently
 * expanded group.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AccortionListView extends LinearLayout implements ListLayout.ListLayoutViewInterface {

    private ExpandableListAdapter mAdapter;
    /**
     * Both notifications rebind with the group that is expanded at that moment, so a data change
     * does not reset the user's choice.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        public void onChanged() {
            bindItems();
        };

        public void onInvalidated() {
            bindItems();
        };
    };

    public AccortionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Selection, scrolling and item-click calls from ListLayout are accepted and ignored, and the
     * first visible position is always reported as 0.
     */
    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    }

    @Override
    public int getFirstVisiblePosition() {
        return 0;
    }

    @Override
    public ListAdapter getAdapter() {
        return (ListAdapter) mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The expanded group is read before removeAllViews(), because afterwards no list is
        // visible, and passing it on keeps the same group open after the swap.
        int expandedGroup = getExpandedGroup();
        if(mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        removeAllViews();

        // The adapter must implement both ListAdapter and ExpandableListAdapter, or this cast
        // throws.
        mAdapter = (ExpandableListAdapter)adapter;
        if(mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        bindItems(expandedGroup);
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    public void smoothScrollToPosition(int position) {
    }

    @Override
    public void setSelector(int resId) {
    }

    /**
     * Exposes one group's children to a ListView; it is re-pointed with setGroup() when the list
     * is reused, so it reads the outer adapter live.
     */
    private class ListViewAdapter extends BaseAdapter {

        private int mGroup;

        public ListViewAdapter(int group) {
            super();
            setGroup(group);
        }

        public void setGroup(int group) {
            mGroup = group;
        }

        @Override
        public int getCount() {
            return mAdapter.getChildrenCount(mGroup);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mAdapter.getChildView(mGroup, position, false, convertView, parent);
        }
    }

    /**
     * Checks only the odd (list) children; for example, a visible child at index 3 gives group
     * (3-1)/2 = 1, and -1 means none is visible.
     */
    private int getExpandedGroup() {
        for(int i = 1 ; i < getChildCount() ; i+=2) {
            if(getChildAt(i).getVisibility() == View.VISIBLE)
                return (i-1)/2;
        }
        return -1;
    }

    private void bindItems() {
        bindItems(getExpandedGroup());
    }

    protected void bindItems(final int expandedGroupParam) {
        // A value of -1 becomes 0, so the first group opens by default.
        int expandedGroup = Math.max(0, expandedGroupParam);
        if(mAdapter != null) {
            // If the chosen group has no children, the first group that has children is used
            // instead, or 0 when no group has any.
            if(expandedGroup >= 0 && expandedGroup < mAdapter.getGroupCount() && mAdapter.getChildrenCount(expandedGroup) == 0) {
                expandedGroup = 0;
                for(int i = 0 ; i < mAdapter.getGroupCount() ; i++) {
                    if(mAdapter.getChildrenCount(i) > 0) {
                        expandedGroup = i;
                        break;
                    }
                }
            }

            for(int i = 0 ; i < mAdapter.getGroupCount() ; i++) {
                final int groupIndex = i;
                View groupView = null;
                if(i*2 < getChildCount()) {
                    groupView = getChildAt(i*2);
                }

                // The existing header is offered for reuse; if the adapter returns a different
                // view, the old one is replaced at the same slot.
                View newView = mAdapter.getGroupView(i, expandedGroup == i, groupView, null);
                if(groupView != newView) {
                    removeView(groupView);
                    addView(newView, i*2);
                }

                ListView listView = null;
                if(i*2+1 < getChildCount()) {
                    listView = (ListView)getChildAt(i*2+1);

                } else {
                    listView = new ListView(getContext());
                    listView.setDividerHeight(0);
                    listView.setFastScrollEnabled(true);
                    // Weight 1 lets the expanded list take the leftover vertical space below the
                    // headers.
                    addView(listView, i*2+1);
                    ((LayoutParams)listView.getLayoutParams()).weight = 1;
                }

                // An existing list keeps its adapter object, which is pointed at group i and
                // refreshed.
                if(listView.getAdapter() == null) {
                    listView.setAdapter(new ListViewAdapter(i));

                } else {
                    ((ListViewAdapter)listView.getAdapter()).setGroup(i);
                    ((ListViewAdapter)listView.getAdapter()).notifyDataSetChanged();
                }

                if(expandedGroup == i && mAdapter.getChildrenCount(i) > 0) {
                    listView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.GONE);
                }

                // Headers of empty groups get no click listener, so they cannot be expanded.
                if(mAdapter.getChildrenCount(i) > 0) {
                    newView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expandGroup(groupIndex);
                        }
                    });
                }
            }
        }

        int groupCount = 0;
        if(mAdapter == null) {
            groupCount = 0;
        } else {
            groupCount = mAdapter.getGroupCount()*2;
        }

        // Removes pairs left over from a larger earlier adapter, or all children when the adapter
        // is null.
        while(getChildCount() > groupCount) {
            removeViewAt(getChildCount()-1);
        }

        requestLayout();
    }

    private void expandGroup(int groupIndex) {

        // The hook is called only for lists whose state actually changes, and clicking the open
        // group leaves it open.
        for(int i = 1, count=0; i < getChildCount() ; i+=2, count++) {
            ListView listView = (ListView)getChildAt(i);
            if(count == groupIndex) {
                if(listView.getVisibility() != View.VISIBLE) {
                    expandGroup(count, getChildAt(i-1), listView, true);
                }
            } else {
                if(listView.getVisibility() == View.VISIBLE) {
                    expandGroup(count, getChildAt(i-1), listView, false);
                }
            }
        }
    }

    /**
     * Default behaviour switches visibility right away; subclasses can override it to change how a
     * list opens or closes.
     */
    protected void expandGroup(final int groupIndex, final View groupView, final ListView listView, boolean isExpand) {
        listView.setVisibility(isExpand ? View.VISIBLE : View.GONE);
    }
}
