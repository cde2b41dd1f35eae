/*
 * Shared base for views that show a cached RSS feed. doShowRssView does one of three things: it
 * starts a background download when the cache file is stale and the network is up, it shows the
 * cache right away, or, when a download is already running, it registers a one-shot listener that
 * shows the feed once that download ends. The download writes rss.xml in the data directory. Each
 * finished download posts showRssView through mHandler, so subclasses draw on that handler's
 * thread. The loading flag and the listener are static, so all instances share them.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.AppConfigurationSE;
import com.evsanor.pressreader.android.se.model.RssFeed;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseRssView extends LinearLayout
{
	protected static final String TAG = "RssView";
	/**
	 * Static, so every instance sees the same download state; it is set when a download starts and
	 * cleared when it ends, whether or not it succeeded.
	 */
	private static final AtomicBoolean sIsRssLoading;
	/**
	 * Holds only one waiting view: a second registration replaces the first, and it is cleared
	 * after it is called once.
	 */
	private static RssLoadingListener sListener;

    /**
     * File name for RSS cache
     */
    public static final String RSS_FILE_NAME =  "rss.xml";
    
    /**
     * Url for RSS data
     */
    protected static String RSS_NEWS_FEED_URL;
    
    /**
     * postShowRss posts through this handler, so it must be set before any download finishes; the
     * constructors without a Handler argument leave it unset.
     */
    protected Handler mHandler;
    protected ImageLoaderManager mImageLoaderManager;
    static
    {
    	sIsRssLoading = new AtomicBoolean(false);
    }
	
    public BaseRssView(Context context) {
        super(context);
        // Each constructor writes the configured URL into the static field, so the most recently
        // built view sets it for all of them; the cast expects the app configuration to be an
        // AppConfigurationSE.
        RSS_NEWS_FEED_URL = ((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).getRssUrl();
    }

    public BaseRssView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RSS_NEWS_FEED_URL = ((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).getRssUrl();
    }

    public BaseRssView(Context context, Handler handler) {
        super(context);
        this.mHandler = handler;
		RSS_NEWS_FEED_URL = ((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).getRssUrl();
    }
    
    
    /**
     * Runs on a worker thread; whether or not the download succeeds, the loading flag is cleared,
     * the waiting view is notified and the cache, new or kept, is shown.
     */
    protected Runnable downloadRssAndPushDataAsync() {
    	return new Runnable(){
			@Override
			public void run() {
				boolean isRssDownloaded;
				sIsRssLoading.set(true);
				
				File rssCacheFile = getRssCacheFile();
				// A failed download is only left unlogged; the steps below still run and show
				// whatever cache file exists.
				isRssDownloaded = HttpRequestHelper.downloadContent(RSS_NEWS_FEED_URL, rssCacheFile);
				if (isRssDownloaded) {
					Log.d(BaseRssView.TAG, "Rss file is ready");
				}
				// Cleared before the listener runs, so a view that checks the flag afterwards
				// shows the cache instead of registering again.
				sIsRssLoading.set(false);
				if (sListener != null) {
					sListener.onRssLoaded();
					sListener = null;
				}
				// The view that started the download also redraws itself, in addition to any
				// waiting view.
				postShowRss();
			}
    	};
    }
    
    protected boolean isRssNeedToBeReloaded() {
    	// 30 minutes expressed in milliseconds.
    	long AUTO_REFRESH_THRESHOLD = 30 * 60 * 1000;
    	
    	if (NetworkConnectionManager.isNetworkAvailable()) {
			// File.lastModified returns 0 for a missing file, so a first run counts as stale
			// whenever the network is up.
			long lastUpdateTime = getRssCacheFile().lastModified();
			// Example: a cache written at time T is reloaded only after T + 1,800,000 ms.
			return System.currentTimeMillis() > lastUpdateTime + AUTO_REFRESH_THRESHOLD;
    	}
    	// When offline, the existing cache is used no matter how old it is.
    	return false;
    }
    

	protected File getRssCacheFile() {
		return new File(DataStorageHelper.getDataDir(true), RSS_FILE_NAME);
    }
	
    protected void doShowRssView() 
    {
		if (isRssNeedToBeReloaded()) {
			// The new download shows the feed itself when it finishes, so nothing else happens on
			// this path.
			new Thread(downloadRssAndPushDataAsync()).start();
		} else {
			if (!sIsRssLoading.get()) {
				showRssView();
			} else {
				// A download is running on another thread, so this view waits for it instead of
				// reading the file while it is being written.
				sListener = new RssLoadingListener() {					
					@Override
					public void onRssLoaded() {
						postShowRss();
					}
				};
			}
		}
    }
    
    protected abstract void showRssView();
    
    private void postShowRss() {
		mHandler.post( new Runnable()
        {
            public void run()
            {
            	showRssView();
            }
        });
    }
    
    /**
     * Shows the parse-error toast and returns false when the loader did not initialize; subclasses
     * hide themselves on false.
     */
    protected boolean checkLoaderInitialized(RssFeed.Loader loader) {
    	if (!loader.isInitialized()) {
			Resources res = getResources();
			Toast.makeText(GApp.sInstance.getApplicationContext(), res.getString(R.string.error_parse_rss), Toast.LENGTH_LONG).show();
			return false;
		}
    	return true;
    }
    
    private interface RssLoadingListener {
    	void onRssLoaded();
    }
}
