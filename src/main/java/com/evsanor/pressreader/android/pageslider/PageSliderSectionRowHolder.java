package com.evsanor.pressreader.android.pageslider;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Page;

/**
 * Tag of one row of the sections strip (layout page_slider_section_row). A section is selected
 * while the current page lies in its page range, [first, last] page number of its group.
 */
public class PageSliderSectionRowHolder {

    public Page page;
    public final TextView pageSliderSectionName;

    private final View mView;
    private final int[] mPageRange;
    private boolean mIsSelected;

    public PageSliderSectionRowHolder(View view, Page page, int[] pageRange) {
        mView = view;
        this.page = page;
        mPageRange = pageRange;
        pageSliderSectionName = (TextView) view.findViewById(R.id.pageSliderSectionName);
        // page must not be null here; its section name becomes the row's text.
        pageSliderSectionName.setText(page.getSection());
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Without a range (the section's pages are not one run) only the section's own page selects
     * it.
     */
    public void setIsSelected(Page currentPage) {
        if (mPageRange != null) {
            // The range is inclusive; for example, [4, 7] selects the section for pages 4 through
            // 7 and not for 8.
            mIsSelected = currentPage != null && currentPage.getNumber() >= mPageRange[0] && currentPage.getNumber() <= mPageRange[1];
        } else {
            // Compared by reference, so only the same Page object selects the section.
            mIsSelected = currentPage != null && currentPage == page;
        }
        mView.setSelected(mIsSelected);
        pageSliderSectionName.setSelected(mIsSelected);
        pageSliderSectionName.setTypeface(null, mIsSelected ? Typeface.BOLD : Typeface.NORMAL);
    }
}
