/*
 * Presents the filter groups through a flat ListAdapter, one row per group showing only its title.
 * Tapping a row opens a dialog that lists the group's items, rendered by the base adapter's
 * getChildView. Picking an item dismisses the dialog and reports the item to the listener. Rows
 * map directly onto groups, and getItem and getItemId delegate to getGroup and getGroupId.
 */
package com.evsanor.pressreader.android.localstore;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.view.ListLayout;

abstract public class LocalStoreFilterAdapterListLayoutCompatible extends LocalStoreFilterAdapter implements ListAdapter {

    public LocalStoreFilterAdapterListLayoutCompatible(Context context, ImageLoaderManager loader, LocalStoreController controller, NewspaperFilter currentFilter, boolean addAllPublications, LocalStoreThumbnailSize localStoreThumbnailSize) {
        super(context, loader, currentFilter, localStoreThumbnailSize);
    }

    @Override
    public boolean isEnabled(int i) {
        // Every row reports disabled, so the ListView's item click and selection don't apply; taps
        // reach the OnClickListener set in getView.
        return false;
    }

    @Override
    public int getCount() {
        return getGroupCount();
    }

    @Override
    public Object getItem(int i) {
        return super.getGroup(i);
    }

    @Override
    public long getItemId(int i) {
        return super.getGroupId(i);
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        final Group group = (Group) getGroup(position);
        if (convertView == null) {
            // The simple header layout is used here instead of the expandable header, and only its
            // title is bound.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.local_store_menu_list_item_header_simple, null);
        }

        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        txtTitle.setText(group.title);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is captured as final, so each row's listener opens the popup for the
                // group it was bound to.
                showPopup(position, group);
            }
        });
        return convertView;
    }

    private void showPopup(final int groupPosition, final Group group) {
        // The items are shown in a fresh ListLayout inside a new Dialog titled with the group's
        // name, and dividers are turned off.
        ListLayout list = new ListLayout(mContext, null);
        list.setDividerHeight(0);
        list.setFastScrollEnabled(true);
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(group.title);

        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return group.items.size();
            }

            @Override
            public Object getItem(int i) {
                return group.items.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup viewGroup) {
                // This reuses the expandable adapter's child rendering for the captured group.
                // getChildView sets its own click listener, which is replaced next so that a tap
                // also dismisses the dialog.
                View view = getChildView(groupPosition, position, false, convertView, viewGroup);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (mListener != null) {
                            // getItem here is the anonymous adapter's own getItem, so it returns
                            // the child of this group at the tapped position.
                            mListener.onItemClick((Item) getItem(position));
                        }
                    }
                });
                return view;
            }
        });
        dialog.setContentView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }
}
