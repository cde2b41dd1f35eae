/*
 * Inflates the shared list_layout shell into this LinearLayout and keeps its parts: a title
 * toolbar, a see-all control, a progress spinner, an empty hint and a root container, into which
 * the list-type subclass puts its list. It also holds state the subclass reads during loading,
 * namely the hide-when-empty flags, the height set through setHeight and the pending load task.
 * The static sThreadPool is shared by every instance for background adapter loads.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class ListLayoutBase extends LinearLayout {
    /**
     * Values of the listType attribute and of ListLayout.setType; each selects one list layout
     * resource.
     */
    public static final int TYPE_LIST = 0;
    public static final int TYPE_LIST_HORIZONTAL = 1;
    public static final int TYPE_GRID = 2;
    public static final int TYPE_CAROUSEL = 3;

    /**
     * Static, so all instances queue their loads on one pool.
     */
    protected static ThreadPool sThreadPool = new ThreadPool("ListLayoutBase");

    protected final TextView txtTitle;
    protected final TextView txtSeeAll;
    protected final TextView txtEmptyHint;
    protected final View seeAllLayout;
    protected final View toolbarTitle;

    /**
     * Set when an empty adapter collapsed the layout, so that a later non-empty load makes it
     * visible again.
     */
    protected boolean mHidden;
    protected boolean mHideWhenEmpty;

    /**
     * 0 means no height was set through setHeight; positive values are reapplied after loading.
     */
    protected int mHeight;

    protected final ProgressBar status;

    protected ThreadPool.TagedRunnable mLoadAdapterRunnable;

    public ListLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.list_layout, this);

        status = (ProgressBar) findViewById(R.id.status);
        status.setVisibility(GONE);
        txtEmptyHint = (TextView) findViewById(R.id.txtEmptyHint);
        txtEmptyHint.setVisibility(View.GONE);

        txtTitle = (TextView) findViewById(R.id.title);

        seeAllLayout = findViewById(R.id.seeAllLayout);
        txtSeeAll = (TextView) findViewById(R.id.txtSeeAll);
        txtSeeAll.setText(context.getString(R.string.see_all).toUpperCase());
        txtSeeAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, (GlobalConfiguration.isTablet() ? 15 : 12));

        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setVisibility(View.GONE);

        // The toolbar stays hidden unless toolbarTopVisible is true, and the title comes from
        // toolbarTopTitle.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListLayoutType);
            toolbarTitle.setVisibility(a.getBoolean(R.styleable.ListLayoutType_toolbarTopVisible, false) ? View.VISIBLE : View.GONE);
            txtTitle.setText(a.getText(R.styleable.ListLayoutType_toolbarTopTitle));
            a.recycle();
        }
    }

    public int getInitHeight() {
        return mHeight;
    }

    /**
     * A null or empty title hides the whole toolbar.
     */
    public void setTitle(String text) {
        txtTitle.setText(text);
        toolbarTitle.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setTitle(int resId) {
        txtTitle.setText(resId);
        toolbarTitle.setVisibility(View.VISIBLE);
    }

    /**
     * The view must already have layout params, since their height is written directly.
     */
    public void setHeight(int height) {
        mHeight = height;
        getLayoutParams().height = mHeight;
        requestLayout();
    }

    public void setToolbarTitleMarginLeft(int left) {
        // The toolbar's parent in list_layout must be a RelativeLayout, or this cast fails.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) toolbarTitle.getLayoutParams();
        param.leftMargin = left;
        toolbarTitle.setLayoutParams(param);
    }

    public int getToolbarHeight() {
        // Returns the declared layout height, so a MATCH_PARENT or WRAP_CONTENT value comes back
        // as that negative constant, not as a measured size.
        return (toolbarTitle.getVisibility() == View.VISIBLE) ? toolbarTitle.getLayoutParams().height : 0;
    }

    public ViewGroup getRoot() {
        return (ViewGroup) findViewById(R.id.viewRoot);
    }

    public void setEmptyHint(String text) {
        txtEmptyHint.setText(text);
    }

    public void setHideWhenEmpty(boolean hide) {
        mHideWhenEmpty = hide;
    }

    /**
     * Applies to every child of the root, not only to the list view.
     */
    protected void setCurrentListVisibility(int visibility) {
        ViewGroup rootView = getRoot();

        for (int i = 0; i < rootView.getChildCount(); i++) {
            rootView.getChildAt(i).setVisibility(visibility);
        }
    }
}
