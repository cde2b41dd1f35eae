/*
 * Renders an article (title, subtitle, byline, images and text lines) as an HTML page inside an
 * embedded WebView, switching to a horizontally paged multi-column layout on wide screens for
 * left-to-right issues. showArticle builds the page on a background AsyncTask and loads it on the
 * UI thread; page script then reports back through the jwindow bridge, which hands each call to
 * onCommandCalled on the UI thread. A "loaded" call hides the progress view and asks for the
 * content width, and the "dimensions" reply sets mWebViewContentWidth and lets initPager size the
 * dot pager. In multi-column mode, lifting a finger schedules snapPage and a fling moves one page;
 * both set mPagerCurrentPage and end in snapToPage, which animates the horizontal scroll.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.article.ArticleLayoutBase;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerBase;
import com.evsanor.pressreader.android.smartflow.SmartPopupWindow;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class ArticleTextWebView extends ArticleLayoutBase {

    private View mProgress;
    private AsyncTask<Void, Void, String> mTask;
    private DotPager mPager;
    private WebView mWebView;
    private int mPagerTotalPages;
    private int mPagerCurrentPage;
    private int mWebViewContentWidth;
    /**
     * Column width in density-independent pixels; volatile because it is written on the AsyncTask
     * thread and read on the UI thread.
     */
    private volatile int mColumnWidth;
    final Jwindow jwindow = new Jwindow();
    /**
     * Chosen per load in doInBackground; read by touch handling, font and view updates on the UI
     * thread.
     */
    private volatile boolean mIsMultiColumn = false;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the view. Message 1 is the delayed snap after a finger lift; onFling removes it so a fling's
     * page change is not undone.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                ArticleTextWebView.this.snapPage();
            }
        };
    };

    public ArticleTextWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    /**
     * Wires the WebView: JavaScript on, the jwindow bridge under the name the page's
     * browserNavigate function calls, long clicks consumed, and every touch routed through a
     * GestureDetector.
     */
    @SuppressLint("AddJavascriptInterface") private void commonInit(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.article_text_webview_layout, this);
        mProgress = root.findViewById(R.id.progress);
        mWebView = (WebView) root.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.addJavascriptInterface(jwindow, "jwindow");
        mWebView.setHapticFeedbackEnabled(false);
        mWebView.setLongClickable(false);
        // Returning true consumes the WebView's own long click; long presses still reach
        // GestureListener.onLongPress through the touch listener below.
        mWebView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                return true;
            }
        });
        mWebView.setHorizontalScrollBarEnabled(false);

        mPager = (DotPager) findViewById(R.id.pager);
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());

        mWebView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retValue;
                if (mIsMultiColumn) {
                    int action = event.getAction();
                    // ACTION_MASK strips the pointer index, so the check below matches the last
                    // finger lifting whatever pointer it was.
                    int maskedAction = action & MotionEvent.ACTION_MASK;
                    if (maskedAction == MotionEvent.ACTION_UP) {
                        // Snapping waits 250 ms, so a fling detected on this same event can cancel
                        // it first.
                        mHandler.sendEmptyMessageDelayed(1, 250);
                    }
                }

                retValue = gestureDetector.onTouchEvent(event);

                return retValue;
            }
        });
    }

    /**
     * Settles the page after a drag. The target is the left edge of the current page, clamped on
     * the last two pages so the view never scrolls past the content end. If the WebView is within
     * half a column of that target it returns there; otherwise it moves one page toward where it
     * was dragged. Example: view 800 px, page 1 gives target 800; scrollX 500 gives diff 300; with
     * mColumnWidth 400 the threshold is 200, so it steps back to page 0.
     */
    private void snapPage() {

        int newPosition = getWidth() * mPagerCurrentPage;
        if (mPagerCurrentPage == mPagerTotalPages - 2 && getWidth() + newPosition > mWebViewContentWidth) {
            newPosition = mWebViewContentWidth - getWidth();
        }
        if (mPagerCurrentPage == mPagerTotalPages - 1 && getWidth() + newPosition > mWebViewContentWidth) {
            newPosition = mWebViewContentWidth - getWidth();
        }

        int diff = newPosition - mWebView.getScrollX();
        if (Math.abs(diff) < mColumnWidth / 2) {
            snapToPage();
        } else {
            // A positive diff means the content was dragged right of the current page start, so
            // the previous page is shown; negative means the next.
            if (diff > 0) {
                mPagerCurrentPage--;
                mPager.setCurrentItem(mPagerCurrentPage);
                snapToPage();
            } else if (diff < 0) {
                mPagerCurrentPage++;
                mPager.setCurrentItem(mPagerCurrentPage);
                snapToPage();
            }
        }
    }

    @Override
    public void updateView() {
        // Only the multi-column layout depends on the view's size, so only it is rebuilt here.
        if (mIsMultiColumn) {
            showArticle(mArticle, mImageUrl, mTopImage);
        }
    }

    @Override
    public void updateFontSize() {
        // Multi-column widths depend on mCurrentScale, so the page is rebuilt; a single-column
        // page only needs the new scale class on its body.
        if (mIsMultiColumn) {
            showArticle(mArticle, mImageUrl, mTopImage);
        } else {
            runJavaScript(String.format("document.body.className = 'scale%s fontset1'", mCurrentScale));
        }
    }

    @Override
    public void showArticle(final Article article, final String imageUrl, Image preloadedImage) {

        // Cancelling the previous load keeps a late result from replacing this article;
        // onPostExecute checks isCancelled for the same reason.
        if (mTask != null) {
            mTask.cancel(true);
        }
        mArticle = article;
        mTopImage = preloadedImage;
        mImageUrl = imageUrl;

        mTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                mProgress.setVisibility(VISIBLE);
            }

            @Override
            protected void onPostExecute(String html) {
                // The pager position is reset for each new page. In multi-column mode the progress
                // view stays until the page sends "loaded".
                if (isCancelled()) {
                    return;
                }
                mPagerCurrentPage = 0;
                if (!mIsMultiColumn) {
                    mProgress.setVisibility(GONE);
                    mPager.setVisibility(GONE);
                } else {
                    mPager.setVisibility(VISIBLE);
                }
                // The file base URL is the article HTML resource directory, so the relative
                // styles/, scripts/ and images/ paths in the page load from it.
                mWebView.loadDataWithBaseURL("file://" + ResourceUrl.ARTICLE_HTML.getDirectory().getAbsolutePath() + "/", html, "text/html", "utf-8", null);
                // The page is redrawn once more a second after loading.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mWebView.invalidate();
                    }
                }, 1000);
            }

            @Override
            protected String doInBackground(Void... arg0) {
                // Builds the whole document as one string. The width comes from the visible window
                // frame, or the display width when the frame is still empty, converted to dp to
                // match the viewport meta tag.
                StringBuilder builder = new StringBuilder();
                Rect viewRect = new Rect();
                Window window = ((Activity) getContext()).getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(viewRect);
                int width = viewRect.width();
                if (width == 0) {
                    width = getResources().getDisplayMetrics().widthPixels;
                }
                width = (int) Math.floor(width / getResources().getDisplayMetrics().density);
                mColumnWidth = width;
                // Multi-column needs more than 640 dp, a left-to-right issue and
                // GlobalConfiguration.SCREEN_SIZE above 3.
                if (mColumnWidth > 640 && !mArticle.getIssue().isRightToLeft() && GlobalConfiguration.SCREEN_SIZE > 3) {
                    mIsMultiColumn = true;
                } else {
                    mIsMultiColumn = false;
                }
                if (mIsMultiColumn) {
                    // Picks as many whole columns of at least 320 dp (480 dp above scale 3, never
                    // over half the width) as fit, then shares the width evenly. Example: 800 dp
                    // at scale 2 gives min(400, 320) = 320, 800 / 320 floors to 2 columns, so
                    // columns are 400 dp.
                    mColumnWidth = (int) Math.floor(width / Math.floor((float) width / Math.min(width / 2, mCurrentScale > 3 ? 480 : 320)));
                }
                builder.append("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN' >\n");
                builder.append("<HTML lang='").append(mArticle.getIssue().getLanguageCode()).append("'").append(mArticle.getIssue().isRightToLeft() ? "dir = 'rtl'" : "").append("><head >\n ");
                builder.append("<META http-equiv='Content-Type' content='text/html; charset=utf-8'>\n");
                builder.append("<meta name='viewport' content='width=").append(width).append(", initial-scale=1.0, maximum-scale=1.0 user-scalable=no'>\n");
                builder.append("<LINK href='styles/html5reset.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<LINK href='styles/style-core.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<LINK href='styles/style-textview.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<LINK href='styles/style-d-android.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<LINK href='styles/style-d-android-nofonts.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<LINK href='styles/simpleflow.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<script type='text/javascript' src='scripts/TVScript.js'></script>\n");
                builder.append("<script type='text/javascript' src='scripts/nativeCodeAdapter.js'></script >\n");
                builder.append("<script type='text/javascript' src='scripts/utils.js'></script>\n");
                builder.append("<script type='text/javascript'>\n");
                // colflowdef names the hidden source div and the destination div built below, and
                // carries the computed column width to the page script.
                builder.append("var colflowdef = { columnWidth:'").append(mColumnWidth).append("', padding:'12', srcelmId: 'colflowsrc', dstelmId: 'flowdst', columnHeight:0, columnClass:'text artText flowcss2' };\n");
                builder.append("var iPad=").append(mIsMultiColumn ? 1 : 0).append("\n");
                // browserNavigate forwards each URL to the Java bridge; "call?" URLs become
                // commands in onCommandCalled.
                builder.append("browserNavigate = function( url ){jwindow.call(url);}");
                builder.append("</script>\n");
                if (mIsMultiColumn) {
                    // Multi-column pages hide both scrollbars, since paging moves the scroll
                    // position from Java.
                    builder.append("<style>body { overflow-y: hidden; overflow-x: hidden}</style>\n");
                } else {
                    builder.append("<style>body { overflow-x: hidden}</style>\n");
                }
                builder.append("<style>.art-byline .art-author, .art-byline .art-source, .art-byline .art-date, .art-byline .art-page {\n" + "	background:none;\n" + "	padding-left:0px;\n" + "}\n" + "\n" + ".art-byline  span.icon {\n" + "	display:inline-block;\n" + "	width:16px;height:16px;\n" + "	background:url(images/pd10-theme.png) no-repeat;\n" + "	border:0px none;\n" + "	vertical-align: text-bottom;\n" + "}\n" + ".art-byline .art-author span.icon {\n" + "	background-position: -187px 4px;\n" + "}\n" + ".art-byline .art-source span.icon {\n" + "	background-position: -171px -21px;\n" + "}\n" + ".art-byline .art-date span.icon {\n" + "	background-position: -153px -46px;\n" + "}\n" + ".art-byline .art-page span.icon {\n" + "	background-position: -137px -71px;\n" + "}</style>");
                builder.append("</head>\n");
                builder.append("<body class='scale").append(mCurrentScale).append(" fontset1' style='padding:").append(mIsMultiColumn ? "0px" : "20px").append("' onscroll='onScroll(this)'>\n");
                builder.append("<article id='mainDiv' style='%@' class='art ").append(mIsMultiColumn ? "art-t2" : "").append("'>\n");
                // In multi-column mode the source div is hidden and the wide flowdst container is
                // provided as the destination named in colflowdef.
                if (mIsMultiColumn) {
                    builder.append("<div id='flowdst' style='width:50000px'><div id='flowdst1' style='float:left'></div></div>");
                }
                builder.append("<div id='colflowsrc' style='").append(mIsMultiColumn ? "visibility:hidden" : "").append("'>\n");

                Issue issue = mArticle.getIssue();

                builder.append("<div id='divheader'><header><hgroup>");
                if (mArticle.getTitle() != null && mArticle.getTitle().getText() != null) {
                    builder.append("<h1>").append(mArticle.getTitle().getText()).append("</h1>");
                }
                if (mArticle.getSubtitle() != null && mArticle.getSubtitle().getText() != null) {
                    builder.append("<h2>").append(mArticle.getSubtitle().getText()).append("</h2>");
                }
                builder.append("</hgroup>");
                builder.append("<ul class='art-byline'>");
                builder.append("<li class='art-source'><span class=\"icon\"></span>").append(issue.getTitle()).append(", ").append(issue.getMyLibraryItem().getCountry()).append("</li>");
                // Issue date is formatted day/month/year with the default locale.
                builder.append("<li class='art-date'><span class=\"icon\"></span>").append(new SimpleDateFormat("dd/MM/yyyy").format(issue.getDate())).append("</li>");
                builder.append("<li class='art-page'><span class=\"icon\"></span>").append(mArticle.getPage().getName()).append("</li>");
                if (mArticle.getByline() != null && mArticle.getByline().getText() != null) {
                    builder.append("<li class='art-author'><span class=\"icon\"></span>").append(mArticle.getByline().getText()).append("</li>");
                }
                builder.append("</ul></header></div>");

                builder.append("<div id='flow'>");
                // The isCancelled checks skip the image and text work once a newer load has
                // cancelled this task.
                if (!isCancelled() && mArticle.getImages() != null) {
                    for (Image imageModel : mArticle.getImages()) {
                        if (imageModel != null && imageModel.getRect() != null) {

                            builder.append("<div class='art-pic'>");
                            builder.append("<a>");
                            // Each image loads from imageUrl with a query from
                            // ArticleUtils.formatUrl, at the size of its layout rect, with an id
                            // built from its region GUID.
                            builder.append(String.format("<img src='%s' width='%s' height='%s' id='img%s_local'/>", imageUrl + "?" + ArticleUtils.formatUrl(imageModel), imageModel.getRect().width, imageModel.getRect().height, imageModel.getRegionGuid()));

                            if (imageModel.getByline() != null && imageModel.getByline().getText() != null) {
                                builder.append("<em>").append(imageModel.getByline().getText()).append("</em>");
                            }
                            builder.append("</a>");
                            if (imageModel.getCaption() != null && imageModel.getCaption().getText() != null) {
                                builder.append("<figcaption><strong>").append(imageModel.getCaption().getText()).append("</strong></figcaption>");
                            }
                            builder.append("</div>");
                        }
                    }
                }
                if (!isCancelled()) {
                    try {
                        // If reading the text lines throws IOException, the lines added so far are
                        // kept and the page is closed normally.
                        for (String text : mArticle.getTextLines()) {
                            builder.append("<div attr1='1' ><p>").append(text).append("</p></div>");
                        }
                    } catch (IOException e) {
                    }
                }

                builder.append("</div>");
                builder.append("</div></article></body></HTML>");
                return builder.toString();
            }
        };
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles bridge calls on the UI thread. Only URLs containing "call?" are parsed; "cmd" is
     * taken out of the parameters and chooses the action.
     */
    private void onCommandCalled(String url) {
        if (url.contains("call?")) {
            Hashtable<String, String> params = HttpLocalWebServerBase.getUrlParams(url);
            String cmd = params.remove("cmd");
            if ("loaded".equals(cmd)) {
                mProgress.setVisibility(GONE);
                // Asks the page for the document's scroll width, which returns through the bridge
                // as the "dimensions" command.
                runJavaScript("browserNavigate('call?cmd=dimensions&width='+document.getElementsByTagName('html')[0].scrollWidth);");
            } else if ("dimensions".equals(cmd)) {
                // The page reports CSS pixels; multiplying by density gives screen pixels to match
                // getWidth and scrollX, e.g. 1250 at density 2.0 becomes 2500.
                mWebViewContentWidth = (int) (Integer.parseInt(params.get("width")) * getResources().getDisplayMetrics().density);
                initPager();
            }
        }
    }

    /**
     * One page per view width, rounded up: 2500 px of content in an 800 px view gives ceil(3.125)
     * = 4 pages.
     */
    private void initPager() {
        mPagerTotalPages = (int) Math.ceil((float) mWebViewContentWidth / (float) getWidth());
        mPager.initView(mPagerTotalPages, mPagerCurrentPage);
    }

    /**
     * Posts to the handler from HandlerHolder so the WebView is used from that handler's thread.
     * Below API 19 the script runs as a javascript: URL; later versions use evaluateJavascript
     * with no result callback.
     */
    private void runJavaScript(final String javascript) {
        Logger.sInstance.log(SmartPopupWindow.class.getSimpleName(), "runJavaScript:" + javascript);
        HandlerHolder.getHandler().post(new Runnable() {

            @SuppressLint("NewApi") @Override
            public void run() {
                if (Build.VERSION.SDK_INT < 19) {
                    mWebView.loadUrl(String.format("javascript:%s;", javascript));
                } else {
                    mWebView.evaluateJavascript(javascript, null);
                }
            }
        });
    }

    /**
     * Animates to the left edge of mPagerCurrentPage, clamped on the last two pages so the final
     * page ends at the content edge. Example: view 800, content 2500, page 3 gives 2400; 800 +
     * 2400 exceeds 2500, so the target becomes 1700.
     */
    private void snapToPage() {
        int newPosition = getWidth() * mPagerCurrentPage;
        if (mPagerCurrentPage == mPagerTotalPages - 2 && getWidth() + newPosition > mWebViewContentWidth) {
            newPosition = mWebViewContentWidth - getWidth();
        }
        if (mPagerCurrentPage == mPagerTotalPages - 1 && getWidth() + newPosition > mWebViewContentWidth) {
            newPosition = mWebViewContentWidth - getWidth();
        }

        mWebView.startAnimation(new ScrollAnimation(newPosition));
    }

    /**
     * Drives WebView.scrollTo over 500 ms with deceleration instead of moving the view itself; the
     * start position is the scroll position when the animation is built.
     */
    private class ScrollAnimation extends Animation {

        private float mFromXDelta;
        private int mFromXValue = 0;
        private int mToXValue = 0;
        private float mToXDelta;

        public ScrollAnimation(int delta) {
            mToXValue = delta;
            mFromXValue = mWebView.getScrollX();
            setInterpolator(new DecelerateInterpolator());
            setDuration(500);
            // With ABSOLUTE, resolveSize returns the value unchanged, so both deltas are plain
            // scroll positions in pixels.
            mFromXDelta = resolveSize(ABSOLUTE, mFromXValue, getWidth(), mWebViewContentWidth);
            mToXDelta = resolveSize(ABSOLUTE, mToXValue, getWidth(), mWebViewContentWidth);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float newValue = mFromXDelta;
            if (mFromXDelta != mToXDelta) {
                newValue += (mToXDelta - mFromXDelta) * interpolatedTime;
            }
            mWebView.scrollTo((int) newValue, 0);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            if (mListener != null) {
                // Passes raw screen coordinates, not coordinates within the WebView.
                mListener.longPress((int) e.getRawX(), (int) e.getRawY());
            }
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Returning false outside multi-column mode leaves ordinary vertical scrolling
            // untouched.
            if (!mIsMultiColumn) {
                return false;
            }
            
            mHandler.removeMessages(1);
            
            // A negative X velocity is a leftward swipe, which goes to the next page; each fling
            // moves at most one page and stays within 0 to mPagerTotalPages - 1.
            if (velocityX < 0) {
                if (mPagerCurrentPage < mPagerTotalPages - 1) {
                    mPagerCurrentPage++;
                    mPager.setCurrentItem(mPagerCurrentPage);
                    snapToPage();
                }
            } else {
                if (mPagerCurrentPage > 0) {
                    mPagerCurrentPage--;
                    mPager.setCurrentItem(mPagerCurrentPage);
                    snapToPage();
                }
            }
            return true;
        }
    }

    private class Jwindow {

        /**
         * Bridge methods are called off the UI thread, so each call is re-posted to mHandler
         * before it touches views or pager state.
         */
        @JavascriptInterface
        public void call(final String url) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    ArticleTextWebView.this.onCommandCalled(url);
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the listener and clears the WebView client and content on detach, so callbacks and
        // page scripts stop while the view is off screen.
        if (mListener != null) {
            mListener = null;
        }
        if (mWebView != null) {
            mWebView.setWebViewClient(null);
            mWebView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        }
        super.onDetachedFromWindow();
    }
}
