/*
 * Runs the ordering screen for one publication, identified by a content id from the launching
 * intent or URI. The screen loads that publication's record from the local newspaper provider. It
 * then resolves the parent title and supplements, fetches issue dates and subscription status from
 * the server, and lets the user pick an issue to download or open. Control runs from onCreate
 * through loadNewspaper to LoadNewspaperAsyncTask, whose onPostExecute starts
 * LoadSupplementAsyncTask and FetchDataTask. Each of those rebuilds the grids, calendar and
 * buttons when it finishes. All of these share mResult, which holds the content id, selected date,
 * service, status and subscription flags; the main button label is derived from it and from the
 * library catalog on every refresh.
 */
package com.evsanor.pressreader.android;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementItem;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.hotzone.HotzoneInfo;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.localstore.LocalStoreController;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspaperView;
import com.evsanor.pressreader.android.localstore.LocalStoreThumbnailSize;
import com.evsanor.pressreader.android.localstore.NewspaperItemViewDownloadInterface;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;
import com.evsanor.pressreader.android.smartflow.SmartPopupWindow;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.CalendarView;
import com.evsanor.pressreader.android.view.DrawerCloseOnLeave;
import com.evsanor.pressreader.android.view.HeaderTextView;
import com.evsanor.pressreader.android.view.HeightEvaluator;
import com.evsanor.pressreader.android.view.IssuesRemaining;
import com.evsanor.pressreader.android.view.LogoLoaderLayout;
import com.evsanor.pressreader.android.view.OnMultiTouchListener;
import com.evsanor.pressreader.android.view.OrderHotZoneLogo;
import com.evsanor.pressreader.android.view.OrderImageView;
import com.evsanor.pressreader.android.view.ParallaxScrollView;
import com.evsanor.pressreader.android.view.SimpleGridLayout;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity that doubles as a catalog listener, so loadNewspaper can wait for an updating catalog
 * and start loading from onCatalogLoaded.
 */
@DrawerCloseOnLeave
public class NewOrder extends BaseDrawerActivity implements Catalog.CatalogListener {

    /**
     * Request code used for both the sign-in and the registration screens started from this
     * activity.
     */
    private static final int NEW_ORDER_AUTHORIZE = 1;
    /**
     * Cap on the "other issues" grid: buildSubItems walks mIssueDates from the front, skips the
     * selected date and stops once this many clones are collected, so at most 12 other dates
     * appear.
     */
    private static final int NUMBER_LATEST_ISSUES = 12;

    /**
     * Order state shared with OrderHelper (handed over in confirmOrder and to fillServices). It is
     * final so the UI thread and the background tasks read and write one instance; FetchDataTask
     * sets its status, subscription and include-supplements flags from a worker thread.
     */
    protected final OrderHelper.Result mResult = new OrderHelper.Result();

    /**
     * Replaced whole by LoadSupplementAsyncTask, which returns null when mMain is null, so readers
     * check for null as well as for emptiness.
     */
    protected List<Newspaper> mSupplements = new ArrayList<Newspaper>();
    protected List<Newspaper> mRelatedIssues = new ArrayList<Newspaper>();
    /**
     * Issue currently shown. It may be the loaded record, a merged copy for the chosen service, a
     * grid item, or a clone from createOtherDateIssue that carries another date and its versions.
     */
    protected Newspaper mSelectedNewspaper;
    /**
     * Parent title when the loaded publication is a supplement, otherwise the loaded record
     * itself; it is the parent item for the supplement query and heads the supplement grid.
     */
    protected Newspaper mMain;
    /**
     * One loader serves the main thumbnail and every grid cell; finish shuts it down.
     */
    private final ImageLoaderManager mImageLoaderManager = new ImageLoaderManager();
    /**
     * Kept so that a newer load cancels the previous one before starting.
     */
    private LoadNewspaperAsyncTask mLoadNewspaperAsyncTask;
    /**
     * Kept so that fetchDates can cancel a fetch still in flight before starting a new one.
     */
    private FetchDataTask mFetchDatesTask;
    /**
     * Issue dates for the current content id and service, set to null before each load and on a
     * title switch, then filled by FetchDataTask. Swipes step through it by index, and index 0
     * becomes the default selection.
     */
    private List<IssueDateInfo> mIssueDates;


    protected Button mOrderBtnOk;
    private Button mOrderBtnSignIn;
    private CalendarView mCalendarView;
    /**
     * Read from the "calendar_enabled" extra, defaulting to true, and applied to the calendar on
     * every initViews.
     */
    private boolean mDateSelectEnabled = true;
    private OrderImageView mThumbnailView;
    protected MenuItem mMenuRadioItem;
    /**
     * Overlay showing the logo and a spinner while the main thumbnail loads.
     */
    private LogoLoaderLayout mOrderThumbnailProgress;
    /**
     * Recomputed from the visible window frame in updateThumbnailSize; grid cells and the main
     * thumbnail take their sizes from it.
     */
    private LocalStoreThumbnailSize mThumbnailSize = new LocalStoreThumbnailSize();

    /**
     * Favorite hint from the "favorites" extra: null means no hint. It only drives the menu icon
     * until the newspaper has loaded, after which LoadNewspaperAsyncTask clears it.
     */
    private Boolean mIsFavorites;

    /**
     * Per-service subscription status keyed by service id cast to int, handed to
     * OrderHelper.fillServices. FetchDataTask asks the server only when the current service has no
     * entry.
     */
    private SparseArray<UserSubscriptionStatus> mStatusList = new SparseArray<UserSubscriptionStatus>(0);

    protected List<AdvertisementItem> mAdvertisementList;

    /**
     * Written on a thread-pool thread by the hot zone observer and read on the UI thread by
     * updateHotZoneInfo.
     */
    private HotzoneInfo mHotZoneInfo;
    private OrderHotZoneLogo mOrderHotZoneLogo;
    /**
     * Grid sections rebuilt on each buildSubItems: an optional supplements section, an optional
     * other-issues section, then whatever buildExtraItems adds.
     */
    protected List<SubItems> mSubItems = new ArrayList<SubItems>();
    /**
     * Grid layouts kept in the same order as the sections inside order_supplement_container.
     * updateThumbnailSize widens them, and onConfigurationChanged clears the list because the old
     * views are discarded.
     */
    protected List<ViewGroup> mIssueGridItems = new ArrayList<ViewGroup>();
    /**
     * Only the most recent dialog is tracked: opening a new one overwrites the reference, and
     * dismissProgressDialog always nulls it.
     */
    private volatile Dialog mProgressDialog;
    /**
     * Taken from the "forceDownload" extra and consumed once in FetchDataTask.onPostExecute, which
     * then orders automatically if the issue is not in the library.
     */
    private boolean mForceDownload;
    /**
     * Raised by setChecked so that both checkbox listeners return at once for programmatic
     * changes, instead of sending subscription requests.
     */
    private boolean mIgnoreCheckedChange;
    /**
     * True from the start of an OrderHelper order until it completes or the download callback
     * invalidates progress. It blocks re-entry into confirmOrder and forces the Downloading label.
     */
    private boolean mOrdering;
    /**
     * Service fixed by the "service_name" extra. When set, provider filters are limited to it and
     * the service spinner stays hidden; onResume drops it if the service list no longer contains
     * it.
     */
    protected Service mPreferedService;
    /**
     * Snapshot compared in onResume to detect services being added or removed.
     */
    private List<Service> mAllServices;
    /**
     * Candidate services for this title, rebuilt as an empty list before each load; the spinner
     * appears only when it holds more than one.
     */
    private List<Service> mServices;
    private SmartPopupWindow mSmartPopupWindow;
    /**
     * Set to -1 until the user picks a service in the spinner. After a successful order a positive
     * value is saved under "Order-PreferService-" plus the content id.
     */
    private long mUserPreferrServiceId = -1;
    private HotzoneController.HotzoneObserver mHotZoneObserver;
    /**
     * Calendar state saved across a configuration change; updateCalendar passes it on once and
     * then clears it.
     */
    private CalendarView.State mState;
    /**
     * Starts true. resetThumbnailCenterVertical turns it off once a hot zone logo is shown, and
     * nothing in this class turns it back on.
     */
    private boolean mThumbnailCenterVertical = true;
    private ToolTipsDialog mToolTipsDialog;

    /**
     * Main button states: Open when the library copy is ready, Downloading while it loads (button
     * disabled), and Download in every other case, including paused and advice items.
     */
    public enum NewspaperStateEnum {
        Open,
        Downloading,
        Download
    }

    /**
     * Download callbacks for the main thumbnail's library entry. Clearing mOrdering before
     * updateButtons lets the label follow the real library state once progress reports arrive.
     */
    private NewspaperItemViewDownloadInterface newspaperItemViewDownloadInterface =
            new NewspaperItemViewDownloadInterface() {
                @Override
                public MyLibraryGroup getMyLibraryGroupItem() {
                    return mThumbnailView.getOrderImageTitleLayout().getMyLibraryGroupItem();
                }

                // Called by the library controller, which setMyLibraryItem registers this object
                // with.
                @Override
                public void invalidateProgress() {
                    mOrdering = false;
                    updateButtons();
                    mThumbnailView.getOrderImageTitleLayout().invalidateProgress();
                }
            };
    /**
     * Holds the library controller, set in onCreate and cleared in finish, and the recently-read
     * list used for the "in cloud" flags.
     */
    private LocalStoreController mController = new LocalStoreController();

