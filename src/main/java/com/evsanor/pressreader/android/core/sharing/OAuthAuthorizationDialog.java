package com.evsanor.pressreader.android.core.sharing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Dialog with a web view that runs an authorization page and reports its end to an
 * OAuthListener, exactly once: onComplete, onError, or onCancel when the user closes the dialog.
 *
 * <p>By default the page ends when it goes to CALLBACK_URL (the redirect of an OAuth service,
 * see OAuthAuthorization): the query values become the Bundle of onComplete, an "error" value
 * goes to onError instead and a "denied" value to onCancel. Authorization pages of the app's own
 * server end differently; for those callers install a PDAuthorization with setUpWebViewClient.
 */
public class OAuthAuthorizationDialog extends Dialog {

    /**
     * Where OAuth services send the user back; never loaded, only recognized.
     */
    static final String CALLBACK_URL = "oauth://callback";

    private final String mUrl;
    private final OAuthAuthorization.OAuthListener mListener;
    private final WebView mWebView;
    private boolean mIsLoaded;
    /**
     * Guards the single report. A redirect can be seen by both shouldOverrideUrlLoading and
     * onPageStarted, and the user can cancel while the page is ending the flow.
     */
    private boolean mIsFinished;

    public OAuthAuthorizationDialog(Context context, String url, OAuthAuthorization.OAuthListener listener) {
        super(context);
        mUrl = url;
        mListener = listener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new OAuthCallbackClient());
        setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back press or touch outside cancels. If the flow has already ended, finish
                // returns false and nothing is reported twice.
                if (finish()) {
                    mListener.onCancel();
                }
            }
        });
    }

    /**
     * Call before show. It replaces OAuthCallbackClient, so CALLBACK_URL is no longer recognized.
     */
    public void setUpWebViewClient(WebViewClient client) {
        mWebView.setWebViewClient(client);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // the page is loaded once, when the dialog is first shown
        if (!mIsLoaded) {
            mIsLoaded = true;
            // onStart runs again each time the dialog becomes visible, for example after returning
            // from another activity. Without the flag the page would reload and lose the user's
            // progress.
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * Marks the flow as ended and closes the dialog. False when it had already ended.
     */
    private boolean finish() {
        if (mIsFinished) {
            return false;
        }
        mIsFinished = true;
        // Keeps the web view from going on to load the callback URL, which is only recognized and
        // never served.
        mWebView.stopLoading();
        if (isShowing()) {
            dismiss();
        }
        return true;
    }

    private static Bundle getQueryValues(Uri uri) {
        Bundle values = new Bundle();
        for (String name : uri.getQueryParameterNames()) {
            values.putString(name, uri.getQueryParameter(name));
        }
        return values;
    }

    /**
     * Ends the flow with the values of the URL's query: "error" gives onError, "denied" onCancel,
     * anything else onComplete.
     */
    private void finishWithQuery(Uri uri) {
        Bundle values = getQueryValues(uri);
        if (!finish()) {
            return;
        }
        if (values.containsKey("error")) {
            mListener.onError(values.getString("error"));
        } else if (values.containsKey("denied")) {
            mListener.onCancel();
        } else {
            mListener.onComplete(values);
        }
    }

    /**
     * Waits for the OAuth service's redirect to CALLBACK_URL.
     */
    private class OAuthCallbackClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Depending on how the page navigates, the redirect may come only through
            // onPageStarted. Both methods check, and finish makes the second match a no-op.
            if (url.startsWith(CALLBACK_URL)) {
                finishWithQuery(Uri.parse(url));
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (url.startsWith(CALLBACK_URL)) {
                finishWithQuery(Uri.parse(url));
                return;
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Loading the callback URL itself can fail. That error is ignored so the query result,
            // not an error, ends the flow.
            if (!failingUrl.startsWith(CALLBACK_URL) && finish()) {
                mListener.onError(description);
            }
        }
    }

    /**
     * For authorization pages of the app's own server. Such a page ends the flow the way the
     * server's pages talk to the app, with a "call?cmd=..." URL: cmd "closeDialog" is a cancel, an
     * "error" value an error, and anything else completes with the URL's query values (cmd
     * included) as the Bundle.
     */
    public class PDAuthorization extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handle(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!handle(url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // As with the callback, failures of "call?" URLs are ignored, since handle has already
            // ended the flow for them.
            if (!failingUrl.contains("call?") && finish()) {
                mListener.onError(description);
            }
        }

        private boolean handle(String url) {
            // "call?" is matched anywhere in the URL, so any page URL containing it ends the flow.
            if (!url.contains("call?")) {
                return false;
            }
            Uri uri = Uri.parse(url);
            // cmd is compared ignoring case. Any other cmd, or none, goes to finishWithQuery,
            // where "error" and "denied" still apply.
            if ("closeDialog".equalsIgnoreCase(uri.getQueryParameter("cmd"))) {
                if (finish()) {
                    mListener.onCancel();
                }
            } else {
                finishWithQuery(uri);
            }
            return true;
        }
    }
}
