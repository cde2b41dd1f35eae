/*
 * Shows the local-store newspaper catalog as a grouped, filterable list with a side filter panel
 * and a settings popup for sort order and view mode. The current filter lives in the shared
 * mState; every load clones it, runs the static loadItems query on a background thread through the
 * list's async loader or an AsyncTask, and hands the result to a LocalStoreNewspapersListAdapter
 * on the UI thread. Clicking a group or a filter-panel entry does not change this view: it builds
 * a new filter and passes it to the hosting activity's onFilterChanged. Catalog callbacks either
 * rebuild the list or only patch issue dates, and several instances stacked in the activity's
 * ViewFlipper share one sort order through setSortTypeAll.
 */
package com.evsanor.pressreader.android.localstore;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.ListLayout;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;

import java.util.HashMap;
import java.util.List;

public class LocalStoreDetailedList extends LocalStoreDetailedListBase implements Catalog.CatalogListener, LocalStoreListBase {
    /**
     * Supplies the service list for the root view and answers the recently-read check used for
     * each newspaper.
     */
    private final LocalStoreController mController;
    /**
     * Shared with the caller: the constructor and most methods change its filter in place, while
     * getState hands out a clone.
     */
    private final LocalStoreDetailedListState mState;
    /**
     * The hosting context cast to the listener; it receives every drill-down and back request.
     */
    private final LocalStoreListener mListener;

    /**
     * Created in createTips, which the constructor calls; onDetachedFromWindow relies on it being
     * non-null.
     */
    private ToolTipsDialog mToolTipsDialog;

