package com.evsanor.pressreader.android.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Part of the host: Robolectric's WebView records the address it is given but never finishes loading
 * it, where a phone's WebView tells its client when the page has loaded. This shadow keeps Robolectric's
 * and, after each loadUrl, tells the client set by then (onPageFinished) on the main looper.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
    @RealObject
    private WebView realView;

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageFinished(realView, url);
                }
            }
        });
    }
}
