/*
 * A JavaScript-enabled WebView that passes page start, progress and finish events to an optional
 * public listener. Content comes from an external URL, which is also logged to analytics, from a
 * raw resource, or from an HTML string. The url field decides which title onPageFinished reports.
 * On detach the view drops its page client and loads an empty document.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.utils.FileUtil;

public class WebViewerLayout extends WebView {

    public interface Listener {
        public void onPageStarted();

        public void onPageFinished(String title);

        public void onProgressChanged(int progress);
    }

    public Listener listener;

    private String defaultTitle;
    private String url;

    public WebViewerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebViewerLayout(Context context) {
        super(context);
        init();
    }

    public WebViewerLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();		
		settings.setJavaScriptEnabled(true);

        setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                String title;
                // A non-empty url means an external page, whose own title is reported.
                // loadInternalResource sets url to "", so the default title is used for resources.
                if (!TextUtils.isEmpty(WebViewerLayout.this.url)) {
                    title = view.getTitle();
                } else if (!TextUtils.isEmpty(defaultTitle)) {
                    title = defaultTitle;
                } else {
                    // With neither a url nor a default title, the listener is not told and the
                    // superclass callback is skipped.
                    return;
                }
                if (listener != null) {
                    listener.onPageFinished(title);
                }
                super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) {
                    listener.onPageStarted();
                }
                super.onPageStarted(view, url, favicon);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                if (listener != null) {
                    listener.onProgressChanged(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the client first keeps the blank load below from firing onPageFinished into the
        // listener.
        this.setWebViewClient(null);
        // Replaces the current page with an empty document.
        this.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        super.onDetachedFromWindow();
    }

    public void loadExternalResource(String url) {
        this.url = url;
        loadUrl(url);
        GApp.sInstance.getAnalyticsTracker().webPage("/pressreader/webview/"+url);
    }

    public void loadInternalResource(final int id) {
        url = "";
        // An id of 0 still clears url but loads nothing, so the current page stays.
        if (id != 0) {
            StringBuilder sb;
            try {
                sb = FileUtil.readStream(getResources().openRawResource(id));
            } catch (Exception e) {
                e.printStackTrace();
                sb = new StringBuilder();
            }
            // The asset base URL lets relative links in the resource HTML resolve to files in the
            // app's assets.
            loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "utf-8", null);
        } 
    }

    public void loadContent(String content) {		
		// No base URL is given, and url is left unchanged, so the title choice depends on the last
		// loadExternalResource or loadInternalResource call.
		loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

}