    /**
     * The context has to be an Activity that also implements LocalStoreListener, and LocalStore
     * for the search and flipper getters; otherwise the casts throw ClassCastException.
     */
    public LocalStoreDetailedList(Context context,
                                  final LocalStoreController controller,
                                  final LocalStoreDetailedListState state) {
        super(context, null);

        mController = controller;
        mState = state;
        // Grouping is forced on, so the main adapter returns group rows
        // (NewspaperGroupItems.Items) and the click and getState code casts to that type.
        mState.filter.groupData = true;

        mListener = (LocalStoreListener)context;

        mListLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Drilling into a group uses its first newspaper as the parent item. The filter is
            // cloned so the state of this view stays unchanged when the listener opens the next
            // level.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocalStoreNewspapersListAdapter.NewspaperGroupItems.Items groupItem =
                        (LocalStoreNewspapersListAdapter.NewspaperGroupItems.Items)
                                parent.getAdapter().getItem(position);
                NewspaperFilter filter = (NewspaperFilter)mState.filter.clone();
                filter.parentItem = groupItem.items.get(0);

                mListener.onFilterChanged(filter, false);
            }
        });

        // Shown by the list layout when a load returns no rows.
        mListLayout.setEmptyHint(getContext().getString(R.string.local_store_nothing_found));
        mListLayout.setFastScrollEnabled(true);

        // On tablets, view type 0 of the filter panel list uses the accordion layout.
        if (GlobalConfiguration.isTablet()) {
            mPanelController.getListLayout().setType(
                    0,
                    R.layout.local_store_filter_panel_accortion_list_view);
        }

        // The order matters here: initDone comes first, and createTips must run before showDelayed
        // because showDelayed uses the dialog it builds. A zero delay still goes through
        // canShowTips at display time.
        initDone();
        createTips();
        mToolTipsDialog.showDelayed(0L);
    }

    @Override
    protected androidx.appcompat.widget.SearchView getSearchLayout() {
        return ((LocalStore)getContext()).getSearchLayout();
    }

    /**
     * The dialog subclass loads one tip setting, places the two tip views under the action bar,
     * and refuses to show while the user is searching or the drawer is open.
     */
    private void createTips() {
        mToolTipsDialog = new ToolTipsDialog((Activity)getContext(),
                LayoutInflater.from(getContext()).inflate(R.layout.tooltip_localstore_details, null)) {

            @Override
            protected void prepareTips() {
                GApp.sInstance.getUserSettings().loadTips(mTipsSettings,
                        new String[]{"localstore_tools_details_invisibility"});
            }

            @Override
            protected void configureTips(View view) {
                // Puts the tips 5 dp above the bottom edge of the action bar. For example, with a
                // 112 px bar and DPI 2.0 this gives 112 - 10 = 102 px. The cast to int truncates
                // any fraction.
                int paddingTop =
                        (int)(LocalStoreDetailedList.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) -
                                GlobalConfiguration.DPI * 5);

                ToolTipView tipsBreadcrumbs = (ToolTipView)view.findViewById(R.id.tipsBreadcrumbs);
                ToolTipView tipsViewModes = (ToolTipView)view.findViewById(R.id.tipsViewModes);

                tipsBreadcrumbs.getTextView().setText(R.string.tips_breadcrumbs);
                tipsViewModes.getTextView().setText(R.string.tips_view_modes);

                ((RelativeLayout.LayoutParams)tipsBreadcrumbs.getLayoutParams()).topMargin = paddingTop;
                // The breadcrumbs tip only appears on tablets; on phones it is GONE and takes no
                // space.
                tipsBreadcrumbs.setVisibility(GlobalConfiguration.isTablet() ? View.VISIBLE : View.GONE);
                tipsBreadcrumbs.setArrowVisibility(false, true, false, false);

                ((RelativeLayout.LayoutParams)tipsViewModes.getLayoutParams()).topMargin =
                        paddingTop;
                // The view-modes tip uses the same arrow settings as breadcrumbs, but its up arrow
                // is pushed to the right edge of its LinearLayout.
                tipsViewModes.setArrowVisibility(false, true, false, false);
                ((LinearLayout.LayoutParams)tipsViewModes.toolTipArrowUp.getLayoutParams()).gravity =
                        Gravity.RIGHT;

                if (GlobalConfiguration.isTablet()) {
                    // Limits the tablet tip text to 160 dp, e.g. 320 px at DPI 2.0.
                    tipsViewModes.getTextView().setMaxWidth((int)(160 * GlobalConfiguration.DPI));
                }
            }

            @Override
            public boolean canShowTips() {
                SearchView searchLayout = LocalStoreDetailedList.this.getSearchLayout();
                // All four conditions must hold. The search view, if present, must be unfocused
                // with an empty query; the base dialog must allow showing; this view must be
                // VISIBLE; and the drawer must be closed.
                return  (searchLayout == null ||
                        (!searchLayout.isFocused() && TextUtils.isEmpty(searchLayout.getQuery()))) &&
                    super.canShowTips() &&
                    LocalStoreDetailedList.this.getVisibility() == VISIBLE &&
                    !getIsDrawerShown();
            }
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        // Teardown runs in this order: tips are cleaned, the filter panel adapter's pending work
        // is cancelled, and the panel list is shut down, all before the base class detaches.
        mToolTipsDialog.clean();
        LocalStoreFilterAdapter adapter =
                (LocalStoreFilterAdapter)mPanelController.getListLayout().getAdapter();
        if (adapter != null) {
            adapter.cancel();
        }
        mPanelController.getListLayout().shutdown();

        super.onDetachedFromWindow();
    }

    @Override
    protected void showPrevious(final int showAnimation) {
        // Going back is left to the activity; with no listener the call does nothing.
        if (mListener != null) {
            mListener.showPrevious(showAnimation);
        }
    }

    @Override
    protected NewspapersBaseAdapter.ViewMode loadCurrentViewMode() {
        NewspapersBaseAdapter.ViewMode defaultViewMode = GlobalConfiguration.isTablet() ?
                NewspapersBaseAdapter.ViewMode.Grid : NewspapersBaseAdapter.ViewMode.GridHorizontal;
        return GApp.sInstance.getUserSettings().getNewspapersViewMode(
                "local_store_view_mode", defaultViewMode);
    }

    @Override
    protected void saveCurrentViewMode(NewspapersBaseAdapter.ViewMode viewMode) {
        GApp.sInstance.getUserSettings().setNewspapersViewMode(
                viewMode, "local_store_view_mode");
    }

    @Override
    protected void loadView() {
        // The layout is inflated straight into this view, so the base class finds its children by
        // id after this call.
        LayoutInflater.from(getContext()).inflate(
                GlobalConfiguration.isTablet() ?
                        R.layout.local_store_detailed_tablet :
                        R.layout.local_store_detailed_phone, this);
    }

    /**
     * Adds a header item (first argument 1) and then three sort options. An option shows as
     * selected when it equals the current filter sort. Each click dismisses the popup before
     * applying the sort, so the reload does not happen under an open window.
     */
    protected void addSort(final List<CommonListItem> data,
                           final ListPopupWindowEx actionWindow) {
        data.add(new CommonListItem(1, 0,
                getContext().getString(R.string.sorting), null, null));

        data.add(new CommonListItem(0,
                R.drawable.am_sorting_alphabet,
                GApp.sInstance.getString(R.string.sort_alphabet),
                null,
                mState.filter.sort.equals(NewspaperFilter.SortType.Title),
                new CommonListItem.ItemOnClickListener() {
                    @Override
                    public void onClick(CommonListItem sender, int position) {
                        actionWindow.dismiss();
                        setSortTypeAll(NewspaperFilter.SortType.Title);
                    }
                }));
        data.add(new CommonListItem(0,
                R.drawable.am_sorting_popular,
                getContext().getString(R.string.most_popular),
                null,
                mState.filter.sort.equals(NewspaperFilter.SortType.Rate),
                new CommonListItem.ItemOnClickListener() {
                    @Override
                    public void onClick(CommonListItem sender, int position) {
                        actionWindow.dismiss();
                        setSortTypeAll(NewspaperFilter.SortType.Rate);
                    }
                }));
        data.add(new CommonListItem(0,
                R.drawable.am_sorting_recent,
                getContext().getString(R.string.most_current),
                null,
                mState.filter.sort.equals(NewspaperFilter.SortType.Date),
                new CommonListItem.ItemOnClickListener() {
                    @Override
                    public void onClick(CommonListItem sender, int position) {
                        actionWindow.dismiss();
                        setSortTypeAll(NewspaperFilter.SortType.Date);
                    }
                }));
    }

    /**
     * The choice is saved in user settings, then pushed to every LocalStoreDetailedList in the
     * activity's flipper, this one included, so stacked levels stay in step. Other kinds of
     * flipper children are skipped.
     */
    private void setSortTypeAll(NewspaperFilter.SortType sort) {
        GApp.sInstance.getUserSettings().setNewspaperSortType(sort);

        for (int i = getActivityViewFlipper().getChildCount() - 1; i >= 0; i--) {
            View view = getActivityViewFlipper().getChildAt(i);
            if (view instanceof LocalStoreDetailedList) {
                ((LocalStoreDetailedList)view).setSortType(sort);
            }
        }
    }

    private void setSortType(NewspaperFilter.SortType sort) {
        // Selecting the current sort again does nothing. Any other sort forces a full async
        // reload, which restores no scroll position, and then repositions the panel.
        if (!mState.filter.sort.equals(sort)) {
            mState.filter.sort = sort;
            reload(true, false);
            fixPanelPosition();
        }
    }

    /**
     * An empty or null keyword clears the search. The list is reloaded from scratch, and the
     * filter panel either gets the keyword or is built with it.
     */
    public void setSearchText(String text) {
        mState.filter.filterKeyword = text;
        reload(true, false);
        loadFilterPanel();
    }

    public void refreshData() {
        // This first pass shows data at once. If rows already exist it rebuilds them in place and
        // keeps the position; otherwise it starts a full async load.
        reload(false, true);

        final NewspaperFilter filter = (NewspaperFilter)mState.filter.clone();
        filter.skipSupplements = true;

        // Any earlier refresh task is cancelled before mReloadAsyncTask is replaced, so two
        // refreshes never both update the adapter.
        cancelReloadTask();

        mReloadAsyncTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                return loadItems(filter);
            }

            @Override
            protected void onPostExecute(Object result) {
                // A result arriving after cancellation or while the activity is finishing is
                // dropped. With no adapter yet, only the filter panel is refreshed.
                if (!isCancelled() && !((Activity)getContext()).isFinishing()) {
                    final DetailedListItems data = (DetailedListItems)result;
                    LocalStoreNewspapersListAdapter adapter =
                            (LocalStoreNewspapersListAdapter) mListLayout.getAdapter();
                    if (adapter != null) {
                        updateAdapter(data.items, true, filter);
                    }
                    loadFilterPanel();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public LocalStoreDetailedListState getState() {
        LocalStoreDetailedListState localStoreState = (LocalStoreDetailedListState)mState.clone();
        localStoreState.firstVisibleCid = null;

        LocalStoreNewspapersListAdapter adapter =
                (LocalStoreNewspapersListAdapter) mListLayout.getAdapter();
        if (adapter != null) {
            int restorePosition = mListLayout.getFirstVisiblePosition();
            if (adapter.getCount() > 0 && restorePosition >= 0 &&
                    restorePosition >= 0 && restorePosition < adapter.getCount() &&
                    adapter.getCount() > 0) {
                LocalStoreNewspapersListAdapter.NewspaperGroupItems.Items groupItem =
                        (LocalStoreNewspapersListAdapter.NewspaperGroupItems.Items)adapter.getItem(restorePosition);
                if (!groupItem.items.isEmpty()) {
                    localStoreState.firstVisibleCid = groupItem.items.get(0).getCid();
                }
            }
        }

        return localStoreState;
    }

    @Override
    public boolean isValidService() {
        updateFilter();
        List<Service> services = mState.filter.getServices();
        for (int i=0; i < services.size(); i++) {
            Service service = services.get(i);
            if (service != ServiceManager.getById(service.getId())) {
                service = ServiceManager.getByName(service.getName());
                if (service != null) {
                    services.remove(i);
                    services.add(i, service);

                    mPanelController.getListLayout().setAdapter(null);
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    public String getTitle() {
        return mState.filter.title;
    }

    public void onPause() {
        // Closes the settings popup so it does not outlive the paused activity.
        dismissActionWindow();
    }

    /**
     * This runs on background threads and reads only its argument and global singletons. It does
     * set skipSupplements on the filter it is given, which is why callers pass clones. The
     * returned filter is a second clone, and the adapter and later clicks use that one.
     */
    private static DetailedListItems loadItems(NewspaperFilter filter) {
        filter.skipSupplements = true;

        DetailedListItems result = new DetailedListItems();

        result.filter = (NewspaperFilter)filter.clone();
        result.filter.addSupplementCount = true;

        result.params = new LocalStoreNewspapersListAdapter.Params();
        // The thumbnail image cache holds 20 entries on tablets and 10 on phones.
        result.params.imageCache = GlobalConfiguration.isTablet() ? 20 : 10;

        result.filter.skipSupplements = true;
        result.params.showSupplementsIcon = result.filter.supportsSupplements();
        // keyword search results show no supplement counts or icons
        if (!TextUtils.isEmpty(result.filter.filterKeyword)) {
            result.filter.addSupplementCount = false;
            result.params.showSupplementsIcon = false;
        }

        // The query only loads the local-store column set.
        result.filter.columns = NewspaperDbAdapter.LOCALSTORE_COLUMNS;
        result.items = GApp.sInstance.getNewspaperProvider().filter(result.filter);
        // keyword search results are not bound to a parent item
        if (!TextUtils.isEmpty(result.filter.filterKeyword)) {
            // This is cleared only after the provider query, so the query still used the parent
            // item. The filter handed to the adapter and to item clicks does not carry it.
            result.filter.parentItem = null;
        }

        return result;
    }

    private void updateFilter() {
        // Only the root level follows the controller's services. Deeper levels keep the services
        // their filter was created with.
        if (mState.isRoot) {
            mState.filter.setServices(mController.getServices());
        }
    }

    public void reload(boolean force, final boolean restorePosition) {
        Activity activity = (Activity)getContext();
        // After destruction, before layout, or once the activity is finishing, reload does nothing
        // at all.
        if (mIsDestroyed || mListLayout == null || activity == null || activity.isFinishing()) {
            return;
        }

        updateFilter();
        updateViewMode();

        // A saved cid from getState is used once and then cleared, so later reloads do not jump
        // back to it.
        final String cid = mState.firstVisibleCid;
        mState.firstVisibleCid = null;

        // Without force, a full reload happens only when there is no adapter or it holds no rows.
        // For example, reload(false, true) with 30 rows rebuilds in place and keeps the position,
        // while with 0 rows it loads again.
        final boolean reloadNeeded =
                force ||
                        mListLayout.getAdapter() == null ||
                        mListLayout.getAdapter().getCount() == 0;
        final NewspaperFilter filter = (NewspaperFilter)mState.filter.clone();
        filter.skipSupplements = true;
        if (reloadNeeded) {
            cancelReloadTask();

            final LocalStoreNewspapersListAdapter adapterOld =
                    (LocalStoreNewspapersListAdapter)mListLayout.getAdapter();
            // The loader builds the adapter in loadAdapter and then calls onSetAdapter. listItems
            // is filled in loadAdapter before mCheckVisibility can run.
            mListLayout.loadAdapterAsync(new ListLayout.ListAdapterLoaderListener() {
                private DetailedListItems listItems;
                private Runnable mCheckVisibility = new Runnable() {
                    @Override
                    public void run() {
                        LocalStoreFilterAdapter adapter =
                                (LocalStoreFilterAdapter) mPanelController.getListLayout().getAdapter();
                        if (adapter != null) {
                            // The filter panel may show only when the subclass hook allows it and
                            // the load returned more than one newspaper; a single result hides it.
                            adapter.setAllowDisplayFilterPanel(isFilterPanelAllowed() && listItems.items.size() > 1);
                        }
                    }
                };

                @Override
                public void onSetAdapter() {
                    // The adapter being replaced is cleared only after the new one is installed,
                    // so the list is never left empty in between.
                    if (adapterOld != null) {
                        adapterOld.clear();
                    }

                    LocalStoreNewspapersListAdapter adapter =
                            (LocalStoreNewspapersListAdapter)mListLayout.getAdapter();
                    if (!TextUtils.isEmpty(cid) && adapter != null) {
                        int position = adapter.getItemPosition(cid);
                        // Scrolling only happens for positions above 0; 0 is already the top, and
                        // a negative result is skipped.
                        if (position > 0) {
                            mListLayout.setPosition(position);
                        }
                    }

                    mPanelController.updateMainListAttributes();
                }

                @Override
                public ListAdapter loadAdapter() {
                    listItems = loadItems(filter);
                    // View.post sends the panel visibility check to the UI thread, where it reads
                    // listItems.
                    checkFilterVisibility();

                    LocalStoreNewspapersListAdapter adapter =
                            new LocalStoreNewspapersListAdapter(getContext(),
                                    mThumbnailSize,
                                    mImageLoaderManager,
                                    listItems.filter, listItems.items,
                                    listItems.params, mViewMode, mController) {
                                @Override
                                protected boolean isInCloud(Newspaper item) {
                                    return LocalStoreDetailedList.this.mController.isRecentlyRead(item.getCid(),
                                            item.latestIssueDate);
                                }

                                @Override
                                public int getContentHeight() {
                                    // The content area is the thumbnail height minus 22 dp, e.g.
                                    // 300 - 44 = 256 px at DPI 2.0.
                                    return (int)(mThumbnailSize.getHeight() -
                                            GlobalConfiguration.DPI * 22);
                                }

                                @Override
                                protected int getGroupLeftMargin() {
                                    // In Newsstand mode the group indent is the thumbnail detail
                                    // padding minus the large content padding of this view. In
                                    // every other mode it is the parent horizontal padding.
                                    return mViewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand) ?
                                            mThumbnailSize.getDetailsPaddingHorizontal() - LocalStoreDetailedList.this.mViewContentPaddingLarge.left :
                                            LocalStoreDetailedList.this.mParentPaddingHorizontal;
                                }
                                @Override
                                protected boolean addRightMarginLastColumn() {
                                    return true;
                                }
                            };
                    adapter.setViewMode(mViewMode);
                    adapter.setListener(new LocalStoreNewspapersListAdapter.Listener() {
                        @Override
                        public void onItemClick(Newspaper item) {
                            // The click starts from the filter that was actually loaded, so a
                            // keyword search has no parent item here, and then sets the clicked
                            // newspaper as the new parent.
                            NewspaperFilter filter = (NewspaperFilter)listItems.filter.clone();
                            filter.parentItem = item;

                            mListener.onFilterChanged(filter, false);
                        }
                    });
                    return adapter;
                }
                private void checkFilterVisibility() {
                    mPanelController.getListLayout().post(mCheckVisibility);
                }
            });
        } else {
            // A non-empty adapter exists here, because reloadNeeded was false.
            LocalStoreNewspapersListAdapter adapter =
                    (LocalStoreNewspapersListAdapter) mListLayout.getAdapter();
            updateAdapter(adapter.getItems(), restorePosition, filter);
        }
    }

    /**
     * Subclasses can override this to keep the filter panel hidden. It is checked each time a load
     * finishes.
     */
    protected boolean isFilterPanelAllowed() {
        return true;
    }

    /**
     * The adapter must already be installed. build regroups the items for the given sort and
     * returns a position derived from the current first visible row. The list stays where it is
     * when restoring and that position is valid; otherwise it scrolls back to the top.
     */
    private void updateAdapter(List<Newspaper> items, boolean restorePosition, NewspaperFilter filter) {
        LocalStoreNewspapersListAdapter adapter =
                (LocalStoreNewspapersListAdapter) mListLayout.getAdapter();
        adapter.setViewMode(mViewMode);
        int position = adapter.build(items, mListLayout.getFirstVisiblePosition(), filter.sort);

        if (restorePosition && position >= 0) {
            if (mListLayout.getFirstVisiblePosition() != position) {
                mListLayout.setPosition(position);
            }
        } else {
            mListLayout.setPosition(0);
        }

        mPanelController.updateMainListAttributes();
    }

    @Override
    protected void addSettingsPopup(final List<CommonListItem> data,
                                    final ListPopupWindowEx actionWindow) {
        // Sort entries come first in the popup, then the view-mode entries.
        addSort(data, actionWindow);
        addViewMode(data, actionWindow);
    }

    @Override
    protected ViewFlipper getActivityViewFlipper() {
        return ((LocalStore)getContext()).getViewFlipper();
    }

    public void onCatalogLoaded(Catalog sender, boolean reloaded, List<Newspaper> list) {
        // The filter panel is refreshed on every catalog load, whichever list path follows.
        loadFilterPanel();

        final LocalStoreNewspapersListAdapter adapter =
                (LocalStoreNewspapersListAdapter)mListLayout.getAdapter();
        // A missing or empty list gets a full forced reload, which also resets the scroll
        // position.
        if (adapter == null || adapter.getCount() == 0) {
            reload(true, false);
        } else {
            final NewspaperFilter filter = (NewspaperFilter)mState.filter.clone();

            // After a full catalog reload the items are queried again in the background and
            // regrouped in the existing adapter. The sort used is the one current when the query
            // finishes, not the one in the clone.
            if (reloaded) {
                new AsyncTask<Void, Void, DetailedListItems>() {
                    @Override
                    protected DetailedListItems doInBackground(Void... params) {
                        return loadItems(filter);
                    }

                    @Override
                    protected void onPostExecute(DetailedListItems listItems) {
                        Activity activity = (Activity)getContext();

                        if (isCancelled() || activity.isFinishing()) {
                            return;
                        }

                        LocalStoreNewspapersListAdapter adapter =
                                (LocalStoreNewspapersListAdapter)mListLayout.getAdapter();
                        if (adapter != null) {
                            adapter.build(listItems.items,
                                    mListLayout.getFirstVisiblePosition(),
                                    mState.filter.sort);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (!NewspaperFilter.Mode.Recently.equals(filter.mode)) {
                // Without a reload, only issue dates are patched, keyed by cid; if the list
                // repeats a cid, the last entry wins. The Recently mode skips this step entirely.
                HashMap<String, Newspaper> hash = new HashMap<String, Newspaper>(list.size());
                for (Newspaper newspaper : list) {
                    hash.put(newspaper.getCid(), newspaper);
                }

                adapter.updateDates(hash);
            }
        }
    }

    /**
     * Nothing is needed here; this list reacts only to onCatalogLoaded.
     */
    public void onCatalogReady(Catalog sender, List<Newspaper> list) {
    }

    @Override
    protected void loadFilterPanel() {
        updateFilter();

        LocalStoreFilterAdapterListLayoutCompatible listAdapter =
                (LocalStoreFilterAdapterListLayoutCompatible)
                        mPanelController.getListLayout().getAdapter();
        if (listAdapter == null) {
            mPanelController.getListLayout().loadAdapterAsync(
                    new ListLayout.ListAdapterLoaderListener() {

                        @Override
                        public void onSetAdapter() {
                            super.onSetAdapter();
                            mPanelController.updateMainListAttributes();
                        }

                        @Override
                        public ListAdapter loadAdapter() {
                            LocalStoreFilterAdapterListLayoutCompatible adapter =
                                    new LocalStoreFilterAdapterListLayoutCompatible(
                                            getContext(),
                                            mImageLoaderManager,
                                            mController,
                                            mState.filter,
                                            false,
                                            mThumbnailSize) {

                                        @Override
                                        protected void notifyDataSetChangedSupper() {
                                            super.notifyDataSetChangedSupper();
                                            // Each panel data change also updates the main list
                                            // attributes, keeping the two lists consistent.
                                            LocalStoreDetailedList.this.mPanelController.updateMainListAttributes();
                                        }

                                        @Override
                                        protected List<Service> getServices() {
                                            // Services come from the adapter's own filter, which
                                            // is the live mState filter passed in above.
                                            return mFilter.getServices();
                                        }
                                    };
                            adapter.setListener(new LocalStoreFilterAdapter.Listener() {
                                @Override
                                public void onItemClick(LocalStoreFilterAdapter.Item item) {
                                    // Choosing a panel entry opens a clone of that entry's filter
                                    // with its count as the expected count. The second argument is
                                    // true here, whereas main-list clicks pass false.
                                    if (mListener != null) {
                                        NewspaperFilter filter = (NewspaperFilter)item.filter.clone();
                                        filter.expectedCount = item.count;
                                        mListener.onFilterChanged(filter, true);
                                    }
                                }
                            });

                            return adapter;
                        }
                    });
        } else {
            listAdapter.setFilterKeyword(mState.filter.filterKeyword);
            listAdapter.notifyDataSetChanged();
        }
    }

    public ListAdapter getAdapter() {
        return mListLayout.getAdapter();
    }

    /**
     * Holds one background load result for the UI thread: the filter the adapter and clicks should
     * use, the matching newspapers, and the display parameters.
     */
    private static class DetailedListItems {
        private NewspaperFilter filter;
        private List<Newspaper> items;
        private LocalStoreNewspapersListAdapter.Params params;
    }
}
