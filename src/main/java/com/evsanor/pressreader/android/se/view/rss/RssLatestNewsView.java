package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.AppConfigurationSE;
import com.evsanor.pressreader.android.se.model.RssFeed;

import java.util.Calendar;

public class RssLatestNewsView extends BaseRssView {

	private Context     mContext;
	private LinearLayout mRssViewFrame;
	private View mRssViewFrameParent;
	private View mProgressView;

	public RssLatestNewsView(Context context, Handler handler, ImageLoaderManager imageLoaderManager) {
		super(context, handler);
		mContext = context;
		mImageLoaderManager = imageLoaderManager;
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		AppConfigurationSE appConfiguration = (AppConfigurationSE) GApp.sInstance
				.getAppConfiguration();
		
		if (appConfiguration.isRssSupport() == false || Extensions.isNullOrEmpty(appConfiguration.getRssUrl()))
		{
			return;
		}

		
		initView(context);
	}	
	

	public void initView(Context context) 
	{
		View view = LayoutInflater.from(context).inflate(R.layout.rss_top_news_view, null);
		addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mRssViewFrame = (LinearLayout) view.findViewById(R.id.rss_view_frame);
        mRssViewFrameParent = view.findViewById(R.id.rss_view_frame_parent);
        mProgressView = view.findViewById(R.id.rss_loading);
        
        mRssViewFrameParent.setVisibility(GONE);
        mProgressView.setVisibility(VISIBLE);
        
        AppConfigurationSE app = (AppConfigurationSE) GApp.sInstance.getAppConfiguration();
        String copyright = String.format(app.getCopyright(), Calendar.getInstance().get(Calendar.YEAR));
        
        ((TextView)view.findViewById(R.id.rss_copyright)).setText(copyright);
        
        // Called last, because showRssView may run right away on this thread and uses the views
        // found above.
        doShowRssView();
	}

	
	@Override
	protected void showRssView()
	{
		RssFeed.Loader rssFeedLoader = new RssFeed.Loader();
		RssFeed rssFeed = rssFeedLoader.getRssFeed();
		// The frame is revealed before the strips are added, so an empty feed leaves a visible but
		// empty frame.
		mRssViewFrameParent.setVisibility(VISIBLE);
		mProgressView.setVisibility(GONE);
		
		for (RssFeed.Channel channel : rssFeed.getChannels()) {
			if (channel.getItems().size() == 0) {
				continue;
			}
			RssNativeView rssView = new RssLatestNewsNativeView(mContext);
			rssView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Index childCount - 1 places each strip before the frame's last child, keeping that
			// child at the bottom while the strips follow channel order.
			mRssViewFrame.addView(rssView, 
					mRssViewFrame.getChildCount() - 1,
					new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			// Called after the strip is attached; each strip inflates its own layout and gets the
			// shared handler and image loader.
			rssView.initView(mHandler, channel, mImageLoaderManager);
		}
	}
}
