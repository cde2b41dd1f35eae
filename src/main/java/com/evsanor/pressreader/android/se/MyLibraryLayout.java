/*
 * Library layout that shows either downloaded items or purchase advices, chosen by the filter mode
 * given at construction. The filter panel is hidden as soon as the base is built, and the action
 * bar title is set from the same mode. The list adapter is an anonymous subclass: getItems reads
 * the matching catalog list, content height is fitted to the thumbnail, edit mode is forwarded to
 * the activity, and no virtual item is supplied.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.MyLibraryListAdapter;

import java.util.List;

public class MyLibraryLayout extends com.evsanor.pressreader.android.mylibrary.MyLibraryLayout {

    /**
     * May be null. For items, null or Downloaded selects real items and any other value selects
     * purchase advices. For the title, only PurchaseAdvices selects the purchase-advice string.
     */
    private NewspaperFilter.Mode mFilterMode;

    public MyLibraryLayout(Context context, AttributeSet attrs, MyLibraryController myLibraryController, String title, String cid, NewspaperFilter.Mode mode) {
        super(context, attrs, myLibraryController, title, cid);
        mFilterMode = mode;
        // Runs after the base constructor, so the panel it built is hidden from the start.
        mPanelController.hideFilterPanel();
    }

    @Override
    public void updateTitle() {
        final ActionBar ab = ((BaseActivity) getContext()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);

            final TextView title = new TextView(getContext());
            title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            title.setBackgroundResource(R.drawable.abc_item_background_holo_dark);
            title.setGravity(Gravity.CENTER);
            title.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            title.setTextColor(getResources().getColor(R.color.white));
            title.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_padding), 0, getResources().getDimensionPixelOffset(R.dimen.default_padding), 0);
            title.setText(mFilterMode == NewspaperFilter.Mode.PurchaseAdvices ? R.string.purchase_advice : R.string.downloaded);
            ab.setCustomView(title);
        }
    }

    @NonNull
    @Override
    protected MyLibraryListAdapter createMyLibraryListAdapter() {
        // Anonymous adapter that reads this layout's fields, so they must be set before the
        // adapter is used.
        return new MyLibraryListAdapter((Activity) getContext(), mThumbnailSize, mFilter, mMyLibraryController, mViewMode) {
            @Override
            public int getContentHeight() {
                final int height = mThumbnailSize.getHeight();
                // Thumbnail height minus the list's vertical padding; for example 300 with 10 top
                // and 10 bottom gives 280.
                return height - (mListLayout.getPaddingTop() + mListLayout.getPaddingBottom());
            }

            @Override
            protected int getGroupLeftMargin() {
                // The left margin of groups equals the parent's horizontal padding.
                return mParentPaddingHorizontal;
            }

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                // The filter panel is reloaded after every data change so it matches the current
                // items.
                loadFilterPanel();
            }

            @Override
            protected void switchEditMode(boolean value) {
                ((com.evsanor.pressreader.android.MyLibrary) MyLibraryLayout.this.getContext()).switchEditMode(value);
            }

            @Override
            protected List<MyLibraryItem> getItems() {
                final MyLibraryCatalog catalog = com.evsanor.pressreader.android.GApp.sInstance.getMyLibraryCatalog();
                return mFilterMode == null ?
                        catalog.getRealItems() :
                        (mFilterMode == NewspaperFilter.Mode.Downloaded ?
                                catalog.getRealItems() :
                                catalog.getPurchaseAdvices());
            }

            @Override
            protected MyLibraryItem loadVirtual() {
                // Null means no virtual entry is added to the list.
                return null;
            }
        };
    }
}
