/*
 * Inflates order_hot_zone_logo, keeps its WebViewEx with setTransparent(true), and exposes it as a
 * plain WebView for callers to load.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.R;

public class OrderHotZoneLogo extends RelativeLayout {

    private WebViewEx mWebView;

    public OrderHotZoneLogo(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.order_hot_zone_logo, this);
        // The cast requires the webHotZoneLogo view in the layout to be a WebViewEx.
        mWebView = (WebViewEx) findViewById(R.id.webHotZoneLogo);
        mWebView.setTransparent(true);
    }

    public WebView getWebView() {
        return mWebView;
    }

}
