/*
 * Hosts a WebView-based article reader and acts as the two-way bridge between Java and the page
 * script. Java drives the script by posting `TextViewAPI` calls through `runJavaScript`. The
 * script reports back through the `jwindow` interface, mostly via `call(url)`, whose query string
 * is decoded into a command plus parameters and dispatched by `handleWebViewRequest`. A typical
 * session runs in this order: the constructor starts the local image server and wires the WebView;
 * `invokeStartLoad` builds page and article data in the background and loads the HTML; the script
 * then sends `init`, `ready`, `gettoc` and `textviewupdate`, which set `mScriptInited`,
 * `mIsReady`, `mLoadedData` and `mIsTextViewReady` in turn. Public methods that arrive before
 * their flag is set re-post themselves on `mHandler` until it is set or `recycle()` has run.
 * Profile commands are held in a queue until the first `SetOnlineState` call has been sent.
 */
package com.evsanor.pressreader.android.smartflow;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.OAuthAuthorization;
import com.evsanor.pressreader.android.core.sharing.OAuthAuthorizationDialog;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.sharing.SharingNative;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerBase;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerImages;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.socialSignIn.SocialSignInManager;
import com.evsanor.pressreader.android.socialSignIn.SocialSingInProvider;

import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements `ServiceReachability.Listener` so that reachability changes re-pick `mService`. The
 * constructor registers it and `recycle()` unregisters it.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ArticleHtmlController implements ServiceReachability.Listener {

    private static final String TAG = "ArticleHtmlController";

    /**
     * Local HTTP server for article images. Its base URL is written into every article JSON and,
     * when offline, into the script's `ThumbsPath`. Files are resolved through
     * `ArticleUtils.loadImage` using `mPdfController` and `mLayout`. It is started in the
     * constructor and closed in `recycle()`.
     */
    private final HttpLocalWebServerImages mHttpLocalWebServerImages;

    /**
     * May be null. The constructor, `onWebViewPageLoaded`, `initializer` and the pageview branch
     * test for that before use.
     */
    public final MyLibraryItem mItem;
    private final WebView mWebView;
    /**
     * Exposed to the page script under the name `jwindow`. Android calls its annotated methods on
     * a WebView background thread, not the UI thread, which is why UI work inside them is posted
     * to a handler.
     */
    final Jwindow jwindow = new Jwindow();
    /**
     * Bound to the looper of the thread that builds the controller. It is used for delayed
     * retries, debounced page jumps, highlights and most listener callbacks.
     */
    final Handler mHandler = new Handler();

    private final Activity mActivity;

    private final Issue mLayout;
    /**
     * Filled once on a worker thread by `invokeStartLoad` and read by `onWebViewGettoc`. Both
     * sides synchronize on this object, so the TOC is never sent half-built.
     */
    private final PagesParams mPagesParams = new PagesParams();
    /**
     * Text the script should highlight. It is kept even before data is loaded, so
     * `onWebViewGettoc` can apply it later through `updateHighlight`.
     */
    private String mHighligh;
    private Article mArticle;
    private Listener mListener;
    /**
     * Set only after the TOC pages and articles have been pushed. Page jumps, article scrolling,
     * highlighting and dynamic article info all wait for it.
     */
    private boolean mLoadedData;
    /**
     * Set by the script's `init` command. Until then, `updateNetworkState` does nothing and the
     * TopNews preload worker does not deliver its data itself.
     */
    private boolean mScriptInited;
    private Runnable mUpdateHighlightRunnable;
    private Runnable mUpdatePageRunnable;
    private Mode mMode = Mode.SmartFlow;
    /**
     * Results of the last `ftsquery`, read by `getftsresults`. It stays null when the query text
     * is empty.
     */
    private List<Article> mSearchArticleList;
    /**
     * Once true it stays true. `runJavaScript` drops every script, retry loops stop re-posting,
     * and incoming commands are ignored.
     */
    private boolean mIsRecycled;
    private FileHandlerWebChromeClient mFileHandlerWebChromeClient;
    /**
     * Set by the script's `ready` command and cleared on every `invokeStartLoad`. `switchToMode`
     * and `readingStatStartStop` wait for it.
     */
    private boolean mIsReady;
    private Service mService;
    /**
     * View-stack depth reported by the script through `updateUI`. While it is above 1, back
     * presses are handed to the script instead of the listener.
     */
    private int mViewDeep = 1;
    private static final int SF_AUTHORIZE_REQUEST_CODE = 1984;
    /**
     * Set by the first `textviewupdate` after a load and reset by `invokeStartLoad`.
     * `setArticle(Article)` waits for it, and `isReady()` reports it.
     */
    private boolean mIsTextViewReady;
    /**
     * Asks the script where the tip targets are, but only while tips still need showing. Each
     * `textviewupdate` re-arms it five seconds ahead, so it fires only once updates stop arriving
     * for that long.
     */
    private Runnable mControlLocationRunnable = new Runnable() {
        @Override
        public void run() {
            if (needRunToolipElements()) {
                getTooltipElements();
            }
        }
    };
    /**
     * Scripts that must wait until `SetOnlineState` has been sent at least once. Access is guarded
     * by synchronizing on the list itself. `runJavaScript` drains it one entry per executed
     * script.
     */
    private List<String> mOnlineCommands = new ArrayList<String>();
    /**
     * Becomes true, and stays true, once any script containing `SetOnlineState` has been executed.
     */
    private boolean mOnlineInvoked;
    private SharingNative mSharingNative = new SharingNative();
    /**
     * Written by the TopNews preload worker and read by the worker running `onWebViewPageLoaded`.
     * Whichever side sees it non-null sends it and sets it back to null, so the feed is normally
     * delivered once.
     */
    volatile private JsonElement mPreloadData;
    /**
     * True from construction in TopNews mode until the preload worker finishes. It tells
     * `onWebViewPageLoaded` to make the script wait for the feed.
     */
    volatile private boolean mPreloadDataLoading;
    private PdfDocumentController mPdfController;
    /**
     * Last bottom-bar visibility reported by the script, where `"1"` means visible.
     */
    private boolean mUistateBarsBottom;

    /**
     * The WebView must have been created with an `Activity` context, because that context is cast
     * to `Activity`. A non-activity context throws `ClassCastException` here.
     */
    public ArticleHtmlController(WebView webView, MyLibraryItem item, Issue layout, Mode mode) {
        mWebView = webView;
        mActivity = (Activity)mWebView.getContext();
        mHttpLocalWebServerImages = new HttpLocalWebServerImages() {
            @Override
            protected File getFile(String url) {
                File file = ArticleUtils.loadImage(mPdfController, mLayout, url);
                return file;
            }
        };
        // Started before the WebView is set up, so the base URL is available when article JSON is
        // first built.
        mHttpLocalWebServerImages.start();

        mItem = item;
        mLayout = layout;
        mMode = mode;
        if (mItem != null) {
            // When there is no item, or no service matches the item's service name, `mService`
            // stays null and `updateService(false)` below chooses one without notifying the
            // script, which is not loaded yet.
            mService = ServiceManager.getByName(mItem.getServiceName());
        }
        GApp.sInstance.getServiceReachability().addListener(this);
        if (mService == null) {
            updateService(false);
        }
        setupWebView();

        // Every connectivity change re-sends the online state, which is a no-op until the script
        // has sent `init`. The listener is removed in `recycle()`.
        mChangeNetworkStateReceiver = NetworkConnectionManager.addListener(new NetworkConnectionManager.NetworkConnectionListener() {
            @Override
            public void onChanged(boolean available) {
                updateNetworkState(false);
            }
        });
        if (mode == Mode.TopNews) {
            // Set before the worker is queued, so a `ready` arriving first already sees the feed
            // as loading.
            mPreloadDataLoading = true;
            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("ArticleHtmlController preload feed") {
                @Override
                public void run() {
                    try {
                        PRRequests.getPreloadData(false, mService);
                        mPreloadData = PRRequests.getNewsFeedData(80, false, true, mService);
                    } finally {
                        mPreloadDataLoading = false;
                        if (mScriptInited) {
                            if (mPreloadData != null) {
                                runJavaScript(String.format("TextViewAPI.putHomeFeedData(%s)", mPreloadData.toString()));
                                mPreloadData = null;
                            } else {
                                // With no data, the script is first told to stop waiting for the
                                // home feed and is then handed an explicit null feed.
                                runJavaScript("TextViewAPI.Parameters( { waitForData:{homefeed:false}})");
                                runJavaScript("TextViewAPI.putHomeFeedData(null)");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes every queued command containing `key` before adding the new one, so only the latest
     * command of a kind waits. For example, two `openProfile` calls made while offline leave only
     * the second queued. The script runs immediately once online state has been sent, and is
     * queued otherwise.
     */
    private void invokeOnlineCommand(String script, String key) {
        synchronized (mOnlineCommands) {
            for (int indx = 0; indx < mOnlineCommands.size(); indx++) {
                if (mOnlineCommands.get(indx).contains(key)) {
                    mOnlineCommands.remove(indx);
                    // Steps the index back because `remove` shifted the next element into this
                    // slot.
                    indx--;
                }
            }
            if (mOnlineInvoked) {
                runJavaScript(script);
            } else {
                mOnlineCommands.add(script);
            }
        }
    }

    /**
     * Reports text-view readiness (`mIsTextViewReady`), not the page-level `mIsReady`.
     */
    public boolean isReady() {
        return mIsTextViewReady;
    }

    /**
     * Tips are queried only while the text view is ready, the controller is live, and the user
     * still has either of the settings at index 2 or index 0 of `TIPS_SETTINGS` enabled.
     */
    private boolean needRunToolipElements() {
        return mIsTextViewReady && !mIsRecycled && (GApp.sInstance.getUserSettings().isShowTips(TIPS_SETTINGS[2]) || GApp.sInstance.getUserSettings().isShowTips(TIPS_SETTINGS[0]));
    }

    /**
     * User-setting keys for tip visibility. `needRunToolipElements` reads them by position, so
     * reordering this array changes which tips are checked.
     */
    public static String[] TIPS_SETTINGS = {
            "smartflow_expand_gestures_invisibility",
            "smartflow_action_menu_invisibility",
            "smartflow_bookmark_invisibility",
            "smartflow_switch_pageview_invisibility",
    };

    public void onBackPressed() {
        // A depth above 1 means the script has a nested view open, so the back press pops that
        // view instead of leaving the screen.
        if (mViewDeep > 1) {
            runJavaScript("TextViewAPI.Back()");
            return;
        }
        if (mListener != null) mListener.onBackPressed();
    }

    public void readingStatStartStop(final boolean start) {
        // Polls every 500 ms until the page reports `ready`. After `recycle()` the loop stops, and
        // the final call is dropped by `runJavaScript`.
        if (!mIsReady && !mIsRecycled) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readingStatStartStop(start);
                }
            }, 500);
            return;
        }
        // `%s` renders the boolean as `true` or `false`, which the script receives as a literal.
        runJavaScript(String.format("TextViewAPI.ReadingStatStartStop(%s)", start));
    }

    public void clearHistory() {
        runJavaScript("TextViewAPI.clearHistory()");
    }

    public void showMainMenu() {
        runJavaScript("TextViewAPI.ShowMainMenu()");
    }

    public void getTooltipElements() {
        // Cancels a pending timed request so only one query is outstanding. The answer arrives in
        // `Jwindow.getResults` under the target `getTooltipElements`.
        mHandler.removeCallbacks(mControlLocationRunnable);
        runJavaScript("jwindow.getResults('getTooltipElements', TextViewAPI.getTooltipElements());");
    }

    public void resumeTimers() {
        mWebView.resumeTimers();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be enabled for every `TextViewAPI` call and for the `jwindow` bridge.
        // DOM storage is enabled for the page script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // This setting only exists from Jelly Bean on, so older devices keep their default.
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // The name given here must match the object name the page script calls.
        mWebView.addJavascriptInterface(jwindow, "jwindow");

        // Kept in a field so `onActivityResult` can forward activity results to it.
        mFileHandlerWebChromeClient = new FileHandlerWebChromeClient(mActivity);
        mWebView.setWebChromeClient(mFileHandlerWebChromeClient);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    mActivity.startActivity(intent);
                    return true;
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mActivity.startActivity(intent);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);

        // Take focus on touch so the web view receives key events
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            // Returns false so the touch still reaches the WebView after focus is requested.
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }


    public void showTranslateMenu() {
        runJavaScript("TextViewAPI.ShowIssueMenu()");
    }

    public void hideAllDialogs() {
        runJavaScript("TextViewAPI.HideAllDialogs()");
    }

    public void hideAllMenus() {
        runJavaScript("TextViewAPI.hideAllPopupMenues()");
    }

    /**
     * Debounces page jumps: each call replaces the pending jump, and the page number is read when
     * the jump runs, not when it is scheduled. The delay is 1000 ms with `needWait`, otherwise 100
     * ms. Calls made before the TOC is loaded are ignored.
     */
    public void updatePage(boolean needWait) {
        if (mLoadedData) {
            if (mUpdatePageRunnable != null) {
                mHandler.removeCallbacks(mUpdatePageRunnable);
            }
            mUpdatePageRunnable = new Runnable() {
                @Override
                public void run() {
                    runJavaScript(String.format("TextViewAPI.jumptoPage(%s)", mItem.getCurrentPageNumber()));
                }
            };
            mHandler.postDelayed(mUpdatePageRunnable, needWait ? 1000 : 100);
        }
    }

    public void recycle() {
        // Set first so any retry loop or script already posted stops acting on this controller.
        mIsRecycled = true;
        mHandler.removeCallbacks(mControlLocationRunnable);
        GApp.sInstance.getServiceReachability().removeListener(this);
        NetworkConnectionManager.removeListener(mChangeNetworkStateReceiver);
        cancelTimer();
        mListener = null;
        if (mUpdatePageRunnable != null) {
            mHandler.removeCallbacks(mUpdatePageRunnable);
            mUpdatePageRunnable = null;
        }
        if (mPdfController != null) {
            mPdfController.release();
            mPdfController = null;
        }

        // Closed last, after the PDF controller its file lookup depends on has been released.
        mHttpLocalWebServerImages.close();
    }

    public Article getArticle() {
        return mArticle;
    }

    /**
     * Waits in 500 ms steps for the text view to be ready, then selects and scrolls to the
     * article.
     */
    public void setArticle(final Article article) {
        if (!mIsTextViewReady && !mIsRecycled) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setArticle(article);
                }
            }, 500);
        } else {
            setArticle(article, true);
        }
    }

    /**
     * Assigned in the constructor and removed in `recycle()`.
     */
    private final NetworkConnectionManager.NetworkConnectionListener mChangeNetworkStateReceiver;

    /**
     * Called from the script thread. An `http(s)` URL opens an authorization dialog on the shared
     * handler. Completion, error and cancel all call `processExternalAuth`, so the script resumes
     * whatever the outcome. Any other URL is decoded as a command request.
     */
    private void onCallInvoked(final String url) {
        if (mIsRecycled) return;
        Logger.sInstance.log(ArticleHtmlController.class.getSimpleName(), "requestFromHtmlView " + url);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HandlerHolder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    OAuthAuthorizationDialog dialog = new OAuthAuthorizationDialog(mActivity, url, new OAuthAuthorization.OAuthListener() {
                        @Override
                        public void onComplete(Bundle values) {
                            runJavaScript("TextViewAPI.processExternalAuth()");
                        }

                        @Override
                        public void onError(String error) {
                            runJavaScript("TextViewAPI.processExternalAuth()");
                        }

                        @Override
                        public void onCancel() {
                            runJavaScript("TextViewAPI.processExternalAuth()");
                        }
                    });
                    dialog.setUpWebViewClient(dialog.new PDAuthorization());
                    dialog.show();
                }
            });
            return;
        }

        final Hashtable<String, String> params = HttpLocalWebServerBase.getUrlParams(url);

        // Removing `cmd` leaves only the command's arguments in `params`.
        final String cmd = params.remove("cmd");
        handleWebViewRequest(cmd, params);
    }

    /**
     * Builds a JSON array with number, name, width, height and section for each layout page. A
     * page whose fields fail to serialise is skipped. Without a layout the result is `[]`.
     */
    private String getPages() {
        JSONArray results = new JSONArray();
        if (mLayout != null) {
            for (Page page : mLayout.getPages()) {
                JSONObject o = new JSONObject();
                try {
                    o.put("PageNumber", page.getNumber());
                    o.put("PageName", page.getName());
                    o.put("w", page.getRect().width);
                    o.put("h", page.getRect().height);
                    o.put("SectionName", page.getSection());
                    results.put(o);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return results.toString();
    }

    private List<JSONObject> getDataItems() {
        return mLayout != null ? getDataItems(mLayout.getFlatArticles()) : new ArrayList<JSONObject>();
    }

    /**
     * Converts articles with the image server's base URL, skipping any that `articleToJSON` cannot
     * convert. A null or empty list gives an empty result.
     */
    private List<JSONObject> getDataItems(List<Article> articles) {
        List<JSONObject> results = new ArrayList<JSONObject>();
        if (articles != null && !articles.isEmpty()) {
            for (Article a : articles) {
                JSONObject o = ArticleUtils.articleToJSON(a, mHttpLocalWebServerImages.getBaseUrl());
                if (o != null) results.add(o);
            }
        }
        return results;
    }

    /**
     * Runs on the thread that delivered the script call, so branches that start activities or call
     * certain listener methods post to a handler first. Most commands match case-insensitively,
     * but `readingStats`, `updateUI`, `signIn` and every command after it in the chain must match
     * exactly.
     */
    private void handleWebViewRequest(final String cmd, final Hashtable<String, String> params) {
        if (cmd == null || cmd.length() == 0 || mIsRecycled) return;
        if (cmd.equalsIgnoreCase("textviewupdate")) {
            // Every text update restarts the five-second tooltip countdown. Only the first update
            // after a load marks the text view ready and notifies the listener.
            mHandler.removeCallbacks(mControlLocationRunnable);
            if (!mIsTextViewReady) {
                mIsTextViewReady = true;
                if (mListener != null) {
                    mListener.onTextViewReady();
                }
            }
            if (needRunToolipElements()) {
                mHandler.postDelayed(mControlLocationRunnable, 5000);
            }
        } else if (cmd.equalsIgnoreCase("updateOnlineState")) {
            // Passes `true` so the ticket and preload data are requested with `needUpdate` set.
            updateNetworkState(true);
        } else if (cmd.equalsIgnoreCase("gettoc")) {
            onWebViewGettoc();
        } else if (cmd.equalsIgnoreCase("copy")) {
            if (params.containsKey("artid")) {
                Article article = getArticle(params.get("artid"));
                if (article != null) {
                    ArticleUtils.copyClipDataArticle(article);
                }
            } else if (params.containsKey("tokens")) {
                // Only the first token of a comma-separated list is used. For example, `"a,b"`
                // asks for the waiting data under `"a"`. `JSONObject.quote` wraps the token as an
                // escaped string literal, and the script passes its result to
                // `jwindow.copyArticle`.
                runJavaScript("jwindow.copyArticle(TextViewAPI.getWaitingData(" + JSONObject.quote(params.get("tokens").split(",")[0]) + "))");
            }
        } else if (cmd.equalsIgnoreCase("click")) {
            // Applies only when the single-tap zoom toggle setting is on. `parseBoolean` turns
            // anything other than `"true"` (ignoring case) into false.
            if (GApp.sInstance.getUserSettings().isSingleTapToggleZoom()
                    && params.containsKey("show")) {
                boolean show = Boolean.parseBoolean(params.get("show"));
                if (mListener != null) mListener.onContentClick(show);
            }
        } else if (cmd.equalsIgnoreCase("changeMode")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onPreviewClick(true);
                }
            });
        } else if (cmd.equalsIgnoreCase("log")) {
            if (params.containsKey("message")) {
                Logger.sInstance.d(TAG, params.get("message"));
            }
        } else if (cmd.equalsIgnoreCase("ready")) {
            // Marks the page ready, then runs `onWebViewPageLoaded` on the thread pool. Any
            // `Throwable` from it is printed, not propagated.
            mIsReady = true;
            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("ArticleHtmlController ready onWebViewPageLoaded") {
                @Override
                public void run() {
                    try {
                        onWebViewPageLoaded();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (cmd.equalsIgnoreCase("jumptopageevent")) {
            if (params.containsKey("pageno")) {
                // The page number is stored on the item before the listener is told. A non-numeric
                // `pageno` makes `parseInt` throw out of this method.
                mItem.setCurrentPageNumber(Integer.parseInt(params.get("pageno")));
                if (mListener != null) mListener.onPageChanged();
            }
        } else if (cmd.equalsIgnoreCase("share") || cmd.startsWith("share.")) {
            if (params.containsKey("artid")) {
                final Article article = getArticle(params.get("artid"));
                if (article != null) {
                    setArticle(article, false);
                    Sharing.ShareService shareService = null;
                    if (cmd.startsWith("share.")) {
                        shareService = Sharing.ShareService.tryParse(cmd.replace("share.", ""));
                    }
                    if (mListener != null)
                        mListener.onShareClick(shareService, getArticle());
                }
            } else if (params.containsKey("tokens")) {
                runJavaScript("jwindow.share(" + JSONObject.quote(cmd.replace("share.", "")) + ",TextViewAPI.getWaitingData(" + JSONObject.quote(params.get("tokens")) + "))");
            }
        } else if (cmd.equalsIgnoreCase("listen")) {
            if (params.containsKey("artid")) {
                final String articleId = params.get("artid");
                final Article article = getArticle(articleId);
                if (article != null) {
                    setArticle(article, false);
                    if (mListener != null) mListener.onListenClick(article);
                }
            } else if (params.containsKey("tokens")) {
                // The script sends the waiting article data back to `jwindow.listen`, which parses
                // it and selects it.
                runJavaScript("jwindow.listen(TextViewAPI.getWaitingData(" + JSONObject.quote(params.get("tokens")) + "))");
            }
        } else if (cmd.equalsIgnoreCase("print")) {
        } else if (cmd.equalsIgnoreCase("pageview")) {
            if (params.containsKey("artid") || params.containsKey("issueid")) {
                final String articleId = params.get("artid");
                final String issueId = params.get("issueid");
                final String page = params.get("page");
                final Article article = getArticle(articleId);
                if (article != null) {
                    setArticle(article, false);
                } else if (mItem != null && mItem.getIssueId().equals(issueId)) {
                    setArticle(null, false);
                    // The page is applied only when `page` is all digits and a listener is set.
                    if (mListener != null && TextUtils.isDigitsOnly(page)) {
                        mItem.setCurrentPageNumber(Integer.parseInt(page));
                        mListener.onPageChanged();
                    }
                } else {
                    String cid = null;
                    if (issueId != null && issueId.length() != 0) {
                        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
                        if (item != null && item.isReady()) {
                            final Intent intent = GApp.sInstance.getPageController().getNewspaperView();
                            intent.putExtra("issue_id", item.getIssueId());
                            intent.putExtra("article_id", articleId);
                            intent.putExtra("page_number", page);
                            mActivity.startActivity(intent);
                            return;
                        } else {
                            if (TextUtils.isEmpty(issueId)) {
                                // With no issue id, the CID comes from a synchronous service
                                // lookup of the article on the calling thread. With an issue id,
                                // it is the id's first four characters.
                                final JsonElement element = ArticleUtils.requestArticleInfo(mService, articleId);
                                if (element != null) {
                                    cid = element.getAsJsonObject().getAsJsonPrimitive("CID").getAsString();
                                }
                            } else {
                                cid = issueId.substring(0, 4);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(cid)) {
                        final Intent intent = GApp.sInstance.getPageController().getNewOrder(cid);
                        // The order date is derived from the issue id. When none can be derived,
                        // the order screen opens without a date.
                        final Date date = MyLibraryItem.getDateFromIssue(issueId);
                        if (date != null) {
                            intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(date));
                        }
                        mActivity.startActivity(intent);
                        return;
                    }
                    return;
                }
            }
            // Reached when an article was found, when the issue matched, or when neither `artid`
            // nor `issueid` was given.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onPreviewClick(true);
                }
            });
        } else if (cmd.equalsIgnoreCase("init")) {
            // Marks the script as initialised before `initializer` runs, so the
            // `updateNetworkState` call at its end is not skipped.
            mScriptInited = true;
            initializer();
        } else if (cmd.equals("readingStats")) {
            // `String.valueOf` turns a missing token into the text `"null"`, which is then quoted
            // and sent as the token.
            runJavaScript("jwindow.addReadingStats(TextViewAPI.getWaitingData(" + JSONObject.quote(String.valueOf(params.get("tokens"))) + "))");
        } else if (cmd.equalsIgnoreCase("ftsquery")) {
            // The search runs synchronously on the calling thread. Empty text leaves the result
            // list null and sends no statistics.
            mSearchArticleList = null;
            String searchText = params.get("searchText");
            if (!TextUtils.isEmpty(searchText)) {
                mSearchArticleList = SearchController.searchArticles(new SearchDbAdapter.SearchParams(searchText));
                SearchController.SearchStatistics stat = SearchController.searchStatistics(new SearchDbAdapter.SearchParams(searchText));
                runJavaScript(String.format("TextViewAPI.ftsPutStatistics({totalCount:%d, cidCount:%d, midCount:%d})", stat.total, stat.cid, stat.issue));
            }
        } else if (cmd.equalsIgnoreCase("getftsresults")) {
            // Sends each result as its own `ftsPut` call, then finalises. With no results, or no
            // prior query, only `ftsFinalize` is sent.
            for (JSONObject obj : getDataItems(mSearchArticleList)) {
                runJavaScript("TextViewAPI.ftsPut(" + obj.toString() + ")");
            }
            runJavaScript("TextViewAPI.ftsFinalize(1)");
        } else if (cmd.equalsIgnoreCase("updateSearchText")) {
            runJavaScript("jwindow.updateSearchText(TextViewAPI.getWaitingData(" + JSONObject.quote(String.valueOf(params.get("tokens"))) + "))");
        } else if (cmd.equalsIgnoreCase("purchaseIssue")) {
            if (params.containsKey("articleid")) {
                final String articleId = params.get("articleid");
                final JsonElement element = ArticleUtils.requestArticleInfo(mService, articleId);
                if (element != null) {
                    String cid = element.getAsJsonObject().getAsJsonPrimitive("CID").getAsString();
                    Date date = null;
                    try {
                        // Parses `IssueDate` with a US-locale ISO-like pattern. A `ParseException`
                        // leaves the date null, and the order screen then opens without
                        // `new_order_date`.
                        date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(element.getAsJsonObject().getAsJsonPrimitive("IssueDate").getAsString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(cid)) {
                        final Intent intent = GApp.sInstance.getPageController().getNewOrder(cid);
                        if (date != null) {
                            intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(date));
                        }
                        // The activity start is posted to `mHandler` rather than started from the
                        // calling thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.startActivity(intent);
                            }
                        });
                    }
                }
            }
        } else if (cmd.equalsIgnoreCase("showCatalog")) {
            // With tokens, the script returns a filter that `getResults` puts into the store
            // intent as `search_text`. Without tokens, the store opens unfiltered.
            if (params.containsKey("tokens")) {
                runJavaScript("jwindow.getResults('showCatalog', TextViewAPI.getWaitingData(" + JSONObject.quote(params.get("tokens")) + "))");
            } else {
                HandlerHolder.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.startActivity(GApp.sInstance.getPageController().getLocalStore());
                    }
                });
            }
        } else if (cmd.equalsIgnoreCase("goback")) {
            if (mListener != null) {
                HandlerHolder.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onBackPressed();
                    }
                });
            }
        } else if (cmd.equalsIgnoreCase("bookmark")) {
            if (params.containsKey("artid")) {
                String articleId = params.get("artid");
                Article article = getArticle(articleId);
                if (article != null) {
                    // Only the type `"added"` stores the given bookmark id. Any other type, or a
                    // missing type, clears it.
                    if ("added".equals(params.get("type"))) {
                        article.setBookmarkId(params.get("bookmarkId"));
                    } else {
                        article.setBookmarkId(null);
                    }
                }
            }
        } else if (cmd.equals("updateUI")) {
            if (params.containsKey("tokens")) {
                runJavaScript("jwindow.updateUI(TextViewAPI.getWaitingData(" + JSONObject.quote(params.get("tokens")) + "))");
            }
        } else if (cmd.equals("signIn")) {
            // Started for a result so that `onActivityResult` can report a cancelled sign-in back
            // to the script.
            mActivity.startActivityForResult(GApp.sInstance.getPageController().getAuthorization(), SF_AUTHORIZE_REQUEST_CODE);
        } else if (cmd.equals("uistate.bars.bottom")) {
            if (params.containsKey("visible")) {
                // Anything other than `"1"`, including a missing value, is treated as hidden.
                mUistateBarsBottom = "1".equals(params.get("visible"));
            }
        } else if (cmd.equals("articleCommentsCountUpdate")) {
            if (mListener != null) {
                // A missing or non-numeric `count` makes `Integer.valueOf` throw.
                mListener.onArticlCommentsCountUpdate(params.get("artid"), Integer.valueOf(params.get("count")));
            }
        } else if (cmd.equals("bookmarked")) {
            if (mListener != null) {
                mListener.onArticleBookmarked(params.get("artid"), "added".equals(params.get("action")) ? params.get("bookmarkId") : null);
            }
        } else if (cmd.equals("externalAuthentication")) {
            String providerId = params.get("provider");
            // Kept in a field so `onActivityResult` can forward provider results to it. A token is
            // returned quoted; an error returns an empty `processExternalAuth` call.
            mSocialSignInManager = GApp.sInstance.getSocialSignInManager();
            mSocialSignInManager.get(providerId).requestPermission(mActivity, mService, new SocialSingInProvider.SocialSingInProviderCallback() {
                @Override
                public void onAuthorized(String authToken) {
                    runJavaScript("TextViewAPI.processExternalAuth(" + JSONObject.quote(String.valueOf(authToken)) + ")");
                }

                @Override
                public void onError() {
                    runJavaScript("TextViewAPI.processExternalAuth()");
                }
            });
        } else if (cmd.equals("showAccount")) {
            mActivity.startActivity(GApp.sInstance.getPageController().getAccounts());
        } else if (cmd.equals("analytics")) {
            runJavaScript("jwindow.getResults('analytics', TextViewAPI.getWaitingData(" + JSONObject.quote(String.valueOf(params.get("tokens"))) + "))");
        }
    }

    private SocialSignInManager mSocialSignInManager;

    /**
     * Sends `Init` first, then the service URL, the parameters and each native sign-in provider,
     * and finally the online state. Scripts run in posting order, so `SetOnlineState`, which
     * releases the queued online commands, always follows the setup calls.
     */
    private void initializer() {
        String jsonParamsFormat = "{systemName:'%s', deviceModel:'%s', deviceType:'%s', deviceName:'%s', osVer:'%s', manufacturer:'%s', debug:'%s', applycss:'%s', uiLanguage:'%s'}";

        String json = String.format(jsonParamsFormat,
                "Android",
                Build.MODEL,
                GlobalConfiguration.SCREEN_SIZE > 3 ? "Tablet" : "Phone",
                Build.DISPLAY,
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                "0",
                GApp.sInstance.getString(R.string.smart_flow_custom_css),
                Language.convertIsoJava2Net(Locale.getDefault().getLanguage())
        );
        runJavaScript(String.format("TextViewAPI.Init(%s)", json));
        runJavaScript(String.format("TextViewAPI.SetUrlsProvider({serviceUrl:'%s'})", ResourceUrl.ONLINE_SERVICES.getOnlineViewUrl(mService)));
        // All flags are sent as `"1"` or `"0"` strings. Without a service, `IsDeviceAccount` and
        // `allowDeviceAccountSharing` are `"0"`.
        runJavaScript(String.format("TextViewAPI.Parameters(" +
                        "{ DisableFullScreen:%s, screensToBuild:%s, IsDeviceAccount:%s, noEventStream:%s, enableOpinions:%s, allowDeviceAccountSharing: %s})",
                "1",
                SCREENS_TO_BUILD,
                mService != null && mService.isDeviceAccount() ? "1" : "0",
                AppConfiguration.isSignalRDisabled() ? "1" : "0",
                GApp.sInstance.getAppConfiguration().isOpinionEnabled() ? "1" : "0",
                mService != null && GApp.sInstance.getUserSettings().isBookmarksAllowed(mService.getName()) ? "1" : "0")
        );
        for (SocialSingInProvider provider : GApp.sInstance.getSocialSignInManager().getNativeProviders()) {
            runJavaScript(String.format("TextViewAPI.registerExternalAuthentication('%s')", provider.getId()));
        }
        updateNetworkState(false);
    }

    private static final int SCREENS_TO_BUILD = 2;

    /**
     * The current article is matched first by region id, long id or UID, which avoids a layout
     * lookup. Otherwise the layout is searched by id. An empty id, or no layout, gives null.
     */
    private Article getArticle(String articleId) {
        if (mArticle != null && (mArticle.getRegionId().equals(articleId)
                || mArticle.getLongArticleId().equals(articleId)
                || mArticle.getArticleUID().equals(articleId))) {
            return mArticle;
        }
        return mLayout != null && !TextUtils.isEmpty(articleId) ? mLayout.getArticleById(articleId) : null;
    }

    /**
     * Treats the app as offline if the configuration says so, there is no service, the service is
     * offline, or reachability reports offline availability. It then sends the action
     * configuration and opens the view for the current mode. It runs on a pool thread, and all
     * script calls are posted through `runJavaScript`.
     */
    private void onWebViewPageLoaded() {
        boolean isOfflineMode = GApp.sInstance.getAppConfiguration().isOfflineMode()
                || mService == null || mService.isOffline()
                || GApp.sInstance.getServiceReachability().isOfflineAvailable();
        if (mItem != null) {
            final AppConfiguration config = GApp.sInstance.getAppConfiguration();
            String jsParams = "TextViewAPI.ActionsConfig(" +
                    "{config:{ ui:{ Bookmarks:{ enable:%s}}}," +
                    " restrictions:{ vote_disabled:%s }," +
                    " actionsSupported:" +
                    "{ printing:%s, copying:%s, listening:%s, generalSharing:%s, pageViewing:%s, facebookSharing:%s, twitterSharing:%s, emailSharing:%s, instapaperSharing:%s, evernoteSharing:%s, onenoteSharing:%s, commenting:%s}})";

            // The first two values are inserted as `true`/`false` literals, the rest as 1 or 0.
            // Printing is always 0 and page viewing always 1.
            String json = String.format(jsParams,
                    GApp.sInstance.getAppConfiguration().isBookmarksEnabled() && !isOfflineMode && !mItem.isBookmarksRestricted(),
                    isOfflineMode || mItem.isVoteDisabled() || !config.isVoteEnabled(),
                    0,
                    !GApp.sInstance.getAppConfiguration().isOfflineMode() && !mItem.isCopyArticleDisabled() ? 1 : 0,
                    !isOfflineMode && mItem.isRadioSupported() && config.isRadioSupported() ? 1 : 0,
                    !isOfflineMode && !mItem.isBookmarksRestricted() && !config.isHideSharing() ? 1 : 0,
                    1,
                    !isOfflineMode && !mItem.isFacebookDisabled() ? 1 : 0,
                    !isOfflineMode && !mItem.isTwitterDisabled() ? 1 : 0,
                    !isOfflineMode && !mItem.isArticleEmailSharingDisabled() ? 1 : 0,
                    !isOfflineMode && !mItem.isInstapaperDisabled() ? 1 : 0,
                    !isOfflineMode && !mItem.isEvernoteDisabled() ? 1 : 0,
                    !isOfflineMode && !mItem.isOneNoteDisabled() ? 1 : 0,
                    !isOfflineMode && !mItem.isCommentsDisabled() && config.isCommentsEnabled() ? 1 : 0
            );
            runJavaScript(json);
            // When offline or without a network, thumbnails are pointed at the local image server.
            if (isOfflineMode || !NetworkConnectionManager.isNetworkAvailable()) {
                runJavaScript(String.format("TextViewAPI.Parameters( { ThumbsPath:'%s' } )", mHttpLocalWebServerImages.getBaseUrl()));
            }
        } else {
            // Without an item, only the offline state and app settings decide. In this template
            // `commenting` comes before `onenoteSharing`, and the arguments follow that order.
            String jsParams = "TextViewAPI.ActionsConfig(" +
                    "{config:{ ui:{ Bookmarks:{ enable:%s}}}," +
                    " restrictions:{ vote_disabled:%s }," +
                    " actionsSupported:" +
                    "{ printing:%s, copying:%s, listening:%s, generalSharing:%s, pageViewing:%s, facebookSharing:%s, twitterSharing:%s, emailSharing:%s, instapaperSharing:%s, evernoteSharing:%s, commenting:%s, onenoteSharing:%s }})";

            String json = String.format(jsParams,
                    GApp.sInstance.getAppConfiguration().isBookmarksEnabled() && !isOfflineMode,
                    isOfflineMode,
                    0,
                    GApp.sInstance.getAppConfiguration().isOfflineMode() ? 0 : 1,
                    !isOfflineMode ? 1 : 0,
                    isOfflineMode ? 0 : 1,
                    1,
                    isOfflineMode ? 0 : 1,
                    isOfflineMode ? 0 : 1,
                    isOfflineMode ? 0 : 1,
                    isOfflineMode ? 0 : 1,
                    isOfflineMode ? 0 : 1,
                    !isOfflineMode && GApp.sInstance.getAppConfiguration().isCommentsEnabled() ? 1 : 0,
                    isOfflineMode ? 0 : 1
            );
            runJavaScript(json);
        }
        if (mMode == Mode.TopNews) {
            // If the feed has arrived, it is sent and cleared. If it is still loading, the script
            // is told to wait. If loading finished without data, neither call is made here.
            if (mPreloadData != null) {
                runJavaScript(String.format("TextViewAPI.putHomeFeedData(%s)", mPreloadData.toString()));
                mPreloadData = null;
            } else if (mPreloadDataLoading) {
                runJavaScript("TextViewAPI.Parameters( { waitForData:{homefeed:true}})");
            }
            runJavaScript("TextViewAPI.showTopNewsView()");
        } else if (mMode == Mode.Bookmarks) {
            runJavaScript("TextViewAPI.showBookmarksView()");
        } else if (mMode == Mode.Monitors) {
            runJavaScript("TextViewAPI.showMonitorsView()");
        } else if (mMode == Mode.Profile) {
            // Queued until online state has been sent, because profiles go through
            // `invokeOnlineCommand`.
            invokeOnlineCommand("TextViewAPI.showProfileView()", "showProfileView");
        } else if ((mMode == Mode.SmartFlow || mMode == Mode.Search) && mItem != null && mItem.getLayout() != null) {
            try {
                // `putOpt` skips null values, so a missing message id or title is left out instead
                // of being sent as null. `loadTextView` is 2 in SmartFlow mode and 0 in Search
                // mode.
                final JSONObject json = new JSONObject();
                json.putOpt("id", mItem.getIssueId());
                json.putOpt("mid", mItem.getMessageId());
                json.putOpt("page", mItem.getCurrentPageNumber());
                json.putOpt("article", mArticle != null ? mArticle.getLongArticleId() : "");
                json.putOpt("language", mItem.getLayout().getLanguageCode());
                json.putOpt("smartVersion", mItem.getLayout().getVersion());
                json.putOpt("loadTextView", mMode == Mode.SmartFlow && mItem.getLayout() != null ? 2 : 0);
                json.putOpt("title", mItem.getTitle());
                runJavaScript(String.format("TextViewAPI.InitIssue(%s)", json.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing before `init`. When offline it sends `{"state":"offline"}` at once. Otherwise a
     * worker fetches the auth ticket and preload data, and an empty ticket also reports offline.
     * Every path sends `SetOnlineState`, which marks `mOnlineInvoked` when run.
     */
    private void updateNetworkState(final boolean needUpdate) {
        if (mScriptInited) {
            if (GApp.sInstance.getServiceReachability().isOfflineAvailable() || GApp.sInstance.getAppConfiguration().isOfflineMode() || !NetworkConnectionManager.isNetworkAvailable()) {
                JsonObject object = new JsonObject();
                object.addProperty("state", "offline");
                runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", object.toString()));
            } else {
                GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("ArticleHtmlController updateNetworkState") {
                    @Override
                    public void run() {
                        JsonObject object = new JsonObject();
                        String ticket = PRRequests.getAuthTicket(needUpdate, mService);
                        JsonElement preloadData = PRRequests.getPreloadData(needUpdate, mService);
                        if (!TextUtils.isEmpty(ticket)) {
                            object.addProperty("state", "online");
                            object.addProperty("ticket", ticket);
                            if (preloadData != null) {
                                object.add("preload", preloadData);
                            }
                        } else {
                            object.addProperty("state", "offline");
                        }
                        runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", object.toString()));
                    }
                });
            }
        }
    }

    private void onWebViewGettoc() {
        synchronized (mPagesParams) {
            // If the background build from `invokeStartLoad` has not finished, the request is
            // logged and dropped, and the script receives no TOC.
            if (!mPagesParams.isCompleted) {
                Logger.sInstance.e(TAG, "Unable to load data");
                return;
            }
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mPagesParams) {
                    runJavaScript("TextViewAPI.putTOCPages( " + mPagesParams.pushPages + " )");

                    int size = mPagesParams.dataItems.size();
                    int bufferSize = 20;
                    int dataItems = 0;
                    // send articles in chunks, halving the chunk size when out of memory
                    while (dataItems < size) {
                        // Articles are sent in chunks of up to 20. For example, 45 items go as 20,
                        // 20 and 5, because `subList` is capped at `size`. An `OutOfMemoryError`
                        // while building a chunk's script string halves the chunk size (not below
                        // 1) and retries at the same offset.
                        final List<JSONObject> items = mPagesParams.dataItems.subList(dataItems, Math.min(dataItems + bufferSize, size));
                        try {
                            runJavaScript("TextViewAPI.putTOCArticles( " + new JSONArray(items) + " )");
                            dataItems += bufferSize;
                        } catch (OutOfMemoryError e) {
                            if (bufferSize > 1) {
                                bufferSize = bufferSize / 2;
                            }
                        }
                    }

                    runJavaScript("TextViewAPI.dataLoadReady()");

                    // Set only after every chunk and `dataLoadReady` have been posted. Highlights,
                    // page jumps and scrolls wait for this flag.
                    mLoadedData = true;

                    // Re-applies any highlight requested before the data finished loading, two
                    // seconds after the load.
                    updateHighlight(2000);
                }
            }
        });
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private Timer mTimer;

    public void invokeStartLoad() {
        // A fresh page load invalidates both readiness flags until the script reports again.
        mIsTextViewReady = false;
        mIsReady = false;
        // Page and article data are built only once. `isCompleted` is never reset here, so reloads
        // reuse the first build.
        if (!mPagesParams.isCompleted) {
            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("ArticleHtmlController invokeStartLoad") {
                @Override
                public void run() {
                    synchronized (mPagesParams) {
                        mPagesParams.pushPages = getPages();
                        mPagesParams.dataItems = getDataItems();
                        mPagesParams.isCompleted = true;
                    }
                }
            });
        }

        String fullPath = new File(ResourceUrl.ARTICLE_HTML.getDirectory(), ResourceUrl.ARTICLE_HTML.documentName).getAbsolutePath();
        String url = (!fullPath.startsWith("/") ? "file:///" : "file://") + fullPath +
                (fullPath.endsWith("ftvhtmlmain.html") ? "?systemName=Android" : "");

        if (!mIsRecycled) mWebView.loadUrl(url);
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public String getHighlight() {
        return mHighligh;
    }

    public void setHighlight(String highlight) {
        setHighlight(highlight, 500);
    }

    public void updateHighlight(long delay) {
        setHighlight(getHighlight(), delay);
    }

    /**
     * Always stores the text and cancels any pending highlight. It only schedules work once data
     * is loaded. A delay of 0 or less applies it immediately; anything earlier is applied later by
     * `onWebViewGettoc`.
     */
    public void setHighlight(String highlight, long delay) {
        mHighligh = highlight;
        if (mUpdateHighlightRunnable != null) {
            mHandler.removeCallbacks(mUpdateHighlightRunnable);
            mUpdateHighlightRunnable = null;
        }
        if (mLoadedData) {
            if (delay > 0) {
                mUpdateHighlightRunnable = new Runnable() {
                    @Override
                    public void run() {
                        handleCurrentHighlight();
                    }
                };
                mHandler.postDelayed(mUpdateHighlightRunnable, delay);
            } else {
                handleCurrentHighlight();
            }
        }
    }

    private void handleCurrentHighlight() {
        if (!mLoadedData || mIsRecycled) return;
        // Text shorter than three characters after trimming clears the highlight. For example, `"
        // ab "` sends `['']`.
        if (mHighligh != null && mHighligh.trim().length() >= 3) {
            runJavaScript(String.format("TextViewAPI.HighlightString([%s])", JSONObject.quote(mHighligh)));
        } else {
            runJavaScript("TextViewAPI.HighlightString([''])");
        }
    }

    /**
     * Always records the article. Scrolling happens only when asked and only after the TOC is
     * loaded. The long article id is inserted between single quotes.
     */
    public void setArticle(Article article, boolean doScroll) {
        mArticle = article;
        if (mArticle != null && mLoadedData && doScroll) {
            runJavaScript(String.format("TextViewAPI.jumptoArticle('%s')", article.getLongArticleId()));
        }
    }

    /**
     * Dropped after `recycle()`. Otherwise it is posted to `HandlerHolder`'s handler, so scripts
     * run in posting order there regardless of the caller's thread.
     */
    private void runJavaScript(final String javascript) {
        if (!mIsRecycled) {
            Logger.sInstance.log(TAG, "runJavaScript:" + javascript);
            HandlerHolder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Before KitKat, scripts go through a `javascript:` URL. From KitKat on,
                    // `evaluateJavascript` is used and the result is ignored.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        mWebView.loadUrl(String.format("javascript:%s;", javascript));
                    } else {
                        mWebView.evaluateJavascript(javascript, null);
                    }
                    if (javascript.contains("SetOnlineState")) {
                        mOnlineInvoked = true;
                    }
                    // Once online state has been sent, each executed script re-posts one queued
                    // online command through `runJavaScript`. That command then drains the next,
                    // until the queue is empty.
                    if (mOnlineInvoked) {
                        synchronized (mOnlineCommands) {
                            if (!mOnlineCommands.isEmpty()) {
                                runJavaScript(mOnlineCommands.remove(0));
                            }
                        }
                    }
                }
            });
        }
    }

    public void showFontMenu() {
        runJavaScript("TextViewAPI.ShowFontsMenu()");
    }

    public void full_reload() {
        // Both steps are posted to `mHandler`, so the page is blanked before the reload scheduled
        // 500 ms later starts.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.clearCache(true);
                mWebView.clearHistory();
                mWebView.loadUrl("about:blank");
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                invokeStartLoad();
            }
        }, 500);
    }

    public void pause(boolean paused) {
        if (paused) {
            readingStatStartStop(false);
        } else {
            // On resume, the online state is re-sent before reading statistics restart. Both steps
            // are deferred if the page is not ready.
            updateNetworkState(false);
            readingStatStartStop(true);
        }
    }

    public void openProfile(String profileId) {
        SearchDbAdapter.SearchParams item = new SearchDbAdapter.SearchParams();
        try {
            // `org.json` accepts the single-quoted keys. If parsing fails, the exception is
            // printed and the mode still switches with the params left as built.
            item.extend(new JSONObject("{'type':'profile','profileId':'" + profileId + "'}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switchToMode(Mode.Profile, item);
    }

    /**
     * Polls every 500 ms until the page is ready. A TopNews request warms the preload data again
     * on each retry. Search and Opinion need a non-null `item`, since it is formatted with
     * `toString()`. The mode is recorded before the script call, and the listener is notified
     * afterwards.
     */
    public void switchToMode(final Mode newMode, final SearchDbAdapter.SearchParams item) {
        if (!mIsReady && !mIsRecycled) {
            if (newMode == Mode.TopNews) {
                GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("ArticleHtmlController preload") {
                    @Override
                    public void run() {
                        PRRequests.getPreloadData(false, mService);
                    }
                });
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchToMode(newMode, item);
                }
            }, 500);
        } else {
            mMode = newMode;
            if (newMode.equals(Mode.Search)) {
                runJavaScript(String.format("TextViewAPI.showFtsView(%s)", item.toString()));
            } else if (newMode.equals(Mode.TopNews)) {
                runJavaScript(String.format("TextViewAPI.showTopNewsView()"));
            } else if (newMode.equals(Mode.Bookmarks)) {
                runJavaScript(String.format("TextViewAPI.showBookmarksView()"));
            } else if (newMode.equals(Mode.Monitors)) {
                runJavaScript(String.format("TextViewAPI.showMonitorsView()"));
            } else if (newMode.equals(Mode.Opinion)) {
                runJavaScript(String.format("TextViewAPI.showOpinion(%s)", item.toString()));
            } else if (newMode.equals(Mode.Profile)) {
                if (item != null) {
                    invokeOnlineCommand(String.format("TextViewAPI.showProfileView(%s)", item.toString()), "showProfileView");
                } else {
                    invokeOnlineCommand("TextViewAPI.showProfileView()", "showProfileView");
                }
            } else {
                // Any other mode shows the text view and selects the item's article, which in turn
                // waits for text-view readiness.
                runJavaScript("TextViewAPI.showTextView()");
                if (item != null) {
                    setArticle(item.getArticle());
                }
            }
            if (mListener != null) {
                mListener.onModeChanged(newMode);
            }
        }
    }

    /**
     * Parses the JSON as an `Issue` and returns the first article of its first page. Any parse
     * failure, or an empty issue or page, returns null.
     */
    private Article readArticle(String cmd) {
        try {
            final JSONObject json = new JSONObject(cmd);
            Issue issue = Issue.create(json);
            if (issue != null && issue.getPages() != null && !issue.getPages().isEmpty()) {
                Page page = issue.getPages().get(0);
                if (page.getArticles() != null && !page.getArticles().isEmpty()) {
                    return page.getArticles().get(0);
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return null;
    }

    public Mode getMode() {
        return mMode;
    }

    public HttpLocalWebServerImages getImageServer() {
        return mHttpLocalWebServerImages;
    }

    @Override
    public void onReachableChanged() {
        updateService(true);
    }

    /**
     * Drops a service that is no longer registered and keeps one that is online. Otherwise it
     * prefers the primary service, then the only registered service, then the first online one. If
     * none applies, the old value stays, even if null.
     */
    private void updateService(boolean needUpdate) {
        if (!ServiceManager.getServices().contains(mService)) {
            mService = null;
        }
        Service oldService = mService;
        try {
            List<Service> onlineServices = GApp.sInstance.getServiceReachability().getOnlineServices();
            if (onlineServices.contains(mService)) {
                return;
            }
            Service primaryService = ServiceManager.getPrimaryService();
            if (primaryService != null) {
                mService = primaryService;
            } else {
                ArrayList<Service> services = new ArrayList<Service>(ServiceManager.getServices());
                if (services.size() == 1) {
                    mService = services.get(0);
                } else if (onlineServices.size() > 0) {
                    mService = onlineServices.get(0);
                }
            }
        } finally {
            // Runs even after the early return, but only when the service actually changed to a
            // non-null one. The script is notified only when `needUpdate` is set.
            if (oldService != mService && mService != null) {
                if (needUpdate) updateNetworkState(false);
            }
        }
    }

    public void showRadio() {
        runJavaScript("TextViewAPI.showRadioView()");
    }

    public void updateDynamicArtInfo(final String json) {
        // Polls every 250 ms until the TOC is loaded. The JSON is inserted into the call unquoted,
        // so it must be valid script.
        if (!mLoadedData && !mIsRecycled) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateDynamicArtInfo(json);
                }
            }, 250);
        } else {
            runJavaScript(String.format("TextViewAPI.updateDynamicArtInfo(%s)", json));
        }
    }

    public void authorizationCanceled() {
        runJavaScript("TextViewAPI.authCancelled()");
    }

    public void requestActiveControlCoordinates() {
        // The script returns the position to `Jwindow.getResults` under `updateActiveControl`, and
        // the listener is then asked to scroll to fit it.
        runJavaScript("jwindow.getResults('updateActiveControl', TextViewAPI.getActiveElemetPosition())");
    }

    /**
     * Used by the image server's file lookup and released in `recycle()`.
     */
    public void setPdfController(PdfDocumentController pdfController) {
        mPdfController = pdfController;
    }

    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The social manager is only set after an `externalAuthentication` command, so earlier
        // results are not forwarded to it.
        if (mSocialSignInManager != null) {
            mSocialSignInManager.onActivityResult(requestCode, resultCode, data);
        }
        if (mFileHandlerWebChromeClient != null) {
            mFileHandlerWebChromeClient.onActivityResult(requestCode, resultCode, data);
        }
        // Only a cancelled sign-in started by the `signIn` command is reported to the script.
        if (requestCode == SF_AUTHORIZE_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            authorizationCanceled();
        }
    }

    public static enum Mode {
        SmartFlow,
        Search,
        TopNews,
        Bookmarks,
        Monitors,
        Opinion,
        Profile
    }

    /**
     * Callbacks for the hosting screen. `onTextViewReady`, `onContentClick`, `onPageChanged`,
     * `onShareClick`, `onListenClick`, `onArticleBookmarked`, `onArticlCommentsCountUpdate` and
     * `onTipsLocationReceived` run on the thread that delivered the script call. Preview, search
     * text, title bar, active-control and `goback` callbacks are posted to a handler first.
     */
    public static interface Listener {
        void onBackPressed();

        void onArticleBookmarked(String articleId, String bookmarkId);

        void onArticlCommentsCountUpdate(String articleId, int count);

        void updateTitleBar(String title);

        void onModeChanged(Mode mode);

        void onTextViewReady();

        void onPreviewClick(boolean isPhone);

        void onContentClick(boolean show);

        void onShareClick(Sharing.ShareService service, Article article);

        void onListenClick(Article article);

        void onPageChanged();

        void updateSearchText(String data);

        void onTipsLocationReceived(TipsLocation location);

        void updatePositionToFitActiveControl(int top, int height);
    }

    /**
     * Screen rectangles in pixels, already scaled and offset by `getResults`.
     */
    public static class TipsLocation {
        public List<Rect> bookmark = new ArrayList<Rect>();
        public List<Rect> readmore = new ArrayList<Rect>();
    }

    /**
     * Guarded by synchronizing on the instance. `isCompleted` tells whether `pushPages` and
     * `dataItems` may be read.
     */
    private static class PagesParams {
        public String pushPages;
        public List<JSONObject> dataItems;
        public boolean isCompleted;

        public void clear() {
            pushPages = null;
            dataItems = null;
            isCompleted = false;
        }
    }

    private class Jwindow {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void call(String url) {
            onCallInvoked(url);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void addReadingStats(String data) {
            // Statistics are handed on asynchronously, so the script thread is not blocked.
            GApp.sInstance.getReadingMapService().processStatisticsAsync(3, data);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void log(String data) {
            Logger.sInstance.d(TAG, data);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void share(String shareType, final String cmd) {
            try {
                final Sharing.ShareService shareService = Sharing.ShareService.tryParse(shareType);
                final Article article = readArticle(cmd);
                if (article != null) {
                    setArticle(article, false);
                    if (mListener != null) {
                        mListener.onShareClick(shareService, article);
                    }
                } else {
                    try {
                        if (!TextUtils.isEmpty(cmd)) {
                            JSONObject json = new JSONObject(cmd);
                            if (!json.isNull("article") && Sharing.ShareService.Email.equals(shareService)) {
                                SharingNative.shareEmail(mActivity, json);
                            } else {
                                String link = json.optString("link");
                                if (!TextUtils.isEmpty(link)) {
                                    mSharingNative.share(shareService, mActivity, null, null, link);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void updateSearchText(final String data) {
            if (mListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.updateSearchText(data);
                    }
                });
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void copyArticle(String data) {
            ArticleUtils.copyClipData(data);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void getResults(String target, String data) {
            Logger.sInstance.log(TAG, "getResult callback: " + target + ", Data: " + data);
            if ("shareEmail".equals(target)) {
                try {
                    SharingNative.shareEmail(mActivity, new JSONObject(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("getTooltipElements".equals(target)) {
                if (!TextUtils.isEmpty(data)) {
                    try {
                        final TipsLocation location = new TipsLocation();
                        JSONArray array = new JSONArray(data);
                        for (int indx = 0; indx < array.length(); indx++) {
                            JSONObject object = array.getJSONObject(indx);
                            String kind = object.getString("kind");
                            // Script coordinates are scaled by `DPI`, and the top is pushed down
                            // by the action bar height, into a 44×44-unit box. With `DPI` 2, x 10,
                            // y 20 and a 112 px bar, this gives left 20, top 152, right 108,
                            // bottom 240. Bookmarks use 28×22 instead: right 76, bottom 196.
                            Rect location2 = new Rect(object.getInt("x"), object.getInt("y"), 0, 0);
                            location2.left *= GlobalConfiguration.DPI;
                            location2.top = (int) (location2.top * GlobalConfiguration.DPI + GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
                            location2.right = (int) (location2.left + 44 * GlobalConfiguration.DPI);
                            location2.bottom = (int) (location2.top + 44 * GlobalConfiguration.DPI);
                            if ("bookmark".equals(kind)) {
                                location2.right = (int) (location2.left + 28 * GlobalConfiguration.DPI);
                                location2.bottom = (int) (location2.top + 22 * GlobalConfiguration.DPI);
                                location.bookmark.add(location2);
                            } else if ("readmore".equals(kind)) {
                                location.readmore.add(location2);
                            }
                        }
                        if (mListener != null) mListener.onTipsLocationReceived(location);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("showCatalog".equals(target)) {
                try {
                    final JSONObject object = new JSONObject(data);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final Intent intent = GApp.sInstance.getPageController().getLocalStore();
                            intent.putExtra("search_text", object.optString("filter"));
                            mActivity.startActivity(intent);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("updateActiveControl".equals(target)) {
                // A null result, or the literal text `"undefined"`, means the script found no
                // active element, so nothing is posted.
                if (data != null && !"undefined".equals(data)) {
                    try {
                        final JSONObject object = new JSONObject(data);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.updatePositionToFitActiveControl(object.optInt("top"), object.optInt("height"));
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("analytics".equals(target)) {
                try {
                    JSONObject object = new JSONObject(data);
                    // An unknown or missing `type` is ignored. A `pageview` without `page` throws
                    // `JSONException`, which is caught below.
                    switch (object.optString("type")) {
                        case "event":
                            GApp.sInstance.getAnalyticsTracker().event(
                                    object.optString("category"),
                                    object.optString("action"),
                                    object.optString("label"), object.optInt("value"));
                            break;
                        case "pageview":
                            GApp.sInstance.getAnalyticsTracker().pageView(object.getString("page"));
                            break;
                        case "timing":
                            GApp.sInstance.getAnalyticsTracker().timing(
                                    object.optString("category"),
                                    object.optString("variable"),
                                    object.optLong("timeSpent"),
                                    object.optString("label"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void listen(String data) {
            final Article article = readArticle(data);
            if (article != null) {
                setArticle(article, false);
                if (mListener != null) mListener.onListenClick(article);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void updateUI(String data) {
            try {
                final JSONObject json = new JSONObject(data);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.updateTitleBar(json.optString("titleBar"));
                        }
                    }
                });
                // Set directly on this thread, not posted. A missing `deep` gives 0, so back
                // presses then go to the listener.
                mViewDeep = json.optInt("deep");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
