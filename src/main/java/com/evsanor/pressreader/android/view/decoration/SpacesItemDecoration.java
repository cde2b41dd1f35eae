package com.evsanor.pressreader.android.view.decoration;

import android.graphics.Rect;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the same space (in pixels) around the items of a vertical list: left, right and below
 * every item, and above the first one, so neighbouring items are one space apart.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public SpacesItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = mSpace;
        outRect.right = mSpace;
        outRect.bottom = mSpace;
        // Only adapter position 0 gets space above it; every other gap comes from the bottom space
        // of the item before. Example: with space 8, items sit 8 apart, with 8 above the first and
        // 8 below the last.
        outRect.top = parent.getChildAdapterPosition(view) == 0 ? mSpace : 0;
    }
}
