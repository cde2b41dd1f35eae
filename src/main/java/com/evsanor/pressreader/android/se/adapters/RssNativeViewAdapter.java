/*
 * Adapter that shows one RSS channel's items as rows that repeat without end. Once the channel has
 * items, getCount reports Integer.MAX_VALUE, and getPosition folds any row position back onto the
 * item list, so scrolling wraps round. getView binds each item through view fields that findViews
 * sets and subclasses also use; these fields always point at the row bound last. Thumbnails load
 * through the image loader manager, while getThumbnailFile gives the on-disk path that subclasses
 * read directly.
 */
package com.evsanor.pressreader.android.se.adapters;

import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.model.RssFeed;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RssNativeViewAdapter extends BaseAdapter {
	protected RssFeed.Channel mRssChannel;
	protected TextView mTitle;
	protected TextView mPubDate;
	protected TextView mDescription;
	protected ImageView mThumbnail;
	protected Handler mHandler;
	protected ImageLoaderManager mImageLoaderManager;
	
	/**
	 * K is the hour from 0 to 11, so half past noon prints as 0:30 PM.
	 */
	protected DateFormat mDateFormat = new SimpleDateFormat("K:mm a, EEE, MMM d, yyyy");
	
	public RssNativeViewAdapter(Handler handler, RssFeed.Channel channel, ImageLoaderManager imageLoaderManager) {
		mRssChannel = channel;
		mHandler = handler;
		mImageLoaderManager = imageLoaderManager;
	}

	@Override
	public int getCount() {
		// With items the count is effectively infinite, so scrolling wraps round the items.
		return mRssChannel.getItems().size() == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return getPosition(position);
	}

	@Override
	public long getItemId(int position) {
		return getPosition(position);
	}
	
	protected int getPosition(int position) {
		int itemsCount = mRssChannel.getItems().size();
		// Wraps positions past the end: with 5 items, position 12 gives 12 % 5 = 2. An empty
		// channel returns the position unchanged, which avoids dividing by zero.
		return (position >= itemsCount && itemsCount != 0) ? position % itemsCount : position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		
		if (convertView == null)
			convertView = LayoutInflater.from(GApp.sInstance.getApplicationContext()).inflate(R.layout.rss_native_view_item, parent, false);
		
		// Points the shared view fields at this row before they are filled.
		findViews(convertView);
		
		position = getPosition(position);
		
		RssFeed.Item item = mRssChannel.getItems().get(position);
		
		mTitle.setText(Html.fromHtml(item.getTitle()), TextView.BufferType.SPANNABLE);
		mPubDate.setText(mDateFormat.format(new Date(item.getPubDate())));
		mDescription.setText(Html.fromHtml(item.getDescription()), TextView.BufferType.SPANNABLE);
		
		String thumbnailUrl = item.getThumbnailUrl();
		if (!Extensions.isNullOrEmpty(thumbnailUrl)) {
			mThumbnail.setVisibility(View.VISIBLE);
			mImageLoaderManager.loadRssItemThumbnail(mThumbnail, thumbnailUrl);
		} else {
			mThumbnail.setVisibility(View.GONE);
		}
		
		// The tag holds the wrapped item index as a string.
		convertView.setTag(String.valueOf(position));
		
		return convertView;
	}

	protected File getThumbnailFile(String url) {
		String date = RssFeed.getRssThumbnailDate(url);
		String fileName = RssFeed.getThumbnailFileName(url);
		// Thumbnails are stored under the RSS images directory, in a subfolder named by the date
		// taken from the URL.
		File dir = new File(RssFeed.getRssImagesDir(), date);
		return new File(dir, fileName);
	}

	protected void findViews(View root) {
		mTitle = (TextView)root.findViewById(R.id.rss_item_title);
		mPubDate = (TextView)root.findViewById(R.id.rss_item_pub_date);
		mDescription = (TextView)root.findViewById(R.id.rss_item_description);
		mThumbnail = (ImageView)root.findViewById(R.id.rss_item_thumbnail);
	}

}
