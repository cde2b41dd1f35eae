/*
 * Vertically scrolling RSS list that shows a progress bar, then hands the whole parsed feed to a
 * RecyclerView adapter. initView creates its own Handler on the constructing thread, so the
 * finished download is shown there unless setHandler replaces it. The image loader can be supplied
 * before or after the feed is shown; setImageLoaderManager also updates the adapter once one
 * exists.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.AppConfigurationSE;
import com.evsanor.pressreader.android.se.adapters.RssVerticalViewAdapter;
import com.evsanor.pressreader.android.se.model.RssFeed;
import com.evsanor.pressreader.android.view.decoration.SpacesItemDecoration;

public class RssVerticalView extends BaseRssView {

    private RecyclerView mList;
    private RssVerticalViewAdapter mAdapter;
    private ProgressBar mProgress;

    public RssVerticalView(Context context) {
        super(context);
        // The Context-only constructor skips the RSS-support and URL check that the attribute
        // constructor performs.
        initView(context);
    }

    public RssVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        AppConfigurationSE appConfiguration = (AppConfigurationSE) GApp.sInstance.getAppConfiguration();

        // With RSS off or no URL, nothing is inflated, so the view stays empty and showRssView is
        // never reached.
        if (!appConfiguration.isRssSupport() || Extensions.isNullOrEmpty(appConfiguration.getRssUrl())) {
            return;
        }

        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.rss_vertical_view, null);
        addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mList = (RecyclerView) view.findViewById(R.id.rss_items_view);
        mProgress = (ProgressBar) view.findViewById(R.id.rss_loading_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Tells RecyclerView that item changes do not alter its own size, which avoids relayout of
        // the list itself.
        mList.setHasFixedSize(true);
        mList.setLayoutManager(linearLayoutManager);
        mList.addItemDecoration(new SpacesItemDecoration(10));

        // Must be created before doShowRssView, whose download path posts through mHandler; a
        // no-argument Handler binds to the looper of the thread that builds the view.
        mHandler = new Handler();

        doShowRssView();
    }

    /**
     * Only affects later posts, so it must be called before a running download ends to redirect
     * that result.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    protected void showRssView() {
        RssFeed.Loader rssFeedLoader = new RssFeed.Loader();

        // A loader that did not initialize hides the whole view, progress bar included.
        if (!checkLoaderInitialized(rssFeedLoader)) {
            this.setVisibility(GONE);
            return;
        }

        mProgress.setVisibility(GONE);
        mList.setVisibility(VISIBLE);

        // A fresh adapter on each call, so a repeated showing replaces the earlier list instead of
        // appending to it.
        mAdapter = new RssVerticalViewAdapter();
        // Gets the loader held now; later changes reach it through setImageLoaderManager.
        mAdapter.setImageLoaderManager(mImageLoaderManager);
        mList.setAdapter(mAdapter);

        RssFeed rssFeed = rssFeedLoader.getRssFeed();

        // The feed is set after the adapter is attached, and it includes all channels, not just
        // the first non-empty one.
        mAdapter.setFeed(rssFeed);
    }

    public void setImageLoaderManager(ImageLoaderManager imageLoaderManager) {
        mImageLoaderManager = imageLoaderManager;
        // Before the feed is shown there is no adapter yet; the stored loader is passed on when
        // showRssView creates it.
        if (mAdapter != null) {
            mAdapter.setImageLoaderManager(imageLoaderManager);
        }
    }
}