    /**
     * Sets up controllers, tooltips and orientation, reads the launch parameters, builds empty
     * views, registers the hot zone observer, and starts loading the recently-read list and the
     * newspaper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any library change refreshes the main thumbnail's entry, rebuilds every grid section
        // with the height adjustment, and recomputes the button label.
        mController.setMyLibraryController(new MyLibraryController(this) {
            @Override
            protected void handleChange(boolean purgeImageCache) {
                setMyLibraryItem();
                buildSubItems(true, false);
                updateButtons();
            }
        });
        // The tooltip dialog is built before the layout exists; its configureTips looks up the
        // subscribe checkbox only when the tips are shown.
        createTips();
        mAllServices = ServiceManager.getServices();
        // Phones stay in portrait; tablets may rotate, and onConfigurationChanged then re-inflates
        // the layout.
        if (!GlobalConfiguration.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.order);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The drawer is disabled and the home icon acts as up, which onOptionsItemSelected handles
        // by finishing.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // No grids exist yet, so this call only fills mThumbnailSize for the first layout pass.
        updateThumbnailSize();
        mForceDownload = getIntent().getBooleanExtra("forceDownload", false);
        if (getIntent().getExtras() != null) {
            // Forces a catalog refresh for every online service. loadNewspaper then sees the
            // catalog updating and waits for onCatalogLoaded.
            if (getIntent().getBooleanExtra("reloadCatalog", false)) {
                for (Service s : GApp.sInstance.getServiceReachability().getOnlineServices())
                    Catalog.getCatalog(s, true);
            }
            mPreferedService = ServiceManager.getByName(getIntent().getExtras().getString("service_name"));
            mResult.setCid(getIntent().getExtras().getString("new_order_cid"));
            setTitle(getIntent().getExtras().getString("title"));
            if (getIntent().getExtras().containsKey("favorites")) {
                mIsFavorites = getIntent().getExtras().getBoolean("favorites");
            }
            if (getIntent().getExtras().containsKey("new_order_date")) {
                try {
                    String dataString = getIntent().getExtras().getString("new_order_date");
                    if (!TextUtils.isEmpty(dataString)) {
                        // Separators are stripped so that both dash- and slash-separated dates
                        // reduce to the yyyyMMdd form the parser expects.
                        dataString = dataString.replace("/", "").replace("-", "");
                        Date d = new SimpleDateFormat("yyyyMMdd").parse(dataString);
                        mResult.setSelectedDate(new IssueDateInfo(d));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            mDateSelectEnabled = getIntent().getExtras().getBoolean("calendar_enabled", true);
        } else if (getIntent().getData() != null) {
            mResult.setCid(getIntent().getData().getQueryParameter("spcontentid"));
        }
        // Runs before any data exists. mSupplements is still empty, so
        // updateSupplementsCheckboxVisibility stops before touching the still-null
        // mSelectedNewspaper.
        initViews();
        // Only an Active status with a primary or offline preferred online service triggers a
        // refresh. The hot zone info is fetched off the UI thread, and updateHotZoneInfo runs back
        // on it unless the activity is finishing.
        mHotZoneObserver = new HotzoneController.HotzoneObserver() {
            @Override
            public void onChanged(HotzoneController.Status status, boolean purgeImageCache) {
                final Service service = GApp.sInstance.getServiceReachability().getPreferredOnlineService(null);
                if (!isFinishing() && service != null && (service.isPrimary() || service.isOffline()) &&
                        status == HotzoneController.Status.Active) {
                    GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("getHotZoneInfo") {
                        @Override
                        public void run() {
                            mHotZoneInfo = GApp.sInstance.getHotzoneController().getHotZoneInfo(service);
                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateHotZoneInfo();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };
        // Paired with unregisterDataSetObserver in finish.
        GApp.sInstance.getHotzoneController().registerDataSetObserver(mHotZoneObserver);
        // The recently-read list feeds mController.isRecentlyRead for the main thumbnail and grid
        // cells.
        new LoadRecentlyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        loadNewspaper();

    }

    /**
     * prepareTips loads two tip flags from user settings. configureTips shows the favorites tip
     * only when its flag is set and the favorites menu item is visible, pinned just under the
     * action bar. It also shows the auto-delivery tip next to the subscribe checkbox, trying the
     * right side first and then bottom-end.
     */
    private void createTips() {
        mToolTipsDialog = new ToolTipsDialog(this,
                LayoutInflater.from(this).inflate(R.layout.tooltip_order, null, false)) {
            @Override
            protected void prepareTips() {
                GApp.sInstance.getUserSettings().loadTips(mTipsSettings,
                        new String[]{
                                "order_favorites_invisibility",
                                "order_autodelivery_invisibility"
                        });
            }

            @Override
            protected void configureTips(View view) {
                // Action bar height minus 5 DPI units. For example, with DPI 2 a 112-pixel bar
                // gives a 102-pixel top margin.
                int actionBarSize = (int) (NewOrder.this.getResources().
                        getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - 5 * GlobalConfiguration.DPI);
                ToolTipView toolTipViewFav = (ToolTipView) view.findViewById(R.id.tipsFavorites);
                toolTipViewFav.getTextView().setText(R.string.tips_order_favorites);
                toolTipViewFav.setVisibility(
                        mTipsSettings.contains("order_favorites_invisibility")
                                && isFavoritesVisible() ? View.VISIBLE :
                                View.GONE);
                toolTipViewFav.setArrowVisibility(false, true, false, false);
                ((LinearLayout.LayoutParams) toolTipViewFav.toolTipArrowUp.getLayoutParams()).gravity = Gravity.RIGHT;
                ((RelativeLayout.LayoutParams) toolTipViewFav.getLayoutParams()).topMargin = actionBarSize;

                ToolTipView toolTipViewAuto = (ToolTipView) view.findViewById(R.id.tipsAutodelivery);
                toolTipViewAuto.getTextView().setText(R.string.tips_order_autodelivery);
                toolTipViewAuto.setVisibility(
                        mTipsSettings.contains("order_autodelivery_invisibility") ? View.VISIBLE :
                                View.GONE);
                View subscribeView = NewOrder.this.findViewById(R.id.order_cb_subscribe);
                Rect viewLocation = new Rect();
                Rect screenFrame = new Rect();

                ViewUtils.getViewAbsLocation(subscribeView, viewLocation, screenFrame);

                // Empty, so the auto-delivery tip has no other regions to avoid.
                List<Rect> preventRect = new ArrayList<>();
                toolTipViewAuto.locate(preventRect, viewLocation, screenFrame,
                        new ToolTipView.LocationEnum[]{ToolTipView.LocationEnum.Right, ToolTipView.LocationEnum.BottomEnd});
            }
        };
    }

