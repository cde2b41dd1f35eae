/*
 * Shows the local store hub: it inflates a tablet or phone layout, fills a vertical container with
 * horizontal newspaper lists in the section order from the app configuration, and loads a side
 * filter panel. Control starts in onLayout. Once the view has a non-zero size, it computes
 * thumbnail and carousel sizes and posts onLayoutChanged, which rebuilds the sections, loads the
 * filter panel and sets list heights. Each list keeps its NewspaperFilter as its view tag, so
 * later reloads and clicks read the filter back and hand clones to the LocalStoreListener taken
 * from the context. Pull-to-refresh stops its spinner only after every online catalog that was
 * still updating reports ready, and onDetachedFromWindow tears down adapters, lists and image
 * loading.
 */
package com.evsanor.pressreader.android.localstore;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.MyLibraryFilter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;
import com.evsanor.pressreader.android.mylibrary.MyLibraryListAdapter;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.CarouselView;
import com.evsanor.pressreader.android.view.ListLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts both as a catalog listener, whose onCatalogLoaded reloads or re-dates the lists, and as a
 * LocalStoreListBase page hosted in a view flipper. The hosting Context is cast to Activity,
 * LocalStoreListener, LocalStore and BaseActivity in different members, so it has to be all of
 * these or a ClassCastException follows.
 */
