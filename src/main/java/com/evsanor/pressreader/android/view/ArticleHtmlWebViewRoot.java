/*
 * Hosts the article web view and fades itself in and out over a companion view group, which is the
 * view passed to init. It also forwards the article controller's callbacks to an optional Listener
 * and drives search highlighting and the SmartFlow tooltip dialog. The two volatile flags are set
 * for the whole length of a show or hide fade, and while either is set, further show and hide
 * requests are ignored. Tooltip positions are held in mTipsLocation: layout changes and text
 * readiness reset it, a delayed controller request fills it, and the tooltip dialog reads it. init
 * must run before any show or hide, because the fade callbacks touch the companion view group.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.BaseDrawerActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root layout for the article view, and the controller's listener, so controller events arrive
 * through the overrides below.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressWarnings("deprecation")
public class ArticleHtmlWebViewRoot extends LinearLayout implements ArticleHtmlController.Listener {
    /**
     * Length in milliseconds of both the fade-in in show and the fade-out in hide.
     */
    private static final int ANIMATION_DURATION = 500;
    private ArticleHtmlWebView mArticleHTMLWebView;
    /**
     * Optional receiver for forwarded events. Every forward checks it for null, and
     * onDetachedFromWindow clears it.
     */
    public Listener listener;
    /**
     * Each flag is set when a fade starts and cleared when it ends. While either is true, show and
     * hide return without effect, so a request made during a fade is dropped rather than queued.
     */
    private volatile boolean startedHandleHide, startedHandleShow;
    /**
     * Companion view. It is made visible before the hide fade so it shows through, and it is made
     * invisible after the show fade ends.
     */
    private ViewGroup viewGroup;
    /**
     * Bound to the thread that builds this view. onContentClick posts toolbar changes through it.
     */
    private final Handler mHandler = new Handler();
    private ToolTipsDialog mToolTipsDialog;
    private SearchLayout mSearchLayout;

    /**
     * Only onBackPressed must be implemented; every other callback defaults to doing nothing.
     */
    public abstract static class Listener {
        public abstract void onBackPressed();

        /**
         * Gets the article that was on screen when hide began, plus the two flags that were passed
         * to hide.
         */
        public void onHide(Article article, boolean isFromButtonHide, boolean isSwitchToMyLibraryIssue) {
        }

        public void updateTitleBar(String title) {
            // default = do nothing.
        }

        public void onVisibilityChanged() {
            // default = do nothing.
        }

        public void onPageChanged() {
			// default = do nothing.
		}

        public void onArticlCommentsCountUpdate(String articleUrl, int count) {
        }

        public void onTextViewReady() {
            // default = do nothing.
        }

        public void onArticleBookmarked(String articleUrl, String anchor) {
        }
    }

    /**
     * The context is cast to Activity here and in several other methods, so this view must be
     * built with an Activity context or a ClassCastException follows.
     */
    public ArticleHtmlWebViewRoot(Context context, AttributeSet attrs) {
        super(context, attrs);
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.article_view_html, this, true);
        this.mArticleHTMLWebView = (ArticleHtmlWebView) inflate.findViewById(R.id.articleHtmlWebView);
        // Passing true to inflate attaches the layout to this view and returns this view as the
        // root; -1 is MATCH_PARENT for both width and height.
        inflate.setLayoutParams(new LayoutParams(-1, -1));
        createTips();
    }

    public ArticleHtmlWebView getArticleHtmlWebView() {
        return mArticleHTMLWebView;
    }

    /**
     * Builds the tooltip dialog. prepareTips drops tips that have no target yet, configureTips
     * places the rest relative to this view, and canShowTips adds the visibility and drawer
     * checks.
     */
    private void createTips() {
        mToolTipsDialog = new ToolTipsDialog((Activity) getContext(), LayoutInflater.from(getContext()).inflate(R.layout.tooltip_sf, null)) {
            @Override
            protected void prepareTips() {
                // Loads the pending tip keys, then removes each one whose target is missing. The
                // action menu tip needs a ready controller, the switch tip needs SmartFlow mode,
                // and the bookmark and expand tips need reported locations.
                GApp.sInstance.getUserSettings().loadTips(mTipsSettings, ArticleHtmlController.TIPS_SETTINGS);
                if (!ArticleHtmlWebViewRoot.this.getArticleController().isReady()) {
                    mTipsSettings.remove("smartflow_action_menu_invisibility");
                }
                if (ArticleHtmlWebViewRoot.this.getArticleController().getMode() != ArticleHtmlController.Mode.SmartFlow) {
                    mTipsSettings.remove("smartflow_switch_pageview_invisibility");
                }
                if (mTipsLocation.bookmark.isEmpty()) {
                    mTipsSettings.remove("smartflow_bookmark_invisibility");
                }
                if (mTipsLocation.readmore.isEmpty()) {
                    mTipsSettings.remove("smartflow_expand_gestures_invisibility");
                }
            }

            @Override
            protected void configureTips(View contentView) {
                List<Rect> prevRects = new ArrayList<Rect>();
                // Action bar height less 5 dp. For example, a 112 px bar with DPI 2 gives 112 - 10
                // = 102 px.
                int offset = (int) (ArticleHtmlWebViewRoot.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - 5 * GlobalConfiguration.DPI);
                ToolTipView tipsExpandGesture = (ToolTipView) contentView.findViewById(R.id.tipsExpandGesture);
                ToolTipView tipsActionMenu = (ToolTipView) contentView.findViewById(R.id.tipsActionMenu);
                ToolTipView tipsBookmark = (ToolTipView) contentView.findViewById(R.id.tipsBookmark);
                ToolTipView tipsSwitch = (ToolTipView) contentView.findViewById(R.id.tipsSwitch);
                tipsActionMenu.getTextView().setText(R.string.tips_sf_action_menu);
                // A tip is shown only if its key survived prepareTips; otherwise it is GONE.
                tipsActionMenu.setVisibility(mTipsSettings.contains("smartflow_action_menu_invisibility") ? VISIBLE : GONE);

                tipsBookmark.getTextView().setText(R.string.tips_sf_bookmark);
                tipsBookmark.setVisibility(mTipsSettings.contains("smartflow_bookmark_invisibility") ? VISIBLE : GONE);

                tipsExpandGesture.getTextView().setText(R.string.tips_sf_expand_gestures);
                tipsExpandGesture.setVisibility(mTipsSettings.contains("smartflow_expand_gestures_invisibility") ? VISIBLE : GONE);

                tipsSwitch.getTextView().setText(R.string.tips_sf_switch);
                tipsSwitch.setVisibility(mTipsSettings.contains("smartflow_switch_pageview_invisibility") ? VISIBLE : GONE);

                // Full-width area from offset down to the view height plus one action bar height.
                // It is the bounding rect handed to every locate call.
                Rect rectTitle = new Rect(0, offset,
                        ArticleHtmlWebViewRoot.this.getWidth(),
                        ArticleHtmlWebViewRoot.this.getHeight() + ArticleHtmlWebViewRoot.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));

                // Collapsed to a zero-size point 5 dp in from the right edge at offset. With width
                // 1080 and DPI 3, the point is (1065, offset). It anchors the action menu tip.
                Rect rectSettings = new Rect((int) (ArticleHtmlWebViewRoot.this.getWidth() - 5 * GlobalConfiguration.DPI), offset, 0, 0);
                rectSettings.right = rectSettings.left;
                rectSettings.bottom = rectSettings.top;

                tipsSwitch.setArrowVisibility(true, false, false, true);
                // Seeded with a 120 dp square at the bottom-left of rectTitle (240 px when DPI is
                // 2). The same list is passed to every later locate call.
                prevRects.add(new Rect(0, (int) (rectTitle.bottom - 120 * GlobalConfiguration.DPI), (int) (120 * GlobalConfiguration.DPI), rectTitle.bottom));
                tipsActionMenu.locate(prevRects, rectSettings, rectTitle);
                // Tries the bookmark rects in order and stops at the first one after which the tip
                // reports VISIBLE; otherwise it tries them all.
                for (Rect rect : mTipsLocation.bookmark) {
                    tipsBookmark.locate(prevRects, rect, rectTitle,
                            new ToolTipView.LocationEnum[]{ToolTipView.LocationEnum.Left, ToolTipView.LocationEnum.Right});
                    if (tipsBookmark.getVisibility() == VISIBLE) {
                        break;
                    }
                }

                // Same search for the expand-gesture tip, trying only the TopEnd and BottomEnd
                // placements.
                for (Rect rect : mTipsLocation.readmore) {
                    tipsExpandGesture.locate(prevRects, rect, rectTitle,
                            new ToolTipView.LocationEnum[]{ToolTipView.LocationEnum.TopEnd, ToolTipView.LocationEnum.BottomEnd});
                    if (tipsExpandGesture.getVisibility() == VISIBLE) {
                        break;
                    }
                }
            }

            @Override
            public boolean canShowTips() {
                // Tips appear only while this root is visible and the drawer is closed, on top of
                // the dialog's own condition.
                return ArticleHtmlWebViewRoot.this.getVisibility() == VISIBLE && !getIsDrawerShown() && super.canShowTips();
            }
        };
    }

    public ArticleHtmlController getArticleController() {
        return mArticleHTMLWebView.getArticleController();
    }

    /**
     * Replaced by an empty instance in onLayout and getTooltipElements, and by the controller's
     * result in onTipsLocationReceived.
     */
    private ArticleHtmlController.TipsLocation mTipsLocation;

    /**
     * Moves mTextWatcher from the old search view to the new one. Passing null only detaches it.
     */
    public void setSearchLayout(SearchLayout layout) {
        if (mSearchLayout != null) {
            mSearchLayout.getSearchView().removeTextChangedListener(mTextWatcher);
        }
        mSearchLayout = layout;
        if (mSearchLayout != null) {
            mSearchLayout.getSearchView().addTextChangedListener(mTextWatcher);
        }
    }

    /**
     * Used as the finish argument when onKeyDown handles key code 111. It defaults to true.
     */
    public void setMyLibraryClickFinish(boolean value) {
        mMyLibraryClickFinish = value;
    }

    private boolean mMyLibraryClickFinish = true;

    /**
     * On each edit, the search view's whole current text becomes the controller's highlight
     * string.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (getArticleController() != null) {
                getArticleController().setHighlight("" + s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Cancels the pending tooltip lookup on the shared HandlerHolder handler and drops the
     * listener and companion references.
     */
    @Override
    protected void onDetachedFromWindow() {
        mToolTipsDialog.clean();
        HandlerHolder.getHandler().removeCallbacks(mGetTooltipElementsRunnable);
        listener = null;
        viewGroup = null;
        super.onDetachedFromWindow();
    }

    /**
     * Returns this view. All root visibility and animation calls go through it.
     */
    private ViewGroup getView() {
        return this;
    }

    /**
     * Opens in SmartFlow mode.
     */
    public void init(ViewGroup viewGroup, MyLibraryItem mItem, Issue issue) {
        init(viewGroup, mItem, issue, ArticleHtmlController.Mode.SmartFlow);
    }

    /**
     * A null companion is replaced by a new detached LinearLayout, so the fade callbacks still
     * have a view to change.
     */
    public void init(ViewGroup viewGroup, MyLibraryItem mItem, Issue issue, ArticleHtmlController.Mode mode) {
        this.viewGroup = viewGroup;
        if (this.viewGroup == null) {
            this.viewGroup = new LinearLayout(getContext());
        }
        this.viewGroup.setPersistentDrawingCache(1);
        getView().setPersistentDrawingCache(1);
        mArticleHTMLWebView.init(mItem, issue, this, mode);
    }

    /**
     * Hides with a fade, without finishing and without switching to a library issue.
     */
    public void hide() {
        hide(false, false);
    }

    /**
     * Hides the keyboard and pauses the controller. After 300 ms it tells the listener and then
     * fades out, unless finish is true.
     */
    public void hide(final boolean finish, final boolean isSwitchToMyLibraryIssue) {
        View focus = ((Activity) getContext()).getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        // Does nothing if there is no controller or a fade is already running.
        if (mArticleHTMLWebView != null && mArticleHTMLWebView.getArticleController() != null
                && !startedHandleHide && !startedHandleShow) {
            mArticleHTMLWebView.getArticleController().pause(true);
            startedHandleHide = true;
            // Captured before the 300 ms delay, so the listener gets the article shown when hide
            // was called.
            final Article article = mArticleHTMLWebView.getArticleController().getArticle();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHide(article, finish, isSwitchToMyLibraryIssue);
                    }
                    // Not finishing: the companion is shown first so it appears as the root fades
                    // from 1 to 0. The root becomes INVISIBLE only when the fade ends.
                    if (!finish) {
                        viewGroup.setVisibility(VISIBLE);
                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(ANIMATION_DURATION);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Cleared here, so show calls are ignored for about 800 ms, the
                                // 300 ms delay plus the 500 ms fade.
                                startedHandleHide = false;
                                getView().setVisibility(INVISIBLE);
                                if (listener != null) {
                                    listener.onVisibilityChanged();
                                }
                            }
                        });
                        // Cancels any fade still running before this one starts.
                        getView().clearAnimation();
                        getView().startAnimation(anim);
                    } else {
                        // Finishing path: no fade runs, the root keeps its visibility, and the
                        // flag clears at once.
                        startedHandleHide = false;
                    }
                }
            }, 300);
        }
    }

    /**
     * Always clears history, unlike the search, profile and opinion paths, which clear it only
     * when the root is not visible.
     */
    public void showArticle(Article article) {
        SearchDbAdapter.SearchParams searchParams = new SearchDbAdapter.SearchParams();
        searchParams.setArticle(article);
        mArticleHTMLWebView.getArticleController().clearHistory();
        mArticleHTMLWebView.getArticleController().switchToMode(ArticleHtmlController.Mode.SmartFlow, searchParams);
        show();
    }

    /**
     * If the root is already visible, history is kept and only the mode switches.
     */
    public void showSearch(SearchDbAdapter.SearchParams searchParams) {
        if (getView().getVisibility() != VISIBLE) {
            mArticleHTMLWebView.getArticleController().clearHistory();
        }
        mArticleHTMLWebView.getArticleController().switchToMode(ArticleHtmlController.Mode.Search, searchParams);
        show();
    }

    public void showUserProfile(SearchDbAdapter.SearchParams searchParams) {
        if (getView().getVisibility() != VISIBLE) {
            mArticleHTMLWebView.getArticleController().clearHistory();
        }
        mArticleHTMLWebView.getArticleController().switchToMode(ArticleHtmlController.Mode.Profile, searchParams);
        show();
    }


    /**
     * Wraps the code in a JSON object under the key "opinion". On JSONException the mode is not
     * switched and show is not called; only the stack trace is printed.
     */
    public void showOpinion(String code) {
        if (getView().getVisibility() != VISIBLE) {
            mArticleHTMLWebView.getArticleController().clearHistory();
        }
        try {
            mArticleHTMLWebView.getArticleController().switchToMode(ArticleHtmlController.Mode.Opinion, new SearchDbAdapter.SearchParams().extend(new JSONObject().putOpt("opinion", code)));
            show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when no fade is active and the root is not yet visible. An already visible root
     * just shows the content from switchToMode with no animation.
     */
    private void show() {

        if (!startedHandleShow && !startedHandleHide) {
            if (getView().getVisibility() != VISIBLE) {
                startedHandleShow = true;
                // Unpauses the controller, makes the root visible and notifies the listener before
                // the fade starts.
                mArticleHTMLWebView.getArticleController().pause(false);

                getView().setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onVisibilityChanged();
                }

                AlphaAnimation anim = new AlphaAnimation(0, 1);

                anim.setDuration(ANIMATION_DURATION);
                anim.setInterpolator(new LinearInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the fade ends, the flag clears, the companion is hidden and the web
                        // view takes focus.
                        startedHandleShow = false;
                        viewGroup.setVisibility(INVISIBLE);
                        mArticleHTMLWebView.getWebView().requestFocus();

                    }
                });
                getView().clearAnimation();
                getView().startAnimation(anim);
            }
        }
    }

    /**
     * Forwards to the controller when one exists; otherwise does nothing.
     */
    public void updatePage(boolean force) {
        if (mArticleHTMLWebView != null && mArticleHTMLWebView.getArticleController() != null) {
            mArticleHTMLWebView.getArticleController().updatePage(force);
        }
    }


    /**
     * A null service opens the selector dialog. Its argument is the negation of the hide_sharing
     * string parsed as a boolean, so any value other than "true" (ignoring case) passes true.
     */
    @Override
    public void onShareClick(Sharing.ShareService shareService, Article article) {
        final Sharing sharing = new Sharing((Activity) getContext(), article);
        if (shareService == null) {
            sharing.showSelectorDialog(!Boolean.parseBoolean(getContext().getString(R.string.hide_sharing)));
        } else {
            sharing.share(shareService);
        }
    }

    /**
     * Posted through mHandler so the toolbar change runs on the thread that built this view. The
     * context must be a BaseDrawerActivity.
     */
    @Override
    public void onContentClick(final boolean show) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    showToolbar();
                } else {
                    hideToolbar();
                }
            }
        });
    }

    @Override
    public void onModeChanged(ArticleHtmlController.Mode mode) {
    }

    @Override
    public void updateSearchText(String searchText) {
    }

    @Override
    public void onPageChanged() {
        if (mArticleHTMLWebView != null && mArticleHTMLWebView.getArticleController() == null) {
        }
        if (listener != null) {
            listener.onPageChanged();
        }
    }

    /**
     * Treated as a fading hide that does not finish.
     */
    @Override
    public void onPreviewClick(boolean switchToMyLibraryIssue) {
        hide(false, switchToMyLibraryIssue);
    }

    /**
     * Builds the radio intent from the article's issue library item and adds the article's region
     * id under "issue_article_id".
     */
    @Override
    public void onListenClick(Article article) {
        MyLibraryItem mItem = article.getIssue().getMyLibraryItem();
        Intent radio = GApp.sInstance.getPageController().getRadio(
                mItem.getTitle(), mItem.getCid(),
                mItem.getIssueDateString(),
                mItem.getServiceName(),
                false);

        radio.putExtra("issue_article_id", article.getRadioBaseRegionId());
        getContext().startActivity(radio);
    }

    private void hideToolbar() {
        ((BaseDrawerActivity) getContext()).showActionBar(false);
    }

    private void showToolbar() {
        ((BaseDrawerActivity) getContext()).showActionBar(true);
    }

    /**
     * Replaced on each scheduling, so only the latest lookup can be cancelled.
     */
    private Runnable mGetTooltipElementsRunnable;

    /**
     * Resets the locations and cancels any pending lookup. It schedules a new one after 7000 ms
     * only if at least one tip setting is still to be shown.
     */
    private void getTooltipElements() {
        mTipsLocation = new ArticleHtmlController.TipsLocation();
        HandlerHolder.getHandler().removeCallbacks(mGetTooltipElementsRunnable);
        boolean needDisplayTips = false;
        for (String setting : ArticleHtmlController.TIPS_SETTINGS) {
            if (GApp.sInstance.getUserSettings().isShowTips(setting)) {
                needDisplayTips = true;
                break;
            }
        }
        if (needDisplayTips) {
            mGetTooltipElementsRunnable = new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable fires: if the activity is finishing, the root is
                    // hidden or the controller is not ready, the lookup is skipped and not
                    // retried. Results arrive in onTipsLocationReceived.
                    if (!((Activity) getContext()).isFinishing() &&
                            getVisibility() == VISIBLE &&
                            getArticleController().isReady()) {
                        getArticleController().getTooltipElements();
                    }
                }
            };
            HandlerHolder.getHandler().postDelayed(mGetTooltipElementsRunnable, 7000);
        }
    }

    /**
     * Forwards to the listener first, then schedules the tooltip lookup.
     */
    @Override
    public void onTextViewReady() {
        if (listener != null) {
            listener.onTextViewReady();
        }

        getTooltipElements();
    }

    /**
     * Only when the bounds changed while visible: stale positions are discarded, the dialog is
     * scheduled after 100 ms and a fresh lookup begins.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && getView().getVisibility() == VISIBLE) {
            mTipsLocation = new ArticleHtmlController.TipsLocation();
            mToolTipsDialog.showDelayed(100);

            getTooltipElements();
        }
    }

    @Override
    public void onBackPressed() {
        if (listener != null) {
            listener.onBackPressed();
        }
    }

    @Override
    public void updateTitleBar(String title) {
        if (listener != null) {
            listener.updateTitleBar(title);
        }
    }

    /**
     * Key code 111 hides the view, using mMyLibraryClickFinish as the finish flag, and consumes
     * the event; other keys go to the superclass.
     */
    @Override
    public  boolean onKeyDown(int keyCode, KeyEvent event){
        boolean handled = false;
        switch(keyCode) {
            case 111:
                hide(mMyLibraryClickFinish, false);
                handled = true;
                break;
        }
        return handled || super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the locations and shows the dialog on the HandlerHolder handler's thread.
     */
    @Override
    public void onTipsLocationReceived(final ArticleHtmlController.TipsLocation location) {
        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mTipsLocation = location;
                mToolTipsDialog.showDelayed(0);
            }
        });
    }

    @Override
    public void onArticlCommentsCountUpdate(String articleUrl, int count) {
        if (listener != null) {
            listener.onArticlCommentsCountUpdate(articleUrl, count);
        }
    }

    @Override
    public void onArticleBookmarked(String articleUrl, String anchor) {
        if (listener != null) {
            listener.onArticleBookmarked(articleUrl, anchor);
        }
    }

    /**
     * Both sizes go through getDimensionSize. realheight is the visible frame height minus one
     * action bar height. For example, with realheight 1000, top 700 and height 400, the sum 1100
     * reaches 1000, so setTop(-100). With height 1200, which exceeds realheight, the call is
     * setTop(-700 + popravka_na_veter). A sum below realheight leaves the view unchanged.
     */
    @Override public void updatePositionToFitActiveControl(int lastTouch, int keyboardSize){
        int popupTop=com.evsanor.pressreader.android.core.configuration.GlobalConfiguration.getDimensionSize(lastTouch);
        int popupHeight=com.evsanor.pressreader.android.core.configuration.GlobalConfiguration.getDimensionSize(keyboardSize);

        try {
            Rect r = new Rect();
            View activityRootView =  ((Activity) getContext()).getWindow().getDecorView();
            activityRootView.getWindowVisibleDisplayFrame(r);

            int popravka_na_veter=getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);

            int realheight= r.bottom - r.top - popravka_na_veter;

            if(popupTop+popupHeight >= realheight){

                if (popupHeight > realheight) {
                    setTop(-popupTop+popravka_na_veter);
                }else {
                    setTop(realheight - (popupTop+popupHeight));
                }
            }
        }catch (Exception oops){
            // Any exception while measuring is printed and the position is left as it was.
            oops.printStackTrace();
        }
    }
}
