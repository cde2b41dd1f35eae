/*
 * Shows one newspaper issue as rendered pages: it resolves the issue from intent extras or saved
 * state, loads its layout in the background, and then connects the page renderer, page slider,
 * optional HTML article view, search, tooltips and comment counts. mPageNumber and the item's
 * current page number are kept in step by the navigation paths (links, table of contents, returned
 * results). Most of these paths snap to the even left page in double-page mode and then ask the
 * renderer for getLeftPage(). Toolbar visibility is shared state: showActionBar schedules an
 * auto-hide that touches can cancel. Comment counts are fetched on a pool thread and then streamed
 * live through the nested SignalRProxy web view; cleanUp releases controllers, subscriptions and
 * the layout on finish or destroy.
 */
package com.evsanor.pressreader.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.NewspaperFrame;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.CrossArticleLink;
import com.evsanor.pressreader.android.core.layout.CrossPageLink;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.WinPRMyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.KeyCodes;
import com.evsanor.pressreader.android.newspaperview.BasePageDisplay;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.newspaperview.DoublePageNewspaperView;
import com.evsanor.pressreader.android.newspaperview.SinglePageNewspaperView;
import com.evsanor.pressreader.android.pageslider.PageSliderView;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.smartflow.SmartPopupWindow;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.DrawerCloseOnLeave;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;
import com.evsanor.pressreader.android.view.Rate;
import com.evsanor.pressreader.android.view.ViewUtils;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Activity for the page view of one issue. It extends the reading-map base, feeding it
 * NewspaperFrame objects through addFrames and initNewFrame, and implements SearchListener so that
 * SearchLayout submissions arrive in searchText.
 */
@DrawerCloseOnLeave
public class NewspaperView extends BaseReadingMapActivity implements SearchController.SearchListener {

    /**
     * Read only alongside PARAM_FOLDER. It is copied into the new item's ActivationPassword, which
     * later also reaches the PdfDocument constructor in initView.
     */
    private static final String PARAM_PASSWORD = "issue_password";

    /**
     * Catalog database id extra; onCreate reads it with getLong, using a default of -1, and passes
     * that to findItemById.
     */
    private static final String INTENT_CURRENT_ISSUE_DB_ID = "id";
    /**
     * Long id read together with PARAM_FOLDER to build a WinPRMyLibraryItem.
     */
    private static final String PARAM_MID = "issue_mid";
    public static final String PARAM_FOLDER = "issue_folder";
    public static final String PARAM_ISSUE_ID = "issue_id";
    public static final String PARAM_ARTICLE_ID = "article_id";
    /**
     * Read as a String and parsed with Integer.parseInt once the layout has loaded; if parsing
     * throws, the page taken from the item stays in effect.
     */
    public static final String PARAM_PAGE_NUMBER = "page_number";
    /**
     * Page number carried back in result intents from the article and table-of-contents
     * activities; when it is absent, getIntExtra falls back to mPageNumber.
     */
    public static final String EXTRA_PAGE_NUMBER = "com.evsanor.pressreader.android.PageNumber";
    /**
     * Path of a key file handed to KeyCodes.loadKeys in onCreate, after an issue has been resolved
     * and before it is marked as opened.
     */
    private static final String PARAM_KEY_FILE_PATH = "key_codes_file_path";
    /**
     * Bundle key under which onSaveInstanceState stores the issue id, so that onCreate can find
     * the item again when there are no intent extras.
     */
    private static final String STATE_CURRENT_ISSUE_KEY = "current_issue_id";
    public static final String EXTRA_FORCE_MYLIBRARY = "FORCE_MYLIBRARY";

    /**
     * Result codes are offset from RESULT_FIRST_USER so they do not collide with RESULT_OK or
     * RESULT_CANCELED; onActivityResult passes several of them up to the caller with setResult.
     */
    public static final int RESULT_NO_MY_LIBRARY_ITEM_SELECTED = RESULT_FIRST_USER;
    public static final int RESULT_NO_PAGES_INFORMATION_FOUND = RESULT_FIRST_USER + 1;
    public static final int RESULT_FILES_CONSISTENCY_CHECK_FAILED = RESULT_FIRST_USER + 2;
    public static final int RESULT_GOTO_ARTICLE = RESULT_FIRST_USER + 2;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult: article view, table
     * of contents and radio.
     */
    private static final int ARTICLE_VIEW_REQUEST_CODE = 1;
    private static final int TOC_VIEW_REQUEST_CODE = 2;
    private static final int RADIO_REQUEST_CODE = 3;

    /**
     * Issue being displayed. Most methods dereference it without a check, so it is expected to be
     * non-null whenever onCreate did not finish early.
     */
    protected MyLibraryItem mItem;
    /**
     * PDF controller, created in initView only when PDF is supported and the item's PDF files pass
     * their consistency check. It is shared with the renderer, the slider and the smart-flow
     * controller, and released in cleanUp.
     */
    private PdfDocumentController mController;

    /**
     * One-based page number of the displayed page. In double-page mode, navigation snaps it to the
     * left page of a spread; for example, 5 becomes 4.
     */
    protected int mPageNumber = 1;
    private String mNewspaperTitle;
    private String mIssueDateString;
    private boolean mIsRightToLeftNewspaper;
    /**
     * Captured when the activity is constructed. onActivityResult compares it with the current
     * setting to detect that the article screen toggled it, and then recreates the activity.
     */
    private final boolean isNewArticleView = GApp.sInstance.getUserSettings().isNewArticleView();
    /**
     * Static handoff of an article id across recreate(): it is set just before recreating, then
     * consumed and cleared by the next onCreate.
     */
    private static String OPEN_ON_START_ARTICLE_ID;
    /**
     * Article to open automatically once the layout and page slider are ready; empty or unknown
     * ids are ignored.
     */
    private String mOpenOnStartArticleId;

    /**
     * Holds the single-page and double-page renderers when the large-screen layout is inflated. It
     * is null on smaller screens, which supportDoublePage uses to rule out double-page mode.
     */
    private ViewSwitcher mNewspaperViewSwitch;
    /**
     * Renderer currently in use; reassigned by initNewspaperView whenever the switcher flips, and
     * set to null in onDestroy.
     */
    private BaseRenderView mNewspaperView;
    /**
     * Progress indicator, hidden when the layout load delivers its result.
     */
    private View mProgress;
    private PageSliderView pageSliderView;
    private ArticleHtmlWebViewRoot mArticleHtmlWebView;
    private ListPopupWindowEx mActionWindow;
    /**
     * Holds the layout-load, comment-count and radio subscriptions so that cleanUp can drop all of
     * them at once.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private MenuItem mPageMode;
    private TextView mCurrentPageSubtitle;
    private SearchLayout mSearchLayout;
    /**
     * Runs updateSearch on every text change, so the renderer's highlight text follows the search
     * field as the user types.
     */
    private final TextWatcher mSearchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSearch();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Pushes the trimmed search text to the renderer the switcher currently shows, which need not
     * be mNewspaperView, and redraws it only when it is visible. Nothing happens until both the
     * renderer and the search layout exist; it runs again after each page-mode switch.
     */
    private void updateSearch() {
        BaseRenderView renderView = getCurrentRenderView();
        if (renderView != null && mSearchLayout != null) {
            renderView.setSearchText(mSearchLayout.getSearchView().getText().toString().trim());
            if (renderView.getVisibility() == View.VISIBLE) {
                renderView.invalidate();
            }
        }
    }

    /**
     * Live comment-count bridge, created lazily on the UI thread by updateCommentsCount and
     * recycled in cleanUp.
     */
    private SignalRProxy mSignalRProxy;

    /**
     * Popup for comments and article actions; created in onCreate and destroyed in cleanUp.
     */
    private SmartPopupWindow mSmartPopupWindow;
    private ToolTipsDialog mToolTipsDialog;

    /**
     * Largest article rectangle on the displayed pages, picked in prepareTips as the anchor for
     * the highlight tooltip; while it is null that tip is removed.
     */
    private RectF mArticleTipsRect;

    /**
     * Set when the intent supplies a custom title; onOptionsItemSelected then treats the home
     * button as finish.
     */
    private boolean mExitOnTitle;

    /**
     * Kept so that onDestroy can remove the keyboard-detection listener from the decor view's tree
     * observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Takes the article id left by the previous instance and clears the static field at once,
        // so a later ordinary launch does not reopen the same article.
        mOpenOnStartArticleId = OPEN_ON_START_ARTICLE_ID;
        OPEN_ON_START_ARTICLE_ID = null;
        super.onCreate(savedInstanceState);
        // Requests the overlay action bar so pages can draw beneath it; window features have to be
        // requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Resets Page's shared index before a new issue is opened; cleanUp clears it again on
        // exit.
        Page.clearIndex();

        // The issue comes from the first source that applies. With no extras, it is the catalog's
        // current item, or else the id saved in the state bundle. Otherwise a folder path builds a
        // new item; failing that, an issue id is looked up, and then a catalog database id.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            mItem = GApp.sInstance.getMyLibraryCatalog().getCurrent();
            if (mItem == null && savedInstanceState != null) {
                if (savedInstanceState.getString(STATE_CURRENT_ISSUE_KEY) != null) {
                    String currentIssueId = savedInstanceState.getString(STATE_CURRENT_ISSUE_KEY);
                    mItem = GApp.sInstance.getMyLibraryCatalog().findItem(currentIssueId);
                }
            }
        } else if (extras.containsKey(PARAM_FOLDER)) {
            // A folder extra builds a fresh item from the folder and the PARAM_MID number instead
            // of looking one up in the catalog.
            mItem = new WinPRMyLibraryItem(extras.getString(PARAM_FOLDER), extras.getLong(PARAM_MID));
            mItem.ActivationPassword = extras.getString(PARAM_PASSWORD);
        } else if (extras.containsKey(PARAM_ISSUE_ID)) {
            mItem = GApp.sInstance.getMyLibraryCatalog().findItem(extras.getString(PARAM_ISSUE_ID));
        } else if (extras.containsKey(INTENT_CURRENT_ISSUE_DB_ID)) {
            mItem = GApp.sInstance.getMyLibraryCatalog().findItemById(extras.getLong(INTENT_CURRENT_ISSUE_DB_ID, -1));
        }

        // Without an item nothing below runs: the activity finishes with
        // RESULT_NO_MY_LIBRARY_ITEM_SELECTED and no content view is set.
        if (mItem == null) {
            finishNoItemSelected();
        } else {
            Logger.sInstance.log("NewspaperView", "Issue=" + mItem.getIssueId() + " Title=" + mItem.getTitle());

            if (extras != null && extras.containsKey(PARAM_KEY_FILE_PATH)) {
                KeyCodes.loadKeys(new File(extras.getString(PARAM_KEY_FILE_PATH)));
            }

            // Marks the item as current and opened before any view is built.
            mItem.setAsCurrent();
            mItem.setIsOpened(true);


            mNewspaperTitle = mItem.getTitle();
            // The date string is formatted once here and reused for the tablet top bar and the
            // phone subtitle.
            mIssueDateString = mItem.getIssueDateString("dd MMM yyyy");
            // A custom title extra replaces the issue title and turns on the up arrow, which
            // onOptionsItemSelected turns into finish through mExitOnTitle.
            if (extras != null && extras.containsKey("my_library_text")) {
                mNewspaperTitle = extras.getString("my_library_text");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                mExitOnTitle = true;
            }

            setTitle(mNewspaperTitle);

            // Starts from the page remembered by the item; the layout callback in initView may
            // still override it from the extras.
            mPageNumber = mItem.getCurrentPageNumber();

            // The popup starts with text viewing on and page viewing off; the layout callback
            // turns text viewing off again when the issue has no smart info.
            mSmartPopupWindow = new SmartPopupWindow(this, mItem, ServiceManager.getByNameOrDefault(mItem.getServiceName()));
            mSmartPopupWindow.getActionConfig().textViewing = true;
            mSmartPopupWindow.getActionConfig().pageViewing = false;

            GApp.sInstance.getAnalyticsTracker().replicaOpen(mItem.getCid(), mItem.getIssueDate());

            // The content view must exist before createTips, showActionBar and initView, which
            // look up views in it.
            setContentView(R.layout.newspaper_view);

            createTips();
            showActionBar(true);
            initView();

            // Gives keyboard focus to the visible renderer; getCurrentRenderView reads the
            // switcher when there is one.
            getCurrentRenderView().requestFocus(View.FOCUS_DOWN);
        }
    }

    /**
     * Immersive full screen needs both API level 19 or higher and the single-tap toggle setting.
     * The system-bar, drawer-padding, HTML-view margin and tooltip code all check this.
     */
    private boolean isSupportsImmensiveFullScreenMode() {
        return isSupportsImmensiveFullScreenModeByApi() && GApp.sInstance.getUserSettings().isSingleTapToggleZoom();
    }

