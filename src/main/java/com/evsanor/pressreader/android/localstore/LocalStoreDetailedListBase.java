/*
 * Abstract LinearLayout base for a detailed newspaper list screen, where subclasses supply the
 * inflated content, the saved view mode, the title, the search field, the filter panel and the
 * flipper that holds sibling screens. The constructor inflates the view, reads the saved mode and
 * configures the ListLayout. On tablets, any mode other than List gets a horizontal list, and a
 * FilterPanelController follows that list's scroll position. A real size change recomputes
 * thumbnail sizes and then posts a reload. A view mode picked in the settings popup is applied to
 * every LocalStoreDetailedListBase in the flipper, and detaching releases the adapter, list,
 * reload task and image loader.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter.ViewMode;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.HListViewEx;
import com.evsanor.pressreader.android.view.ListLayout;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;

import java.util.ArrayList;
import java.util.List;

public abstract class LocalStoreDetailedListBase extends LinearLayout {
    /**
     * Shut down in onDetachedFromWindow.
     */
    protected final ImageLoaderManager mImageLoaderManager = new ImageLoaderManager();
    protected final ListLayout mListLayout;
    /**
     * Shadow padding of the carousel drawable; its left and right parts widen the negative divider
     * used in Newsstand mode.
     */
    protected final Rect mViewContentPaddingLarge;
    protected FilterPanelController mPanelController;
    protected ViewMode mViewMode;
    /**
     * Filled by the overridable createThumbnailSize during field initialization, which runs before
     * the rest of this constructor and before any subclass field is set.
     */
    protected final LocalStoreThumbnailSize mThumbnailSize = createThumbnailSize();
    /**
     * Cleared by cancelReloadTask, which cancels the running task and sets this to null.
     */
    protected AsyncTask<Void, Void, Object> mReloadAsyncTask;
    protected boolean mIsDestroyed;
    /**
     * Computed as max(0, details padding minus the shadow's left inset): a padding of 20 with an
     * inset of 8 gives 12, and an inset of 25 gives 0.
     */
    protected int mParentPaddingHorizontal;
    /**
     * Placed with a space on each side between breadcrumb titles on tablets.
     */
    public static final String TITLE_SPLITTER = "\u00bb";

    /**
     * Called here with (false, true) after a layout change and after a view mode change.
     */
    public abstract void reload(boolean animate, boolean refreshUI);

    /**
     * Runs from a field initializer, so an override must not depend on the subclass's own fields.
     */
    protected LocalStoreThumbnailSize createThumbnailSize() {
        return new LocalStoreThumbnailSize();
    }

    /**
     * Only one popup is kept; showSettingsPopup dismisses the old one before creating another.
     */
    private ListPopupWindowEx mActionWindow;

    protected abstract ViewMode loadCurrentViewMode();

    protected abstract void saveCurrentViewMode(ViewMode viewMode);

    /**
     * Order matters: loadView must inflate the children before findViewById, and mViewMode must be
     * loaded before configureListView reads it. Subclass overrides of loadView and
     * loadCurrentViewMode run before the subclass's fields are initialized.
     */
    public LocalStoreDetailedListBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadView();

        mViewMode = loadCurrentViewMode();

        mViewContentPaddingLarge = NewspaperItemView.getContentPadding(getResources().getDrawable(R.drawable.carousel_shadow));

        mListLayout = (ListLayout) findViewById(R.id.ls);
        // The controller gets the filter panel, its expand view, the shared thumbnail size and the
        // main list, so it can size itself and scroll with the list.
        mPanelController = new FilterPanelController((ListLayout) findViewById(R.id.filterPanel), findViewById(R.id.filterPanelExpand), mThumbnailSize, mListLayout);
        mPanelController.getListLayout().setDividerHeight(0);

        configureListView();
    }

    /**
     * Picks the list type for the current mode, hooks scroll tracking, applies padding and
     * dividers. It runs from the constructor and again on tablets when a mode change enters or
     * leaves List.
     */
    private void configureListView() {
        Rect viewContentPadding = NewspaperItemView.getContentPadding(getResources().getDrawable(R.drawable.issue_shadow));
        // Type 1 uses the horizontal detailed layout (tablet, non-List modes); everything else
        // uses type 0.
        if (GlobalConfiguration.isTablet() && !mViewMode.equals(ViewMode.List)) {
            mListLayout.setType(1, R.layout.local_store_detailed_horizontal_view);
        } else {
            mListLayout.setType(0);
        }
        // The listener is attached only when the current list is horizontal; the panel then
        // follows its absolute scroll X.
        if (mListLayout.getCurrentList() instanceof LocalStoreHorizontalListView) {
            ((LocalStoreHorizontalListView) mListLayout.getCurrentList()).setListener(new HListViewEx.Listener() {
                @Override
                public void onLocationChanged(final HListViewEx sender) {
                    if (mPanelController != null) {
                        mPanelController.updatePosition(((LocalStoreHorizontalListView) mListLayout.getCurrentList()).getAbsScrollX());
                    }
                }
            });
        }

        updateViewMode();

        if (GlobalConfiguration.isTablet()) {
            // Both branches compute the same horizontal padding. Tablets also set the top padding
            // to 22 dp minus the shadow's top inset; with DPI 2 and an inset of 10 that is 44 - 10
            // = 34 px, and the int cast truncates.
            mParentPaddingHorizontal = Math.max(0, mThumbnailSize.getDetailsPaddingHorizontal() - viewContentPadding.left);
            mListLayout.setPadding(mListLayout.getPaddingLeft(), (int) (22 * GlobalConfiguration.DPI - viewContentPadding.top), mListLayout.getPaddingRight(), mListLayout.getPaddingBottom());
        } else {
            mParentPaddingHorizontal = Math.max(0, mThumbnailSize.getDetailsPaddingHorizontal() - viewContentPadding.left);
        }
        mListLayout.setDividerHeight(0);
    }

    protected void initDone() {
        mPanelController.initDone();
        loadFilterPanel();
    }

    /**
     * On a down or up event, if this view lacks focus while the search view or its text box has
     * it, the keyboard is hidden, focus moves here and the event is consumed (true) without
     * reaching children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN:
                if (!hasFocus()) {
                    SearchView searchLayout = getSearchLayout();
                    boolean hasFocus = false;
                    if (searchLayout != null) {
                        hasFocus = searchLayout.isFocused();
                        if (!hasFocus) {
                            View v = searchLayout.findViewById(R.id.search_src_text);
                            if (v != null && v.isFocused()) {
                                hasFocus = true;
                            } else {
                                hasFocus = false;
                            }
                        }
                    }
                    if (hasFocus) {
                        // A touch outside the focused search field only closes the keyboard
                        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(searchLayout.getWindowToken(), 0);

                        requestFocus();
                        break;
                    }
                }
            // A down or up event with no focused search field falls through to here and is
            // dispatched normally.
            default:
                result = super.dispatchTouchEvent(ev);
                break;
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Acts only on a real change to a non-empty size; thumbnail sizes are recomputed before
        // super.onLayout runs.
        boolean updated = changed && r - l > 0 && b - t > 0;
        if (updated) {
            mThumbnailSize.calculateThumbnailSize(r - l, b - t);
        }
        super.onLayout(changed, l, t, r, b);
        if (updated) {
            // Posted to the handler so the reload runs after the current layout pass. The panel's
            // expanded state is read before its onLayout so it can be restored afterwards.
            HandlerHolder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    boolean expanded = mPanelController.isExpended();
                    mPanelController.onLayout();
                    reload(false, true);
                    if (expanded) {
                        mPanelController.expandListView();
                    } else {
                        fixPanelPosition();
                    }
                }
            });
        }
    }

    /**
     * Only a horizontal list is adjusted. In Newsstand mode the right divider is negative so items
     * overlap: with a spacing of 10 and shadow insets of 6 and 6, it is -(10 + 6 + 6) = -22.
     */
    protected void updateViewMode() {
        View currentList = mListLayout.getCurrentList();
        if (currentList instanceof LocalStoreHorizontalListView) {
            LocalStoreHorizontalListView hListView = (LocalStoreHorizontalListView) currentList;
            int rightDivider = 0;
            if (mViewMode.equals(ViewMode.Newsstand)) {
                rightDivider = -(Math.abs(NewspapersBaseAdapter.GALLERY_SPACING) + mViewContentPaddingLarge.left + mViewContentPaddingLarge.right);
            }

            hListView.setViewMode(mViewMode.equals(ViewMode.Newsstand), rightDivider, Math.abs(mViewContentPaddingLarge.right));
        }
    }

    protected abstract void loadFilterPanel();

    protected abstract void loadView();

    protected abstract SearchView getSearchLayout();

    @Override
    protected void onDetachedFromWindow() {
        // The cast assumes the adapter, when present, is a NewspapersBaseAdapter.
        NewspapersBaseAdapter adapter = (NewspapersBaseAdapter) mListLayout.getAdapter();
        if (adapter != null) {

            // The adapter is detached from the list before it is cleared.
            mListLayout.setAdapter(null);

            adapter.clear();
        }
        mIsDestroyed = true;

        if (mListLayout != null) {
            mListLayout.shutdown();
        }

        cancelReloadTask();

        if (mImageLoaderManager != null) {
            mImageLoaderManager.shutdown();
        }

        super.onDetachedFromWindow();
    }

    /**
     * cancel(true) lets a running task be interrupted; the field is nulled even when no task
     * exists.
     */
    protected void cancelReloadTask() {
        if (mReloadAsyncTask != null) {
            mReloadAsyncTask.cancel(true);
        }
        mReloadAsyncTask = null;
    }

    /**
     * Walks every child of the activity's flipper, this screen included, so all stacked detailed
     * lists switch to the same mode.
     */
    private void changeViewModeAll(ViewMode viewMode) {
        for (int i = getActivityViewFlipper().getChildCount() - 1; i >= 0; i--) {
            View child = getActivityViewFlipper().getChildAt(i);
            if (child instanceof LocalStoreDetailedListBase) {
                ((LocalStoreDetailedListBase) child).changeViewMode(viewMode);
            }
        }
    }

    protected abstract ViewFlipper getActivityViewFlipper();

    /**
     * Does nothing for the current mode. On tablets, entering or leaving List needs a different
     * list type (0 versus 1), so configureListView runs again; other changes only adjust the
     * horizontal list. The new mode is saved before reloading.
     */
    private void changeViewMode(ViewMode viewMode) {
        if (!mViewMode.equals(viewMode)) {
            boolean recreate = (mViewMode.equals(ViewMode.List) || viewMode.equals(ViewMode.List));
            mViewMode = viewMode;
            saveCurrentViewMode(viewMode);
            if (GlobalConfiguration.isTablet() && recreate) {
                configureListView();
            }
            updateViewMode();
            reload(false, true);
            fixPanelPosition();
        }
    }

    /**
     * Tablets only. In List mode the panel is always expanded. Otherwise, with a non-empty adapter
     * and a horizontal list whose first visible position is 0 or 1, the panel is expanded and the
     * list scrolls back to the start.
     */
    protected void fixPanelPosition() {
        if (GlobalConfiguration.isTablet()) {
            if (mViewMode.equals(ViewMode.List)) {
                mPanelController.expandListView();
            } else {
                Adapter adapter = mListLayout.getAdapter();
                if (adapter != null && adapter.getCount() > 0) {
                    if ((mListLayout.getCurrentList() instanceof LocalStoreHorizontalListView) && mListLayout.getFirstVisiblePosition() <= 1) {
                        mPanelController.expandListView();
                        mListLayout.smoothScrollToPosition(0);
                    }
                }
            }
        }
    }

    /**
     * Adds a type-1 header, then one radio entry per mode, checked when it matches mViewMode.
     * Phones get List and GridHorizontal (labelled grid); tablets get List, GridSmall, Grid and
     * Newsstand. Each click dismisses the popup and then applies the mode to all screens.
     */
    protected void addViewMode(List<CommonListItem> items, final ListPopupWindowEx actionWindow) {
        items.add(new CommonListItem(1, 0, getContext().getString(R.string.view), null, null));
        if (!GlobalConfiguration.isTablet()) {
            items.add(new CommonListItem(0, R.drawable.am_view_list, getContext().getString(R.string.list), null,
                    ViewMode.List.equals(mViewMode),
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem item, int position) {
                            actionWindow.dismiss();
                            changeViewModeAll(ViewMode.List);
                        }
                    }));
            items.add(new CommonListItem(0, R.drawable.am_view_grid, getContext().getString(R.string.grid), null,
                    ViewMode.GridHorizontal.equals(mViewMode),
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem item, int position) {
                            actionWindow.dismiss();
                            changeViewModeAll(ViewMode.GridHorizontal);
                        }
                    }));
        } else {
            items.add(new CommonListItem(0, R.drawable.am_view_list, getContext().getString(R.string.list), null,
                    ViewMode.List.equals(mViewMode),
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem item, int position) {
                            actionWindow.dismiss();
                            changeViewModeAll(ViewMode.List);
                        }
                    }));
            items.add(new CommonListItem(0, R.drawable.am_view_smallgrid, getContext().getString(R.string.small_grid), null,
                    ViewMode.GridSmall.equals(mViewMode),
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem item, int position) {
                            actionWindow.dismiss();
                            changeViewModeAll(ViewMode.GridSmall);
                        }
                    }));
            items.add(new CommonListItem(0, R.drawable.am_view_grid, getContext().getString(R.string.grid), null,
                    ViewMode.Grid.equals(mViewMode),
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem item, int position) {
                            actionWindow.dismiss();
                            changeViewModeAll(ViewMode.Grid);
                        }
                    }));
            items.add(new CommonListItem(0, R.drawable.am_view_newsstand, getContext().getString(R.string.newsstand), null,
                    ViewMode.Newsstand.equals(mViewMode),
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem item, int position) {
                            actionWindow.dismiss();
                            changeViewModeAll(ViewMode.Newsstand);
                        }
                    }));

        }
    }

    /**
     * Any open popup is dismissed first, so at most one is shown; the subclass fills the items
     * through addSettingsPopup.
     */
    public void showSettingsPopup(View anchor) {
        if (mActionWindow != null) {
            mActionWindow.dismiss();
            mActionWindow = null;
        }

        mActionWindow = ListPopupWindowEx.createThemed(getContext());

        List<CommonListItem> items = new ArrayList<>();
        addSettingsPopup(items, mActionWindow);

        mActionWindow.setAdapter(new CommonListItem.RadioListItemBaseAdapter(getContext(), items));

        mActionWindow.setAnchorView(anchor);
        mActionWindow.show();
    }

    protected abstract void addSettingsPopup(List<CommonListItem> items, final ListPopupWindowEx actionWindow);

    /**
     * Assumes the context is a BaseActivity with a support action bar. Tablets get a scrollable
     * breadcrumb of every flipper child; phones get the plain title of the current child.
     */
    public void updateTitle() {
        final BaseActivity activity = (BaseActivity) getContext();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        if (GlobalConfiguration.isTablet()) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());

            actionBar.setCustomView(scrollView);

            final LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            scrollView.addView(layout);

            ViewFlipper viewFlipper = getActivityViewFlipper();

            // Falls back to this drawable when the theme does not resolve
            // selectableItemBackgroundBorderless.
            int background = R.drawable.abc_item_background_holo_dark;
            final TypedValue typedValue = new TypedValue();
            if (getContext().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, typedValue, true)) {
                background = typedValue.resourceId;
            }
            for (int i = 0; i < viewFlipper.getChildCount(); i++) {
                if (i > 0) {
                    TextView separator = new TextView(getContext());
                    separator.setText(" " + TITLE_SPLITTER + " ");
                    separator.setTextColor((getResources().getColor(R.color.grey_dark)));
                    separator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                    separator.setGravity(Gravity.CENTER);
                    layout.addView(separator);
                }

                TextView text = new TextView(getContext());
                text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                text.setBackgroundResource(background);
                text.setGravity(Gravity.CENTER);
                text.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
                // The last flipper child (the newest screen) is drawn white and the earlier ones
                // grey.
                text.setTextColor((i == viewFlipper.getChildCount() - 1) ? (getResources().getColor(R.color.white)) : (getResources().getColor(R.color.grey_dark)));
                text.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_padding), 0, getResources().getDimensionPixelOffset(R.dimen.default_padding), 0);
                text.setTypeface(text.getTypeface(), Typeface.NORMAL);

                text.setText(getViewTitle(viewFlipper.getChildAt(i)));
                // The index tag tells the click handler which screen to pass to showPrevious.
                text.setTag(i);
                text.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        showPrevious((Integer) v.getTag());
                    }
                });

                layout.addView(text);
                // A delayed scroll to the right end is posted for each title so the newest one
                // stays visible; any exception from the scroll is ignored.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } else {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(getViewTitle(getActivityViewFlipper().getCurrentView()));
        }
    }

    /**
     * Only LocalStoreDetailedListBase and LocalStoreListBase views have titles; any other view
     * throws a RuntimeException.
     */
    private String getViewTitle(View view) {
        String title;

        if (view instanceof LocalStoreDetailedListBase) {
            title = ((LocalStoreDetailedListBase) view).getTitle();
        } else if (view instanceof LocalStoreListBase) {
            title = ((LocalStoreListBase) view).getTitle();
        } else {
            throw new RuntimeException("Not implemented");
        }
        return title;
    }

    public abstract String getTitle();

    protected abstract void showPrevious(int index);

    /**
     * Safe to call when no popup is open; the field is nulled so showSettingsPopup starts fresh.
     */
    protected void dismissActionWindow() {
        if (mActionWindow != null) {
            mActionWindow.dismiss();
            mActionWindow = null;
        }
    }
}
