/*
 * Hosts an inflated WebView and the ArticleHtmlController that loads article HTML into it. init()
 * builds a controller for a library item and issue layout, and setArticleController() starts its
 * load right away. When the view leaves its window, it recycles the controller and blanks and
 * releases the WebView.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.smartflow.ArticleHtmlController;

public class ArticleHtmlWebView extends LinearLayout{
    private WebView mWebView;
    private ArticleHtmlController mController;

    public ArticleHtmlWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.article_html_webview_layout, this);
        mWebView = (WebView)findViewById(R.id.article_html_webView);
    }

    public void init(final MyLibraryItem item, final Issue issueLayout, final ArticleHtmlController.Listener listener, ArticleHtmlController.Mode mode) {
        // After a detach mWebView is null, so it is looked up again from the inflated layout
        // before a new controller is created.
        if (mWebView == null) {
            mWebView = (WebView)findViewById(R.id.article_html_webView);
        }
        ArticleHtmlController controller = new ArticleHtmlController(mWebView, item, issueLayout, mode);
        controller.setListener(listener);
        setArticleController(controller);
    }

    public ArticleHtmlController getArticleController() {
        return mController;
    }

    public void setArticleController(final ArticleHtmlController controller) {
        mController = controller;
        // A null controller simply clears the field without starting anything.
        if (mController != null) {
            mController.invokeStartLoad();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Recycling the controller, removing the client and loading an empty page stop work tied
        // to the old content; getWebView() then returns null until init() runs again.
        if (mController != null) {
            mController.recycle();
            mController = null;
        }

        if (mWebView != null) {
            mWebView.setWebViewClient(null);
            mWebView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
            mWebView = null;
        }

        super.onDetachedFromWindow();
    }

    public WebView getWebView() {
        return mWebView;
    }


}
