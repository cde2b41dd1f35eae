/*
 * Single-channel horizontal RSS strip. initView inflates the layout, fills the custom list with
 * the adapter from createAdapter, starts at getInitialSelection and sizes the dot pager to the
 * item count. A selection moves the pager to the selected id, and a click sends message code 1
 * with "channelIndex|tag" to the handler. Subclasses change paging by overriding the adapter,
 * initial-selection, selection and click hooks, which initView uses only after mHandler and
 * mRssChannel are set.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.adapters.RssNativeViewAdapter;
import com.evsanor.pressreader.android.se.model.RssFeed;
import com.evsanor.pressreader.android.view.DotPager;

public class RssNativeView extends LinearLayout
{
	protected Context mContext;
	protected RssListView mRssListView;
	protected TextView mRssTitle;
	protected RssFeed.Channel mRssChannel;
	protected Handler mHandler;
	protected DotPager mPager;
	
	public RssNativeView(Context context) {
		super(context);
		mContext = context;
	}
	public RssNativeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void initView(Handler handler, RssFeed.Channel rssChannel, ImageLoaderManager imageLoaderManager)
	{
		View rssView = LayoutInflater.from(mContext).inflate(R.layout.rss_view, null);
		addView(rssView,  new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Stored before createAdapter and getInitialSelection run, because both read these fields.
		mHandler = handler;
		mRssChannel = rssChannel;

        mRssTitle = (TextView)rssView.findViewById(R.id.rss_title);
        mRssListView = (RssListView)rssView.findViewById(R.id.rss_list_view);
		mPager = (DotPager)rssView.findViewById(R.id.pager);

		mRssListView.setAdapter(createAdapter(imageLoaderManager));
		mRssListView.setSelection(getInitialSelection());

		// One dot for each item; the multi-column subclass calls initView on the pager again
		// afterwards with its page count.
		mPager.initView(mRssChannel.getItems().size(), 0);
		mRssListView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		mRssListView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				RssNativeView.this.onItemSelected(adapterView,  view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
		});

		mRssListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			   @Override
			   public void onItemClick(AdapterView<?> gallery, View view, int position, long id)
			   {
				   onItemClicked(view);
			   }
		   });
		
	}
	
	protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Uses the adapter's id, not the list position, as the dot index.
		mPager.setCurrentItem((int)id);
	}
	
	protected void onItemClicked(View view)
	{
		mHandler.sendMessage(
				Message.obtain(
					mHandler, 
					1,
					mRssChannel.getIndex() + "|" + view.getTag()));
	}

	protected RssNativeViewAdapter createAdapter(ImageLoaderManager imageLoaderManager){
		return new RssNativeViewAdapter(mHandler, mRssChannel, imageLoaderManager);
	}
	
	protected int getInitialSelection() {
		// Example: 5 items give a starting position of 50.
		return  mRssChannel.getItems().size()*10;
	}

}