    private boolean isSupportsImmensiveFullScreenModeByApi() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * When shown, the layout flags keep content laid out behind stable bars. When hidden,
     * immersive sticky mode removes the status and navigation bars until the user swipes. Without
     * immersive support the flags are left untouched.
     */
    private void showSystemToolbar(boolean show) {
        if (isSupportsImmensiveFullScreenMode()) {
            if (show) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                                         View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                                                         View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                                         View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                                         View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        }
    }

    /**
     * Finishes with a result that tells the caller no issue could be opened.
     */
    private void finishNoItemSelected() {
        setResult(RESULT_NO_MY_LIBRARY_ITEM_SELECTED);
        finish();
    }

    /**
     * Adds the renderer's current reading-map data to the open frame. The cast expects a frame
     * created by initNewFrame; any failure is only printed.
     */
    @Override
    protected void addFrames() {
        if (mNewspaperView != null) {
            try {
                ((NewspaperFrame) mCurrentArticleFrame).addPage(mNewspaperView.getRenderViewReadingMapData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected ReadingMapEntity initReadingMapEntity() {
        return ReadingMapEntity.createNewspaperEntity();
    }

    /**
     * Sends the finished frame first, then starts a NewspaperFrame for this issue seeded with what
     * the renderer shows now, and restarts playing time. Scrolls and page changes both call it, so
     * each frame covers one view position.
     */
    private void initNewFrame() {
        sendCurrentFrame();
        mCurrentArticleFrame = new NewspaperFrame(mItem.getIssueId());
        addFrames();
        startReadingMapPlayingTime();
    }


    /**
     * The HTML article view is inflated only when smart search is on, or when the new article view
     * is enabled for a left-to-right issue with smart flow allowed. Otherwise mArticleHtmlWebView
     * stays null, and showArticle falls back to the separate article activity.
     */
    private void loadArticleViewHTML() {
        if (GApp.sInstance.getAppConfiguration().isSmartSearchEnabled() ||
            (GApp.sInstance.getUserSettings().isNewArticleView() && !mItem.isRightToLeft() && !mItem.isSmartFlowDisabled())) {
            ViewStub stub = (ViewStub) findViewById(R.id.viewStubArticleHtmlWebViewRoot);
            // The stub is gone after its first inflation, so a repeat call reuses the existing
            // view.
            if (stub != null) {
                stub.inflate();
            }
            mArticleHtmlWebView = (ArticleHtmlWebViewRoot) findViewById(R.id.articleViewHTMLRoot);
            if (mArticleHtmlWebView != null) {
                // Starts hidden; showArticle, showSearch and similar calls make it visible.
                mArticleHtmlWebView.setVisibility(View.INVISIBLE);
                mArticleHtmlWebView.setSearchLayout(mSearchLayout);
                // In immersive mode the container is inset by the navigation-bar and status-bar
                // heights, because the bars overlay the content there.
                if (isSupportsImmensiveFullScreenMode()) {
                    ((FrameLayout.LayoutParams) findViewById(R.id.viewStubArticleHtmlWebViewRootContainer)
                            .getLayoutParams()).bottomMargin = getNavigatorBarHeight();
                    ((FrameLayout.LayoutParams) findViewById(R.id.viewStubArticleHtmlWebViewRootContainer)
                            .getLayoutParams()).topMargin = getStatusBarHeight();
                    // Watches for the soft keyboard; lastValue remembers the previous height
                    // difference, so work is done only when that difference changes while the
                    // article view is visible.
                    globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        int lastValue = 0;

                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            View activityRootView = getWindow().getDecorView();
                            activityRootView.getWindowVisibleDisplayFrame(r);

                            // Height difference between the root view and the visible frame. For
                            // example, a 1920 px root with a 1000 px visible frame gives 920,
                            // which is above a third of 1920 (640). The keyboard is then treated
                            // as open and the controller is asked for the active control's
                            // coordinates; otherwise the view's top is reset to the action bar
                            // height.
                            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                            if (heightDiff != lastValue && isArticleWebViewVisible()) {
                                if (heightDiff > (activityRootView.getRootView().getHeight() / 3)) {
                                    mArticleHtmlWebView.getArticleController().requestActiveControlCoordinates();
                                } else {
                                    mArticleHtmlWebView.setTop(getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material));
                                }

                                lastValue = heightDiff;
                            }
                        }
                    };
                    getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                }
            }
        }
    }

    /**
     * On API 17 and later, the bar height is the real display height minus the bottom of the
     * visible frame; for example, 1920 - 1794 = 126 px. Older versions use the configured
     * navigation-bar height.
     */
    private int getNavigatorBarHeight() {
        int bottom;
        if (Build.VERSION.SDK_INT > 16) {
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            bottom = metrics.heightPixels - rectangle.bottom;
        } else {
            bottom = GlobalConfiguration.getNavBarHeight();
        }
        return bottom;
    }

    /**
     * The smart-flow switch is offered only when the loaded layout has smart info, the new article
     * view is on, the HTML view exists, and the issue is left-to-right with smart flow allowed. It
     * drives the slider's mode button and the smart-flow tooltip.
     */
    private boolean getIsSmartFlowSwitchVisible() {
        return mItem != null && mItem.getLayout() != null && mItem.getLayout().containsSmartInfo() &&
               GApp.sInstance.getUserSettings().isNewArticleView() && mArticleHtmlWebView != null &&
               !mItem.isRightToLeft() && !mItem.isSmartFlowDisabled();
    }

    private int getStatusBarHeight() {
        return GlobalConfiguration.getStatusBarHeight();
    }

    /**
     * Top padding equals the action bar height while the bar is visible. In immersive mode the
     * status bar height is added, because the bars then overlay the content; the other sides stay
     * 0.
     */
    @Override
    protected Rect getDrawerPadding(boolean isActionBarVisible) {
        Rect rect = new Rect();
        if (isActionBarVisible) {
            rect.top = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
        }
        if (isActionBarVisible && isSupportsImmensiveFullScreenMode()) {
            rect.top += getStatusBarHeight();
        }
        return rect;
    }

    /**
     * The HTML view is inflated before the renderer so later setup can check mArticleHtmlWebView.
     * The PDF controller is created after initNewspaperView, and the renderer picks it up when
     * configNespaperView runs initNewspaperView again in the layout callback.
     */
    private void initView() {
        mIsRightToLeftNewspaper = mItem.isRightToLeft();

        pageSliderView = (PageSliderView) findViewById(R.id.pageSlider);
        pageSliderView.setVisibility(View.GONE);

        loadArticleViewHTML();
        initNewspaperView();

        // Setup custom views for toolbar title
        final View topBar = LayoutInflater.from(this).inflate(R.layout.newspaper_view_top_bar, null);
        ((TextView) topBar.findViewById(R.id.date)).setText(mIssueDateString);
        mCurrentPageSubtitle = (TextView) topBar.findViewById(R.id.pages);
        final ActionBar actionBar = getSupportActionBar();

        // Tablets show the date and page range in the custom top bar; phones get them in the
        // action bar subtitle from updateCurrentPageView.
        if (GlobalConfiguration.isTablet()) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(topBar);
        }

        // Built once per activity, since mController is null only before the first call; the same
        // controller goes to the renderer, the page slider and the smart-flow article controller.
        if (mController == null && GApp.sInstance.isPDFSupported() && mItem.checkPdfFileConsistency()) {
            PdfDocument pdfDocument = new PdfDocument(mItem, GApp.sInstance.getGeneralInfo().getClientNumber(),
                                                      GApp.sInstance.getGeneralInfo().getDeviceId(),
                                                      mItem.ActivationPassword);
            mController = new PdfDocumentController();
            mController.setDocument(pdfDocument);
        }

        mProgress = findViewById(R.id.progress_bar);
        // The layout loads asynchronously and its result is handled on the main thread. Everything
        // that needs pages waits for it: page-number overrides, page mode, smart flow, the slider
        // and the tooltips.
        subscriptions.add(mItem.loadLayout()
                                  .observeOn(AndroidSchedulers.mainThread())
                                  .subscribe(new Action1() {
                                      @Override
                                      public void call(Object o) {
                                          // The activity may have finished while the layout was
                                          // loading, in which case the views are left alone.
                                          if (isFinishing()) {
                                              return;
                                          }
                                          mProgress.setVisibility(View.GONE);

                                          Bundle extras = getIntent().getExtras();
                                          if (extras != null) {
                                              if (extras.containsKey(PARAM_PAGE_NUMBER)) {
                                                  try {
                                                      mPageNumber = Integer.parseInt(extras.getString(PARAM_PAGE_NUMBER));
                                                  } catch (Exception e) {
                                                  }
                                              }
                                              // An article id wins over a page number because it
                                              // is applied second: the page becomes the article's
                                              // own page.
                                              if (extras.containsKey(PARAM_ARTICLE_ID)) {
                                                  Article article = mItem.getLayout().getArticleById(extras.getString
                                                          (PARAM_ARTICLE_ID));
                                                  if (article != null) {
                                                      mPageNumber = article.getPage().getNumber();
                                                  }
                                              }
                                          }

                                          // Applies single-page or double-page mode now that the
                                          // layout exists, which also shows the chosen page.
                                          configNespaperView();
                                          // Without smart info, the HTML view is dropped unless
                                          // smart search still needs it, and the popup's
                                          // text-viewing action is removed.
                                          if (!mItem.getLayout().containsSmartInfo()) {
                                              if (!GApp.sInstance.getAppConfiguration().isSmartSearchEnabled()) {
                                                  mArticleHtmlWebView = null;
                                              }
                                              mSmartPopupWindow.getActionConfig().textViewing = false;
                                              mSmartPopupWindow.updateActionsConfig();
                                          } else {
                                              // Comment counts load on an I/O thread. Bubbles are
                                              // added only if loading reports true and the
                                              // activity and renderer are still alive.
                                              subscriptions.add(Observable.create(new Observable.OnSubscribe<Boolean>() {
                                                  @Override
                                                  public void call(Subscriber<? super Boolean> subscriber) {
                                                      subscriber.onNext(mItem.loadCommentsCount());
                                                      subscriber.onCompleted();
                                                  }
                                              }).subscribeOn(Schedulers.io())
                                                      .observeOn(AndroidSchedulers.mainThread())
                                                      .subscribe(new Action1<Boolean>() {
                                                          @Override
                                                          public void call(Boolean aBoolean) {
                                                              if (aBoolean && mItem != null && !isFinishing() && mNewspaperView != null) {
                                                                  mNewspaperView.getDisplayBox().addCommentBubbles();
                                                                  mNewspaperView.postInvalidate();
                                                              }
                                                          }
                                                      }));
                                              // Radio data loads on an I/O thread with no result
                                              // handling; loadRadioInfo only marks articles.
                                              if (mItem.isRadioSupported()) {
                                                  subscriptions.add(Observable.create(new Observable.OnSubscribe<Boolean>() {
                                                      @Override
                                                      public void call(Subscriber<? super Boolean> subscriber) {
                                                          loadRadioInfo();
                                                          subscriber.onCompleted();
                                                      }
                                                  }).subscribeOn(Schedulers.io()).subscribe());
                                              }
                                              // Sets up the HTML article view for smart flow or
                                              // for search only, then turns text viewing in the
                                              // popup back on.
                                              loadSmartflow();
                                              mSmartPopupWindow.getActionConfig().textViewing = true;
                                              mSmartPopupWindow.updateActionsConfig();
                                          }

                                          if (GApp.sInstance.getAppConfiguration().isSmartSearchEnabled()) {
                                              // Index files are unpacked only when smart search is
                                              // enabled.
                                              mItem.unpackIndexFiles();
                                          }

                                          // The slider is built only here, after the layout
                                          // exists, with the same PDF controller as the renderer.
                                          if (pageSliderView != null) {
                                              pageSliderView.setVisibility(View.VISIBLE);
                                              pageSliderView.build(mItem, mController);
                                              pageSliderView.listener = new PageSliderView.Listener() {
                                                  @Override
                                                  public void onPageChanged() {
                                                      // The renderer's listener is detached while the
                                                      // slider sets the page, so any page-change callback
                                                      // from setCurrentPage cannot start a second frame or
                                                      // notify the slider back. The finally block restores
                                                      // it, even on the early return.
                                                      BaseRenderView.Listener old = mNewspaperView.getListener();
                                                      mNewspaperView.setListener(null);
                                                      try {
                                                          // The slider has already stored the new page on the
                                                          // item, so mPageNumber is read back from there.
                                                          mPageNumber = mItem.getCurrentPageNumber();
                                                          if (mItem.getLayout() == null) {
                                                              return;
                                                          }
                                                          mNewspaperView.setCurrentPage(mItem.getLayout().getPage(mPageNumber));
                                                          if (mArticleHtmlWebView != null) {
                                                              mArticleHtmlWebView.updatePage(false);
                                                          }
                                                          updateCurrentPageView();
                                                          initNewFrame();
                                                          updateCommentsCount();
                                                      } finally {
                                                          mNewspaperView.setListener(old);
                                                      }
                                                  }

                                                  @Override
                                                  public void onChangeView() {
                                                      // Calls showArticle with no article. That opens the
                                                      // HTML article view when it is available and
                                                      // otherwise does nothing.
                                                      showArticle(null);
                                                  }

                                                  @Override
                                                  public void onChangeFocus() {
                                                      mNewspaperView.requestFocus();
                                                  }

                                                  @Override
                                                  public void onChangeVisibility(boolean visible) {
                                                      // Once the slider becomes visible, the delayed check
                                                      // below no longer auto-hides the toolbar.
                                                      if (visible) {
                                                          mAutoCloseToolbar = false;
                                                      }
                                                  }
                                              };

                                              pageSliderView.setChangeViewModeOn(getIsSmartFlowSwitchVisible());

                                              // Reopens the article handed over across recreate(),
                                              // if it still exists in this layout.
                                              if (!TextUtils.isEmpty(mOpenOnStartArticleId)) {
                                                  Article article = mItem.getLayout().getArticleById(mOpenOnStartArticleId);
                                                  if (article != null) {
                                                      showArticle(article);
                                                  }
                                              }
                                          }
                                          // Tips are tried right away. After 2 s the toolbar
                                          // hides, unless tips are showing, the user touched near
                                          // the top, or single-tap toggling is off. At 4 s tips
                                          // are tried again.
                                          if (!isFinishing()) {
                                              mToolTipsDialog.showDelayed(0);
                                              HandlerHolder.getHandler().removeCallbacks(mAutoHideRunnable);
                                              HandlerHolder.getHandler().postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      if (!isFinishing() && !mToolTipsDialog.isShowing() &&
                                                          mAutoCloseToolbar &&
                                                          GApp.sInstance.getUserSettings().isSingleTapToggleZoom()) {
                                                          hideToolbar();
                                                      }
                                                  }
                                              }, 2000);
                                              mToolTipsDialog.showDelayed(4000);
                                          }
                                      }
                                  }));
    }

    /**
     * Runs on an I/O thread. Every id form of each radio article goes into one set. Each article's
     * linked chain is then scanned: a linked article whose region id is in the set is marked as
     * found, and the whole chain gets radio enabled.
     */
    private void loadRadioInfo() {
        RadioItem radioItem = RadioItem.Load(mItem.getCid(), mItem.getIssueDate(),
                                             ServiceManager.getByNameOrDefault(mItem.getServiceName()));
        if (radioItem != null) {
            if (mItem.getLayout() != null) {
                Issue issue = mItem.getLayout();
                List<Article> articles = issue.getFlatArticles();
                // A HashSet, so ids repeated across sections collapse into one entry and lookups
                // stay cheap.
                final HashSet<String> keys = new HashSet<>();
                for (int sectionIndex = 0; sectionIndex < radioItem.getSectionsCount() + 1; sectionIndex++) {
                    for (int articleIndex = 0; articleIndex < radioItem.getArticlesCount(sectionIndex) + 1; articleIndex++) {
                        RadioItem.RadioArticle radioArticle = radioItem.getArticle(sectionIndex, articleIndex);
                        // Null entries from getArticle are skipped.
                        if (radioArticle != null) {
                            keys.add(radioArticle.getRegionId());
                            keys.add(radioArticle.getKey());
                            keys.add(radioArticle.getLongId());
                            keys.add(radioArticle.getId());
                        }
                    }
                }
                for (Article article : articles) {
                    List<Article> list = article.buildLinkedArticlesList(true);
                    for (Article linked : list) {
                        if (keys.contains(linked.getRegionId())) {
                            linked.setRadioFound(true);
                            for (Article linkedArticle : list) {
                                linkedArticle.setRadioEnabled(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the newspaper title, or the search-results title while the HTML view is visible in
     * search mode.
     */
    private void updateTitle() {
        setTitle(mNewspaperTitle);
        if (isArticleWebViewVisible() && ArticleHtmlController.Mode.Search.equals(mArticleHtmlWebView.getArticleController().getMode())) {
            setTitle(R.string.search_results);
        }
    }

    /**
     * Two setups. With the new article view on and a left-to-right issue that has articles and
     * allows smart flow, the view is bound to the full layout and the PDF controller. Otherwise,
     * with smart search on, it is bound in search-only mode with no layout. If neither holds, the
     * view is not initialized.
     */
    private void loadSmartflow() {
        if (mArticleHtmlWebView != null) {
            if (GApp.sInstance.getUserSettings().isNewArticleView() && mItem.getLayout().containsArticles() && !mItem.isSmartFlowDisabled() && !mItem.isRightToLeft()) {
                mArticleHtmlWebView.init((ViewGroup) findViewById(R.id.newspaperview_window_content), mItem, mItem.getLayout());

                mArticleHtmlWebView.getArticleController().setPdfController(mController);
                mArticleHtmlWebView.listener = new ArticleHtmlWebViewRootListener() {
                    // Called when the HTML view closes. It may move the renderer to the article's
                    // page and zoom to it, or it may finish the activity.
                    @Override
                    public void onHide(Article article, boolean sourceLayout, boolean forcePage) {
                        // The action bar is hidden only when the slider is not showing.
                        if (pageSliderView.getVisibility() != View.VISIBLE) {
                            showActionBar(false);
                        }
                        if (article != null) {
                            // Articles from another issue are ignored, so closing one of them does
                            // not move this issue's pages.
                            if (!mItem.getIssueId().equals(article.getIssue().getId())) {
                                article = null;
                            }
                        }

                        // With forcePage, the page becomes the article's page, snapped to the even
                        // left page in double-page mode.
                        if (article != null && forcePage) {
                            int pnum = article.getPage().getNumber();
                            // Example: an article on page 7 in double-page mode gives 7 - 1 = 6;
                            // page 1 stays 1.
                            if (pnum > 1 && !isSinglePageView()) {
                                pnum = pnum - pnum % 2;
                            }
                            // In double-page mode the number is stored even when unchanged, so the
                            // item's current page takes the snapped value.
                            if (pnum != mPageNumber || !isSinglePageView()) {
                                mPageNumber = pnum;
                                mItem.setCurrentPageNumber(pnum);
                            }
                        }
                        Page page = getLeftPage();
                        // When no page is found, or the view closed back to its source layout, the
                        // activity finishes instead.
                        if (page != null && !sourceLayout) {
                            mNewspaperView.setCurrentPage(page);

                            if (forcePage && article != null) {
                                final Article articleZoom = article;
                                // Zooming waits 100 ms after the page is set, and is skipped if
                                // the renderer was released in the meantime.
                                mNewspaperView.getHandler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (mNewspaperView != null) {
                                            mNewspaperView.zoomArticle(articleZoom);
                                        }
                                    }
                                }, 100);
                            }
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void updateTitleBar(String str) {
                        // An empty title, or one starting with the newspaper title, restores the
                        // issue title and, on tablets, the custom top bar. Any other text replaces
                        // the title and hides the custom bar on tablets.
                        if (TextUtils.isEmpty(str) || str.startsWith(mNewspaperTitle)) {
                            setTitle(mNewspaperTitle);
                            if (GlobalConfiguration.isTablet()) {
                                getSupportActionBar().setDisplayShowCustomEnabled(true);
                            }
                        } else {
                            setTitle(str);
                            if (GlobalConfiguration.isTablet()) {
                                getSupportActionBar().setDisplayShowCustomEnabled(false);
                            }
                        }
                    }
                };
            } else if (GApp.sInstance.getAppConfiguration().isSmartSearchEnabled()) {
                // Search-only mode: no layout is bound, and closing the view restores the search
                // text.
                mArticleHtmlWebView.init((ViewGroup) findViewById(R.id.newspaperview_window_content), mItem, null, ArticleHtmlController.Mode.Search);
                mArticleHtmlWebView.listener = new ArticleHtmlWebViewRootListener() {
                    @Override
                    public void onHide(Article article, boolean sourceLayout, boolean forcePage) {
                        if (pageSliderView.getVisibility() != View.VISIBLE) {
                            showActionBar(false);
                        }
                        mSearchLayout.restoreText();
                    }

                    @Override
                    public void updateTitleBar(String str) {
                        if (TextUtils.isEmpty(str) || str.startsWith(mNewspaperTitle)) {
                            setTitle(mNewspaperTitle);
                            // In this mode the custom-view flag is switched on all devices, not
                            // only on tablets.
                            getSupportActionBar().setDisplayShowCustomEnabled(true);
                        } else {
                            setTitle(str);
                            getSupportActionBar().setDisplayShowCustomEnabled(false);
                        }
                    }
                };
            }
        }
    }

    /**
     * The storage listener and the reading timers pause while the activity is in the background;
     * onResume undoes each step.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DataStorageHelper.removeOnExternalStorageStateChangedListener(mOnExternalStorageStateChangedListener);
        startReadingMapPausingTime();
        // Reading stats are stopped only when the HTML view is visible, matching the start in
        // onResume.
        if (mArticleHtmlWebView != null && mArticleHtmlWebView.getArticleController() != null) {
            if (mArticleHtmlWebView.getVisibility() == View.VISIBLE) {
                mArticleHtmlWebView.getArticleController().readingStatStartStop(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mItem == null) {
            finishNoItemSelected();
        }

        // Storage may have changed while paused; inconsistent files finish with
        // RESULT_FILES_CONSISTENCY_CHECK_FAILED before any listener is registered.
        if (!mItem.checkFilesConsistency()) {
            setResult(RESULT_FILES_CONSISTENCY_CHECK_FAILED);
            finish();
            return;
        }
        if (mArticleHtmlWebView != null && mArticleHtmlWebView.getArticleController() != null) {
            // Timers resume whenever the controller exists; reading stats restart only for a
            // visible view.
            mArticleHtmlWebView.getArticleController().resumeTimers();
            if (mArticleHtmlWebView.getVisibility() == View.VISIBLE) {
                mArticleHtmlWebView.getArticleController().readingStatStartStop(true);
            }
        }
        // Registered only between onResume and onPause, so storage dialogs appear only while the
        // activity is in the foreground.
        DataStorageHelper.addOnExternalStorageStateChangedListener(mOnExternalStorageStateChangedListener);
        stopReadingMapPausingTime();
        // Puts back the search text kept by SearchLayout, once the menu has been created.
        restoreSearchText();
    }

    private void restoreSearchText() {
        if (mSearchLayout != null) {
            mSearchLayout.restoreText();
        }
    }

    /**
     * Closes the HTML view's dialogs, but only while it is visible; used before menu actions and
     * when the search field gains focus.
     */
    private void hideSmartflowDialogs() {
        if (mArticleHtmlWebView != null && mArticleHtmlWebView.getArticleController() != null) {
            if (mArticleHtmlWebView.getVisibility() == View.VISIBLE) {
                mArticleHtmlWebView.getArticleController().hideAllDialogs();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (mSearchLayout != null) {
            // onCreateOptionsMenu can run more than once, so the watcher is removed from the
            // previous search view before the menu is inflated again.
            mSearchLayout.getSearchView().removeTextChangedListener(mSearchTextWatcher);
        }

        getMenuInflater().inflate(R.menu.newspaper_view, menu);

        if (!GApp.sInstance.getAppConfiguration().isSmartSearchEnabled()) {
            menu.findItem(R.id.menu_search).setVisible(false);
        } else {
            // The search layout is the menu item's action view and is fetched again on every menu
            // creation; the HTML view is pointed at the new instance.
            mSearchLayout = (SearchLayout) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
            if (mSearchLayout != null) {
                mSearchLayout.restoreText();
                // Focusing the search suggestions closes any open smart-flow dialogs.
                mSearchLayout.setSuggestionOnFocusChangeListener(
                        new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                if (b) {
                                    hideSmartflowDialogs();
                                }
                            }
                        }
                );

                mSearchLayout.getSearchView().addTextChangedListener(mSearchTextWatcher);
                // Submitted searches come back to this activity through searchText.
                mSearchLayout.getController().setListener(this);
                if (mArticleHtmlWebView != null) {
                    mArticleHtmlWebView.setSearchLayout(mSearchLayout);
                }
            }
        }

        mPageMode = menu.findItem(R.id.menu_mode);
        // The page-mode item shows only in landscape with a switcher, and never while the HTML
        // view is visible. supportInvalidateOptionsMenu reruns this check when that view's
        // visibility changes.
        mPageMode.setVisible(supportDoublePage() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);

        if (isArticleWebViewVisible()) {
            mPageMode.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private boolean isArticleWebViewVisible() {
        return mArticleHtmlWebView != null && mArticleHtmlWebView.getVisibility() == View.VISIBLE;
    }

    /**
     * Smart-flow dialogs close before any menu action is handled. Unhandled items go to the base
     * class, including home when mExitOnTitle is false.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        hideSmartflowDialogs();
        if (item.getItemId() == R.id.menu_actions) {
            showActionDialog();
        } else if (item.getItemId() == R.id.menu_mode) {
            // The mode item toggles: single page switches to double and the other way round, and
            // each switch saves the choice per title.
            if (isSinglePageView()) {
                onDoublePageViewBtnClicked();
            } else {
                onSinglePageViewBtnClicked();
            }
        } else if (item.getItemId() == android.R.id.home && mExitOnTitle) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results go first to the HTML controller and to the popup, for every request code, and
        // only then to this activity's own handling.
        if (mArticleHtmlWebView != null && mArticleHtmlWebView.getArticleController() != null) {
            mArticleHtmlWebView.getArticleController().onActivityResult(requestCode, resultCode, data);
        }
        if (mSmartPopupWindow != null) {
            mSmartPopupWindow.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            case ARTICLE_VIEW_REQUEST_CODE: {
                switch (resultCode) {
                    // Returning from the article activity: the page it reports, snapped to the
                    // left page in double-page mode, becomes current. If no page is found, the
                    // activity finishes.
                    case RESULT_CANCELED: {
                        if (data != null) {
                            int pnum = data.getIntExtra(EXTRA_PAGE_NUMBER, mPageNumber);
                            if (pnum > 1 && !isSinglePageView()) {
                                pnum = pnum - pnum % 2;
                            }
                            if (pnum != mPageNumber) {
                                mPageNumber = pnum;
                                mItem.setCurrentPageNumber(pnum);
                            }
                        }

                        Page page = getLeftPage();
                        if (page == null) {
                            finish();
                            return;
                        }
                        mNewspaperView.setCurrentPage(page);

                        // If the article view setting changed while away, the activity is
                        // recreated, and the article id from the result is handed over through the
                        // static field so that it reopens.
                        if (isNewArticleView != GApp.sInstance.getUserSettings().isNewArticleView()) {
                            if (data != null) {
                                OPEN_ON_START_ARTICLE_ID = data.getStringExtra("com.evsanor.pressreader.android.ArticleId");
                            }
                            recreate();
                        }
                        break;
                    }
                    // Fatal results from the article activity are passed up, and this activity
                    // finishes too.
                    case RESULT_NO_MY_LIBRARY_ITEM_SELECTED:
                    case RESULT_FILES_CONSISTENCY_CHECK_FAILED:
                        setResult(resultCode);
                        finish();
                        break;
                }

                break;
            }
            case RADIO_REQUEST_CODE: {

                switch (resultCode) {
                    // The radio activity can ask to jump to an article. The article opens in the
                    // HTML view if that view is visible; otherwise the renderer moves to its page
                    // and zooms in.
                    case RESULT_GOTO_ARTICLE:
                        if (mItem.getLayout() != null) {
                            Article article = mItem.getLayout().getArticleById(data.getStringExtra(PARAM_ARTICLE_ID));
                            if (article != null) {
                                if (isArticleWebViewVisible()) {
                                    showArticle(article);
                                } else {
                                    mNewspaperView.setCurrentPage(article.getPage());
                                    mNewspaperView.zoomArticle(article);
                                }
                            }
                        }
                        break;
                }
                break;
            }
            case TOC_VIEW_REQUEST_CODE: {
                // These four results end both the table of contents and this activity, passing the
                // code up.
                if (resultCode == RESULT_NO_MY_LIBRARY_ITEM_SELECTED ||
                    resultCode == RESULT_NO_PAGES_INFORMATION_FOUND ||
                    resultCode == RESULT_FILES_CONSISTENCY_CHECK_FAILED ||
                    resultCode == RESULT_GOTO_ARTICLE) setResult(resultCode);

                if (resultCode == RESULT_NO_MY_LIBRARY_ITEM_SELECTED ||
                    resultCode == RESULT_NO_PAGES_INFORMATION_FOUND ||
                    resultCode == RESULT_FILES_CONSISTENCY_CHECK_FAILED ||
                    resultCode == RESULT_GOTO_ARTICLE) {
                    finish();
                    return;
                }

                if (resultCode == RESULT_OK && data != null) {
                    final int pnum = data.getIntExtra(EXTRA_PAGE_NUMBER, mPageNumber);
                    // Example: the table of contents returns page 9 in double-page mode, giving 8;
                    // in single-page mode, or for page 1, the number stays.
                    int newPageNumber = (pnum > 1 && !isSinglePageView()) ? pnum - pnum % 2 : pnum;
                    if (newPageNumber != mPageNumber) {
                        mPageNumber = newPageNumber;
                        mItem.setCurrentPageNumber(newPageNumber);
                    }
                } else {
                    // Any other result, such as a cancel, resyncs from the page the item holds.
                    mPageNumber = mItem.getCurrentPageNumber();
                }

                Page page = getLeftPage();
                mNewspaperView.setCurrentPage(page);
                break;
            }
            // A RESULT_OK for this request finishes the activity; other results are ignored.
            case 511: {
                if (RESULT_OK == resultCode) {
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Only the issue id is saved; onCreate uses it when there are no intent extras and the catalog
     * has no current item.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_ISSUE_KEY, mItem.getIssueId());
    }

    /**
     * Cleared when the user touches near the top, opens an article in the HTML view, opens a user
     * profile, or makes the slider visible. While it is true, the delayed check after loading may
     * hide the toolbar.
     */
    private boolean mAutoCloseToolbar = true;
    /**
     * Starts at -1, so the first onPageChanged brings it to 0. onBackPressed offers the rating
     * prompt once it exceeds 2, which takes four calls.
     */
    private int mPageChangedCount = -1;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // An open actions popup is dismissed and built again after 250 ms, so it is laid out for
        // the new configuration.
        if (mActionWindow != null && mActionWindow.isShowing()) {
            mActionWindow.dismiss();
            mActionWindow = null;

            HandlerHolder.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showActionDialog();
                }
            }, 250);
        }
        // Reapplies the page mode for the new orientation and retries the tips after 1 s.
        configNespaperView();
        mToolTipsDialog.showDelayed(1000);
    }

    /**
     * Double-page mode exists only when the large-screen layout with its switcher was inflated.
     */
    private boolean supportDoublePage() {
        return mNewspaperViewSwitch != null;
    }

    /**
     * Skipped while the HTML view covers the pages. In landscape with a switcher, the stored
     * per-title preference picks single or double page. In portrait, or without a switcher, single
     * page is forced and the mode item is hidden.
     */
    private void configNespaperView() {
        if (isArticleWebViewVisible()) {
            return;
        }
        final Configuration newConfig = getResources().getConfiguration();
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT && supportDoublePage()) {

            if (mPageMode != null) {
                mPageMode.setVisible(true);
            }
            if (mItem != null && GApp.sInstance.getUserSettings().isNewspaperViewSinglePageMode(mItem.getCid())) {
                switchToSinglePageMode();
            } else {
                switchToDoublePageMode();
            }
        } else {
            switchToSinglePageMode();
            if (mPageMode != null) {
                mPageMode.setVisible(false);
            }
        }

    }

    /**
     * Blocks re-entry while one storage change is being handled; it is reset at the end of the
     * handler.
     */
    private boolean mExternalStorageDialogFlag;
    private Dialog mExternalStorageDialog;
    /**
     * On each external storage change: if the issue files are no longer consistent, a cancelable
     * error dialog is shown, created once and shown again later, and cancelling it finishes the
     * activity. If the files are consistent again, an existing dialog is dismissed and the current
     * page is reloaded.
     */
    private final DataStorageHelper.OnExternalStorageStateChangedListener mOnExternalStorageStateChangedListener =
            new DataStorageHelper.OnExternalStorageStateChangedListener() {
                @Override
                public void onExternalStorageStateChanged(boolean availableForReadiong, boolean availableForWriting) {
                    if (!mExternalStorageDialogFlag && !isFinishing()) {
                        mExternalStorageDialogFlag = true;
                        if (!mItem.checkFilesConsistency()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mExternalStorageDialog == null) {
                                        mExternalStorageDialog = new AlertDialog.Builder(NewspaperView.this)
                                                .setTitle(R.string.error_dialog_title)
                                                .setMessage(R.string.error_storage_not_available)
                                                .setCancelable(true)
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        if (!isFinishing()) {
                                                            dialog.dismiss();
                                                            finish();
                                                        }
                                                    }
                                                })
                                                .show();
                                    } else {
                                        mExternalStorageDialog.show();
                                    }
                                }
                            });
                        } else {
                            if (mExternalStorageDialog != null) {
                                mExternalStorageDialog.dismiss();
                                mNewspaperView.setCurrentPage(mItem.getLayout().getPage(mPageNumber));
                            }
                        }
                        mExternalStorageDialogFlag = false;
                    }
                }
            };

    /**
     * Inflates the renderer layout on the first call: the double-page layout on large screens, the
     * single-page one otherwise. It then takes the renderer the switcher shows and configures it.
     * Each mode switch calls it again, so listeners, colours and the controller are applied anew
     * to the renderer now shown.
     */
    private void initNewspaperView() {
        final ViewStub stub = (ViewStub) findViewById(R.id.viewStub);
        if (stub != null) {
            if (GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                stub.setLayoutResource(R.layout.newspaper_view_doublepage);
            } else {
                stub.setLayoutResource(R.layout.newspaper_view_singlepage);
            }
            stub.inflate();
        }

        mNewspaperViewSwitch = (ViewSwitcher) findViewById(R.id.newspaper_view_switcher);
        // Without a switcher, the single-page renderer is found by id.
        mNewspaperView = (mNewspaperViewSwitch != null) ? (BaseRenderView) mNewspaperViewSwitch.getCurrentView() :
                         (BaseRenderView) findViewById(R.id.newspaper_view_single);

        final Configuration newConfig = getResources().getConfiguration();
        // A double-page renderer in portrait is replaced by flipping to the other child, so
        // portrait starts on the single-page child.
        if ((mNewspaperViewSwitch != null && mNewspaperView instanceof DoublePageNewspaperView) &&
            (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || !supportDoublePage())) {
            mNewspaperViewSwitch.showNext();
            mNewspaperView = (mNewspaperViewSwitch != null) ? (BaseRenderView) mNewspaperViewSwitch.getCurrentView() :
                             (BaseRenderView) findViewById(R.id.newspaper_view_single);
        }

        // A missing renderer finishes the activity, and the configuration below is skipped.
        if (mNewspaperView == null) {
            finish();
        } else {
            // PDF mode follows whether a controller exists at this point.
            mNewspaperView.setPdf(mController != null);
            mNewspaperView.initPageDisplay();

            mNewspaperView.setBackgroundColor(mItem.getBackgroundColor());
            mNewspaperView.setRightToLeftOrientation(mIsRightToLeftNewspaper);
            mNewspaperView.setController(mController);

            // Each scroll starts a new reading-map frame.
            mNewspaperView.setReadingMapListener(new BaseRenderView.ReadingMapListener() {
                @Override
                public void onScroll() {
                    initNewFrame();
                }
            });

            mNewspaperView.setListener(createListener());
            // With single-tap toggling off, the pages are padded by the action bar and slider
            // heights plus 2 px each, so they start below the bar and end above the slider.
            if (!GApp.sInstance.getUserSettings().isSingleTapToggleZoom()) {
                mNewspaperView.setPaddingTop(getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + 2,
                                             getResources().getDimensionPixelSize(R.dimen.slider_sections_height) + 2);
            }
            mNewspaperView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Factory for the renderer listener; subclasses can override it to change how renderer events
     * are handled.
     */
    protected NewspaperViewBaseRenderViewListener createListener() {
        return new NewspaperViewBaseRenderViewListener();
    }

    /**
     * Routes renderer events: page changes update state, analytics and the dependent views; taps
     * toggle the toolbar; links, comment taps and long taps open the matching UI.
     */
    protected class NewspaperViewBaseRenderViewListener implements BaseRenderView.Listener {
        @Override
        public void onPageChanged(Page page) {
            // A page change records the new number and makes the page current. It then closes the
            // old reading-map frame, refreshes the subtitle, reports analytics, syncs the slider
            // and the hidden HTML view, and refreshes comment counts. Null pages are ignored.
            if (page != null) {
                mPageChangedCount++;
                mPageNumber = page.getNumber();
                page.setAsCurrent();
                initNewFrame();
                updateCurrentPageView();
                GApp.sInstance.getAnalyticsTracker().replicaPage(mItem.getCid(), mItem.getIssueDate(),
                                                                 mPageNumber);
                if (pageSliderView != null) {
                    pageSliderView.onPageChanged();
                }
                // The HTML view is told about the page only while it is hidden, so an open article
                // is not disturbed.
                if (mArticleHtmlWebView != null && mArticleHtmlWebView.getVisibility() != View.VISIBLE) {
                    mArticleHtmlWebView.updatePage(true);
                }
                updateCommentsCount();
            }
        }

        @Override
        public void onPageClicked(Page page) {
            // A page tap toggles the action bar and the slider together.
            if (getSupportActionBar().isShowing()) {
                hideToolbar();
            } else {
                showToolbar();
            }
        }

        @Override
        public void onLinkClicked(Object link) {
            linkClicked(link);
        }

        @Override
        public void onArticleChangeFocus(BasePageDisplay pageDisplay, boolean page, boolean article,
                                         boolean blockLeft, boolean blockRight) {
            // When blockRight is set, blockLeft is not, and the slider is visible, focus moves to
            // the slider.
            if (!blockLeft && blockRight &&
                pageSliderView.getVisibility() == View.VISIBLE) {
                focusPageSlider();
            }
        }

        @Override
        public void onCommentClicked(Article article) {
            showArticleComments(article);
        }

        @Override
        public void onArticleLongTap(final Article article, final PointF pos, final int pageNumber) {
            showArticlePopupMenu(article, pos, pageNumber);
        }
    }

    /**
     * Builds the page text from the item's current page, not from mPageNumber. In double-page
     * mode, a right page that is neither first nor last is replaced by its previous page, so the
     * range starts on the left page.
     */
    protected void updateCurrentPageView() {
        if (mItem != null && mItem.getLayout() != null) {
            String currentPageDescription;
            final Page page = mItem.getLayout().getPages().get(mItem.getCurrentPageNumber() - 1);
            // Example: in double-page mode with page 5 as the current right page, page2 is 4 and
            // the text uses "4 - 5", or "5 - 4" for right-to-left issues. First and last pages
            // always show a single number.
            Page page2 = (!isSinglePageView() && !page.isLastPage() && !page.isFirstPage() && page.isRightPage()) ? page.getPrevPage() :
                         page;
            if (isSinglePageView() || page2.isLastPage() || page2.isFirstPage()) {
                currentPageDescription = String.format(getString(R.string.title_page), page2.getNumber(), mItem.getPagesCount());
            } else {
                if (mIsRightToLeftNewspaper) {
                    currentPageDescription = String.format(getString(R.string.title_page), (page2.getNumber() + 1) + " - " + page2.getNumber(), mItem.getPagesCount());
                } else {
                    currentPageDescription = String.format(getString(R.string.title_page), page2.getNumber() + " - " + (page2.getNumber() + 1), mItem.getPagesCount());
                }
            }

            // Tablets write to the custom top bar; phones put the date, a bar separator and the
            // page text into the subtitle.
            if (GlobalConfiguration.isTablet()) {
                mCurrentPageSubtitle.setText(currentPageDescription);
            } else {
                getSupportActionBar().setSubtitle(mIssueDateString + " | " + currentPageDescription);
            }
        }

    }

    /**
     * Moves focus to the slider and shows its items.
     */
    private void focusPageSlider() {
        if (pageSliderView != null) {
            pageSliderView.requestFocus();
            pageSliderView.showItems(true);
        }
    }

    @Override
    protected boolean isSupportsLockScreen() {
        return true;
    }

    /**
     * Every touch cancels the pending auto-hide. Touches within the top 64 dp also stop the
     * post-load auto-hide. Every event goes to the slider's outside-click handling before normal
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        HandlerHolder.getHandler().removeCallbacks(mAutoHideRunnable);
        if (ev.getY() <= 64 * GlobalConfiguration.DPI) {
            mAutoCloseToolbar = false;
        }
        if (pageSliderView != null) {
            pageSliderView.handleOutsideClick(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Opens comments in the popup and pauses reading-map time until the popup dismisses. Only
     * count updates, text view, user profile, dismissal and opinions are acted on; the other
     * callbacks are empty.
     */
    protected void showArticleComments(final Article article) {
        if (!isFinishing()) {
            if (mSmartPopupWindow != null) {
                startReadingMapPausingTime();
                mSmartPopupWindow.showComments(article);
                mSmartPopupWindow.setArticlePopupListener(
                        new SmartPopupWindow.ArticlePopupListener() {
                            @Override
                            public void onArticlCommentsCountUpdate(String artid, final int count) {
                                // Applies a changed count to every copy of the article and redraws
                                // the bubbles.
                                updateArticleCommentsCount(artid, count);
                            }

                            @Override
                            public void onArticleBookmarked(String bookmarkId) {

                            }

                            @Override
                            public void onTextViewClicked() {
                                showArticle(article);
                            }

                            @Override
                            public void onShareClicked(Sharing.ShareService serviceName) {
                            }

                            @Override
                            public void onCopyClicked() {

                            }

                            @Override
                            public void showUserProfile(SearchDbAdapter.SearchParams params) {
                                // A user profile opens in the HTML view only under the same
                                // conditions as showArticle's in-place path.
                                if (GApp.sInstance.getUserSettings().isNewArticleView() &&
                                    mArticleHtmlWebView != null && !mItem.isRightToLeft() && !mItem.isSmartFlowDisabled()) {
                                    mArticleHtmlWebView.showUserProfile(params);
                                    mAutoCloseToolbar = false;
                                    showActionBar(true);
                                }
                            }

                            @Override
                            public void onListenClicked() {

                            }

                            @Override
                            public void onDismiss() {
                                // Resumes reading-map time and removes the highlight that the
                                // long-tap path set.
                                stopReadingMapPausingTime();
                                mNewspaperView.setHighlightCurrentArticle(false, article);
                            }

                            @Override
                            public void showOpinion(String id) {
                                if (mArticleHtmlWebView != null) {
                                    mArticleHtmlWebView.showOpinion(id);
                                }
                            }

                            @Override
                            public void searchArticle(SearchDbAdapter.SearchParams params) {

                            }
                        });
            }
        }
    }

    /**
     * Long-tap menu: installs a listener for the actions, highlights the article, pauses
     * reading-map time, and shows the popup at the tap point. The image server's base URL from the
     * HTML controller is passed when available, otherwise null.
     */
    protected void showArticlePopupMenu(final Article article, final PointF pos, final int pageNumber) {
        if (!isFinishing()) {
            if (mSmartPopupWindow != null) {
                mSmartPopupWindow.setArticlePopupListener(
                        new SmartPopupWindow.ArticlePopupListener() {
                            @Override
                            public void onArticlCommentsCountUpdate(String artid, final int count) {
                                updateArticleCommentsCount(artid, count);
                            }

                            @Override
                            public void onArticleBookmarked(String bookmarkId) {
                                // Marks every copy of the article with the new bookmark id and
                                // pushes the change to the HTML view.
                                updateArticleBookmark(article.getLongArticleId(), bookmarkId, true);
                            }

                            @Override
                            public void onTextViewClicked() {
                                showArticle(article);
                            }

                            @Override
                            public void showUserProfile(SearchDbAdapter.SearchParams params) {
                                if (GApp.sInstance.getUserSettings().isNewArticleView() &&
                                    mArticleHtmlWebView != null && !mItem.isRightToLeft() && !mItem.isSmartFlowDisabled()) {
                                    mArticleHtmlWebView.showUserProfile(params);
                                    mAutoCloseToolbar = false;
                                    showActionBar(true);
                                }
                            }

                            @Override
                            public void onShareClicked(Sharing.ShareService serviceName) {
                                Sharing share = new Sharing(NewspaperView.this, article);
                                // With no service given, the user picks from a selector. The
                                // hide_sharing string resource is parsed as a boolean, and its
                                // negation is passed to showSelectorDialog.
                                if (serviceName == null) {
                                    share.showSelectorDialog(
                                            !Boolean.parseBoolean(getString(R.string.hide_sharing)));
                                } else {
                                    share.share(serviceName);
                                }
                            }

                            @Override
                            public void onCopyClicked() {
                                ArticleUtils.copyClipDataArticle(article);
                            }

                            @Override
                            public void onListenClicked() {
                                // Opens the radio activity at the article's base region, or at the
                                // tapped page when no article was hit; the result is handled under
                                // RADIO_REQUEST_CODE.
                                Intent i = GApp.sInstance.getPageController().getRadio(mItem.getTitle(),
                                                                                       mItem.getCid(),
                                                                                       mItem.getIssueDateString(),
                                                                                       mItem.getServiceName(), true);
                                if (article != null) {
                                    i.putExtra("issue_article_id", article.getRadioBaseRegionId());
                                } else {
                                    i.putExtra("issue_page", pageNumber);
                                }
                                startActivityForResult(i, RADIO_REQUEST_CODE);
                            }

                            @Override
                            public void onDismiss() {
                                stopReadingMapPausingTime();
                                mNewspaperView.setHighlightCurrentArticle(false, article);
                            }

                            @Override
                            public void showOpinion(String id) {
                                if (mArticleHtmlWebView != null) {
                                    mArticleHtmlWebView.showOpinion(id);
                                }
                            }

                            @Override
                            public void searchArticle(SearchDbAdapter.SearchParams params) {

                            }
                        });
                // The highlight is cleared again in onDismiss.
                mNewspaperView.setHighlightCurrentArticle(true, article);
                startReadingMapPausingTime();
                // Stays null when there is no HTML controller or image server.
                String chost = null;
                if (mArticleHtmlWebView != null && mArticleHtmlWebView.getArticleController() != null &&
                    mArticleHtmlWebView.getArticleController().getImageServer() != null) {
                    chost = mArticleHtmlWebView.getArticleController().getImageServer().getBaseUrl();
                }
                mSmartPopupWindow.showArticlePopup(article, (int) pos.x, (int) pos.y, chost, pageNumber);
            }
        }
    }

    /**
     * Dispatches by link type, matched case-insensitively: Phone dials, Email composes, Url asks
     * before opening, and Page jumps. Cross-article and cross-page links jump and log a page view;
     * a bare Article goes to showArticle.
     */
    protected void linkClicked(Object olink) {
        if (olink instanceof Link) {
            Link link = (Link) olink;
            if (link.getType().equalsIgnoreCase("Phone")) {
                try {
                    // Starting the intent fails when no app can handle it, so the exception is
                    // caught and printed.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", link.getTarget(), null));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (link.getType().equalsIgnoreCase("Email")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", link.getTarget(), null));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (link.getType().equalsIgnoreCase("Url")) {
                String url = link.getTarget();
                if (!url.startsWith("http")) {
                    url = String.format("http://%s", link.getTarget());
                }
                final String finalUrl = url;
                // The user has to confirm before the URL is handed to another app.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.navigate_external_link, url))
                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(finalUrl));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
            } else if (link.getType().equalsIgnoreCase("Page")) {
                try {
                    // The target is parsed as a page number and snapped to the left page in
                    // double-page mode; a non-numeric target throws, and the exception is printed.
                    int pnum = Integer.parseInt(link.getTarget());
                    if (pnum > 1 && !isSinglePageView()) {
                        pnum = pnum - pnum % 2;
                    }
                    if (pnum != mPageNumber) {
                        mPageNumber = pnum;
                        mItem.setCurrentPageNumber(pnum);
                        mNewspaperView.setCurrentPage(getLeftPage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (olink instanceof CrossArticleLink) {
            try {
                CrossArticleLink link = (CrossArticleLink) olink;
                final Article article = link.getArticle();
                int pnum = article.getPage().getNumber();
                if (pnum > 1 && !isSinglePageView()) {
                    pnum = pnum - pnum % 2;
                }
                // The renderer moves and zooms only when the snapped page differs, so a link to an
                // article on the page already shown changes nothing.
                if (pnum != mPageNumber) {
                    mPageNumber = pnum;
                    mItem.setCurrentPageNumber(pnum);
                    GApp.sInstance.getAnalyticsTracker().replicaPage(mItem.getCid(), mItem.getIssueDate(),
                                                                     mPageNumber);
                    mNewspaperView.setCurrentPage(getLeftPage());
                    mNewspaperView.zoomArticle(article);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (olink instanceof CrossPageLink) {
            CrossPageLink link = (CrossPageLink) olink;
            try {
                // Same snapping as for article links, without the zoom.
                int pnum = link.getPageNumber();
                if (pnum > 1 && !isSinglePageView()) {
                    pnum = pnum - pnum % 2;
                }
                if (pnum != mPageNumber) {
                    mPageNumber = pnum;
                    mItem.setCurrentPageNumber(pnum);
                    GApp.sInstance.getAnalyticsTracker().replicaPage(mItem.getCid(), mItem.getIssueDate(),
                                                                     mPageNumber);
                    mNewspaperView.setCurrentPage(getLeftPage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (olink instanceof Article) {
            showArticle(((Article) olink));
        }
    }

    /**
     * Hides the slider items and the action bar together and returns focus to the renderer.
     */
    private void hideToolbar() {
        if (pageSliderView != null) {
            pageSliderView.showItems(false, true);
        }
        showActionBar(false);
        if (mNewspaperView != null) {
            mNewspaperView.requestFocus(View.FOCUS_DOWN);
        }
    }

    private void showToolbar() {
        if (pageSliderView != null) {
            pageSliderView.showItems(true, true);
        }
        showActionBar(true);
    }

    /**
     * Returns the item's current page by index number - 1, or null before the layout is loaded.
     * Callers that change mPageNumber set the item's page first, so both agree.
     */
    private Page getLeftPage() {
        Page page = null;
        if (mItem != null) {
            Issue layout = mItem.getLayout();
            if (layout != null && layout.getPages() != null) {
                page = mItem.getLayout().getPages().get(mItem.getCurrentPageNumber() - 1);
            }
        }
        return page;
    }

    /**
     * Reads the renderer's own mode, so it is false while no renderer exists.
     */
    private boolean isSinglePageView() {
        return mNewspaperView != null && mNewspaperView.isSinglePageMode();
    }

    /**
     * Back closes things in order: first the HTML view through its controller, then the slider or
     * toolbar, and only then the activity. Leaving may first be intercepted by the rating prompt;
     * an IllegalStateException from the default handling is swallowed.
     */
    @Override
    public void onBackPressed() {
        if (isArticleWebViewVisible()) {
            mArticleHtmlWebView.getArticleController().onBackPressed();
        } else if (pageSliderView != null && pageSliderView.isPageSliderViewVisible()) {
            if (GApp.sInstance.getUserSettings().isSingleTapToggleZoom()) {
                hideToolbar();
            } else {
                pageSliderView.showItems(false, false);
            }
        } else {
            // Example: starting at -1, four page changes bring the count to 3, which passes the >
            // 2 check. When rate.check returns true, the back press is consumed.
            if (mPageChangedCount > 2) {
                final Rate rate = new Rate(this);
                if (rate.check()) {
                    return;
                }
            }
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Opens an article only when the layout is loaded and the files are consistent. It uses the
     * HTML view when available, where null shows the view without a chosen article; otherwise it
     * starts the article activity for a non-null article. The renderer is recycled after either
     * one.
     */
    protected void showArticle(Article article) {
        if (mItem.getLayout() != null && mItem.checkFilesConsistency()) {
            boolean opened = false;
            if (GApp.sInstance.getUserSettings().isNewArticleView() && mArticleHtmlWebView != null &&
                !mItem.isRightToLeft() && !mItem.isSmartFlowDisabled()) {
                mArticleHtmlWebView.showArticle(article);
                mAutoCloseToolbar = false;
                showActionBar(true);
                opened = true;

                GApp.sInstance.getAnalyticsTracker().textOpen(mItem.getCid(), mItem.getIssueDate());
            } else if (article != null) {
                Intent articleView = GApp.sInstance.getPageController().getArticleView(article.getLongArticleId());
                startActivityForResult(articleView, ARTICLE_VIEW_REQUEST_CODE);
                opened = true;
            }
            if (opened) {
                mNewspaperView.recycle();
            }
        }
    }


    /**
     * Rewrites two fragments of the tip resource text before parsing it as HTML.
     */
    private Spanned getTipsSpanned(int resId) {
        final String tipText = getString(resId).replace("ffffa500", "ffa500").replace("fgcolor", "color");
        return Html.fromHtml(tipText);
    }

    /**
     * Left page of a spread: 5 gives 4, 4 gives 4, and 1 gives 1. Numbers above 1 are rounded down
     * to even by integer division.
     */
    public int getLeftPageNumber() {
        int leftPage = mPageNumber;
        if (leftPage > 1) {
            leftPage = (leftPage / 2) * 2;
        }
        return leftPage;
    }

    /**
     * Saves single-page mode for this title, then switches; does nothing when already in
     * single-page mode.
     */
    private void onSinglePageViewBtnClicked() {
        if (!isSinglePageView()) {
            if (mItem != null) {
                GApp.sInstance.getUserSettings().setNewspaperViewSinglePageMode(mItem.getCid(), true);
            }
            switchToSinglePageMode();
        }
    }

    /**
     * updateSearch, the tips and the settings use this instead of mNewspaperView, so they reach
     * the renderer the switcher actually shows.
     */
    private BaseRenderView getCurrentRenderView() {
        return (mNewspaperViewSwitch != null) ? (BaseRenderView) mNewspaperViewSwitch.getCurrentView() : mNewspaperView;
    }


    /**
     * Keeps the zoom state of the renderer being left, recycles that renderer, and flips the
     * switcher if needed. It then sets up the new renderer and shows the saved page, or
     * mPageNumber, with the zoom restored.
     */
    private void switchToSinglePageMode() {
        if (isFinishing()) {
            return;
        }

        if (mPageMode != null) {
            mPageMode.setIcon(R.drawable.i_doublepage);
        }

        BaseRenderView.RenderViewState renderViewState = null;

        if (mNewspaperViewSwitch != null) {
            if (mNewspaperViewSwitch.getCurrentView() instanceof BaseRenderView) {
                BaseRenderView renderView = (BaseRenderView) mNewspaperViewSwitch.getCurrentView();
                if (renderView.isInZoomMode()) {
                    renderViewState = renderView.getRenderViewState();
                }
            }
            // The old renderer is recycled before the flip, since it leaves the screen.
            if (!(mNewspaperViewSwitch.getCurrentView() instanceof SinglePageNewspaperView)) {
                if (mNewspaperView != null) {
                    mNewspaperView.recycle();
                }
                mNewspaperViewSwitch.showNext();
            }
        } else if (mNewspaperView != null && mNewspaperView.isInZoomMode()) {
            // Without a switcher, the single renderer keeps its own zoom state across
            // re-initialization.
            renderViewState = mNewspaperView.getRenderViewState();
        }

        initNewspaperView();

        if (mItem.getLayout() != null) {
            // Without a saved zoom state, a fresh one for mPageNumber is used; mPageNumber then
            // follows whatever page the state holds.
            if (renderViewState == null || renderViewState.mPage == null) {
                renderViewState = new BaseRenderView.RenderViewState();
                renderViewState.mPage = mItem.getLayout().getPage(mPageNumber);
            }

            if (renderViewState.mPage != null) {
                mPageNumber = renderViewState.mPage.getNumber();
            }
            mNewspaperView.setCurrentPage(renderViewState.mPage);
            mNewspaperView.restoreRenderViewState(renderViewState);
        }

        // Search highlighting is applied again to the renderer now on screen.
        updateSearch();
    }

    /**
     * Saves double-page mode for this title, then switches; does nothing when already in
     * double-page mode.
     */
    private void onDoublePageViewBtnClicked() {
        if (isSinglePageView()) {
            if (mItem != null) {
                GApp.sInstance.getUserSettings().setNewspaperViewSinglePageMode(mItem.getCid(), false);
            }
            switchToDoublePageMode();
        }
    }

    /**
     * Needs a switcher. It flips away from the single-page child, sets up the new renderer, and
     * snaps mPageNumber to the left page before showing it, restoring any saved zoom state.
     */
    private void switchToDoublePageMode() {
        if (isFinishing() || mNewspaperViewSwitch == null) {
            return;
        }

        if (mPageMode != null) {
            mPageMode.setIcon(R.drawable.i_singlepage);
        }

        BaseRenderView.RenderViewState renderViewState = null;

        final BaseRenderView baseRenderView = (BaseRenderView) mNewspaperViewSwitch.getCurrentView();
        if (baseRenderView != null) {
            if (baseRenderView.isInZoomMode()) {
                renderViewState = baseRenderView.getRenderViewState();
            }
            if (baseRenderView.isSinglePageMode()) {
                if (mNewspaperView != null) {
                    mNewspaperView.recycle();
                }
                mNewspaperViewSwitch.showNext();
            }
        }

        initNewspaperView();

        // Example: single page 7 becomes the spread 6-7, with mPageNumber 6.
        mPageNumber = getLeftPageNumber();

        if (mItem.getLayout() != null) {
            mNewspaperView.setCurrentPage(mItem.getLayout().getPage(mPageNumber));
            if (renderViewState != null) {
                mNewspaperView.restoreRenderViewState(renderViewState);
            }
        }

        updateSearch();
    }

    /**
     * Recycles the renderer and detaches its touch and page listeners, so it keeps no callbacks
     * into this activity.
     */
    private void recycleView(final BaseRenderView view) {
        if (view != null) {
            view.recycle();
            view.setOnTouchListener(null);
            view.setListener(null);
        }
    }

    @Override
    protected void onDestroy() {
        // The keyboard listener is removed with the API 16 method, or with its older name on
        // earlier versions.
        if (globalLayoutListener != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }
        }
        // cleanUp also runs from finish(); its releases set their fields to null, so a second run
        // skips them.
        cleanUp();
        recycleView(mNewspaperView);
        mNewspaperView = null;
        // The view tree is torn down after the renderer has been released.
        ViewUtils.destroy(findViewById(R.id.newspaperview_window));
        super.onDestroy();
    }

    /**
     * Releases everything tied to the issue: subscriptions, the pending auto-hide, tips, the
     * loaded layout, the PDF controller, the live-comment proxy, the popup and the slider. It then
     * clears the page index.
     */
    private void cleanUp() {
        subscriptions.clear();
        HandlerHolder.getHandler().removeCallbacks(mAutoHideRunnable);
        if (mToolTipsDialog != null) {
            mToolTipsDialog.clean();
        }
        if (mItem != null) {
            mItem.setLayout(null);
        }
        if (mController != null) {
            mController.release();
            mController = null;
        }
        if (mSignalRProxy != null) {
            mSignalRProxy.recycle();
            mSignalRProxy = null;
        }
        if (mSmartPopupWindow != null) {
            mSmartPopupWindow.destroy();
            mSmartPopupWindow = null;
        }
        if (pageSliderView != null) {
            pageSliderView.destroy();
            pageSliderView = null;
        }
        Page.clearIndex();
    }

    /**
     * Shows search results in the HTML view on the next main-loop pass. It returns false, leaving
     * the search unhandled, when there is no HTML view.
     */
    @Override
    public boolean searchText(final SearchDbAdapter.SearchParams params) {
        boolean rc = false;
        if (mArticleHtmlWebView != null) {
            HandlerHolder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mArticleHtmlWebView.showSearch(params);
                    NewspaperView.this.showActionBar(true);
                }
            });
            rc = true;
        }
        return rc;
    }

    /**
     * Connects HTML view events to this activity: back hides the view, and visibility changes
     * refresh the menu, title and search. Page, comment and bookmark updates are applied here.
     */
    private class ArticleHtmlWebViewRootListener extends ArticleHtmlWebViewRoot.Listener {
        @Override
        public void onBackPressed() {
            mArticleHtmlWebView.hide();
            mNewspaperView.requestFocus(View.FOCUS_DOWN);
        }

        @Override
        public void onVisibilityChanged() {
            supportInvalidateOptionsMenu();
            updateTitle();
            updateSearch();
        }

        /**
         * Refreshes the page subtitle on the UI thread.
         */
        @Override
        public void onPageChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCurrentPageView();

                }
            });
        }

        /**
         * Applies the count through runOnUiThread, because updateArticleCommentsCount redraws the
         * renderer.
         */
        @Override
        public void onArticlCommentsCountUpdate(String artid, final int count) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateArticleCommentsCount(artid, count);
                }
            });
        }

        @Override
        public void onArticleBookmarked(String artid, String bookmarkId) {
            // Passes update as false, because the change came from the HTML view itself.
            updateArticleBookmark(artid, bookmarkId, false);
        }
    }

    /**
     * Sets the count on every article that shares the id, sends each one to the HTML view as a
     * small JSON-like message, then redraws the comment bubbles once.
     */
    private void updateArticleCommentsCount(String artid, int count) {
        if (mItem.getLayout() != null) {
            final List<Article> articles = mItem.getLayout().getAllArticlesById(artid);
            for (Article article : articles) {
                article.setCommentsCount(count);
                if (mArticleHtmlWebView != null && mArticleHtmlWebView.getArticleController() != null) {
                    // Example: article id 123 with count 4 gives { commentsCounts:[ { artId:'123',
                    // count:4 } ] }.
                    mArticleHtmlWebView.getArticleController().updateDynamicArtInfo(
                            String.format("{ commentsCounts:[ { artId:'%s', count:%d } ] }",
                                          article.getLongArticleId(),
                                          count));
                }
            }

            BaseRenderView renderView = getCurrentRenderView();
            if (renderView != null) {
                renderView.getDisplayBox().addCommentBubbles();
                renderView.postInvalidate();
            }
        }
    }

    /**
     * Stores the bookmark on every article with the id. The HTML view is told only when update is
     * true, since bookmarks that come from that view arrive with update false.
     */
    private void updateArticleBookmark(String artid, final String bookmarkId, boolean update) {
        if (mItem.getLayout() != null) {
            final List<Article> articles = mItem.getLayout().getAllArticlesById(artid);
            for (Article article : articles) {
                article.setBookmarkId(bookmarkId);
                if (update) {
                    if (mArticleHtmlWebView != null && mArticleHtmlWebView.getArticleController() != null) {
                        // Example: bookmark id b1 gives bookmarkId:'b1' with action 'added'; a
                        // null id gives bookmarkId:null with action 'removed'.
                        mArticleHtmlWebView.getArticleController().updateDynamicArtInfo(
                                String.format("{ bookmark:{artid:%s, bookmarkId:%s, action:'%s'}}",
                                              article.getLongArticleId(), (bookmarkId == null) ? "null" : String.format("'%s'", bookmarkId),
                                              (bookmarkId == null) ? "removed" : "added"));
                    }
                }
            }
        }
    }

    /**
     * Skipped without a network. It creates the live proxy once on the UI thread. A pool thread
     * then loads counts for the displayed pages, pushes counts and votes to the HTML view,
     * subscribes the proxy to updates for the displayed articles, and redraws the bubbles.
     */
    public void updateCommentsCount() {
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            return;
        }

        if (mSignalRProxy == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The proxy is a WebView, so it is created on the UI thread.
                    mSignalRProxy = new SignalRProxy(getBaseContext());
                    mSignalRProxy.init(new SignalRProxy.SignalRProxyListener() {
                        @Override
                        public void onMessage(String key, String data) {
                            // Live messages carry an article id and a count string, parsed with
                            // Integer.valueOf.
                            final Article article = mItem.getLayout().getArticleById(key);
                            if (article != null) {
                                article.setCommentsCount(Integer.valueOf(data));
                                mNewspaperView.getDisplayBox().addCommentBubbles();
                                mNewspaperView.postInvalidate();
                            }
                        }
                    });
                }
            });
        }

        // Runs off the UI thread; isFinishing is checked between steps, so a closing activity
        // stops early.
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("NewspaperView updateCommentsCount") {
            @Override
            public void run() {
                if (!isFinishing()) {
                    final List<Integer> pageList = new ArrayList<Integer>();

                    StringBuilder allArticles = new StringBuilder();
                    // Page displays without a page are skipped. The ids of all articles on the
                    // displayed pages are joined with commas, for example 11,12,13.
                    for (final BasePageDisplay pageDisplay : mNewspaperView.getDisplayBox().getPageDisplay()) {
                        if (pageDisplay.mPage != null) {
                            pageList.add(pageDisplay.mPage.getNumber());
                        } else {
                            continue;
                        }
                        if (pageDisplay.mPage != null && pageDisplay.mPage.getArticles() != null) {
                            List<Article> articles = pageDisplay.mPage.getArticles();
                            for (Article article : articles) {
                                if (allArticles.length() > 0) {
                                    allArticles.append(",");
                                }
                                allArticles.append(article.getLongArticleId());
                                if (isFinishing()) {
                                    return;
                                }
                            }
                        }
                    }

                    // Fetches the counts for the collected page numbers in one call.
                    mItem.loadCommentsCount(pageList);

                    if (isFinishing()) {
                        return;
                    }
                    if (mArticleHtmlWebView != null && mArticleHtmlWebView.getArticleController() != null) {
                        for (final BasePageDisplay pageDisplay : mNewspaperView.getDisplayBox().getPageDisplay()) {
                            if (pageDisplay.mPage != null) {
                                pageList.add(pageDisplay.mPage.getNumber());
                            } else {
                                continue;
                            }
                            if (pageDisplay.mPage != null && pageDisplay.mPage.getArticles() != null) {
                                List<Article> articles = pageDisplay.mPage.getArticles();
                                for (Article article : articles) {
                                    if (mArticleHtmlWebView != null && mArticleHtmlWebView.getArticleController() != null) {
                                        // Example message: { commentsCounts:[ { artId:'12',
                                        // count:3, likes:1, dislikes:0 } ] }.
                                        mArticleHtmlWebView.getArticleController().updateDynamicArtInfo(
                                                String.format("{ commentsCounts:[ { artId:'%s', count:%d, likes:%d, dislikes:%d } ] }",
                                                              article.getLongArticleId(),
                                                              article.getCommentsCount(),
                                                              article.getVoteLikeCount(),
                                                              article.getVoteHateCount()));
                                    }
                                }
                            }
                        }
                    }
                    // Subscribes the comma-separated id list on the comments-count-stream channel;
                    // the proxy retries until its page is ready.
                    if (mSignalRProxy != null) {
                        mSignalRProxy.subscribe("comments-count-stream", allArticles.toString());
                    }
                    if (!isFinishing() && mNewspaperView != null) {
                        // postInvalidate is used because this code runs on a pool thread.
                        mNewspaperView.getDisplayBox().addCommentBubbles();
                        mNewspaperView.postInvalidate();
                    }
                }
            }
        });
    }

    /**
     * Reports every key as unhandled; subclasses can override it.
     */
    public boolean handleOnKeyDown(BaseRenderView.KeyDownParams params) {
        return false;
    }

    /**
     * Releases the issue resources as soon as finishing starts, before onDestroy.
     */
    @Override
    public void finish() {
        cleanUp();
        super.finish();
    }

    private boolean isActionDialogValid() {
        return true;
    }

    /**
     * Builds the actions popup from scratch each time, replacing any open one, anchored to the
     * actions menu item. Entries depend on state: listen for radio issues, font size while the
     * HTML view is visible, translate when online, a table of contents on smaller screens, and
     * finally settings.
     */
    private void showActionDialog() {
        final View view = findViewById(R.id.menu_actions);
        if (mActionWindow != null) {
            mActionWindow.dismiss();
        }

        mActionWindow = ListPopupWindowEx.createThemed(this);
        List<CommonListItem> data = new ArrayList<CommonListItem>();
        if (mItem.isRadioSupported()) {
            data.add(new CommonListItem(0, R.drawable.i_radio_light,
                                        GApp.sInstance.getString(R.string.btn_listen), null,
                                        new CommonListItem.ItemOnClickListener() {
                                            @Override
                                            public void onClick(CommonListItem item,
                                                                int position) {
                                                mActionWindow.dismiss();
                                                Intent i = GApp.sInstance.getPageController().getRadio(mItem.getTitle(), mItem.getCid(), mItem.getIssueDateString(),
                                                                                                       mItem.getServiceName(), true);
                                                // Radio starts at the first article of the current
                                                // page when that page is past page 1 and has
                                                // articles. Otherwise, in double-page mode before
                                                // the last page, it starts at the first article of
                                                // the next page. If neither applies, no article
                                                // extra is sent.
                                                final List<Article> articles = mItem.getLayout().getPage(mItem.getCurrentPageNumber()).getArticles();
                                                if (articles != null && articles.size() > 0 && mItem.getCurrentPageNumber() > 1) {
                                                    i.putExtra("issue_article_id",
                                                               articles.get(0).getRadioBaseRegionId());
                                                } else if (mItem.getCurrentPageNumber() < mItem.getPagesCount() && !isSinglePageView()) {
                                                    List<Article> articles1 = mItem.getLayout().getPage(mItem.getCurrentPageNumber() + 1).getArticles();
                                                    if (articles1 != null && articles1.size() > 0) {
                                                        i.putExtra("issue_article_id",
                                                                   articles1.get(0).getRadioBaseRegionId());
                                                    }
                                                }
                                                startActivityForResult(i, RADIO_REQUEST_CODE);
                                            }
                                        }));
        }
        if (isArticleWebViewVisible()) {
            data.add(new CommonListItem(0, R.drawable.am_font,
                                        GApp.sInstance.getString(R.string.btn_font_size), null,
                                        new CommonListItem.ItemOnClickListener() {
                                            @Override
                                            public void onClick(CommonListItem item,
                                                                int position) {
                                                mActionWindow.dismiss();
                                                mArticleHtmlWebView.getArticleController().showFontMenu();
                                            }
                                        }));
        }

        // Translate needs a primary service, offline reading unavailable, at least one online
        // service not marked offline, and a network. It also needs either a visible HTML view or a
        // smart layout that allows smart flow and translation.
        if (mArticleHtmlWebView != null && GApp.sInstance.getUserSettings().isNewArticleView()) {
            final Service service = ServiceManager.getPrimaryService();
            if (service != null && !GApp.sInstance.getServiceReachability().isOfflineAvailable()) {
                boolean isServiceAvailable = false;
                for (final Service item : GApp.sInstance.getServiceReachability().getOnlineServices()) {
                    if (!item.isOffline()) {
                        isServiceAvailable = true;
                        break;
                    }
                }

                if (isServiceAvailable && NetworkConnectionManager.isNetworkAvailable() &&
                    (mArticleHtmlWebView.getVisibility() == View.VISIBLE ||
                     !mItem.isSmartFlowDisabled()
                     && mItem.hasSmartLayout()
                     && !mItem.isTranslationDisabled())) {
                    data.add(new CommonListItem(0, R.drawable.am_translate,
                                                GApp.sInstance.getString(R.string.translate), null,
                                                new CommonListItem.ItemOnClickListener() {
                                                    @Override
                                                    public void onClick(CommonListItem item,
                                                                        int position) {
                                                        mActionWindow.dismiss();
                                                        // When the HTML view is hidden, it is opened first
                                                        // so the translate menu has a host.
                                                        if (mArticleHtmlWebView.getVisibility() != View.VISIBLE) {
                                                            mArticleHtmlWebView.showArticle(null);
                                                        }
                                                        mArticleHtmlWebView.getArticleController().showTranslateMenu();
                                                    }
                                                }));
                }
            }
        }

        // Table-of-contents entries: a header, then one item per section; tapping an item moves to
        // that section's first page.
        if (GlobalConfiguration.SCREEN_SIZE < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            data.add(new CommonListItem(1,
                                        0, GApp.sInstance.getString(R.string.table_of_contents), null, null));
            int mCurrentPage = mItem.getCurrentPageNumber();
            List<Page.Section> sections = mItem.getLayout().getSections2(false);
            for (final Page.Section section : sections) {
                final int aSectionStartPageNumber = section.StartPage.getNumber();
                // A section is marked selected when the current page lies in its range; for
                // example, page 5 in a section running from 4 to 8.
                final boolean selected = section.StartPage.getNumber() <= mCurrentPage &&
                                         mCurrentPage <= section.EndPage.getNumber();

                final String sectionPageNum;
                // The label is one page name, or a range such as A1 - A6 when the start and end
                // names differ.
                if (section.StartPage.getName().equals(section.EndPage.getName())) {
                    sectionPageNum = section.StartPage.getName();
                } else {
                    sectionPageNum = String.format("%s - %s",
                                                   section.StartPage.getName(),
                                                   section.EndPage.getName());
                }
                // The title is the start page's section name, unless that name is empty or just
                // repeats the page number; then the localized page label plus the page name is
                // used.
                final String sectionTitle = !TextUtils.isEmpty(section.StartPage.getSection()) &&
                                            !section.StartPage.getSection().equals(String.valueOf(section.StartPage.getNumber())) ?
                                            section.StartPage.getSection() :
                                            GApp.sInstance.getString(R.string.btn_page) + " " + section.StartPage.getName();
                CommonListItem item = new CommonListItem(0,
                                                         0,
                                                         sectionTitle,
                                                         sectionPageNum,
                                                         selected,
                                                         new CommonListItem.ItemOnClickListener() {
                                                             @Override
                                                             public void onClick(CommonListItem item, int position) {
                                                                 // Jumps to the start page without snapping it to the
                                                                 // left page.
                                                                 mPageNumber = aSectionStartPageNumber;
                                                                 mItem.setCurrentPageNumber(aSectionStartPageNumber);
                                                                 mNewspaperView.setCurrentPage(getLeftPage());
                                                                 mActionWindow.dismiss();
                                                             }
                                                         });
                item.setCustomLayoutId(R.layout.menu_list_item_light_noicon);
                data.add(item);
            }
        }
        // Settings are appended last, under their own header when there are any.
        addSettingsPopup(mActionWindow, data);

        mActionWindow.setAdapter(new CommonListItem.RoundedListItemBaseAdapter(this, data));
        mActionWindow.setAnchorView(view);
        mActionWindow.show();
    }

    /**
     * Builds this activity's settings entries. While the HTML view is visible, only the smart-flow
     * toggle is offered; otherwise the smart zoom, full screen and highlight toggles. The base
     * class may add its own entries before the list is appended under a header.
     */
    @Override
    protected void addSettingsPopup(final ListPopupWindowEx actionWindow, List<CommonListItem> dataAll) {
        List<CommonListItem> data = new ArrayList<>();
        if (isArticleWebViewVisible()) {
            CommonListItem item = new CommonListItem(0,
                                                     R.drawable.am_smartflow,
                                                     getString(R.string.btn_text_smart),
                                                     null,
                                                     false,
                                                     new CommonListItem.ItemOnClickListener() {
                                                         @Override
                                                         public void onClick(CommonListItem item, int position) {
                                                             actionWindow.dismiss();

                                                             // Toggles the article view setting and recreates the
                                                             // activity. The article to reopen is the HTML view's
                                                             // article if it is on the current page, otherwise
                                                             // the first article on the current page; it is
                                                             // passed through the static handoff.
                                                             GApp.sInstance.getUserSettings().setNewArticleView(!GApp.sInstance.getUserSettings().isNewArticleView());
                                                             Article article = mArticleHtmlWebView.getArticleController().getArticle();
                                                             if (article == null || article.getPage() == null ||
                                                                 article.getPage().getNumber() != mItem.getCurrentPageNumber()) {
                                                                 article = null;
                                                             }
                                                             if (article == null) {
                                                                 final List<Article> articles = mItem.getLayout().getPage(mItem.getCurrentPageNumber()).getArticles();
                                                                 if (articles != null && !articles.isEmpty()) {
                                                                     article = articles.get(0);
                                                                 }
                                                             }
                                                             if (article != null) {
                                                                 OPEN_ON_START_ARTICLE_ID = article.getLongArticleId();
                                                             }
                                                             recreate();
                                                         }
                                                     });

            // The counter shows on or off for the current value of the setting.
            item.setCounter(GApp.sInstance.getUserSettings().isNewArticleView() ?
                            getString(R.string.on) :
                            getString(R.string.off));
            data.add(item);
        } else {
            CommonListItem item = new CommonListItem(0,
                                                     R.drawable.am_smartzoom,
                                                     getString(R.string.smart_zoom),
                                                     null,
                                                     false,
                                                     new CommonListItem.ItemOnClickListener() {
                                                         @Override
                                                         public void onClick(CommonListItem item, int position) {
                                                             actionWindow.dismiss();

                                                             // After the toggle, only the shown renderer is
                                                             // redrawn; no recreation is needed.
                                                             GApp.sInstance.getUserSettings().setSmartZoomEnabled(!GApp.sInstance.getUserSettings().isSmartZoomEnabled());
                                                             BaseRenderView renderView = getCurrentRenderView();
                                                             if (renderView != null) {
                                                                 renderView.invalidate();
                                                             }
                                                         }
                                                     });

            item.setCounter(GApp.sInstance.getUserSettings().isSmartZoomEnabled() ?
                            getString(R.string.on) :
                            getString(R.string.off));
            data.add(item);

            CommonListItem item2 = new CommonListItem(0,
                                                      R.drawable.am_fullscreen,
                                                      getString(R.string.full_sreen_setting),
                                                      null,
                                                      false,
                                                      new CommonListItem.ItemOnClickListener() {
                                                          @Override
                                                          public void onClick(CommonListItem item, int position) {
                                                              actionWindow.dismiss();

                                                              // Full screen affects system bars, padding and
                                                              // margins set up while the activity is created, so
                                                              // the activity is recreated to apply it.
                                                              GApp.sInstance.getUserSettings().setSingleTapToggleZoom(!GApp.sInstance.getUserSettings().isSingleTapToggleZoom());
                                                              recreate();
                                                          }
                                                      });
            item2.setCounter(GApp.sInstance.getUserSettings().isSingleTapToggleZoom() ?
                             getString(R.string.on) :
                             getString(R.string.off));
            data.add(item2);

            CommonListItem item3 = new CommonListItem(0,
                                                      R.drawable.am_highlight,
                                                      getString(R.string.show_highlights_full_screen),
                                                      null,
                                                      false,
                                                      new CommonListItem.ItemOnClickListener() {
                                                          @Override
                                                          public void onClick(CommonListItem item, int position) {
                                                              actionWindow.dismiss();

                                                              GApp.sInstance.getUserSettings().setShowHighlightFullScreen(!GApp.sInstance.getUserSettings().getShowHighlightFullScreen());
                                                              BaseRenderView renderView = getCurrentRenderView();
                                                              if (renderView != null) {
                                                                  renderView.invalidate();
                                                              }
                                                          }
                                                      });
            item3.setCounter(GApp.sInstance.getUserSettings().getShowHighlightFullScreen() ?
                             getString(R.string.on) :
                             getString(R.string.off));
            data.add(item3);

        }

        // The base class may add further entries to the local list before it is merged.
        super.addSettingsPopup(actionWindow, data);

        if (!data.isEmpty()) {
            dataAll.add(new CommonListItem(1,
                                           0, getString(R.string.main_settings), null, null));
            dataAll.addAll(data);
        }
    }

    /**
     * Builds the newspaper tooltips dialog. prepareTips keeps the smart-flow switch tip only when
     * the switch is available, and the highlight tip only when the layout has smart info and an
     * article rectangle was found. configureTips positions the tip views, and no tips show while
     * the HTML view or the drawer is open.
     */
    private void createTips() {
        mToolTipsDialog = new ToolTipsDialog(this, LayoutInflater.from(this).inflate(R.layout.tooltip_newspaper, null)) {
            @Override
            protected void prepareTips() {
                mTipsSettings.clear();
                mArticleTipsRect = null;
                // Loads the two named tips into mTipsSettings from the user settings.
                GApp.sInstance.getUserSettings().loadTips(mTipsSettings,
                                                          new String[]{"newspaper_view_switch_smartflow_invisibility",
                                                                  "newspaper_view_highlight_invisibility"
                                                          });

                if (!getIsSmartFlowSwitchVisible()) {
                    mTipsSettings.remove("newspaper_view_switch_smartflow_invisibility");
                }

                if (mTipsSettings.contains("newspaper_view_highlight_invisibility") && mItem.getLayout() != null &&
                    mItem.getLayout().containsSmartInfo()) {
                    // Redraws the renderer, then scans every displayed page for article
                    // rectangles.
                    getCurrentRenderView().invalidate();
                    for (BasePageDisplay pageDisplay : getCurrentRenderView().getDisplayBox().getPageDisplay()) {
                        if (pageDisplay != null) {
                            for (RectF rect : pageDisplay.getArticleRectList()) {
                                // Keeps the largest rectangle by area; for example, 150 by 150
                                // (22500) beats 100 by 200 (20000).
                                if (mArticleTipsRect == null || mArticleTipsRect.width() * mArticleTipsRect.height() < rect.width() * rect.height()) {
                                    mArticleTipsRect = rect;
                                }
                            }
                        }
                    }
                }

                if (mArticleTipsRect == null || mItem == null || mItem.getLayout() == null ||
                    !mItem.getLayout().containsSmartInfo()) {
                    mTipsSettings.remove("newspaper_view_highlight_invisibility");
                }


            }

            @Override
            protected void configureTips(final View view) {
                View parent = findViewById(R.id.newspaperview_window);
                final ToolTipView tipsSwitch = (ToolTipView) view.findViewById(R.id.tipsSwitch);
                final ToolTipView tipsHighlight = (ToolTipView) view.findViewById(R.id.tipsHighlight);

                tipsSwitch.getTextView().setText(R.string.tips_newspaperview_switch);
                tipsHighlight.getTextView().setMaxWidth(GlobalConfiguration.getDimensionSize(300));

                tipsHighlight.getTextView().setText(getString(R.string.tips_newspaperview_highlight) + "\n" + getString(R.string.tips_newspaperview_long_tap));

                tipsSwitch.setVisibility(mTipsSettings.contains("newspaper_view_switch_smartflow_invisibility") ? View.VISIBLE : View.GONE);
                tipsHighlight.setVisibility(mTipsSettings.contains("newspaper_view_highlight_invisibility") ? View.VISIBLE : View.GONE);


                // The tips area starts 5 dp above the bottom of the action bar. It ends above the
                // slider margin plus 44 dp, and 25 dp higher still in immersive mode.
                final int top = (int) (getResources().getDimensionPixelOffset(
                        R.dimen.abc_action_bar_default_height_material) - 5 * GlobalConfiguration.DPI);
                final Rect parentRect = new Rect(0, top, parent.getWidth(), parent.getHeight());
                parentRect.bottom -= ((FrameLayout.LayoutParams) pageSliderView.getLayoutParams()).bottomMargin + 44 * GlobalConfiguration.DPI;

                if (isSupportsImmensiveFullScreenMode()) {
                    parentRect.bottom -= 25 * GlobalConfiguration.DPI;
                }

                final List<Rect> rectList = new ArrayList<Rect>();
                tipsSwitch.setArrowVisibility(true, false, false, true);
                // The switch tip's 120 dp square at the bottom left goes into the list passed to
                // locate, together with the article rectangle, when placing the highlight tip.
                rectList.add(new Rect(0, (int) (parentRect.bottom - 120 * GlobalConfiguration.DPI), (int) (120 * GlobalConfiguration.DPI), parentRect.bottom));

                if (mArticleTipsRect != null) {
                    tipsHighlight.locate(rectList, new Rect((int) mArticleTipsRect.left, (int) mArticleTipsRect.top,
                                                            (int) mArticleTipsRect.right, (int) mArticleTipsRect.bottom),
                                         parentRect);
                }
            }

            @Override
            public boolean canShowTips() {
                // No tips while the HTML view or the drawer is shown.
                return (isArticleWebViewVisible() || getIsDrawerShown()) ? false : super.canShowTips();
            }
        };
    }

    /**
     * Hides the toolbar 3 s after showActionBar(true). It does nothing if the activity is
     * finishing, the bar is already hidden, tips are showing, single-tap toggling is off, or the
     * HTML view is visible; touches cancel it.
     */
    private final Runnable mAutoHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && getSupportActionBar().isShowing() && !mToolTipsDialog.isShowing() &&
                GApp.sInstance.getUserSettings().isSingleTapToggleZoom() && !isArticleWebViewVisible()) {
                hideToolbar();
            }
        }
    };

    /**
     * Applies system-bar visibility before the base action bar. It redraws the renderer when
     * highlights are not set to show in full screen, and reschedules the auto-hide. Hiding while
     * the HTML view is closed also clears search focus, the dropdown and the keyboard.
     */
    @Override
    public void showActionBar(boolean show) {
        showSystemToolbar(show);
        super.showActionBar(show);
        if (!GApp.sInstance.getUserSettings().getShowHighlightFullScreen() && mNewspaperView != null) {
            mNewspaperView.postInvalidate();
        }
        HandlerHolder.getHandler().removeCallbacks(mAutoHideRunnable);
        if (show) {
            HandlerHolder.getHandler().postDelayed(mAutoHideRunnable, 3000);
        } else if ((mArticleHtmlWebView == null || mArticleHtmlWebView.getVisibility() != View.VISIBLE) && mSearchLayout != null) {
            mSearchLayout.clearFocus();
            mSearchLayout.showDropDown(false);
            mSearchLayout.hideKeyboard();
        }
    }

    /**
     * Hidden WebView that loads a local signalrproxy.html page and relays its messages. The page
     * calls jwindow.call(key, data) to deliver updates, and jwindow.ready() once it can take
     * subscriptions. When SignalR is disabled in the configuration, no JavaScript, page or
     * subscription is set up.
     */
    public static class SignalRProxy extends WebView {
        private SignalRProxyListener mListener;
        private boolean mIsReady;
        /**
         * Volatile because recycle runs on the UI thread while subscribe is also called from the
         * pool thread in updateCommentsCount.
         */
        private volatile boolean mRecycled;
        /**
         * Fixed at construction from AppConfiguration; init and subscribe both check it.
         */
        private final boolean mSignalREnabled;

        @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
        public SignalRProxy(final Context context) {
            super(context);
            mSignalREnabled = !AppConfiguration.isSignalRDisabled();
            if (mSignalREnabled) {
                getSettings().setJavaScriptEnabled(true);
                setWebViewClient(new WebViewClient());
                setWebChromeClient(new WebChromeClient());
                // Exposes jwindow to page scripts under the name jwindow.
                addJavascriptInterface(jwindow, "jwindow");
            }
        }

        /**
         * Drops the listener, blocks further subscriptions, and posts the loading of a blank page
         * through the shared handler.
         */
        public void recycle() {
            mListener = null;
            mRecycled = true;
            HandlerHolder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    loadUrl("about:blank");
                }
            });
        }

        public void init(final SignalRProxyListener listener) {
            if (mSignalREnabled) {
                mListener = listener;

                String ajsURL = new File(ResourceUrl.ARTICLE_HTML.getDirectory(), "signalrproxy.html").getAbsolutePath();
                if (!ajsURL.startsWith("/")) {
                    ajsURL = "/" + ajsURL;
                }
                ajsURL = "file://" + ajsURL;

                loadUrl(ajsURL);
            }
        }

        /**
         * Once the page is ready, posts the hub.subscribe call. Below API 19 it goes through a
         * javascript: URL, later through evaluateJavascript, with channel and parameters placed
         * inside single-quoted strings.
         */
        public void subscribe(final String channel, final String parameters) {
            if (mSignalREnabled && !mRecycled) {
                // Until the page calls ready(), the subscription is retried every 100 ms, until
                // the proxy is recycled.
                if (!mIsReady) {
                    HandlerHolder.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subscribe(channel, parameters);
                        }
                    }, 100);
                } else {
                    HandlerHolder.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT < 19) {
                                loadUrl(String.format("javascript:hub.subscribe('%s','%s');", channel, parameters));
                            } else {
                                evaluateJavascript(String.format("hub.subscribe('%s','%s');", channel, parameters), null);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Receives key and message strings from the page; JavascriptInterface calls arrive on the
         * WebView's JavaScript thread, not the UI thread.
         */
        public interface SignalRProxyListener {
            void onMessage(String key, String message);
        }

        /**
         * Object registered with addJavascriptInterface; its annotated methods are what page
         * scripts can call.
         */
        final Jwindow jwindow = new Jwindow();

        private class Jwindow {
            /**
             * Forwards a page message to the listener; after recycle the listener is null and
             * messages are dropped.
             */
            @JavascriptInterface
            public void call(final String key, final String data) {
                if (mListener != null) {
                    mListener.onMessage(key, data);
                }
            }

            /**
             * Called by the page when it can accept subscriptions; the pending subscribe retries
             * then go through.
             */
            @JavascriptInterface
            public void ready() {
                mIsReady = true;
            }
        }
    }
}
