package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * One item of the pages strip: a spread of {@link #page} on the left and {@link #pageNext} on the
 * right (page 1, and a lone last page, stand alone and leave the right row hidden). Above each page
 * a section label is shown when that page opens its section. Labels and rows are direct children,
 * so their positions are relative to the pair, as PageSliderView reads them.
 */
public class PageSliderPagesRowPair extends ViewGroup {

    public Page page;
    public Page pageNext;
    public final PageSliderPagesRow sliderPages;
    public final PageSliderPagesRow sliderPagesNext;
    public final TextView txtSliderPageGroupName;
    public final TextView txtSliderPageGroupNameNext;

    public PageSliderPagesRowPair(Context context, AttributeSet attrs) {
        super(context, attrs);
        sliderPages = new PageSliderPagesRow(context);
        sliderPagesNext = new PageSliderPagesRow(context);
        txtSliderPageGroupName = createSectionLabel(context);
        txtSliderPageGroupNameNext = createSectionLabel(context);
        addView(sliderPages);
        addView(sliderPagesNext);
        addView(txtSliderPageGroupName);
        addView(txtSliderPageGroupNameNext);
    }

    /**
     * Section label of the slider: one line, cut at the end. The floating labels of the strip use
     * the same look, so one covers the other exactly when it takes over.
     */
    static TextView createSectionLabel(Context context) {
        TextView label = new TextView(context);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(context.getResources().getColor(R.color.grey_dark));
        int textPadding = context.getResources().getDimensionPixelSize(R.dimen.slider_item_padding_text);
        label.setPadding(textPadding, 0, textPadding, 0);
        return label;
    }

    /**
     * Runs on a worker thread before the pair is attached. Half of the gap between pairs goes on
     * each outer side, so the two pages of a spread touch.
     */
    public void build(PageSliderView sliderView, MyLibraryItem item, ZipFile pagesFile, Hashtable<Integer, List<Page>> hash,
                      Page page, Page pageNext, Page currentPage) {
        this.page = page;
        this.pageNext = pageNext;
        // Half of the gap on each outer side; for example, padding 10 gives 5. An odd gap loses a
        // pixel: 11 gives 5.
        int half = sliderPages.padding / 2;

        sliderPages.bind(sliderView, item, pagesFile, page);
        // A lone page gets the half gap on both sides. With a right neighbour its right side is 0,
        // so the spread touches.
        sliderPages.setPadding(half, 0, pageNext != null ? 0 : half, 0);
        sliderPagesNext.bind(sliderView, item, pagesFile, pageNext);
        // The right page never gets a left gap, since it always follows the left page.
        sliderPagesNext.setPadding(0, 0, half, 0);

        bindSectionLabel(txtSliderPageGroupName, hash, page);
        bindSectionLabel(txtSliderPageGroupNameNext, hash, pageNext);

        buildSelection(currentPage);
    }

    /**
     * The label is visible over the first page of a section in reading order, which is the lowest
     * page number of its group, and only when the section has a name.
     */
    private static void bindSectionLabel(TextView label, Hashtable<Integer, List<Page>> hash, Page page) {
        int[] range = PageSliderView.getPageListRange(hash, page);
        // A null range hides the label, as does a page that is not the first of its group, or a
        // section without a name.
        if (page != null && range != null && range[0] == page.getNumber() && !TextUtils.isEmpty(page.getSection())) {
            label.setText(page.getSection());
            label.setVisibility(View.VISIBLE);
        } else {
            label.setText("");
            label.setVisibility(View.GONE);
        }
    }

    /**
     * Frames the row showing the selected page, compared by reference as PageSliderView does.
     */
    public void buildSelection(Page selectedPage) {
        // The null checks keep a hidden, unbound row from being framed when the selected page is
        // null.
        sliderPages.setSelectedPage(page != null && page == selectedPage);
        sliderPagesNext.setSelectedPage(pageNext != null && pageNext == selectedPage);
    }

    public void recycle() {
        sliderPages.recycle();
        sliderPagesNext.recycle();
        page = null;
        pageNext = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows are measured without limits, so each takes its thumbnail width plus its paddings.
        // The pair is as wide as its visible rows together.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int width = 0;
        int rowsHeight = 0;
        for (PageSliderPagesRow row : new PageSliderPagesRow[]{sliderPages, sliderPagesNext}) {
            if (row.getVisibility() != View.GONE) {
                row.measure(unspecified, unspecified);
                width += row.getMeasuredWidth();
                rowsHeight = Math.max(rowsHeight, row.getMeasuredHeight());
            }
        }
        // Hidden labels are measured too, so every pair keeps the same label band and the
        // thumbnails of all pairs line up.
        int labelsHeight = Math.max(measureLabel(txtSliderPageGroupName, sliderPages),
                measureLabel(txtSliderPageGroupNameNext, sliderPagesNext));
        // Height is the label band plus the taller row. Hidden rows add nothing.
        setMeasuredDimension(width, labelsHeight + rowsHeight);
    }

    /**
     * A label is as wide as the page it stands over, without the row's gap.
     */
    private int measureLabel(TextView label, PageSliderPagesRow row) {
        // The label spans the thumbnail and its frame; for example, a row 110 wide with paddings 5
        // and 0 gives 105. A hidden row gives 0, and the max keeps the width from going negative.
        int width = row.getVisibility() != View.GONE ? row.getMeasuredWidth() - row.getPaddingLeft() - row.getPaddingRight() : 0;
        label.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return label.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The higher of the two labels sets the band, so both rows start at the same y even when
        // one label is hidden.
        int labelsHeight = Math.max(txtSliderPageGroupName.getMeasuredHeight(), txtSliderPageGroupNameNext.getMeasuredHeight());
        int x = 0;
        x = layoutPage(sliderPages, txtSliderPageGroupName, x, labelsHeight);
        // The right row starts where the left one ends. If the left row is hidden, x stays 0.
        layoutPage(sliderPagesNext, txtSliderPageGroupNameNext, x, labelsHeight);
    }

    private static int layoutPage(PageSliderPagesRow row, TextView label, int x, int labelsHeight) {
        if (row.getVisibility() == View.GONE) {
            return x;
        }
        row.layout(x, labelsHeight, x + row.getMeasuredWidth(), labelsHeight + row.getMeasuredHeight());
        // The label is shifted past the row's left gap, so it lines up with the thumbnail.
        int labelLeft = x + row.getPaddingLeft();
        label.layout(labelLeft, 0, labelLeft + label.getMeasuredWidth(), label.getMeasuredHeight());
        return x + row.getMeasuredWidth();
    }
}
