/*
 * Multi-column variant of the single-channel RSS strip. Items are shown in pages of 2 columns in
 * portrait or 4 in landscape, each column a fixed share of the screen width. initView and
 * onConfigurationChanged both recompute the column count and width, resize the dot pager to the
 * number of pages, and pass the layout to the adapter. A touch-down records which column was hit.
 * A click combines that column with the page number in the clicked view's tag and sends the
 * absolute item index to the handler.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.adapters.RssLatestNewsNativeViewAdapter;
import com.evsanor.pressreader.android.se.adapters.RssNativeViewAdapter;
import com.evsanor.pressreader.android.se.model.RssFeed;
import com.evsanor.pressreader.android.view.ViewUtils;

public class RssLatestNewsNativeView extends RssNativeView
{
	private static final int COLUMNS_IN_PORTRAIT  = 2;
	private static final int COLUMNS_IN_LANDSCAPE = 4;
	
	protected int mRssFeedColumns;
	protected int mRssFeedColumnWidth;
	protected int mSelectedItemIndex;
	
	public RssLatestNewsNativeView(Context context) {
		super(context);
	}
	
	public RssLatestNewsNativeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	
	public void initView(Handler handler, RssFeed.Channel rssChannel, ImageLoaderManager imageLoaderManager) {
		// Must run before super.initView, because the base calls getInitialSelection, which
		// divides by mRssFeedColumns.
		updateAdapterParameters();
		super.initView(handler, rssChannel, imageLoaderManager);
		
		// The float cast lets ceil round up; example: 7 items in 2 columns give ceil(3.5) = 4
		// pages.
		mPager.initView((int) Math.ceil((float) mRssChannel.getItems().size()
				/ mRssFeedColumns), 0);

		RssLatestNewsNativeViewAdapter adapter = (RssLatestNewsNativeViewAdapter)mRssListView.getAdapter();
		adapter.onConfigurationChanged(mRssFeedColumns, mRssFeedColumnWidth);
		adapter.notifyDataSetChanged();
		
		mRssTitle.setVisibility(VISIBLE);
		mRssTitle.setText(mRssChannel.getTitle().toUpperCase());

		mRssListView.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Column index taken from the touch x; returning false lets the list still
					// handle the touch and fire the click.
					mSelectedItemIndex = (int)event.getX() / mRssFeedColumnWidth;
				}
				return false;
			}
		});
		
		mRssListView.setBackgroundResource(R.color.grey_3);
		mPager.setBackgroundResource(R.color.grey_3);
	}

	@Override
	protected void onItemClicked(View view) {
		// The tag holds the page number; 0 is passed as the fallback for a tag that does not
		// parse.
		int slideNumber = Extensions.tryParse(view.getTag().toString(), 0);
		// Example: with 4 columns, page 2 and touched column 1, this gives item 4*2+1 = 9.
		int itemIndex = mRssFeedColumns * slideNumber + mSelectedItemIndex;
		// Message code 1 carries "channelIndex|itemIndex" as its object, the same shape the base
		// class sends with the raw tag.
		mHandler.sendMessage(
			Message.obtain(
				mHandler, 
				1,
				mRssChannel.getIndex() + "|" + itemIndex));
	}

	
	@Override 
	protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
	{
		int curPosition = (int)id;
		// When the page id points past the last item, the adapter is asked to reduce its position
		// before the pager is moved.
		if (curPosition*mRssFeedColumns >= mRssChannel.getItems().size()) {
			((RssLatestNewsNativeViewAdapter)mRssListView.getAdapter()).reducePosition(curPosition);
		}
		mPager.setCurrentItem(((RssLatestNewsNativeViewAdapter)mRssListView.getAdapter()).getItemPosition(position));
	}
	

	   private void updateAdapterParameters() 
	   {
		   int  screenWidth=ViewUtils.getScreenSize().first;	   
		   // Orientation code 0 selects the portrait column count; any other value selects
		   // landscape.
		   mRssFeedColumns  = (ViewUtils.getOrientation() == 0) ? COLUMNS_IN_PORTRAIT: COLUMNS_IN_LANDSCAPE;
		   // Integer division; example: a 1080-pixel width in portrait gives 540-pixel columns.
		   mRssFeedColumnWidth = screenWidth/mRssFeedColumns;
	   }
	   
	   
	   protected void onConfigurationChanged(Configuration newConfig) 
	   {
		   super.onConfigurationChanged(newConfig);
		   updateAdapterParameters();
		   // Reselects using the new column count, before the pager and adapter are resized to
		   // match it.
		   mRssListView.setSelection(getInitialSelection());

		   mPager.initView((int) Math.ceil((float) mRssChannel.getItems().size() / mRssFeedColumns), 0);
		   
		   RssLatestNewsNativeViewAdapter adapter = (RssLatestNewsNativeViewAdapter)mRssListView.getAdapter();
		   adapter.onConfigurationChanged(mRssFeedColumns, mRssFeedColumnWidth);
		   adapter.notifyDataSetChanged();
		}
	  
	   @Override
	   protected RssNativeViewAdapter createAdapter(ImageLoaderManager imageLoaderManager) {
		   return new RssLatestNewsNativeViewAdapter(mHandler, mRssChannel, imageLoaderManager);
	   }
	   
	   @Override
	   protected int getInitialSelection()
	   {
		   boolean isHalfLineAtLastPage = mRssChannel.getItems().size() % mRssFeedColumns != 0;
		   // Example: 7 items in 2 columns give 7/2 = 3 by integer division, plus 0.5 for the
		   // partial page, which rounds to 4, times 10 = 40; 8 items give 4*10 = 40.
		   return  Math.round(mRssChannel.getItems().size()/mRssFeedColumns + (isHalfLineAtLastPage ? 0.5f : 0)) * 10;
	   }

}
