/*
 * Reader screen variant that sends analytics. It sends a reader view on create. Whenever the
 * current page number differs from the last tracked one, it sends a page view to the analytics
 * tracker and to ComScore. Clicks on URL-type links are also sent to ComScore with their target.
 */
package com.evsanor.pressreader.android.se;

import android.os.Bundle;

import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.core.analytics.ComScore;

import java.util.HashMap;

public class NewspaperView extends com.evsanor.pressreader.android.NewspaperView {
    /**
     * Starts at 0; a page is tracked only when the current number differs, so repeated updates for
     * the same page send nothing.
     */
    private int mLastTrackedPageNumber;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComScore.getInstance().view("name", "reader");
        trackPageView();
    }

    @Override
    protected void updateCurrentPageView() {
        super.updateCurrentPageView();
        trackPageView();
    }

    @Override
    protected void linkClicked(Object olink) {
        super.linkClicked(olink);
        if (olink instanceof Link) {
            Link link = (Link) olink;
            // Only links whose type is "Url", ignoring case, are tracked; other links go to the
            // base handler only.
            if (link.getType().equalsIgnoreCase("Url")) {
                trackLinkView(link.getTarget());
            }
        }
    }

    private void trackPageView() {
        if (mLastTrackedPageNumber != mPageNumber) {
            mLastTrackedPageNumber = mPageNumber;
            // The tracker page view is sent on every page change; the ComScore event below needs
            // ComScore to be initialized.
            com.evsanor.pressreader.android.GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/read/page");
            if (ComScore.getInstance().isInitialized()) {
                ComScore.getInstance().view(new HashMap<String, String>() {{
                    put("name", "reader");
                    put(getString(R.string.cid), mItem.getCid());
                    put(getString(R.string.issuedate), mItem.getIssueDateString("yyyy-MM-dd"));
                    put(getString(R.string.page), Integer.toString(mPageNumber));
                }});
            }
        }
    }

    private void trackLinkView(final String url) {
        // Nothing is sent until ComScore is initialized; the event carries the URL along with the
        // current page.
        if (ComScore.getInstance().isInitialized()) {
            ComScore.getInstance().view(new HashMap<String, String>() {{
                put("name", "reader");
                put(getString(R.string.cid), mItem.getCid());
                put(getString(R.string.url), url);
                put(getString(R.string.issuedate), mItem.getIssueDateString("yyyy-MM-dd"));
                put(getString(R.string.page), Integer.toString(mPageNumber));
            }});
        }
    }
}