public class LocalStoreMain extends LinearLayout implements Catalog.CatalogListener,
        LocalStoreListBase {

    /**
     * Shadow padding of the issue_shadow drawable. Its left value is subtracted from the
     * horizontal details padding to get list left margins, clamped at zero.
     */
    private final Rect mViewContentPadding;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final LinearLayout mLinkedServiceContainer;
    private final ScrollView mScrollView;
    /**
     * Reload tasks started by reloadNewspaperList. cancelReloadNewspapersTask cancels every
     * tracked task and empties the list before reloadNewspapers starts a new round.
     */
    private final List<AsyncTask<Void, Void, List<Newspaper>>> mReloadNewspapersAsyncTask = new ArrayList<>();
    /**
     * One image loader shared by every adapter created here. It is shut down last in
     * onDetachedFromWindow, after the adapters that use it are cleared.
     */
    protected final ImageLoaderManager mImageLoaderManager = new ImageLoaderManager();
    protected View mRootView;
    /**
     * Thumbnail sizing with a phone override: after the base calculation the width is scaled by
     * 0.9, so a computed width of 200 becomes 180 on phones and stays 200 on tablets.
     */
    protected LocalStoreThumbnailSize mThumbnailSize = new LocalStoreThumbnailSize() {
        @Override
        public void calculateThumbnailSize(int width, int height) {
            super.calculateThumbnailSize(width, height);

            if (!GlobalConfiguration.isTablet()) {
                mThumbnailWidth *= 0.9f;
            }
        }
    };
    /**
     * Source of the service list, unlimited-mode flag and recently-read lookups used when filters
     * and adapters are built.
     */
    protected final LocalStoreController mController;
    protected final LocalStoreListener mListener;
    protected ListLayout mFilterPanelList;
    /**
     * Posted from onLayout so the hub is rebuilt after the current layout pass returns, instead of
     * adding and removing child views while layout is still running.
     */
    protected Runnable mLayoutChangedRunnable = new Runnable() {
        @Override
        public void run() {
            onLayoutChanged();
        }
    };
    /**
     * Carousel bounds computed in onLayout from the view size and menu width. It stays null until
     * the first layout with a non-zero size, and the featured adapter and prepareListHeight read
     * it.
     */
    private Rect mCarouselRect;
    /**
     * Set only when loadMain builds the FEATURED section. Auto-scroll, tips and height code check
     * it for null before use.
     */
    private ListLayout lsFeatured;
    private ListLayout lsFilterButtons;
    /**
     * Reset to null at the start of each loadMain, so the library callbacks below stop touching a
     * list that was removed from the container.
     */
    private ListLayout lsDownloaded;
    private ListLayout mLsPurchaseAdvices;
    private ListLayout mLsFavorites;
    /**
     * True from the start of doPullRefresh until refreshDone runs on the UI thread. pushRefresh
     * and doPullRefresh both check it so that refreshes never overlap.
     */
    private boolean mSwipeRefreshLayoutRefreshing;
    /**
     * Receives My Library changes and applies them to the Downloaded and Purchase Advice lists. A
     * change only rebuilds the whole hub when one of those lists would switch between having items
     * and having none.
     */
    private MyLibraryController myLibraryController = new MyLibraryController((Activity) getContext()) {
        @Override
        protected void handleChange(boolean reloadAdaptersOnly) {
            // Becomes true when the wanted visibility of either library list differs from its
            // current one. Only then are the hub sections rebuilt.
            boolean reloadHub = false;

            if (lsDownloaded != null) {
                MyLibraryListAdapter adapter = (MyLibraryListAdapter) lsDownloaded.getAdapter();
                if (adapter != null) {
                    // A reloadAdaptersOnly change only drops cached bitmaps of the downloaded
                    // list. The data and the purchase-advice list are left as they are.
                    if (reloadAdaptersOnly) {
                        adapter.clearImagesInMemory();
                    } else {
                        adapter.reload();

                        // For example, the list is GONE and the reload now finds real items: the
                        // wanted visibility is VISIBLE, the two differ, and the hub is rebuilt.
                        int newVisibility = adapter.hasRealItems() ? View.VISIBLE : View.GONE;
                        if (newVisibility != lsDownloaded.getVisibility()) {
                            reloadHub = true;
                        }
                    }
                }
            }

            if (mLsPurchaseAdvices != null && !reloadAdaptersOnly) {
                MyLibraryListAdapter adapter = (MyLibraryListAdapter) mLsPurchaseAdvices.getAdapter();
                if (adapter != null) {
                    adapter.reload();

                    int newVisibility = adapter.hasPurchaseAdvices() ? View.VISIBLE : View.GONE;
                    if (newVisibility != mLsPurchaseAdvices.getVisibility()) {
                        reloadHub = true;
                    }
                }
            }

            // loadMain replaces every list view, so prepareListHeight has to run after it to size
            // the new views, not the discarded ones.
            if (reloadHub) {
                loadMain();
                prepareListHeight();
            }
        }

        @Override
        protected void reload(boolean fastCommit, boolean skipDownloadedAndPurchaseList) {
            if (lsDownloaded != null) {
                MyLibraryListAdapter adapter = (MyLibraryListAdapter) lsDownloaded.getAdapter();

                if (adapter != null) {
                    adapter.reload();
                }
            }
        }

        @Override
        protected void notifyDataSetChanged() {
            if (lsDownloaded != null) {
                MyLibraryListAdapter adapter = (MyLibraryListAdapter) lsDownloaded.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    private ToolTipsDialog mToolTipsDialog;

    /**
     * createTips must run first because the last constructor line schedules mToolTipsDialog. The
     * dialog's overrides read the list fields only when the tips are prepared, so those fields may
     * still be null at this point.
     */
    public LocalStoreMain(Context context, LocalStoreController controller) {
        super(context);

        createTips();
        mController = controller;
        mViewContentPadding = LocalStoreNewspaperView.getContentPadding(getResources().getDrawable(R.drawable.issue_shadow));

        // The context must implement LocalStoreListener. Otherwise this cast throws and the view
        // is never created.
        mListener = (LocalStoreListener) context;

        boolean isTablet = GlobalConfiguration.isTablet();
        // Inflates into this view, so mRootView and the views found below are children of this
        // LinearLayout.
        mRootView = LayoutInflater.from(context).inflate(isTablet ? R.layout.local_store_main_tablet : R.layout.local_store_main_phone, this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorScheme(R.color.green, R.color.blue, R.color.green, R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doPullRefresh();
            }
        });

        mScrollView = (ScrollView) mRootView.findViewById(R.id.scrollView);

        mFilterPanelList = (ListLayout) mRootView.findViewById(R.id.filterPanel);
        if (mFilterPanelList != null) {
            if (isTablet) {
                // On tablets the panel uses list type 0 with the accordion row layout. Its width
                // is taken from the thumbnail size before any layout, and onLayout sets it again
                // once real sizes are known.
                mFilterPanelList.setType(0, R.layout.local_store_filter_panel_accortion_list_view);
                mFilterPanelList.getLayoutParams().width = mThumbnailSize.getMenuWidth();
            }
            mFilterPanelList.setDividerHeight(0);
        }

        mLinkedServiceContainer = (LinearLayout) mRootView.findViewById(R.id.linked_service_container);

        // The first tips attempt comes 7 * 1000 = 7000 ms after construction. canShowTips can
        // still refuse it then.
        mToolTipsDialog.showDelayed(7 * 1000);
    }

    /**
     * Refreshes only ListLayout children backed by a BaseAdapter. The plain divider views added
     * after the recently-read list are skipped.
     */
    public void notifyDataSetChanged() {
        for (int i = 0; i < mLinkedServiceContainer.getChildCount(); i++) {
            if (!(mLinkedServiceContainer.getChildAt(i) instanceof ListLayout)) {
                continue;
            }

            ListAdapter adapter = ((ListLayout)mLinkedServiceContainer.getChildAt(i)).getAdapter();

            if (adapter != null && adapter instanceof BaseAdapter) {
                ((BaseAdapter)adapter).notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a refresh from code, showing the spinner as if the user had pulled. The 200 ms delay
     * runs it on the handler after the caller returns. doPullRefresh checks the flag again,
     * because it can change during the delay.
     */
    public void pushRefresh() {
        if (!mSwipeRefreshLayoutRefreshing) {
            HandlerHolder.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    doPullRefresh();
                }
            }, 200);
        }
    }

    private void doPullRefresh() {
        if (!mSwipeRefreshLayoutRefreshing) {
            // Guards against overlapping refreshes; it is reset once the refresh completes.
            mSwipeRefreshLayoutRefreshing = true;

            // Catalog checks run on the app thread pool. refreshDone is sent back with post, so
            // the flag and the spinner are only changed on this view's thread.
            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Localstore manual refresh") {
                @Override
                public void run() {
                    final AtomicInteger listenersCount = new AtomicInteger(1);
                    // Clears the guard flag, hides the spinner and tells the listener. It runs
                    // once, when listenersCount reaches zero.
                    final Runnable refreshDone = new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayoutRefreshing = false;
                            swipeRefreshLayout.setRefreshing(false);

                            if (mListener != null) {
                                mListener.onPushRefreshDone();
                            }
                        }
                    };

                    GApp.sInstance.getHotzoneController().getState();

                    // The count starts at one and is released after the loop, so the refresh
                    // also completes when no online catalog is updating.
                    for (Service service: GApp.sInstance.getServiceReachability().getOnlineServices()) {
                        Catalog catalog = Catalog.getCatalog(service, true);

                        System.currentTimeMillis();
                        if (catalog.isUpdating()) {
                            listenersCount.incrementAndGet();

                            // Each updating catalog gets its own one-shot listener. Only its ready
                            // callback counts down; the loaded callback does nothing.
                            catalog.addListener(new Catalog.CatalogListener() {
                                @Override
                                public void onCatalogLoaded(Catalog sender, boolean updateAdapter, List<Newspaper> newItems) {

                                }

                                @Override
                                public void onCatalogReady(Catalog sender, List<Newspaper> newItems) {
                                    // Removing itself first keeps a second ready callback from the
                                    // same catalog from counting down twice.
                                    sender.removeListener(this);

                                    // The spinner stops only when the last updating catalog
                                    // reports ready: listenersCount counts up once per updating
                                    // catalog and down once per ready callback and once after
                                    // the loop.
                                    if (!((Activity) getContext()).isFinishing() && listenersCount.decrementAndGet() == 0) {
                                        post(refreshDone);
                                    }
                                }
                            });
                        }
                    }

                    // Worked case: with two updating catalogs the count goes from 1 to 3 in the
                    // loop, drops to 2 here, then to 1 and 0 as each catalog becomes ready, and
                    // the second ready callback posts refreshDone. With none updating, this line
                    // takes 1 to 0 and posts at once.
                    if (listenersCount.decrementAndGet() == 0) {
                        post(refreshDone);
                    }
                }
            });
        }
    }

    /**
     * Builds the tips dialog for this page. prepareTips decides which tips apply, configureTips
     * positions them, and canShowTips gates display on this view's visibility and the drawer
     * state.
     */
    protected void createTips() {
        mToolTipsDialog = new ToolTipsDialog((Activity) getContext(), LayoutInflater.from(getContext()).inflate(R.layout.tooltip_localstore, null)) {
            @Override
            protected void prepareTips() {
                // Loads the stored state of the two tip keys. Keys that remain in mTipsSettings
                // after the checks below are the tips that get shown.
                GApp.sInstance.getUserSettings().loadTips(mTipsSettings,  new String[] {
                        "localstore_accordion_tools_invisibility",
                        "localstore_featured_tools_invisibility"
                });

                // The featured tip is dropped when there is no featured list or it has no items
                // yet, so configureTips only positions it against a list that exists.
                if (lsFeatured == null ||
                        lsFeatured.getAdapter() == null ||
                        lsFeatured.getAdapter().getCount() == 0) {
                    mTipsSettings.remove("localstore_featured_tools_invisibility");
                }

                // Without a filter panel this check is skipped and the accordion key stays in
                // mTipsSettings. When the panel exists but has no items, the key is removed.
                if (mFilterPanelList != null) {
                    if (mFilterPanelList.getAdapter() == null || mFilterPanelList.getAdapter().getCount() == 0) {
                        mTipsSettings.remove("localstore_accordion_tools_invisibility");
                    }
                }
            }

            @Override
            public boolean canShowTips() {
                // Tips show only while this page is visible and the navigation drawer is closed,
                // on top of the base dialog's own rules.
                return super.canShowTips() && LocalStoreMain.this.getVisibility() == VISIBLE && !getIsDrawerShown();
            }

            @Override
            protected void configureTips(View tips) {
                // accordion
                ToolTipView toolTipsAccordion = (ToolTipView) tips.findViewById(R.id.tipsLeftPanel);
                toolTipsAccordion.getTextView().setText(R.string.tips_accordion);
                toolTipsAccordion.setArrowVisibility(false, true, false, false);
                // featured
                ToolTipView toolTipsFeatured = (ToolTipView) tips.findViewById(R.id.tipsFeatured);
                toolTipsFeatured.getTextView().setText(R.string.tips_featured);
                toolTipsFeatured.setArrowVisibility(false, true, false, false);

                // Each tip view is visible only if prepareTips left its key in the settings. Every
                // placement branch below tests these visibilities.
                toolTipsFeatured.setVisibility(mTipsSettings.contains("localstore_featured_tools_invisibility") ? VISIBLE : GONE);
                toolTipsAccordion.setVisibility(mTipsSettings.contains("localstore_accordion_tools_invisibility") ? VISIBLE : GONE);

                if (GlobalConfiguration.isTablet()) {
                    if (toolTipsAccordion.getVisibility() == VISIBLE) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolTipsAccordion.getLayoutParams();
                        // On tablets the accordion tip is placed from the left edge at half the
                        // panel width. The centering rule is cleared so that this left margin
                        // takes effect.
                        params.leftMargin = getLeftPanelWidth()/2;

                        params.getRules()[RelativeLayout.CENTER_HORIZONTAL] = 0;

                        // The top offset is snapped down to whole menu rows. For example,
                        // thumbnail height 300 and DPI 2 give 150 + 140 = 290; with 48 px rows,
                        // 290 / 48 = 6, so 288 px is added below the action bar height.
                        float topOffset = mThumbnailSize.getHeight()/2 + 70 * GlobalConfiguration.DPI;
                        float itemHeight = getResources().getDimensionPixelOffset(R.dimen.menu_list_item_height);

                        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) +
                                ((int)(topOffset / itemHeight)) * ((int) itemHeight);
                    }

                    if (toolTipsFeatured.getVisibility() == VISIBLE) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((RelativeLayout) toolTipsFeatured.getParent()).getLayoutParams();

                        // Puts the featured tip container at the action bar height plus half the
                        // featured list height, minus 50 dp. lsFeatured is non-null here because
                        // prepareTips removes this tip's key whenever it is null.
                        params.topMargin = (int) (getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) +
                                (lsFeatured.getLayoutParams().height / 2 - 50 * GlobalConfiguration.DPI));

                        // The container starts at the right edge of the filter panel, so the
                        // featured tip sits over the content area and not the panel.
                        params.leftMargin = getLeftPanelWidth();

                        RelativeLayout.LayoutParams innerParams = (RelativeLayout.LayoutParams) toolTipsFeatured.getLayoutParams();
                        // On screens up to the large size class in portrait the tip is centered in
                        // its container. Otherwise it is moved right by half of the thumbnail
                        // width minus the panel width; for example, (900 - 300) / 2 = 300 px.
                        if (GlobalConfiguration.SCREEN_SIZE <= Configuration.SCREENLAYOUT_SIZE_LARGE && !mThumbnailSize.getIsLandscape()) {
                            innerParams.getRules()[RelativeLayout.CENTER_HORIZONTAL] = RelativeLayout.TRUE;
                            innerParams.leftMargin = 0;
                        } else {
                            innerParams.getRules()[RelativeLayout.CENTER_HORIZONTAL] = 0;
                            innerParams.leftMargin = (mThumbnailSize.getWidth() - getLeftPanelWidth())/2;
                        }
                    }
                } else {
                    // On phones the accordion tip is centered horizontally, 40 dp below the action
                    // bar.
                    if (toolTipsAccordion.getVisibility() == VISIBLE) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolTipsAccordion.getLayoutParams();
                        params.getRules()[RelativeLayout.CENTER_HORIZONTAL] = RelativeLayout.TRUE;
                        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + (int) (40 * GlobalConfiguration.DPI);
                    }
                    if (toolTipsFeatured.getVisibility() == VISIBLE) {
                        LinearLayout.LayoutParams innerParams = (LayoutParams) toolTipsFeatured.toolTipArrowUp.getLayoutParams();
                        innerParams.gravity = Gravity.CENTER_HORIZONTAL;

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((RelativeLayout) toolTipsFeatured.getParent()).getLayoutParams();
                        // The phone featured tip sits just below the featured list: the list
                        // height plus the action bar height plus 40 dp, centered, with its up
                        // arrow centered too.
                        params.topMargin = lsFeatured.getLayoutParams().height + getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + (int) (40 * GlobalConfiguration.DPI);
                        params.getRules()[RelativeLayout.CENTER_HORIZONTAL] = RelativeLayout.TRUE;
                    }
                }

                // scroll to 0
                if (toolTipsFeatured.getVisibility() == VISIBLE) {
                    // The featured tip positions assume the list is at the top of the scroll view,
                    // so the content is scrolled back to the top whenever that tip shows.
                    mScrollView.smoothScrollTo(0, 0);
                }
            }
        };
    }

    /**
     * Measured width of the filter panel, so it is 0 before the panel has been laid out.
     */
    protected int getLeftPanelWidth() {
        return mFilterPanelList.getWidth();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (mFilterPanelList != null) {
            mFilterPanelList.setVisibility(visibility);
        }

        featuredStartAutoScroll(visibility == VISIBLE);
    }

    @Override
    public LocalStoreDetailedListState getState() {
        return null;
    }

    @Override
    public boolean isValidService() {
        return true;
    }

    /**
     * Turns the featured carousel's auto-scroll on or off and starts or stops it to match. This
     * does nothing before the FEATURED section has been built.
     */
    public void featuredStartAutoScroll(boolean autoScroll) {
        if (lsFeatured != null) {
            CarouselView carouselView = (CarouselView) lsFeatured.getCurrentList();
            carouselView.setAutoScrollEnabled(autoScroll);
            carouselView.startAutoScroll(autoScroll);
        }
    }

    /**
     * Returns the ListLayout children of the section container in display order, leaving out the
     * divider views. Removed or never-built sections do not appear.
     */
    private List<ListLayout> getAllList() {
        List<ListLayout> lsLayout = new ArrayList<>();
        for (int i = 0; i < mLinkedServiceContainer.getChildCount(); i++) {
            if (!(mLinkedServiceContainer.getChildAt(i) instanceof ListLayout)) {
                continue;
            }
            lsLayout.add((ListLayout) mLinkedServiceContainer.getChildAt(i));
        }
        return lsLayout;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Sizes are recomputed only when the bounds changed and both sides are positive. For
        // example, a first pass with height 0 is skipped, and the next pass at 1080 x 1700
        // triggers it.
        final boolean initialization = changed && ((r - l) > 0) && ((b - t) > 0);
        if (initialization) {
            // Sizes and the panel width are set before super.onLayout so the children are placed
            // with the new panel width in this same pass.
            mThumbnailSize.calculateThumbnailSize(r - l, b - t);
            mCarouselRect = LocalStoreNewspapersListAdapterCarousel.getSize(this, r - l, b - t, mThumbnailSize.getMenuWidth());

            if (GlobalConfiguration.isTablet() && mFilterPanelList != null) {
                mFilterPanelList.getLayoutParams().width = mThumbnailSize.getMenuWidth();
                mFilterPanelList.getCurrentList().getLayoutParams().width = mFilterPanelList
                        .getLayoutParams().width;
            }
        }
        super.onLayout(changed, l, t, r, b);

        if (initialization) {
            // The rebuild is queued, not run here, because it adds and removes child views.
            HandlerHolder.getHandler().post(mLayoutChangedRunnable);
        }
    }

    /**
     * Gives every regular list a height of toolbar height plus thumbnail width plus the issue
     * shadow's top and bottom padding; for example, 40 + 180 + 6 + 10 = 236. The featured carousel
     * gets the carousel rect height plus the carousel shadow padding, and the filter buttons list
     * keeps its own height.
     */
    private void prepareListHeight() {
        List<ListLayout> lsLayout = getAllList();
        for (ListLayout ls : lsLayout) {
            if (ls != null) {
                if (ls != lsFeatured && ls != lsFilterButtons) {
                    Rect padding = LocalStoreNewspaperView.getContentPadding(getContext().getResources().getDrawable(R.drawable.issue_shadow));
                    ls.setHeight(ls.getToolbarHeight() + mThumbnailSize
                            .getThumbnailWidth() + padding.top + padding.bottom);
                    ls.setToolbarTitleMarginLeft(mThumbnailSize.getDetailsPaddingHorizontal());
                }
            }
        }

        if (lsFeatured != null) {
            Rect padding = LocalStoreNewspaperView.getContentPadding(getContext().getResources().getDrawable(R.drawable.carousel_shadow));
            lsFeatured.setHeight(mCarouselRect.height() + padding.top + padding.bottom);
        }
    }

    /**
     * The order matters: loadMain creates the list views, the filter panel loads, and only then
     * can heights be set on the new lists.
     */
    protected void onLayoutChanged() {
        loadMain();
        loadFilterPanel(false);
        prepareListHeight();
    }

    /**
     * Throws away every section view and rebuilds them in the configured order. Each section
     * inflates a ListLayout, adds it to the container, then asks loadNewspapers to fill it.
     */
    protected void loadMain() {
        lsDownloaded = null;
        mLinkedServiceContainer.removeAllViews();

        // Converts the configured section names into enum values. The switch below handles each
        // value it finds.
        List<LocalStoreMainSectionsEnum> sections = LocalStoreMainSectionsEnum.parseSections(getMainSections());

        for (LocalStoreMainSectionsEnum section : sections) {
            switch (section) {
                case ALL_PUBLICATIONS:
                    // all newspapers
                    ListLayout lsAll = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    lsAll.setTitle(R.string.publications);
                    mLinkedServiceContainer.addView(lsAll);

                    NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.Mode.All);
                    filter.skipSupplements = false;

                    loadNewspapers(lsAll, filter, true, new LocalStoreNewspapersListAdapter.Params());
                    break;
                case RECENTLY:
                    // recently read
                    ListLayout lsRecentlyRead = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    lsRecentlyRead.setTitle(R.string.recently_read);
                    mLinkedServiceContainer.addView(lsRecentlyRead);
                    loadNewspapers(lsRecentlyRead, new NewspaperFilter(NewspaperFilter.Mode.Recently), true, new LocalStoreNewspapersListAdapter.Params());
                    // divider after recently
                    mLinkedServiceContainer.addView(new View(getContext(), null), -1, (int) (22 * GlobalConfiguration.DPI));
                    break;
                case FILTER_BUTTONS:
                    // The filter-buttons row has no title and a transparent selector, and it holds
                    // banner items, not newspapers.
                    lsFilterButtons = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    lsFilterButtons.setSelector(android.R.color.transparent);
                    lsFilterButtons.setTitle(null);
                    mLinkedServiceContainer.addView(lsFilterButtons);
                    addFilterButtons(lsFilterButtons);
                    break;
                case FEATURED:
                    // featured
                    lsFeatured = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_carousel, null);
                    mLinkedServiceContainer.addView(lsFeatured);

                    NewspaperFilter newspaperFilterFeatured = new NewspaperFilter(NewspaperFilter.Mode.Featured);
                    newspaperFilterFeatured.sort = NewspaperFilter.SortType.FeaturedOrder;

                    loadNewspapers(lsFeatured, newspaperFilterFeatured, false, new LocalStoreNewspapersListAdapter.Params());
                    break;
                case FAVORITES:
                    // favorites
                    mLsFavorites = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    mLsFavorites.setTitle(R.string.my_publications);
                    mLinkedServiceContainer.addView(mLsFavorites);
                    loadNewspapers(mLsFavorites, new NewspaperFilter(NewspaperFilter.Mode.Favorites), true, new LocalStoreNewspapersListAdapter.Params());
                    break;
                case DOWNLOADED:
                    // downloaded
                    lsDownloaded = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    lsDownloaded.setTitle(R.string.downloaded);
                    mLinkedServiceContainer.addView(lsDownloaded);
                    loadNewspapers(lsDownloaded, new NewspaperFilter(NewspaperFilter.Mode.Downloaded), true, new LocalStoreNewspapersListAdapter.Params());
                    break;
                case PURCHASE_ADVICE:
                    // purchase advices
                    mLsPurchaseAdvices = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    mLsPurchaseAdvices.setTitle(R.string.purchase_advice);
                    mLinkedServiceContainer.addView(mLsPurchaseAdvices);
                    loadNewspapers(mLsPurchaseAdvices, new NewspaperFilter(NewspaperFilter.Mode.PurchaseAdvices), true, new LocalStoreNewspapersListAdapter.Params());
                    break;
                case FREE_NEWSPAPERS:
                    // free
                    addFree(Newspaper.NewspaperType.Newspaper);
                    break;
                case FREE_MAGAZINES:
                    addFree(Newspaper.NewspaperType.Magazine);
                    break;

                case LINKED_SERVICE:
                    // linked services
                    Collection<Service> services = new ArrayList<>(mController.getServices());

                    if (services.size() > 1) {
                        services.remove(ServiceManager.getPrimaryService());
                        for (Service service : services) {
                            ListLayout listLayout = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                            listLayout.setTitle(service.getName());

                            NewspaperFilter filter1 = new NewspaperFilter(NewspaperFilter.Mode.LinkedServiceWithDates);
                            filter1.sort = NewspaperFilter.SortType.Date;
                            filter1.setService(service);
                            filter1.title = service.getName();
                            mLinkedServiceContainer.addView(listLayout);

                            loadNewspapers(listLayout, filter1, true, new LocalStoreNewspapersListAdapter.Params());
                        }
                    }
                    break;
            }
        }

        mLinkedServiceContainer.requestLayout();
    }

    /**
     * Section order for the hub, as an array of names that parseSections understands. It is public
     * so other code can override or read it.
     */
    public String[] getMainSections() {
        return GApp.sInstance.getAppConfiguration().getCatalogHubSectionsOrder();
    }

    /**
     * The first call loads a banner adapter asynchronously. Later calls, which come from
     * reloadNewspaperList, just refresh the existing adapter.
     */
    private void addFilterButtons(ListLayout list) {
        final boolean isNeedAsyncLoader = list.getAdapter() == null;

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    LocalStoreFilterAdapter.Item item = (LocalStoreFilterAdapter.Item) parent.getAdapter().getItem(position);
                    // The clicked item's count is written into the item's own filter before
                    // cloning, so the listener gets a copy with expectedCount set.
                    item.filter.expectedCount = item.count;

                    mListener.onFilterChanged((NewspaperFilter) item.filter.clone(), true);
                }
            }
        });

        if (isNeedAsyncLoader) {
            list.loadAdapterAsync(new ListLayout.ListAdapterLoaderListener() {
                @Override
                public ListAdapter loadAdapter() {
                    return new LocalStoreBannerAdapter(getContext(), mImageLoaderManager, mController, new NewspaperFilter(), mThumbnailSize) {};
                }
            });
        } else {
            ((LocalStoreBannerAdapter) list.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * In unlimited mode the row shows all titles of this type sorted by rate under a "top" title.
     * Otherwise it shows only free titles of this type. In both cases filter.title names the full
     * list opened by see-all.
     */
    private void addFree(Newspaper.NewspaperType type) {
        ListLayout listLayout = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);

        NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.Mode.Free, 0, type);
        if (mController.isUnlimitedMode()) {
            filter.mode = NewspaperFilter.Mode.All;
            filter.sort = NewspaperFilter.SortType.Rate;
            listLayout.setTitle(getContext().getString(type.equals(Newspaper.NewspaperType.Magazine) ? R.string.top_magazines : R.string.top_newspapers));
            filter.title = getContext().getString(type.equals(Newspaper.NewspaperType.Magazine) ? R.string.magazines : R.string.newspapers);
        } else {
            listLayout.setTitle(getContext().getString(type.equals(Newspaper.NewspaperType.Magazine) ? R.string.top_free_magazines : R.string.top_free_newspapers));
            filter.title = getContext().getString(type.equals(Newspaper.NewspaperType.Magazine) ? R.string.free_magazines : R.string.free_newspapers);
        }
        mLinkedServiceContainer.addView(listLayout);

        loadNewspapers(listLayout, filter, true, new LocalStoreNewspapersListAdapter.Params());
    }

    /**
     * Reuses the panel's adapter and only refreshes it, unless there is no adapter yet or
     * isClearCache is set. Every call in this view passes false.
     */
    private void loadFilterPanel(boolean isClearCache) {
        if (mFilterPanelList != null) {
            final ListAdapter listAdapter = mFilterPanelList.getAdapter();
            if (listAdapter != null && !isClearCache) {
                ((LocalStoreFilterAdapter) listAdapter).notifyDataSetChanged();
            } else {
                final NewspaperFilter filter = new NewspaperFilter();

                mFilterPanelList.loadAdapterAsync(new ListLayout.ListAdapterLoaderListener() {
                    @Override
                    public ListAdapter loadAdapter() {
                        return createFilterPanelAdapter(filter);
                    }
                });
            }
        }
    }

    /**
     * Builds the filter panel adapter. Its services are read from the controller each time the
     * adapter asks, so service changes appear on the next reload.
     */
    protected ListAdapter createFilterPanelAdapter(NewspaperFilter filter) {
        LocalStoreFilterAdapterListLayoutCompatible listAdapter = new LocalStoreFilterAdapterListLayoutCompatible(getContext(), mImageLoaderManager, mController, filter, GlobalConfiguration.isTablet(), mThumbnailSize) {
            @Override
            protected List<Service> getServices() {
                return mController.getServices();
            }
        };
        listAdapter.setListener(new LocalStoreFilterAdapter.Listener() {
            @Override
            public void onItemClick(LocalStoreFilterAdapter.Item item) {
                if (mListener != null) {
                    NewspaperFilter filter = (NewspaperFilter) item.filter.clone();
                    filter.expectedCount = item.count;
                    // The panel is allowed on the next screen only for items whose type is not 0.
                    filter.allowDisplayFilterPanel = item.type != 0;
                    mListener.onFilterChanged(filter, true);
                }
            }
        });
        return listAdapter;
    }

    @Override
    public void refreshData() {
        if (mThumbnailSize.getIsInitDone()) {
            loadFilterPanel(false);
            reloadNewspapers();

            mToolTipsDialog.showDelayed(7 * 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        myLibraryController.onDestroy();
        mToolTipsDialog.clean();

        List<ListLayout> lsLayout = getAllList();
        for (ListLayout listLayout : lsLayout) {
            if (listLayout != null) {
                if (listLayout.getAdapter() instanceof LocalStoreNewspapersListAdapter) {
                    ((LocalStoreNewspapersListAdapter) listLayout.getAdapter()).clear();
                } else if (listLayout.getAdapter() instanceof LocalStoreFilterAdapter) {
                    ((LocalStoreFilterAdapter) listLayout.getAdapter()).cancel();
                }
                listLayout.setAdapter(null);
                listLayout.shutdown();
            }
        }

        if (mFilterPanelList != null) {
            LocalStoreFilterAdapter adapter = (LocalStoreFilterAdapter) mFilterPanelList.getAdapter();
            if (adapter != null) {
                adapter.cancel();
            }
            mFilterPanelList.shutdown();
        }

        mImageLoaderManager.shutdown();

        super.onDetachedFromWindow();
    }

    /**
     * Does nothing for a null list or before the thumbnail width is known. A list that already has
     * an adapter is reloaded instead of built again. Otherwise it prepares the filter, stores it
     * as the list's tag for clicks and reloads, and loads the adapter asynchronously.
     */
    private void loadNewspapers(final ListLayout list, final NewspaperFilter filter, final boolean isSetSeeAll, final LocalStoreNewspapersListAdapter.Params params) {
        if (list == null) {
            return;
        }
        if (mThumbnailSize.getThumbnailWidth() <= 0) {
            return;
        }

        // reload
        if (list.getAdapter() != null) {
            reloadNewspaperList(list);
            return;
        }

        filter.skipSupplements = true;
        filter.columns = NewspaperDbAdapter.LOCALSTORE_COLUMNS;
        params.showSupplementsIcon = false;
        if (!filter.mode.equals(NewspaperFilter.Mode.Featured)) {
            filter.groupData = true;
        }
        // Linked-service filters keep the single service chosen in loadMain. Every other mode is
        // widened to all of the controller's services.
        if (filter.mode != NewspaperFilter.Mode.LinkedService && filter.mode != NewspaperFilter.Mode.LinkedServiceWithDates) {
            filter.setServices(mController.getServices());
        }

        // The image cache grows only for bounded lists bigger than the cache, capped at 10. For
        // example, with imageCache 5, a maxCount of 25 gives 10 and a maxCount of 3 leaves 5.
        if (filter.maxCount > 0 && filter.maxCount > params.imageCache) {
            params.imageCache = Math.min(10, filter.maxCount);
        }
        list.setTag(filter);
        list.setHideWhenEmpty(true);

        list.loadAdapterAsync(new ListLayout.ListAdapterLoaderListener() {

            @Override
            public ListAdapter loadAdapter() {
                NewspapersBaseAdapter adapter;
                // Library sections read the My Library catalog directly, choosing real items or
                // purchase advices by the filter's mode. The other filter fields do not affect
                // these two lists.
                if (filter.mode == NewspaperFilter.Mode.Downloaded || filter.mode == NewspaperFilter.Mode.PurchaseAdvices) {
                    MyLibraryListAdapter myAdapter = new MyLibraryListAdapter(getContext(), mThumbnailSize, new MyLibraryFilter(MyLibraryFilter.Mode.OrderDate), myLibraryController, NewspapersBaseAdapter.ViewMode.GridHorizontal) {
                        @Override
                        protected int getGroupLeftMargin() {
                            return GlobalConfiguration.isTablet() || !mViewMode.equals(ViewMode.GridHorizontal) ? Math.max(0, mThumbnailSize.getDetailsPaddingHorizontal() - mViewContentPadding.left) : 0;
                        }

                        @Override
                        protected List<MyLibraryItem> getItems() {
                            MyLibraryCatalog catalog = GApp.sInstance.getMyLibraryCatalog();
                            return filter.mode == NewspaperFilter.Mode.Downloaded ? catalog.getRealItems() : catalog.getPurchaseAdvices();
                        }

                        @Override
                        protected MyLibraryItem loadVirtual() {
                            return null;
                        }
                    };
                    if (!GlobalConfiguration.isTablet()) {
                        myAdapter.setFirstItemLeftMargin(Math.max(0, mThumbnailSize.getDetailsPaddingHorizontal() - mViewContentPadding.left));
                    }

                    adapter = myAdapter;
                } else {
                    List<Newspaper> listItems;
                    // With no services the provider is not queried and the list starts empty.
                    if (filter.getServices().isEmpty()) {
                        listItems = new ArrayList<>();
                    } else {
                        listItems = loadNewspapers(GApp.sInstance, filter);
                    }

                    // list type 3 is the carousel
                    if (list.getListType() == 3) {
                        adapter = new LocalStoreNewspapersListAdapterCarousel(getContext(), mCarouselRect, mThumbnailSize, mImageLoaderManager, filter, listItems, params, mController) {
                            @Override
                            protected void downloadItemClick(MyLibraryGroup mgDownloaded, Newspaper item) {
                                // A download tap pauses carousel auto-scroll. It is resumed, with
                                // the next slide 10 * 1000 ms later, only if the download is
                                // already paused or ready after the click is handled.
                                CarouselView carouselView = (CarouselView) list.getCurrentList();
                                carouselView.setAutoScrollEnabled(false);
                                super.downloadItemClick(mgDownloaded, item);
                                if (mgDownloaded.item != null && (mgDownloaded.item.isPaused() || mgDownloaded.item.isReady())) {
                                    carouselView.setAutoScrollEnabled(true);
                                    carouselView.postDelayedScrollNext(10 * 1000);
                                }
                            }

                            @Override
                            protected boolean isInCloud(Newspaper item) {
                                // A newspaper counts as in the cloud when its latest issue date is
                                // in the recently-read history.
                                return mController.isRecentlyRead(item.getCid(), item.latestIssueDate);
                            }
                        };
                    } else {
                        adapter = new LocalStoreNewspapersListAdapter(getContext(), mThumbnailSize, mImageLoaderManager, filter, listItems, params,
                                NewspapersBaseAdapter.ViewMode.GridHorizontal, mController) {
                            @Override
                            protected boolean isInCloud(Newspaper item) {
                                return mController.isRecentlyRead(item.getCid(), item.latestIssueDate);
                            }

                            @Override
                            public int getMaxItemsInGroup() {
                                // Each hub row shows one item per group.
                                return 1;
                            }

                            @Override
                            protected int getGroupLeftMargin() {
                                return GlobalConfiguration.isTablet() || !mViewMode.equals(ViewMode.GridHorizontal) ? Math.max(0, mThumbnailSize.getDetailsPaddingHorizontal() - mViewContentPadding.left) : 0;
                            }

                            @Override
                            public boolean isHub() {
                                return true;
                            }
                        };

                    }
                    if (list.getListType() != 3 && !GlobalConfiguration.isTablet()) {
                        // On phones, ordinary rows indent their first item by the details padding
                        // minus the shadow's left padding. For example, 24 - 4 = 20 px, and it
                        // becomes 0 if the shadow padding is larger.
                        adapter.setFirstItemLeftMargin(Math.max(0, mThumbnailSize.getDetailsPaddingHorizontal() - mViewContentPadding.left));
                    }

                    // This check covers both the carousel and the regular adapter, so a tap in
                    // either opens the newspaper through handleNewspaperClick with this list's
                    // filter.
                    if (adapter instanceof LocalStoreNewspapersListAdapter) {
                        ((LocalStoreNewspapersListAdapter) adapter).setListener(new LocalStoreNewspapersListAdapter.Listener() {
                            @Override
                            public void onItemClick(Newspaper item) {
                                handleNewspaperClick(list, item);
                            }
                        });
                    }
                }

                return adapter;
            }
        });

        if (list.getListType() == 3) {
            // Carousel rows return grouped items, so a tap opens the first newspaper of the tapped
            // group.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LocalStoreNewspapersListAdapter.NewspaperGroupItems.Items groupItems = (LocalStoreNewspapersListAdapter.NewspaperGroupItems.Items) parent.getAdapter().getItem(position);

                    handleNewspaperClick(list, groupItems.items.get(0));
                }
            });
        }

        if (isSetSeeAll) {
            list.setOnSeeAllClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A dated linked-service row opens as a clone switched to the plain
                    // LinkedService mode, leaving the row's own filter unchanged. Library rows and
                    // all other rows pass their stored filter as it is.
                    if (filter.mode == NewspaperFilter.Mode.LinkedServiceWithDates) {
                        NewspaperFilter newFilter = (NewspaperFilter) filter.clone();
                        newFilter.mode = NewspaperFilter.Mode.LinkedService;
                        onShowAll(newFilter);
                    } else if (filter.mode == NewspaperFilter.Mode.Downloaded || filter.mode == NewspaperFilter.Mode.PurchaseAdvices) {
                        // Downloaded/Purchase Advice
                        mListener.onFilterChanged(filter, false);
                    } else {
                        onShowAll(filter);
                    }
                }
            });
        }
    }

    /**
     * Works on a clone so the list's stored filter is not changed. The clone has no count limit
     * (-1), and the tapped newspaper is set as its parent item.
     */
    private void handleNewspaperClick(ListLayout list, Newspaper item) {
        if (mListener != null) {
            NewspaperFilter filter = (NewspaperFilter) list.getTag();
            NewspaperFilter clonedFilter = (NewspaperFilter) filter.clone();
            clonedFilter.maxCount = -1;
            clonedFilter.parentItem = item;

            mListener.onFilterChanged(clonedFilter, true);
        }
    }

    private void onShowAll(NewspaperFilter filter) {
        mListener.onFilterChanged(filter, false);
    }

    /**
     * Skips lists that have no adapter or no filter tag. The filter-buttons row gets its banners
     * refreshed and library rows reload in place. Every other row queries the provider in a
     * tracked AsyncTask and rebuilds its adapter when the result arrives.
     */
    private void reloadNewspaperList(final ListLayout listLayout) {
        if (listLayout == null || listLayout.getAdapter() == null) {
            return;
        }

        if (listLayout == lsFilterButtons) {
            addFilterButtons(lsFilterButtons);
        } else {
            if (listLayout.getTag() == null) {
                return;
            }

            final NewspaperFilter filter = (NewspaperFilter) listLayout.getTag();

            if (filter.mode == NewspaperFilter.Mode.Downloaded || filter.mode == NewspaperFilter.Mode.PurchaseAdvices) {
                ((MyLibraryListAdapter) listLayout.getAdapter()).reload();
            } else {
                // Linked-service rows keep the service chosen in loadMain, and every other row
                // takes the controller's current services.
                if (filter.mode != NewspaperFilter.Mode.LinkedService && filter.mode != NewspaperFilter.Mode.LinkedServiceWithDates) {
                    filter.setServices(mController.getServices());
                }

                AsyncTask<Void, Void, List<Newspaper>> asyncTask = new AsyncTask<Void, Void, List<Newspaper>>() {
                    @Override
                    protected List<Newspaper> doInBackground(Void... params) {
                        GApp app = GApp.sInstance;

                        NewspaperFilter.Mode mode = filter.mode;
                        final List<Newspaper> listItems;
                        if (mode == NewspaperFilter.Mode.Downloaded || mode == NewspaperFilter.Mode.PurchaseAdvices) {
                            final List<MyLibraryItem> items = mode == NewspaperFilter.Mode.Downloaded ? app.getMyLibraryCatalog().getRealItems() : app.getMyLibraryCatalog().getPurchaseAdvices();

                            listItems = app.getNewspaperProvider().convertLibraryItems(items);
                        } else {
                            listItems = loadNewspapers(app, filter);
                        }

                        return listItems;
                    }

                    @Override
                    protected void onPostExecute(final List<Newspaper> listItems) {
                        Activity activity = (Activity) getContext();

                        // Results are dropped when the task was cancelled by a newer reload or the
                        // activity is finishing.
                        if (isCancelled() || activity == null || activity.isFinishing()) {
                            return;
                        }

                        LocalStoreNewspapersListAdapter adapter = (LocalStoreNewspapersListAdapter) listLayout.getAdapter();
                        if (adapter != null) {
                            if (adapter instanceof LocalStoreNewspapersListAdapterCarousel) {
                                ((LocalStoreNewspapersListAdapterCarousel) adapter).setImageRect(mCarouselRect);
                            }

                            // countToAdd is the item count before the rebuild. For example, on a
                            // visible list still at its initial height, 0 to 5 items reassigns the
                            // adapter, while 5 to 7 on a regular row only notifies. A list that is
                            // not in that state is made visible and reassigned.
                            int countToAdd = adapter.getCount();
                            adapter.build(listItems, -1, filter.sort);
                            if (adapter.isEmpty() || (listLayout.getVisibility() == VISIBLE && listLayout.getLayoutParams().height == listLayout.getInitHeight())) {
                                if (countToAdd != adapter.getCount() && (adapter.getCount() == 0 || countToAdd == 0)) {
                                    listLayout.setAdapter(adapter);
                                } else if (listLayout.getListType() == 3) {
                                    if (countToAdd != adapter.getCount()) {
                                        listLayout.setAdapter(adapter);
                                    }
                                }
                            } else {
                                listLayout.setVisibility(View.VISIBLE);
                                listLayout.setAdapter(adapter);
                                listLayout.requestLayout();
                            }
                            if (countToAdd != adapter.getCount()) {
                                adapter.notifyDataSetChanged();
                            }

                            // A carousel reload may have just filled the featured list, so tips
                            // are tried again after 1000 ms and the featured tip can now qualify.
                            if (listLayout.getListType() == 3) {
                                mToolTipsDialog.showDelayed(1000);
                            }
                        }
                    }
                };

                mReloadNewspapersAsyncTask.add(asyncTask);
                // Runs on the shared AsyncTask thread pool, so several lists can reload at the
                // same time.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Provider query shared by the first adapter load and by reloads. Subclasses can override it
     * to change where newspapers come from.
     */
    protected List<Newspaper> loadNewspapers(GApp app, NewspaperFilter filter) {
        return app.getNewspaperProvider().filter(filter);
    }

    private void reloadNewspapers() {
        // Pending tasks are cancelled first so that a slower, older result cannot overwrite the
        // new one.
        cancelReloadNewspapersTask();

        List<ListLayout> lsLayout = getAllList();
        for (ListLayout listLayout : lsLayout) {
            reloadNewspaperList(listLayout);
        }
    }

    private void cancelReloadNewspapersTask() {
        for (AsyncTask<Void, Void, List<Newspaper>> asyncTask : mReloadNewspapersAsyncTask) {
            asyncTask.cancel(true);
        }
        mReloadNewspapersAsyncTask.clear();
    }

    @Override
    public void onCatalogLoaded(Catalog sender, boolean updateAdapter, List<Newspaper> newItems) {
        if (updateAdapter) {
            reloadNewspapers();

            loadFilterPanel(false);
        } else {
            HashMap<String, Newspaper> hash = new HashMap<>(newItems.size());
            for (Newspaper newspaper : newItems) {
                hash.put(newspaper.getCid(), newspaper);
            }
            List<ListLayout> lsLayout = getAllList();
            for (ListLayout ls : lsLayout) {
                if (ls != null && ls.getAdapter() instanceof LocalStoreNewspapersListAdapter) {
                    ((LocalStoreNewspapersListAdapter) ls.getAdapter()).updateDates(hash);
                }
            }
        }
    }

    @Override
    public void onCatalogReady(Catalog sender, List<Newspaper> newItems) {
    }

    protected ViewFlipper getActivityViewFlipper() {
        // The hosting context must be a LocalStore to reach its view flipper.
        return ((LocalStore) getContext()).getViewFlipper();
    }

    /**
     * On tablets the action bar shows a scrollable breadcrumb, one title per flipper page with " »
     * " between them. The last page's title is white and the earlier ones grey, and each title's
     * tag is its page index. Phones show only this page's title.
     */
    public void updateTitle(final LocalStore activity) {
        BaseActivity baseActivity = (BaseActivity) getContext();
        final ActionBar actionBar = baseActivity.getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        if (GlobalConfiguration.isTablet()) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            final HorizontalScrollView horizontalScroll = new HorizontalScrollView(getContext());
            actionBar.setCustomView(horizontalScroll);
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            horizontalScroll.addView(linearLayout);
            ViewFlipper viewFlipper = getActivityViewFlipper();
            for (int i = 0; i < viewFlipper.getChildCount(); i++) {
                if (i > 0) {
                    TextView separator = new TextView(getContext());
                    separator.setText(" » ");
                    separator.setTextColor(getResources().getColor(R.color.grey_dark));
                    separator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                    separator.setGravity(Gravity.CENTER);
                    linearLayout.addView(separator);
                }

                TextView tv = new TextView(getContext());
                tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                tv.setBackgroundResource(R.drawable.abc_item_background_holo_dark);
                tv.setGravity(Gravity.CENTER);
                tv.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
                tv.setTextColor(i == viewFlipper.getChildCount() - 1 ? getResources().getColor(R.color.white) : getResources().getColor(R.color.grey_dark));
                tv.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_padding), 0, getResources().getDimensionPixelOffset(R.dimen.default_padding), 0);
                // Every flipper page is cast to LocalStoreMain to read its title, so the flipper
                // can hold only LocalStoreMain pages.
                tv.setText(((LocalStoreMain) viewFlipper.getChildAt(i)).getTitle());
                tv.setTag(i);
                linearLayout.addView(tv);

                // The scroll waits 100 ms so the new titles are laid out before scrolling to the
                // end, which keeps the current page's title in view.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Scroll to the rightmost position of the scroll view
                        try {
                            horizontalScroll.fullScroll(ScrollView.FOCUS_RIGHT);
                        } catch (Exception ex) { }
                    }
                }, 100);
            }
        } else {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(getTitle());
        }
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.publications);
    }

    @Override
    public void onPause() {
        featuredStartAutoScroll(false);
    }
}
