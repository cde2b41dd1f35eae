/*
 * Small working replacement for the horizontal list library the app used (not served here): the adapter
 * that wraps a list's items with header and footer views; the framework's does the work.
 */
package it.sephiroth.android.library.widget;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class HeaderViewListAdapter extends android.widget.HeaderViewListAdapter {
    public HeaderViewListAdapter(ArrayList<ListView.FixedViewInfo> headers, ArrayList<ListView.FixedViewInfo> footers,
            ListAdapter adapter) {
        super(headers, footers, adapter);
    }
}