    /**
     * Derives the thumbnail size from the visible window minus the action bar, then sizes each
     * grid to fit its columns. The landscape scroll view is also widened to hold the widest grid.
     */
    private void updateThumbnailSize() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        mThumbnailSize.calculateThumbnailSize(r.width(), r.height() - getResources().
                getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));

        for (ViewGroup group : mIssueGridItems) {
            if (group instanceof SimpleGridLayout) {
                Rect padding = LocalStoreNewspaperView.getContentPadding(GApp.sInstance.getResources().
                        getDrawable(R.drawable.issue_shadow));
                // Grid width is columns times (thumbnail width plus shadow padding). For example,
                // 3 columns of 150 pixels with 10-pixel left and right padding give 3 × 170 = 510.
                group.getLayoutParams().width =
                        ((SimpleGridLayout) group).getColumnCount()
                                * (mThumbnailSize.getThumbnailWidth()
                                + padding.left + padding.right);
                View scrollView = findViewById(R.id.scrollViewLargeLand);
                if (scrollView != null) {
                    // Math.max means the scroll view only grows: a 600-pixel view stays 600 even
                    // if the grid plus padding needs 530.
                    scrollView.getLayoutParams().width =
                            Math.max(scrollView.getLayoutParams().width,
                                    group.getLayoutParams().width + scrollView.getPaddingLeft()
                                            + scrollView.getPaddingRight());
                }
            }
        }
    }

    /**
     * Shows the progress dialog, then either loads now or, if the relevant catalog is updating,
     * registers as a listener and loads from onCatalogLoaded. A null catalog also loads at once.
     */
    private void loadNewspaper() {
        initProgressDialog();
        Catalog catalog = Catalog.getCatalog(
                mResult.getService() == null ?
                        ServiceManager.getPrimaryService() : mResult.getService());
        if (catalog != null && catalog.isUpdating()) {
            catalog.addListener(this);
        } else {
            loadNewspaperAsync();
        }
    }

    /**
     * Cancels any earlier load so that only the newest task's onPostExecute applies; a cancelled
     * AsyncTask skips onPostExecute.
     */
    private void loadNewspaperAsync() {
        if (mLoadNewspaperAsyncTask != null) {
            mLoadNewspaperAsyncTask.cancel(true);
        }
        final LoadNewspaperAsyncTask task = new LoadNewspaperAsyncTask();
        mLoadNewspaperAsyncTask = task;
        // The task is executed from a posted runnable because this method is also reached from
        // onCatalogLoaded, and AsyncTask execution belongs on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Tears down everything registered during the activity's life before calling super.finish: the
     * pending hot zone sizing, the library controller, tooltips, the load task, the image loader,
     * the catalog listeners and the hot zone observer.
     */
    @Override
    public void finish() {
        HandlerHolder.getHandler().removeCallbacks(mFixHotZoneHeightRunnable);
        mController.setMyLibraryController(null);
        mThumbnailView.getOrderImageTitleLayout().setMyLibraryGroupItem(null);
        mToolTipsDialog.clean();
        if (mLoadNewspaperAsyncTask != null) {
            mLoadNewspaperAsyncTask.cancel(true);
            mLoadNewspaperAsyncTask = null;
        }
        mImageLoaderManager.shutdown();
        // The listener is removed from every service's catalog because loadNewspaper may have
        // registered on either the primary or the result's service.
        for (Service s : ServiceManager.getServices()) {
            Catalog.removeListener(s, this);
        }
        GApp.sInstance.getHotzoneController().unregisterDataSetObserver(mHotZoneObserver);
        super.finish();
    }

    /**
     * The menu is cleared first so that repeated inflation does not duplicate items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.order, menu);
        updateOptionMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The favorite item is enabled only once a newspaper has loaded; before that its icon reflects
     * the intent hint. Html.fromHtml turns the trailing &nbsp; entities into non-breaking spaces
     * that pad the title.
     */
    private void updateOptionMenu(Menu menu) {
        final MenuItem mi = menu.findItem(R.id.menu_favorite);
        if (mi != null) {
            boolean favorites = false;
            if (mSelectedNewspaper != null) {
                favorites = mSelectedNewspaper.isFavorite();
                mi.setEnabled(true);
            } else {
                mi.setEnabled(false);
                if (mIsFavorites != null) {
                    favorites = mIsFavorites;
                }
            }

            mi.setIcon(favorites ? R.drawable.i_favorite : R.drawable.i_favorite_empty);
            String sFavorites = GApp.sInstance.getString(favorites ? R.string.my_publication : R.string.add_my_publications);
            mi.setTitle(Html.fromHtml(sFavorites + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"));
            mi.setVisible(isFavoritesVisible());
        }

        // Kept in a field so subclasses can change the radio item's visibility later.
        mMenuRadioItem = menu.findItem(R.id.menu_radio);
        if (mMenuRadioItem != null) {
            setRadioButtonVisibility(mMenuRadioItem);
        }

    }

    /**
     * Visible only for a loaded newspaper whose language is supported and whose radio feature is
     * not disabled.
     */
    protected void setRadioButtonVisibility(final MenuItem mi) {
        mi.setVisible(mSelectedNewspaper != null && mSelectedNewspaper.isLanguageSupported()
                && !mSelectedNewspaper.isRadioDisabled());
    }

    /**
     * Favorites are hidden for offline services. mResult's service is checked last and so wins: a
     * preferred online service with an offline result service yields false.
     */
    protected boolean isFavoritesVisible() {
        boolean result = true;
        if(mPreferedService!=null) {
            result = mPreferedService.isOffline() ? false : true;
        }
        if(mResult!=null&&mResult.getService()!=null) {
            result = mResult.getService().isOffline() ? false : true;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateOptionMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Toggling a favorite is optimistic: the flag flips locally and the menu refreshes at once,
     * then a background request sends the change. Any failure restores the previous value on the
     * main handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.menu_favorite) {
            final boolean isFavorite = mSelectedNewspaper.isFavorite();
            mSelectedNewspaper.setIsFavorite(!isFavorite);
            supportInvalidateOptionsMenu();
            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("NewOrder addToFavortires") {
                @Override
                public void run() {
                    try {
                        //xml
                        StringBuilder request = new StringBuilder();
                        // The request body is an XML fragment holding the content id and 1 or 0
                        // for the new favorite state.
                        request.append("<CID>");
                        request.append(mResult.getCid());
                        request.append("</CID>");
                        request.append("<add-favorites>");
                        request.append(mSelectedNewspaper.isFavorite() ? "1" : "0");
                        request.append("</add-favorites>");

                        //http query
                        HttpRequestHelper httpRequest = new HttpRequestHelper("manage-favorites");
                        httpRequest.setRequestBody(request.toString());
                        // Each cid element in the response is marked as a favorite in the local
                        // provider as the parser reaches its end tag.
                        httpRequest.getResponseElement().getChild("cid").setEndTextElementListener(new EndTextElementListener() {
                            public void end(final String cid) {
                                GApp.sInstance.getNewspaperProvider().updateFavorite(cid, mResult.getService(), true);
                            }
                        });
                        httpRequest.sendRequest(mResult.getService());
                        // Runs after sendRequest returns without throwing, so the local record for
                        // the current content id takes the new state.
                        GApp.sInstance.getNewspaperProvider().updateFavorite(mResult.getCid(), mResult.getService(), mSelectedNewspaper.isFavorite());
                    } catch (Throwable e) {
                        e.printStackTrace();
                        HandlerHolder.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mSelectedNewspaper.setIsFavorite(isFavorite);
                                supportInvalidateOptionsMenu();
                            }
                        });
                    }
                }
            });
        } else {
            if (item.getItemId() == R.id.menu_radio) {
                // Radio needs a selected date, which is passed in yyyyMMdd form together with the
                // title, content id and service name.
                if (mResult.getSelectedDate() != null && mResult.getSelectedDate().date != null)
                    startActivity(GApp.sInstance.getPageController().getRadio(mSelectedNewspaper.getTitle(),
                            mResult.getCid(), new SimpleDateFormat("yyyyMMdd").format(mResult.getSelectedDate().date),
                            mResult.getService().getName(), false));
            } else if (item.getItemId() == android.R.id.home) {
                // Up navigation finishes directly and skips the superclass handler.
                finish();
                return result;
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Dismisses the progress dialog and destroys the popup while the window is going away. The
     * references are nulled, so a later dismissProgressDialog does nothing.
     */
    protected void onStop() {
        super.onStop();
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
        if (mSmartPopupWindow != null) {
            if (mSmartPopupWindow.isShowing()) {
                mSmartPopupWindow.dismiss();
            }
            mSmartPopupWindow.destroy();
            mSmartPopupWindow = null;
        }
    }

    /**
     * Rebuilds the UI in place for the new configuration. The calendar state is captured first
     * because setContentView replaces the calendar view, and the grid list is cleared because its
     * views belong to the old layout.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mState = mCalendarView == null ? null : mCalendarView.getState();
        setContentView(R.layout.order);
        mIssueGridItems.clear();
        updateThumbnailSize();
        // Tooltips are hidden and shown again after 1000 ms so that they are positioned against
        // the new layout.
        mToolTipsDialog.dismiss(false);
        mToolTipsDialog.showDelayed(1000);

        initViews();

        updateAdvertisement();
    }

    /**
     * Posted to the UI thread so it can be called from any thread; a new dialog is created only
     * when none is showing. Cancelling it with back finishes the activity with RESULT_CANCELED,
     * and touches outside do not cancel it.
     */
    private void initProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                        mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "", getString(R.string.dlg_processing), true,
                                true, null);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mProgressDialog = null;
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Dismisses only a dialog that is showing while the activity is not finishing, but always
     * drops the reference.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing() && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    /**
     * Finds the layout's views and attaches every listener, then refreshes grids, thumbnail, hot
     * zone, checkboxes, calendar, buttons and menu from the current fields. Called on create, on
     * configuration change, after loading and on a title switch; each call replaces the earlier
     * listeners.
     */
    private void initViews() {
        mOrderHotZoneLogo = (OrderHotZoneLogo) findViewById(R.id.orderHotZoneLogo);
        mOrderBtnOk = (Button) findViewById(R.id.order_btn_ok);
        mOrderBtnSignIn = (Button) findViewById(R.id.order_btn_signin);
        mCalendarView = (CalendarView) findViewById(R.id.calendarView);

        // Once a newspaper is known, the title and the calendar's full-date mode come from it and
        // its schedule.
        if (mSelectedNewspaper != null) {
            setTitle(mSelectedNewspaper.getTitle());
            mCalendarView.setFullDate(Newspaper.showFullDate(mSelectedNewspaper.getSchedule()));
        }
        mThumbnailView = (OrderImageView) findViewById(R.id.order_thumbnail);
        mThumbnailView.setHotZoneLogo(mOrderHotZoneLogo);
        mThumbnailView.init();
        // On tablets in landscape the thumbnail is centred in the root minus a 40-unit margin. For
        // example, if that margin is 80 pixels, a 900-pixel root and a 600-pixel image give a top
        // margin of (820 − 600) / 2 = 110. A missing bitmap shows the bare logo and forces a
        // reachability check.
        mThumbnailView.setListener(new OrderImageView.Listener() {
            @Override
            public void onSetImageBitmap(OrderImageView sender) {
                View scaleView = findViewById(R.id.orderThumbnailRoot);
                if (GlobalConfiguration.isTablet() && mThumbnailSize.getIsLandscape() && scaleView != null) {
                    final int thumbHeight = sender.getMeasuredHeight();
                    final int rootHeight = scaleView.getMeasuredHeight() - GlobalConfiguration.getDimensionSize(40);
                    ((FrameLayout.LayoutParams) sender.getLayoutParams()).topMargin =
                            mThumbnailCenterVertical
                                    ? (int) Math.max(0, (rootHeight - thumbHeight) / 2f) : 0;
                    sender.requestLayout();
                }

                Drawable drawable = mThumbnailView.getDrawable();
                if (drawable == null || drawable instanceof BitmapDrawable &&
                        ((BitmapDrawable) drawable).getBitmap() == null) {
                    mOrderThumbnailProgress.setVisibility(View.VISIBLE);
                    mOrderThumbnailProgress.setLogoVisibility(View.VISIBLE);
                    mOrderThumbnailProgress.setLogoProgressVisibility(View.INVISIBLE);
                    GApp.sInstance.getServiceReachability().force();
                }

            }
        });
        mOrderThumbnailProgress = (LogoLoaderLayout) findViewById(R.id.order_thumbnail_progress);

        // A tap or a pinch on the scroll area confirms the order. Swipes step through mIssueDates
        // by index: with dates [d0, d1, d2] and d1 selected, a left swipe selects d2 and a right
        // swipe d0. At either end nothing happens.
        findViewById(R.id.orderScrollView).setOnTouchListener(new OnMultiTouchListener() {
            @Override
            public void onSingleTap() {
                confirmOrder();
            }

            @Override
            public void onScale() {
                confirmOrder();
            }

            @Override
            public void onSwipeLeft() {
                if (mIssueDates == null || mIssueDates.isEmpty())
                    return;
                for (int i = 0; i < mIssueDates.size(); i++) {
                    if (mIssueDates.get(i).equals(mResult.getSelectedDate()) && i + 1 < mIssueDates.size()) {
                        final IssueDateInfo dateInfo = mIssueDates.get(i + 1);
                        mSelectedNewspaper = createOtherDateIssue(dateInfo);
                        selectDate(dateInfo);
                        break;
                    }
                }
            }

            @Override
            public void onSwipeRight() {
                if (mIssueDates == null || mIssueDates.isEmpty())
                    return;
                for (int i = 0; i < mIssueDates.size(); i++) {
                    if (mIssueDates.get(i).equals(mResult.getSelectedDate()) && i - 1 >= 0) {
                        final IssueDateInfo dateInfo = mIssueDates.get(i - 1);
                        mSelectedNewspaper = createOtherDateIssue(dateInfo);
                        selectDate(dateInfo);
                        break;
                    }
                }
            }
        });
        // Only the supplement and issue grids known so far are built; the later loads rebuild
        // them.
        buildSubItems(true);
        invalidateThumbnail();
        mCalendarView.setSelectDateEnabled(mDateSelectEnabled);
        mCalendarView.setListener(new CalendarView.Listener() {
            @Override
            public void onDateSelected(Date date) {
                selectDate(date);
            }
        });
        updateHotZoneInfo();
        // setChecked keeps the listener, attached a few lines below, from reacting to this initial
        // state.
        final CompoundButton orderCbSubscribe = (CompoundButton) findViewById(R.id.order_cb_subscribe);
        setChecked(orderCbSubscribe, mResult.isSubscription());

        // Returns the supplements checkbox so its listener can be attached below.
        final CompoundButton orderCbIncludeSupplements = updateSupplementsCheckboxVisibility();
        updateCalendar();
        mOrderBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmOrder();
            }
        });

        mOrderBtnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(GApp.sInstance.getPageController().getAuthorization(), NEW_ORDER_AUTHORIZE);
            }
        });

        // Subscribing or unsubscribing updates mResult and sends the change at once. On error both
        // mResult and the checkbox revert, the latter through setChecked so the revert does not
        // trigger another request, and an alert shows the server message.
        orderCbSubscribe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (mIgnoreCheckedChange) {
                    return;
                }

                mResult.setSubscription(isChecked);
                mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "", getString(R.string.dlg_processing), true,
                        true, null);
                mProgressDialog.setCanceledOnTouchOutside(false);
                Subscription.manageSubscriptions(mResult.getCid(), mResult.isIncludeSupplements(), false,
                        mResult.isSubscription(), mResult.isIncludeSupplements(), mResult.getService(), new Subscription.OnSubscriptionProcessedListener() {
                            @Override
                            public void onSubscriptionProcessed() {
                                dismissProgressDialog();
                            }

                            @Override
                            public void onError(String message) {
                                dismissProgressDialog();
                                mResult.setSubscription(!isChecked);
                                setChecked(buttonView, !isChecked);
                                GApp.sInstance.getUserNotification().createAlertDialog(NewOrder.this, getString(R.string.error_dialog_title), message).show();
                            }
                        });
            }
        });

        // The include-supplements choice always updates mResult and the button label, because
        // getNewspaperState depends on it. Only for an existing subscription is the change also
        // sent to the server; on error it is reverted the same way as the subscribe checkbox.
        orderCbIncludeSupplements.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (mIgnoreCheckedChange) {
                    return;
                }

                mResult.setIncludeSupplements(isChecked);
                updateButtons();
                if (!mResult.isSubscription()) {
                    return;
                }

                mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "", getString(R.string.dlg_processing), true,
                        true, null);
                mProgressDialog.setCanceledOnTouchOutside(false);
                Subscription.manageSubscriptions(mResult.getCid(), !mResult.isIncludeSupplements(), true,
                        true, mResult.isIncludeSupplements(), mResult.getService(), new Subscription.OnSubscriptionProcessedListener() {
                            @Override
                            public void onSubscriptionProcessed() {
                                dismissProgressDialog();
                            }

                            @Override
                            public void onError(String message) {
                                dismissProgressDialog();
                                setChecked(buttonView, !isChecked);
                                mResult.setIncludeSupplements(!isChecked);
                                GApp.sInstance.getUserNotification().createAlertDialog(NewOrder.this, getString(R.string.error_dialog_title), message).show();
                                updateButtons();
                            }
                        });
            }
        });

        // Refreshes the button label and the menu after the views and listeners above are in
        // place.
        updateButtons();
        supportInvalidateOptionsMenu();
        // The thumbnail moves at half the scroll speed using integer division: a scroll of 201
        // pixels shifts it by 100.
        View scrollView = findViewById(R.id.scrollView);
        if (scrollView != null && scrollView instanceof ParallaxScrollView) {
            ((ParallaxScrollView) scrollView).setListener(new ParallaxScrollView.ParallaxListener() {
                @Override
                public void onScrollChanged(int t) {
                    mThumbnailView.setTranslationY(t / 2);
                }
            });
        }
    }

    /**
     * The supplements checkbox is hidden unless supplements exist and the selected issue is not
     * itself a supplement; the splitter shows only when both checkboxes are visible. Checking
     * emptiness first means the selected newspaper is never read while the list is empty.
     */
    protected CompoundButton updateSupplementsCheckboxVisibility() {
        CompoundButton orderCbIncludeSupplements = (CompoundButton) findViewById(R.id.order_cb_include_supplements);
        orderCbIncludeSupplements.setVisibility(View.GONE);
        if (mSupplements != null && !mSupplements.isEmpty() && !mSelectedNewspaper.isSupplement()) {
            orderCbIncludeSupplements.setVisibility(View.VISIBLE);
            setChecked(orderCbIncludeSupplements, mResult.isIncludeSupplements());
        }

        CompoundButton orderCbSubscribe = (CompoundButton) findViewById(R.id.order_cb_subscribe);

        findViewById(R.id.order_cb_subscribe_splitter).setVisibility(
                orderCbSubscribe.getVisibility() == View.VISIBLE && orderCbIncludeSupplements.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        return orderCbIncludeSupplements;
    }

    /**
     * Posted 500 ms after the hot zone page finishes. If the page has content, the WebView's
     * height becomes the smallest of its desired height, a screen-based cap and the thumbnail
     * height, and the logo container is sized to match. An empty page leaves the logo invisible.
     */
    private Runnable mFixHotZoneHeightRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                WebView webView = mOrderHotZoneLogo.getWebView();
                if (webView.getContentHeight() > 0) {
                    mOrderHotZoneLogo.setVisibility(View.VISIBLE);
                    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    // Tablets allow 25% of the screen height; phones the smaller of 400 DPI units
                    // and 20%. For example, a 2000-pixel phone screen at DPI 3 gives min(1200,
                    // 400) = 400.
                    int maxHeight = GlobalConfiguration.isTablet() ? (int) (0.25f * metrics.heightPixels)
                            : (int) Math.min(GlobalConfiguration.DPI * 400, (int) (0.2f * metrics.heightPixels));
                    // Taking the larger of measured and content height makes sure the content is
                    // not cut off before the caps apply; for example, 250 against a cap of 400 and
                    // a 700-pixel thumbnail stays 250.
                    int desiredHeight = Math.max(webView.getMeasuredHeight(), webView.getContentHeight());
                    webView.getLayoutParams().height = Math.min(Math.min
                            (maxHeight, desiredHeight), mThumbnailSize.getThumbnailHeight());
                    // The container must also include the WebView's top margin.
                    mOrderHotZoneLogo.getLayoutParams().height = webView.getLayoutParams().height +
                            ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin;
                    // The client is removed so that later page loads do not post this sizing
                    // again.
                    webView.setWebViewClient(null);
                    webView.requestLayout();
                    mOrderHotZoneLogo.requestLayout();
                }
            }
        }
    };

    /**
     * Applies only to layouts with the landscape scroll view. The thumbnail width is the smaller
     * of 470 DPI units and the space left beside the scroll view minus 80 units. For example, at
     * DPI 2 with 1920 total and a 600-pixel scroll view, min(940, 1920 − 600 − 160) = 940.
     */
    private void invalidateThumbnail() {
        View mScrollViewLandscape = findViewById(R.id.scrollViewLargeLand);
        if (mScrollViewLandscape != null) {
            mThumbnailView.getLayoutParams().width = (int) Math.min(470 *
                            GlobalConfiguration.DPI,
                    mThumbnailSize.getWidth() - mScrollViewLandscape.getLayoutParams().width -
                            80 * GlobalConfiguration.DPI);
            mThumbnailView.requestLayout();

        }
    }

    /**
     * Prefers the matching entry in mIssueDates because it carries the issue and expunge versions;
     * a date not in the list is wrapped without them.
     */
    private void selectDate(Date date) {
        if (mIssueDates != null) {
            for (IssueDateInfo dateInfo : mIssueDates) {
                if (dateInfo.date.equals(date)) {
                    selectDate(dateInfo);
                    return;
                }
            }
        }
        selectDate(new IssueDateInfo(date));
    }

    /**
     * Only the other-issues section is rebuilt, and without the height animation. The supplement
     * grid stays, and updateCalendar reloads the thumbnail and buttons.
     */
    protected void selectDate(IssueDateInfo date) {
        mResult.setSelectedDate(date);
        updateCalendar();
        buildSubItems(false, true);
    }


    /**
     * Hook for subclasses, called on the UI thread after every FetchDataTask, whether or not it
     * succeeded.
     */
    protected void onIssueDataFetched() {

    }

    /**
     * Rebuilds every section, not just the other-issues one.
     */
    protected void buildSubItems(boolean mainButtonsAdjust) {
        buildSubItems(mainButtonsAdjust, false);
    }

    /**
     * Builds the section data, then either replaces all grid views or swaps in only the
     * other-issues grid. Optionally, it animates the thumbnail wrapper's height to fit what
     * remains.
     */
    private void buildSubItems(final boolean mainButtonsAdjust, boolean fromIssueDate) {
        mSubItems = new ArrayList<SubItems>();
        // When the selected issue is a supplement, the section is titled with the main title and
        // starts with the main item. For example, viewing supplement B of main M with supplements
        // A, B, C gives "M": [M, A, C].
        if (mSupplements != null && !mSupplements.isEmpty()) {

            SubItems subItems = createSubItems();

            // mMain is non-null whenever supplements are present, because LoadSupplementAsyncTask
            // only queries when mMain exists.
            if (mMain.getCid().equals(mSelectedNewspaper.getCid())) {
                subItems.title = getString(R.string.supplements);
            } else {
                subItems.items.add(mMain);
                subItems.title = mMain.getTitle();
            }

            for (Newspaper supplement : mSupplements) {
                if (!supplement.getCid().equals(mSelectedNewspaper.getCid())) {
                    subItems.items.add(supplement);
                }
            }

            // A section with no items left after excluding the selected issue is dropped.
            if (!subItems.items.isEmpty()) {
                mSubItems.add(subItems);
            }

        }

        // Needs a selected date so that it can be excluded; each entry is a clone of the selected
        // issue with that date's versions.
        if (mIssueDates != null && !mIssueDates.isEmpty() && mResult.getSelectedDate() != null) {
            SubItems ii = createSubItems();

            ii.title = getString(R.string.other_issues);

            for (int i = 0; i < mIssueDates.size() && ii.items.size() < NUMBER_LATEST_ISSUES; i++) {
                final IssueDateInfo issueDateInfo = mIssueDates.get(i);
                if (!issueDateInfo.date.equals(mResult.getSelectedDate().date)) {
                    Newspaper tmpNp = createOtherDateIssue(issueDateInfo);
                    ii.items.add(tmpNp);
                }
            }

            if (!ii.items.isEmpty()) {
                mSubItems.add(ii);
            }
        }

        // Subclass hook that may add further sections to mSubItems before the views are built.
        buildExtraItems();

        // Collects the section title views so their measured height can be counted in the
        // thumbnail height below.
        List<View> tips = new ArrayList<>();
        View view1 = findViewById(R.id.order_issue_grids_holder);
        if (view1 != null) {
            // The holder and the container are hidden when there are no sections at all.
            view1.setVisibility(mSubItems.isEmpty() ? View.GONE : View.VISIBLE);
        }

        view1 = findViewById(R.id.order_supplement_container);
        if (view1 != null) {
            view1.setVisibility(mSubItems.isEmpty() ? View.GONE : View.VISIBLE);

            if (view1 instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view1;
                ViewGroup gridLayout;
                TextView tvTitle;

                // A partial rebuild finds the other-issues section by its view tag, which holds
                // the section title. The supplements section is left in place.
                if (fromIssueDate) {
                    int count = viewGroup.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View v = viewGroup.getChildAt(i);
                        final String description = (String) v.getTag();
                        if (description != null && description.equals(getString(R.string.other_issues))) {
                            viewGroup.removeViewAt(i);
                            mIssueGridItems.remove(i);
                        }
                    }
                } else {
                    viewGroup.removeAllViews();
                    mIssueGridItems.clear();
                }

                for (int i = 0; i < mSubItems.size(); i++) {
                    final SubItems item = mSubItems.get(i);

                    // In partial mode only the other-issues section is inflated; it is inserted at
                    // its index in mSubItems so the order matches the data.
                    if (!fromIssueDate || (fromIssueDate && item.title.equals(getString(R.string.other_issues)))) {

                        View gridHolder = LayoutInflater.from(this).inflate(R.layout.order_additional_issues, null);
                        gridHolder.setTag(item.title);
                        tvTitle = (HeaderTextView) gridHolder.findViewById(R.id.items_label);
                        tvTitle.setText(item.title);
                        gridLayout = (SimpleGridLayout) gridHolder.findViewById(R.id.items_gridlayout);
                        buildSubItems(gridLayout, item.items);
                        mIssueGridItems.add(i, gridLayout);
                        tips.add(tvTitle);

                        // Both the view and its grid are inserted at index i, keeping
                        // mIssueGridItems in the same order as the container's children.
                        viewGroup.addView(gridHolder, i);
                    }
                }
            }
        }

        // Sizes the newly created grids.
        updateThumbnailSize();

        // Shrinks or grows the thumbnail wrapper to the height left after the controls, a 28-unit
        // margin and two title heights, with a floor of 240 units. For example, with available
        // 1600, controls 400, margin 56, title 60 and a floor of 480: max(480, 1600 − 400 − 56 −
        // 120) = 1024.
        if (mainButtonsAdjust) {
            final View mMainViewController = findViewById(R.id.order_control_wrapper);
            if (mMainViewController == null) {
                return;
            }
            mMainViewController.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            for (View view : tips) {
                view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            View orderTumbnailWrapper = findViewById(R.id.order_thumbnail_wrapper);
            if (orderTumbnailWrapper == null) {
                return;
            }
            int maxThumbnailHeight = Math.max(
                    GlobalConfiguration.getDimensionSize(240),
                    mThumbnailSize.getHeight() - mMainViewController.getMeasuredHeight()
                            - GlobalConfiguration.getDimensionSize(28)
                            - (mSubItems.size() > 0 ?
                            tips.get(0).getMeasuredHeight() * 2 : 0));

            // Before API 14 the height is set directly; otherwise a 300 ms accelerate-decelerate
            // animation runs from the current height.
            if (Build.VERSION.SDK_INT < 14) {
                orderTumbnailWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        maxThumbnailHeight));
            } else {
                ValueAnimator heightAnimator =
                        ValueAnimator.ofObject(new HeightEvaluator(orderTumbnailWrapper),
                                orderTumbnailWrapper.getHeight(), maxThumbnailHeight);
                AnimatorSet animatorSet = new AnimatorSet();
                heightAnimator.setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
                animatorSet.play(heightAnimator);
                animatorSet.start();
            }
        }
    }

    /**
     * Works on a clone, so the selected newspaper keeps its own date and versions.
     */
    private Newspaper createOtherDateIssue(IssueDateInfo issueDateInfo) {
        Newspaper tmpNp = (Newspaper) mSelectedNewspaper.clone();
        tmpNp.latestIssueDate = issueDateInfo.date;
        tmpNp.mIssueVersion = issueDateInfo.issueVersion;
        tmpNp.mExpungeVersion = issueDateInfo.expungeVersion;
        return tmpNp;
    }

    /**
     * Factory hook so subclasses can supply their own section type.
     */
    protected SubItems createSubItems() {
        return new SubItems();
    }

    /**
     * Subclass hook called once the newspaper has loaded, before supplements and dates are
     * fetched.
     */
    protected void populateExtraItems() {

    }

    /**
     * Subclass hook called during every buildSubItems.
     */
    protected void buildExtraItems() {

    }

    /**
     * Does nothing until the view, the newspaper and a selected date all exist. It binds the
     * library entry and download click, then requests the issue image for the selected date, using
     * a clone that carries that date's versions.
     */
    private void loadThumbnail() {
        if (mThumbnailView != null && mSelectedNewspaper != null && mResult.getSelectedDate() != null) {
            setMyLibraryItem();
            mThumbnailView.getOrderImageTitleLayout().getDownloadProgress().
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            thumbnailDownloadClick();
                        }
                    });
            final IssueDateInfo selectedDate = mResult.getSelectedDate();
            Newspaper tmpNp = (Newspaper) mSelectedNewspaper.clone();
            tmpNp.mExpungeVersion = selectedDate.expungeVersion;
            tmpNp.mIssueVersion = selectedDate.issueVersion;
            final ImageLoaderManager.LoadIssueThumbnailParams params = new ImageLoaderManager.LoadIssueThumbnailParams(tmpNp, selectedDate.date);
            // The requested width is the nearest supported size to the laid-out width, or to the
            // thumbnail-size width before layout while the view is still 0 wide.
            if (mThumbnailView.getWidth() > 0) {
                params.width = ImageLoaderManager.ImageSizeResolver.findNearestByWidth(mThumbnailView.getWidth());
            } else {
                params.width = ImageLoaderManager.ImageSizeResolver.findNearestByWidth(mThumbnailSize.getWidth());
            }

            params.scale = ImageLoaderManager.Scale.None;
            params.nullImage = false;

            // The placeholder is sized first, so the logo shows only while the image is still an
            // empty placeholder.
            prepareEmptyImage(params);
            mOrderThumbnailProgress.setLogoProgressVisibility(View.VISIBLE);
            mOrderThumbnailProgress.setLogoVisibility(
                    mThumbnailView.isEmptyImage() ? View.VISIBLE : View.INVISIBLE);
            mImageLoaderManager.loadIssueThumbnail(mThumbnailView, params, mOrderThumbnailProgress);
        }
    }

    /**
     * Needs a content id and a selected date; the library controller starts, pauses or resumes the
     * download for the main thumbnail's entry.
     */
    private void thumbnailDownloadClick() {
        if (!TextUtils.isEmpty(mResult.getCid()) && mResult.getSelectedDate() != null && mResult.getSelectedDate().date != null) {
            mController.getMyLibraryController()
                    .downloadItemClick(mThumbnailView.getOrderImageTitleLayout().getMyLibraryGroupItem(), mSelectedNewspaper,
                            mResult.getSelectedDate().date);
            mThumbnailView.getOrderImageTitleLayout().invalidateProgress();
            updateButtons();
        }
    }

    /**
     * Builds the subtitle from the country name (only when there is exactly one country) and the
     * language, joined with " / ". It then binds the library entry so download progress reaches
     * newspaperItemViewDownloadInterface.
     */
    private void setMyLibraryItem() {
        if (mThumbnailView != null && mSelectedNewspaper != null && mResult.getSelectedDate() != null) {
            StringBuffer buffer = new StringBuffer();
            if (mSelectedNewspaper.countries != null && mSelectedNewspaper.countries.size() == 1) {
                buffer.append(mSelectedNewspaper.countries.get(0).getName());
            }
            if (mSelectedNewspaper.getLanguage() != null) {
                if (buffer.length() > 0) {
                    buffer.append(" / ");
                }
                buffer.append(mSelectedNewspaper.getLanguage().getName());
            }

            MyLibraryGroup myLibraryGroup = new MyLibraryGroup(GApp.sInstance.getMyLibraryCatalog().
                    findItem(mSelectedNewspaper.getCid(), mResult.getSelectedDate().date));
            mThumbnailView.getOrderImageTitleLayout().
                    setData(myLibraryGroup,
                            buffer.toString(), mController.isRecentlyRead(mSelectedNewspaper.getCid(), mResult.getSelectedDate().date));
            mController.getMyLibraryController().addDownloadState(myLibraryGroup,
                    newspaperItemViewDownloadInterface);
        } else {
            // Without a newspaper or date, the title layout is cleared to no entry, an empty
            // subtitle and not recently read.
            mThumbnailView.getOrderImageTitleLayout().setData(null, "", false);
        }
    }

    /**
     * Only an empty placeholder is resized. Unknown preview dimensions give 200 by 200; otherwise
     * the height follows the preview's aspect ratio, so width 600 with a 1000 by 1500 preview
     * gives height 900.
     */
    private void prepareEmptyImage(ImageLoaderManager.LoadIssueThumbnailParams params) {
        if (mThumbnailView.isEmptyImage()) {
            if (!(mSelectedNewspaper.getPreviewHeight() > 0 && mSelectedNewspaper.getPreviewWidth() > 0))
                mThumbnailView.setEmptyImage(200, 200);
            else {
                mThumbnailView.setEmptyImage(
                        params.width,
                        (int) ((params.width * 1f * mSelectedNewspaper.getPreviewHeight()) / mSelectedNewspaper.getPreviewWidth())
                );
            }
        }
    }

    /**
     * One-shot switch away from vertical centring. A relayout is requested only when the top
     * margin actually changes.
     */
    private void resetThumbnailCenterVertical() {
        if (mThumbnailCenterVertical) {
            mThumbnailCenterVertical = false;
            final int top = ((FrameLayout.LayoutParams) mThumbnailView.getLayoutParams()).topMargin;
            ((FrameLayout.LayoutParams) mThumbnailView.getLayoutParams()).topMargin = 0;
            if (top != 0) {
                mThumbnailView.requestLayout();
            }
        }
    }

    /**
     * Cancels any pending sizing and resets the WebView to wrap its content. The logo is hidden
     * unless the service is primary or offline, the hot zone is active and the info has logo HTML.
     * Otherwise the HTML is loaded while the logo stays invisible until mFixHotZoneHeightRunnable
     * sizes it.
     */
    private void updateHotZoneInfo() {
        final WebView webView = mOrderHotZoneLogo.getWebView();
        HandlerHolder.getHandler().removeCallbacks(mFixHotZoneHeightRunnable);
        webView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (mResult.getService() == null || mHotZoneInfo == null ||
                !(mResult.getService().isPrimary() || mResult.getService().isOffline()) ||
                TextUtils.isEmpty(mHotZoneInfo.logo) || !isActiveHotZone()) {
            mOrderHotZoneLogo.setVisibility(View.GONE);
            return;
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                HandlerHolder.getHandler().postDelayed(mFixHotZoneHeightRunnable, 500);
            }
        });
        // The thumbnail stops centring vertically once a logo may take space above it.
        resetThumbnailCenterVertical();
        mOrderHotZoneLogo.setVisibility(View.INVISIBLE);
        webView.loadDataWithBaseURL(null, mHotZoneInfo.logo, "text/html", "UTF-8", null);
    }

    private void updateAdvertisement() {
    }

    /**
     * Fills one grid with clickable issue cells. Tapping a cell with the current content id
     * selects its date; tapping another title switches the order to it and refetches its dates.
     */
    private void buildSubItems(ViewGroup gridLayout, List<Newspaper> items) {

        gridLayout.setVisibility(View.VISIBLE);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The view tag set in createSupplementItem holds the Newspaper for the cell.
                mSelectedNewspaper = (Newspaper) v.getTag();

                if (mSelectedNewspaper.getCid().equals(mResult.getCid())) {
                    selectDate(mSelectedNewspaper.latestIssueDate);
                } else {
                    // A title switch reuses the first load's mMain, mSupplements and mServices,
                    // because it only reinitialises the views and refetches the dates.
                    mResult.setCid(mSelectedNewspaper.getCid());
                    mResult.setSelectedDate(new IssueDateInfo(mSelectedNewspaper));
                    mIssueDates = null;
                    initViews();
                    fetchDates();
                }
                // The landscape scroll view is preferred; whichever exists is scrolled to the top
                // so the new selection is in view.
                View scrollView = findViewById(R.id.scrollViewLargeLand);
                if (scrollView == null)
                    scrollView = findViewById(R.id.scrollView);

                if (scrollView != null)
                    scrollView.scrollTo(0, 0);
            }
        };

        // Old cells are removed first so that repeated builds do not stack.
        gridLayout.removeAllViews();
        for (Newspaper item : items) {

            View view = createSupplementItem(item);
            view.setOnClickListener(onClickListener);
            gridLayout.addView(view);
            // Cells get the zoom-in click effect after they are added.
            ViewUtils.zoomInPerformAsClick(view);

        }

    }

    /**
     * Cancels any fetch still running, so only the newest result is applied.
     */
    private void fetchDates() {
        if (mFetchDatesTask != null) {
            mFetchDatesTask.cancel(true);
        }
        mFetchDatesTask = new FetchDataTask();
        mFetchDatesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inflates one grid cell for an issue and attaches its thumbnail, library state and download
     * button. The Newspaper is stored as the view tag for the grid's click handler.
     */
    private View createSupplementItem(final Newspaper item) {
        View view = LayoutInflater.from(this).inflate(R.layout.local_store_newspaper_item, null);
        view.setTag(item);
        final LocalStoreNewspaperView result = (LocalStoreNewspaperView) view.findViewById(R.id.viewItem);
        result.init(view, true);
        ImageLoaderManager.LoadIssueThumbnailParams params = new ImageLoaderManager.LoadIssueThumbnailParams(item, item.latestIssueDate);
        params.width = mThumbnailSize.getThumbnailWidth();
        result.setInCloud(mController.isRecentlyRead(item.getCid(), item.latestIssueDate));
        result.setMyLibraryGroupItem(new MyLibraryGroup(
                GApp.sInstance.getMyLibraryCatalog().findItem(item.getCid(), item.latestIssueDate)));
        UserSubscriptionStatus status = mResult.getStatus();

        // The free-issue badge is hidden when the hot zone is active or the user's status is
        // unlimited.
        if (HotzoneController.Status.Active.equals(GApp.sInstance.getHotzoneController().getLastStatus()) ||
                status != null && status.isUnlimited()) {
            result.setShowFreeIcon(false);
        }
        result.buildItem(mThumbnailSize.getThumbnailWidth(), mThumbnailSize.getThumbnailHeight(), mImageLoaderManager,
                mSelectedNewspaper, params, false, NewspapersBaseAdapter.ViewMode.Grid, null);
        // Registers the cell so the library controller can report download progress to it.
        mController.getMyLibraryController().addDownloadState(result.getMyLibraryGroupItem(), result);
        result.getDownloadProgress().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.getMyLibraryController().downloadItemClick(result.getMyLibraryGroupItem(), item);
                result.invalidate();
            }
        });
        return view;

    }


    /**
     * Pushes the selected date, the issue dates and any saved state to the calendar, then reloads
     * the thumbnail. It also refreshes the buttons, the remaining-issues banner and the service
     * spinner.
     */
    private void updateCalendar() {
        if (mResult.getSelectedDate() != null) {
            mCalendarView.setData(mResult.getSelectedDate().date, mIssueDates, mState);
            mState = null;
        }
        if (mThumbnailView != null && mResult.getSelectedDate() != null) {
            loadThumbnail();
        }

        mCalendarView.updateView();
        updateButtons();
        updateIssuesRemaining();
        updateSources();
    }

    /**
     * The spinner shows only when more than one service offers the title and no service is fixed
     * by the intent.
     */
    private void updateSources() {
        Spinner spinner = (Spinner) findViewById(R.id.service_spinner);
        if (mServices != null && mServices.size() > 1 && mPreferedService == null) {
            spinner.setVisibility(View.VISIBLE);
            // The listener is removed before the adapter and selection change, so they do not
            // count as a user choice; setSelection with false also skips animation.
            spinner.setOnItemSelectedListener(null);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item);
            for (Service s : mServices) {
                adapter.add(s.getName());
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(adapter.getPosition(mResult.getService().getName()), false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Service service = ServiceManager.getByName(adapter.getItem(i));
                    // Reselecting the current service does nothing. A different one becomes the
                    // order's service, is remembered for saving after a successful order, and
                    // triggers a hot zone refresh and a new fetch of dates.
                    if(mResult.getService().getId()!=service.getId()) {
                        mResult.setService(service);
                        mUserPreferrServiceId = service.getId();
                        updateHotZoneInfo();
                        fetchDates();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        } else {
            spinner.setVisibility(View.GONE);
        }

    }

    /**
     * Decides whether the remaining-issues banner and the sign-in button show; both apply only to
     * paid titles while the hot zone is inactive.
     */
    private void updateIssuesRemaining() {
        IssuesRemaining mIssuesRemaining = (IssuesRemaining) findViewById(R.id.issuesRemaining);
        if (mIssuesRemaining != null) {
            boolean update = false;
            boolean updateSignInButton = false;
            if (!isActiveHotZone() && mSelectedNewspaper != null && !mSelectedNewspaper.isFree()) {
                // A device account on an online service offers sign-in.
                if (mResult.getService() != null && !mResult.getService().isOffline()
                        && mResult.getService().isDeviceAccount()) {
                    updateSignInButton = true;
                }
                // For example, with an alert threshold of 5, a non-trial status with 3 credits
                // shows the banner; 0 credits or 5 credits do not.
                if (mResult.getStatus() != null && !mResult.getStatus().isFreeTrial()
                        && mResult.getStatus().getRemainigCredits() > 0
                        && mResult.getStatus().getRemainigCredits() < GApp.sInstance.getAppConfiguration().getIssueBalanceAlert()) {
                    update = true;
                }
                // When accounts cannot be added, the banner is always suppressed. The sign-in
                // button stays only if the install suggestion is allowed and the banner condition
                // held, and it then opens the install link instead.
                if (!GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount()) {
                    if (updateSignInButton) {
                        if (!GApp.sInstance.getAppConfiguration().isSdkDisableSuggestInstallPressReader() && update) {
                            mOrderBtnSignIn.setText(getString(R.string.install_fullversion));
                            mOrderBtnSignIn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.install_fullversion_link)));
                                    startActivity(intent);
                                }
                            });
                        } else {
                            updateSignInButton = false;
                        }
                    }
                    update = false;
                }
            }
            if (update) {
                mIssuesRemaining.update(mResult.getStatus());
            }
            mIssuesRemaining.setVisibility(update ? View.VISIBLE : View.GONE);
            updateSignInButtonVisibility(updateSignInButton);
        }
    }

    private boolean isActiveHotZone() {
        return GApp.sInstance.getHotzoneController().getLastStatus() ==
                HotzoneController.Status.Active;
    }

    private void updateSignInButtonVisibility(boolean visible) {
        mOrderBtnSignIn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Order of checks: without supplements, the library entry for the selected date decides. With
     * supplements, any section item lacking a date or a real library entry gives Download, and
     * otherwise the main entry decides. Advice entries count as absent, and the fallback is
     * Download.
     */
    protected NewspaperStateEnum getNewspaperState() {
        if (mResult.getSelectedDate() != null && !mResult.isIncludeSupplements()) {
            MyLibraryItem item =
                    GApp.sInstance.getMyLibraryCatalog().findItem(mResult.getCid(), mResult.getSelectedDate().date);
            if (item != null && !item.isAdvice()) {
                return item.isReady() ? NewspaperStateEnum.Open :
                        item.isPaused() ? NewspaperStateEnum.Download : NewspaperStateEnum.Downloading;
            }
        }
        // Every section is walked, so other-date issues count too. For example, a ready main issue
        // with one missing supplement still gives Download.
        if (mResult.isIncludeSupplements()) {
            for (SubItems subItems : mSubItems) {
                for (Newspaper item : subItems.items) {
                    Date date = item.latestIssueDate;
                    if (item.latestIssueDate == null) {
                        return NewspaperStateEnum.Download;
                    }
                    MyLibraryItem mlItem = GApp.sInstance.getMyLibraryCatalog().findItem(item.getCid(), date);
                    if (mlItem == null || mlItem.isAdvice()) {
                        return NewspaperStateEnum.Download;
                    }
                }
            }
        }
        if (mResult.getSelectedDate() != null) {
            MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().
                    findItem(mResult.getCid(), mResult.getSelectedDate().date);
            if (item != null && !item.isAdvice()) {
                return item.isReady() ? NewspaperStateEnum.Open :
                        item.isPaused() ? NewspaperStateEnum.Download : NewspaperStateEnum.Downloading;
            }
        }
        return NewspaperStateEnum.Download;
    }

    /**
     * Sets the main button label from the library state, forcing Downloading while an order is in
     * flight.
     */
    private void updateButtons() {
        mOrderBtnOk.setEnabled(true);

        NewspaperStateEnum state = getNewspaperState();
        if (mOrdering) {
            state = NewspaperStateEnum.Downloading;
        }
        switch (state) {
            case Open:
                mOrderBtnOk.setText(R.string.menu_issue_open);
                break;
            case Download:
                mOrderBtnOk.setText(R.string.btn_download);
                break;
            case Downloading:
                final MyLibraryGroup itemGroup = mThumbnailView.getOrderImageTitleLayout().getMyLibraryGroupItem();
                // A percentage is added only when the entry reports progress above zero, giving
                // for example the downloading label followed by "(42%)".
                if (itemGroup == null || itemGroup.item == null || !itemGroup.item.needShowDownloadProgress(true) ||
                        itemGroup.item.getProgress() <= 0){
                    mOrderBtnOk.setText(getString(R.string.btn_downloading));
                } else {
                    mOrderBtnOk.setText(getString(R.string.btn_downloading) + " (" +
                            String.valueOf(itemGroup.item.getProgress() + "%") + ")");
                }
                // Only the Downloading state disables the button; the first line re-enables it for
                // the others.
                mOrderBtnOk.setEnabled(false);
                break;
        }
    }

    /**
     * If the set of services changed, or the fixed service disappeared, the screen closes when no
     * services remain. Otherwise it falls back to the primary service and reloads.
     */
    protected void onResume() {
        super.onResume();

        if (!ServiceManager.equalServices(mAllServices) ||
                mPreferedService != null && !ServiceManager.getServices().contains(mPreferedService)) {
            mAllServices = ServiceManager.getServices();
            if (mAllServices.isEmpty()) {
                finish();
            } else {
                mPreferedService = null;
                mResult.setService(ServiceManager.getPrimaryService());
                loadNewspaper();
            }
        }
    }

    /**
     * Ignored while an order is running or the activity is finishing, and needs a content id and a
     * selected date.
     */
    protected void confirmOrder() {
        if (mOrdering || isFinishing())
            return;
        if (!TextUtils.isEmpty(mResult.getCid()) && mResult.getSelectedDate() != null &&
                mResult.getSelectedDate().date != null) {
            MyLibraryItem myLibraryItem = GApp.sInstance.getMyLibraryCatalog().
                    findItem(mResult.getCid(), mResult.getSelectedDate().date);
            // A real library entry is never re-ordered: paused entries resume through the download
            // click, ready ones open, and one still downloading is left alone.
            if (myLibraryItem != null && !myLibraryItem.isAdvice() && !myLibraryItem.isVirtual()) {
                if (myLibraryItem.isPaused()) {
                    thumbnailDownloadClick();
                } else if (myLibraryItem.isReady()) {
                    setResult(RESULT_OK);
                    // Marks the entry current before the viewer starts; the activity then finishes
                    // with RESULT_OK.
                    myLibraryItem.setAsCurrent();

                    Intent intent = GApp.sInstance.getPageController().getNewspaperView();
                    startActivity(intent);
                    finish();
                }
            } else {
                // The flag and label are set before OrderHelper starts, so repeated taps are
                // ignored.
                mOrdering = true;
                updateButtons();
                OrderHelper orderHelper = GApp.sInstance.getOrderHelper(this, mResult);
                orderHelper.setOrderCompleteListener(new OrderHelper.OnOrderCompleteListener() {
                    @Override
                    public void onOrderComplete(boolean result) {
                        mOrdering = false;
                        updateButtons();
                        if (result) {
                            // After the large-file prompt the new entry may be paused for network
                            // settings, a user-picked service is saved, and a page view is logged.
                            // The activity finishes with RESULT_OK only when it was started for a
                            // result.
                            showLargeFileDownloadDialog(new Runnable() {
                                @Override
                                public void run() {
                                    MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().
                                            findItem(mResult.getCid(), mResult.getSelectedDate().date);
                                    if(NetworkConnectionManager.needPauseItemDueNetworkSettings()) {
                                        mController.getMyLibraryController().pauseItem(item);
                                    }
                                    if (mUserPreferrServiceId > 0) {
                                        GApp.sInstance.getUserSettings().getCustom().edit()
                                                .putLong("Order-PreferService-" + mResult.getCid(),
                                                        mUserPreferrServiceId)
                                                .apply();
                                    }
                                    GApp.sInstance.getAnalyticsTracker().
                                            pageView(String.format("/pressreader/store/order/%s", mSelectedNewspaper.getTitle()));
                                    if (getCallingActivity() != null) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }

                            });
                        }
                    }
                });
                // Registration and sign-in screens share NEW_ORDER_AUTHORIZE as their request
                // code.
                orderHelper.setAuthorizationListener(new OrderHelper.OnAuthorizationListener() {
                    @Override
                    public void onRegister(GetIssuesResponse result) {
                        startActivityForResult(GApp.sInstance.getPageController().getRegistration(result),
                                NEW_ORDER_AUTHORIZE);
                    }

                    @Override
                    public void onAuthorize(GetIssuesResponse result) {
                        startActivityForResult(GApp.sInstance.getPageController().getAuthorization(result),
                                NEW_ORDER_AUTHORIZE);
                    }
                });
                orderHelper.confirmOrder();
            }
        }
    }

    /**
     * Serves as a one-shot wait: the listener is removed before loading starts.
     */
    @Override
    public void onCatalogLoaded(Catalog sender, boolean cacheOnly, List<Newspaper> items) {
        sender.removeListener(this);
        loadNewspaperAsync();
    }

    /**
     * Readiness alone does not trigger a load; only onCatalogLoaded does.
     */
    @Override
    public void onCatalogReady(Catalog sender, List<Newspaper> items) {
    }


    /**
     * One titled grid section and its issues; created through createSubItems so subclasses can
     * extend it.
     */
    public class SubItems {
        public String title;
        public List<Newspaper> items = new ArrayList<Newspaper>();

        protected SubItems() {
        }
    }

    /**
     * Looks up the publication, and its parent if it is a supplement, on a worker thread. It also
     * gathers services and statuses, then applies the result on the UI thread.
     */
    private class LoadNewspaperAsyncTask extends AsyncTask<Void, Void, Void> {

        private Newspaper mLoadedNewspaper;
        private Newspaper mLoadedMain;

        @Override
        protected void onPreExecute() {
            // Clears the dates before loading. onPostExecute finishes the activity if nothing
            // is found for the cid.
            mIssueDates = null;
            // A fresh list for this load, handed to fillServices during doInBackground.
            mServices = new LinkedList<Service>();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // With an empty content id nothing is looked up and mLoadedNewspaper stays null.
            if (!TextUtils.isEmpty(mResult.getCid())) {
                NewspaperFilter f = new NewspaperFilter();
                if(mPreferedService!=null)
                    f.setService(mPreferedService);
                // Countries are filled for the subtitle; the first match for the content id is
                // used, within the fixed service if one is set.
                f.fillCountries = true;
                f.cid = mResult.getCid();
                List<Newspaper> items = GApp.sInstance.getNewspaperProvider().filter(f);
                mLoadedNewspaper = items.isEmpty() ? null : items.get(0);
                if (mLoadedNewspaper != null) {
                    mLoadedMain = mLoadedNewspaper;
                    // An intent date takes precedence; only without one does the latest issue date
                    // become the selection.
                    if (mResult.getSelectedDate() == null && mLoadedMain.latestIssueDate != null) {
                        mResult.setSelectedDate(new IssueDateInfo(mLoadedMain));
                    }

                    // For a supplement, the same filter is reused with the parent's content id;
                    // mLoadedMain becomes null if the parent is not found.
                    if (mLoadedNewspaper.isSupplement()) {
                        f.cid = mLoadedNewspaper.getParentCid();
                        items = GApp.sInstance.getNewspaperProvider().filter(f);
                        mLoadedMain = items.isEmpty() ? null : items.get(0);
                    }

                    // Receives mServices, mStatusList and mResult, which updateSources and
                    // FetchDataTask later read; onPostExecute also needs mResult's service to be
                    // set by now.
                    OrderHelper.fillServices(mLoadedNewspaper, mPreferedService,mServices, mStatusList, mResult);
                }
            }
            return null;
        }

        /**
         * Gives up and finishes unless the task is still current, the activity is alive, a
         * newspaper was found and a service is set.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled() && !isFinishing() && mLoadedNewspaper != null && mResult.getService() != null) {
                mSelectedNewspaper = mLoadedNewspaper;
                mMain = mLoadedMain;
                // The real favorite flag is known from here on, so the intent hint is dropped.
                mIsFavorites = null;
                // use the merged copy that belongs to the selected service
                if (mSelectedNewspaper.getServiceId() != mResult.getService().getId() && mSelectedNewspaper.getMergedItems() != null) {
                    // If no merged copy matches the service, the loaded record stays selected.
                    for (Newspaper newspaper : mSelectedNewspaper.getMergedItems()) {
                        if (newspaper.getServiceId() == mResult.getService().getId()) {
                            mSelectedNewspaper = newspaper;
                            break;
                        }
                    }
                }
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                initViews();
                // With a date already known the dialog closes now; otherwise FetchDataTask closes
                // it after choosing one.
                if (mResult.getSelectedDate() != null) {
                    dismissProgressDialog();
                }
                populateExtraItems();

                // Supplements and dates load in parallel, and each onPostExecute rebuilds the
                // grids, so the rebuilds can arrive in either order.
                new LoadSupplementAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                fetchDates();
            } else {
                finish();
            }
        }
    }

    /**
     * Loads mMain's children (limited to the fixed service if one is set) and sorts them by rate,
     * highest first. It returns null when there is no main title.
     */
    private class LoadSupplementAsyncTask extends AsyncTask<Void, Void, List<Newspaper>> {

        @Override
        protected List<Newspaper> doInBackground(Void... voids) {
            List<Newspaper> newspapers = null;

            if (mMain != null) {
                NewspaperFilter filter = new NewspaperFilter();
                filter.parentItem = mMain;
                if(mPreferedService!=null)
                    filter.setService(mPreferedService);
                filter.fillCountries = true;
                filter.sort = NewspaperFilter.SortType.Rate;

                newspapers = GApp.sInstance.getNewspaperProvider().filter(filter);
                // The extra sort orders by descending rate; for example, rates 5, 9 and 7 become
                // 9, 7, 5.
                Collections.sort(newspapers, new Comparator<Newspaper>() {
                    @Override
                    public int compare(Newspaper lhs, Newspaper rhs) {
                        return Integer.valueOf(rhs.getRate()).compareTo(lhs.getRate());
                    }
                });
            }

            return newspapers;
        }

        @Override
        protected void onPostExecute(List<Newspaper> newspapers) {
            // The checkbox and all sections are refreshed once the supplements are known.
            mSupplements = newspapers;
            updateSupplementsCheckboxVisibility();
            buildSubItems(true);
        }
    }

    /**
     * Loads the recently-read publications with local store columns only; the result feeds the "in
     * cloud" flags.
     */
    private class LoadRecentlyAsyncTask extends AsyncTask<Void, Void, List<Newspaper>> {
        @Override
        protected List<Newspaper> doInBackground(Void... voids) {
            NewspaperFilter recentlyFilter = new NewspaperFilter();
            recentlyFilter.columns = NewspaperDbAdapter.LOCALSTORE_COLUMNS;
            recentlyFilter.mode = NewspaperFilter.Mode.Recently;
            return GApp.sInstance.getNewspaperProvider().filter(recentlyFilter);
        }

        @Override
        protected void onPostExecute(List<Newspaper> recently) {
            mController.setRecentlyNewspapers(recently);
        }

    }

    /**
     * Fetches status, subscription flags, issue dates and optionally adverts off the UI thread,
     * then updates the checkboxes and calendar. On failure it offers retry or cancel.
     */
    private class FetchDataTask extends AsyncTask<Void, Void, Boolean> {


        private void fetchData() throws Exception {
            // The cached status from fillServices is used first; only a missing entry costs a
            // server request.
            mResult.setStatus(mStatusList.get((int) mResult.getService().getId()));
            if (mResult.getStatus() == null) {
                mResult.setStatus(PRRequests.getSubscriptionStatus(mResult.getService()));
            }
            // The subscription flag is true when a subscription exists for the content id on the
            // current service.
            mResult.setSubscription(Subscription.getByCid(mResult.getCid(), mResult.getService()) != null);

            // Include-supplements is true only if every supplement is subscribed; for example,
            // with three supplements and the second unsubscribed, the loop stops there with false.
            if (!mSelectedNewspaper.isSupplement() && mSupplements.size() > 0) {
                mResult.setIncludeSupplements(true);
                for (Newspaper s : mSupplements) {
                    mResult.setIncludeSupplements(
                            mResult.isIncludeSupplements() && null != Subscription.getByCid(s.getCid(), mResult.getService()));
                    if (!mResult.isIncludeSupplements())
                        break;
                }
            }

            // Replaces the date list that swipes, the calendar and the other-issues grid read.
            mIssueDates = PRRequests.getIssueDates(mResult.getCid(), mResult.getService());

            if (GApp.sInstance.getAppConfiguration().isAdvertisementDisplayEnabled()) {
                mAdvertisementList = PRRequests.getOrderAdvertisement(
                        mResult.getService() != null ? mResult.getService() : ServiceManager.getPrimaryService(),
                        mResult.getCid());

            }

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // If the activity is already finishing, no request is made.
            if (isFinishing()) {
                return false;
            }

            boolean result = false;
            // Any exception turns into false, and onPostExecute offers the retry dialog.
            try {
                fetchData();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A finishing activity takes none of the results.
            if (NewOrder.this.isFinishing()) {
                return;
            }

            dismissProgressDialog();
            if (result) {
                // Without an intent or latest-issue date, the first fetched date becomes the
                // selection.
                if (mResult.getSelectedDate() == null && !mIssueDates.isEmpty()) {
                    mResult.setSelectedDate(mIssueDates.get(0));
                }
                // setChecked keeps these updates from reaching the server through the checkbox
                // listeners.
                CompoundButton orderCbSubscribe = (CompoundButton) findViewById(R.id.order_cb_subscribe);
                setChecked(orderCbSubscribe, mResult.isSubscription());
                CompoundButton orderCbIncludeSupplements = (CompoundButton) findViewById(R.id.order_cb_include_supplements);
                setChecked(orderCbIncludeSupplements, mResult.isIncludeSupplements());
                updateCalendar();


                mToolTipsDialog.showDelayed(0);
                mToolTipsDialog.showDelayed(1000);
            } else {
                // The flag lets only the first button press act: retry refetches the dates, cancel
                // finishes with RESULT_CANCELED.
                final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
                new AlertDialog.Builder(NewOrder.this)
                        .setTitle(R.string.error_dialog_title)
                        .setMessage(R.string.error_contacting_server)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!flag.value) {
                                    flag.value = true;
                                    if (!isFinishing()) {
                                        dialog.dismiss();
                                        fetchDates();
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!flag.value) {
                            flag.value = true;
                            if (!isFinishing()) {
                                dialog.dismiss();
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }
                    }
                }).show();
            }

            // These refreshes run after both success and failure.
            updateAdvertisement();
            onIssueDataFetched();
            buildSubItems(true);
            invalidateThumbnail();

            // A forced download is tried once, and only when the selected issue is not already in
            // the library.
            if (mForceDownload) {
                mForceDownload = false;
                if (mResult.getSelectedDate() != null && mResult.getSelectedDate().date != null
                        && GApp.sInstance.getMyLibraryCatalog().findItem(mResult.getCid(), mResult.getSelectedDate().date) == null) {
                    confirmOrder();
                }
            }

        }
    }

    /**
     * Checkbox listeners run inside setChecked, so raising the flag around the call makes them
     * return before sending any request.
     */
    private void setChecked(CompoundButton view, boolean checked) {
        mIgnoreCheckedChange = true;
        view.setChecked(checked);
        mIgnoreCheckedChange = false;
    }

}
