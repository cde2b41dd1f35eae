/*
 * Lays children out as equal square cells. In vertical orientation cells fill row by row; in
 * horizontal orientation they fill column by column. The cell size can be fixed by the columnSize
 * attribute, with the count along the constrained axis derived from the available space. Otherwise
 * a count comes from the columnCount attribute and the cell size is derived from it. onMeasure
 * computes the counts and the cell size into fields, and onLayout reads them, so layout depends on
 * a prior measure pass.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.R;

public class SimpleGridLayout extends ViewGroup {
    private int mColumnCount;
    private int mRowCount;
    private int mCellSize;
    private boolean mFixedCellSize;
    private int mOrientation;

    private static final int VERTICAL = 0;
    private static final int HORIZONTAL = 1;

    public SimpleGridLayout(Context context) {
        super(context);
    }

    public SimpleGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SimpleGridLayout, 0, 0);
        // 0 means vertical (the default) and 1 means horizontal.
        mOrientation = ta.getInt(R.styleable.SimpleGridLayout_orientation, VERTICAL);
        // When columnSize is present, the layout switches to fixed-cell mode and columnCount is
        // ignored.
        if (ta.hasValue(R.styleable.SimpleGridLayout_columnSize)) {
            mCellSize = ta.getDimensionPixelOffset(R.styleable.SimpleGridLayout_columnSize, 0);
            mFixedCellSize = true;
        } else {
            // In horizontal orientation the count is bounded by the height, so the columnCount
            // attribute becomes the row count.
            if (mOrientation == HORIZONTAL) {
                mRowCount = ta.getInt(R.styleable.SimpleGridLayout_columnCount, 1);
            } else {
                mColumnCount = ta.getInt(R.styleable.SimpleGridLayout_columnCount, 1);
            }
            mFixedCellSize = false;
        }
        ta.recycle();
    }

    public SimpleGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measurement supplies the available width or height used below;
        // setMeasuredDimension replaces it later.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();

        if (mFixedCellSize) {
            if (mOrientation == HORIZONTAL) {
                // For example, a height of 250 with a cell size of 100 gives 2 rows, and 5
                // children need ceil(5/2) = 3 columns. max(1) keeps one row when the height is
                // smaller than a cell.
                mRowCount = getMeasuredHeight() / mCellSize;
                mRowCount = Math.max(1, mRowCount);
                mColumnCount = (int) Math.ceil(((float) childCount) / mRowCount);
            } else {
                mColumnCount = getMeasuredWidth() / mCellSize;
                mColumnCount = Math.max(1, mColumnCount);
                mRowCount = (int) Math.ceil(((float) childCount) / mColumnCount);
            }
        } else {
            if (mOrientation == HORIZONTAL) {
                mCellSize = getMeasuredHeight() / mRowCount;
                mColumnCount = (int) Math.ceil(((float) childCount) / mRowCount);
            } else {
                // For example, a width of 302 with 4 columns gives a cell size of 75, and 9
                // children need 3 rows. Integer division drops the remainder, so the grid is 300
                // wide.
                mCellSize = getMeasuredWidth() / mColumnCount;
                mRowCount = (int) Math.ceil(((float) childCount) / mColumnCount);
            }
        }
        // The final size is an exact multiple of the cell size along both axes. Along the growing
        // axis it can exceed the parent's limit.
        setMeasuredDimension(mCellSize * mColumnCount, mCellSize * mRowCount);

        // Each child is forced to an exact cellSize square, whatever it requests.
        int cellWidthSpec = MeasureSpec.makeMeasureSpec(mCellSize, MeasureSpec.EXACTLY);
        int cellHeightSpec = MeasureSpec.makeMeasureSpec(mCellSize, MeasureSpec.EXACTLY);

        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            child.measure(cellWidthSpec, cellHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int left;
        int top;
        int x;
        int y;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (mOrientation == HORIZONTAL) {
                // Horizontal order: with 2 rows, child 3 goes to column 3/2 = 1, row 3%2 = 1.
                x = i / mRowCount;
                y = i % mRowCount;
                left = x * mCellSize;
                top = y * mCellSize;
                child.layout(left, top, left + mCellSize, top + mCellSize);
            } else {
                // Vertical order: with 4 columns, child 5 goes to column 5%4 = 1, row 5/4 = 1.
                x = i % mColumnCount;
                y = i / mColumnCount;
                left = x * mCellSize;
                top = y * mCellSize;
                child.layout(left, top, left + mCellSize, top + mCellSize);
            }
        }
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    /**
     * This only stores the value and requests no layout. It takes effect at the next measure, and
     * only in vertical non-fixed mode; the other modes overwrite it.
     */
    public void setColumnCount(int value) {
        mColumnCount = value;
    }

    public int getRowCount() {
        return mRowCount;
    }

    public int getCellSize() {
        return mCellSize;
    }

    public int getOrientation() {
        return mOrientation;
    }
}
