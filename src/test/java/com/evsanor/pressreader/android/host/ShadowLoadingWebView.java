package com.evsanor.pressreader.android.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the host: Robolectric's WebView records the address it is given but never finishes loading
 * it, where a phone's WebView tells its client when the page has loaded. This shadow keeps Robolectric's
 * and, after each loadUrl, tells the client set by then (onPageFinished) on the main looper. It runs no script:
 * the scripts the app gives the page are kept in order for the tests that play the page's part.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
    @RealObject
    private WebView realView;
    private final List<String> evaluatedScripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        // The notice is posted, not called inline, so it runs after loadUrl returns. A client set
        // just after the call is still told, as on a device where loading finishes later.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                // With no client set by the time the post runs, nothing is told.
                if (client != null) {
                    client.onPageFinished(realView, url);
                }
            }
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Robolectric's record of the call is kept; the script itself never runs.
        super.evaluateJavascript(script, callback);
        evaluatedScripts.add(script);
    }

    /** Every script given to evaluateJavascript, in order. */
    public List<String> getEvaluatedScripts() {
        // This is the live list, so it keeps growing with later calls.
        return evaluatedScripts;
    }
}
