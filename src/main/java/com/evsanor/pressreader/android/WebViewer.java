package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.view.WebViewerLayout;

/**
 * Shows one web page: an external url ("WEB_URL"), inline HTML ("WEB_CONTENT"), or a raw resource
 * page ("WEB_RESOURCE_ID") titled with a string resource ("WEB_TITLE_ID"). The extras are the ones
 * PageController writes.
 */
public class WebViewer extends BaseActivity {

    public static final String EXTRA_URL = "WEB_URL";
    public static final String EXTRA_CONTENT = "WEB_CONTENT";
    public static final String EXTRA_RESOURCE_ID = "WEB_RESOURCE_ID";
    public static final String EXTRA_TITLE_ID = "WEB_TITLE_ID";

    protected WebViewerLayout mWebView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page and a thin progress line above it are built in code; the line is shown while a
        // page loads.
        FrameLayout root = new FrameLayout(this);
        mWebView = new WebViewerLayout(this);
        root.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The bar is added after the page in the same FrameLayout, so it is drawn over the top
        // edge of the page instead of pushing the page down.
        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress runs 0..100, which is why onProgressChanged treats 100 as done.
        mProgressBar.setMax(100);
        mProgressBar.setVisibility(View.GONE);
        root.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalConfiguration.getDimensionSize(4)));

        setContentView(root);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mWebView.listener = new WebViewerLayout.Listener() {
            @Override
            public void onPageStarted() {
                // Reset to 0 so a new page does not start from the level the previous page
                // reached.
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(String title) {
                mProgressBar.setVisibility(View.GONE);
                // A resource page keeps the title given with it; other pages show their own.
                if (!TextUtils.isEmpty(title) && getIntent().getIntExtra(EXTRA_TITLE_ID, 0) == 0) {
                    setTitle(title);
                }
            }

            @Override
            public void onProgressChanged(int progress) {
                mProgressBar.setProgress(progress);
                // The bar hides on full progress or on onPageFinished, whichever comes first.
                if (progress >= 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        };

        // Loads only after the listener is set, so the first page's start and progress reach the
        // bar.
        loadPage();
    }

    /**
     * The url wins over inline content, and inline content over a resource page, so an intent
     * carries one source in practice.
     */
    protected void loadPage() {
        final String url = getIntent().getStringExtra(EXTRA_URL);
        final String content = getIntent().getStringExtra(EXTRA_CONTENT);
        final int resourceId = getIntent().getIntExtra(EXTRA_RESOURCE_ID, 0);
        final int titleId = getIntent().getIntExtra(EXTRA_TITLE_ID, 0);

        // With no title resource the title is cleared, and stays empty until the page reports its
        // own.
        setTitle(titleId != 0 ? getString(titleId) : "");

        if (!TextUtils.isEmpty(url)) {
            mWebView.loadExternalResource(url);
        } else if (content != null) {
            mWebView.loadContent(content);
        } else {
            mWebView.loadInternalResource(resourceId);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first and leaves the screen only from the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen at once; only the back key walks the page history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page follows the activity lifecycle: it resumes after the activity and pauses before
        // it.
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }
}
