/*
 * Header view with an app logo and a single RSS strip. It shows progress until the feed is ready,
 * then fills the strip with the first channel that has items. The whole view hides itself when the
 * feed loader did not initialize or when no channel has items. Tapping the logo sends message code
 * 0 to the handler.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.model.RssFeed;

public class RssTopView extends BaseRssView
{

	private View mRssViewFrame;
	private RssNativeView mRssView;
	private View mProgressView;

	public RssTopView(Context context, Handler handler, ImageLoaderManager imageLoaderManager) {
		super(context, handler);
		mImageLoaderManager = imageLoaderManager;
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		initView(context);
	}	
	

	public void initView(Context context) 
	{
		View view = LayoutInflater.from(context).inflate(R.layout.rss_header_view, null);
		addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Looked up from this view after addView, so these ids must exist in the inflated header
		// layout.
		mRssViewFrame = findViewById(R.id.rss_view_frame);
		mProgressView = findViewById(R.id.rss_loading);
		
		mRssViewFrame.setVisibility(GONE);
		mProgressView.setVisibility(VISIBLE);
		
		// The layout declares the strip as an RssNativeView; its initView waits until showRssView
		// has chosen a channel.
		mRssView = (RssNativeView)findViewById(R.id.rss_view); 
		
		View logo = findViewById(R.id.app_logo);
		logo.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				mHandler.sendMessage(
						Message.obtain(
							mHandler,
							0));
			}
		});
		doShowRssView();
	}

	
	@Override
	protected void showRssView()
	{
		RssFeed.Loader rssFeedLoader = new RssFeed.Loader();
		
		if (!checkLoaderInitialized(rssFeedLoader))
		{
			this.setVisibility(GONE);
			return;
		}
		RssFeed rssFeed = rssFeedLoader.getRssFeed();
		
		int i = 0;
		RssFeed.Channel rssChannel;
		// Example: channels with 0, 0 and 3 items end the loop with i = 3 and the third channel
		// selected.
		do 
		{
			// no channel has items
			if (i >= rssFeed.getChannels().size())
			{
				// Hides the whole header, including the logo, rather than leaving the progress
				// view showing.
				this.setVisibility(GONE);
				return;
			}
			rssChannel = rssFeed.getChannels().get(i++);
		} 
		while (rssChannel.getItems().size() == 0);
		
		mRssView.initView(mHandler, rssChannel, mImageLoaderManager);
		// The frame is shown only after the strip is filled, so the spinner stays until the
		// content exists.
		mRssViewFrame.setVisibility(VISIBLE);
		mProgressView.setVisibility(GONE);
	}
}
