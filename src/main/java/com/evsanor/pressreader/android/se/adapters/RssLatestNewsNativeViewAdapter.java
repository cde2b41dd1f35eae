/*
 * Adapter that groups a channel's items into pages of mColumns items placed side by side, with one
 * page per row. getItemPosition folds each row position onto a page index. getView then lays out
 * that page's items in a horizontal LinearLayout, using the column width set by
 * onConfigurationChanged. Thumbnails are read from files already on disk rather than loaded
 * through the image loader manager.
 */
package com.evsanor.pressreader.android.se.adapters;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.model.RssFeed;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RssLatestNewsNativeViewAdapter extends RssNativeViewAdapter {
	/**
	 * Starts at one column; mColumnWidth stays 0 until onConfigurationChanged sets it.
	 */
	private int mColumns = 1;
	private int mColumnWidth;
	
	public RssLatestNewsNativeViewAdapter(Handler handler, RssFeed.Channel channel, ImageLoaderManager imageLoaderManager) {
		super(handler, channel, imageLoaderManager);
	}
	
	public void onConfigurationChanged(int columns, int width) {
		mColumns = columns;
		mColumnWidth = width;
	}
	
	@Override
	protected int getPosition(int position) {
		int itemsCount = mRssChannel.getItems().size();
		return (position >= itemsCount && itemsCount != 0) ? position % itemsCount : position;
	}
	
	public int getItemPosition(int position) {
		// The number of pages needed for all items, rounded up: 7 items in 3 columns make 3 pages,
		// so position 10 maps to page 1.
		int pagesCount = (int)Math.ceil(mRssChannel.getItems().size() / (float)mColumns);
		return position % pagesCount;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LinearLayout rootLayout = new LinearLayout(GApp.sInstance.getApplicationContext());
		rootLayout.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.WRAP_CONTENT));
		rootLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		position = getItemPosition(position);
		
		
		rootLayout.setTag(position);
		
		for (int i = 0; i < mColumns; i++) {
			
			View itemView = convertView;
			if (itemView == null)
				itemView = LayoutInflater.from(GApp.sInstance.getApplicationContext()).inflate(R.layout.rss_native_view_item_latest_news, parent, false);
			
			findViews(itemView);
			
			// Index into the flat item list: with 7 items in 3 columns, page 2 starts at index 6,
			// and column 1 would need index 7, which does not exist.
			int index = position * mColumns + i;
			
			ArrayList<RssFeed.Item> items = mRssChannel.getItems();
			if (items.size() <= index) {
				// A short last page simply ends the row; only the first column falls back to
				// another page.
				if (i > 0)
					break;
				
				position = reducePosition(position);
				index = position * mColumns + i;
			}
			
			RssFeed.Item item = items.get(index);
			
			String thumbnailUrl = item.getThumbnailUrl();
			// When the thumbnail file exists, the description is cut to 2 lines; with no URL it
			// gets 6 lines and the image is hidden.
			if (!Extensions.isNullOrEmpty(thumbnailUrl)) {
				File thumbnailFile = getThumbnailFile(thumbnailUrl);
				if (thumbnailFile.exists()) {
					mDescription.setMaxLines(2);
					mThumbnail.setVisibility(View.VISIBLE);
					mThumbnail.setImageBitmap(BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath()));
				}
			} else {
				mDescription.setMaxLines(6);
				mThumbnail.setVisibility(View.GONE);
			}
			
			mTitle.setText(Html.fromHtml(item.getTitle()), TextView.BufferType.SPANNABLE);
			mPubDate.setText(mDateFormat.format(new Date(item.getPubDate())));
			mDescription.setText(Html.fromHtml(item.getDescription()), TextView.BufferType.SPANNABLE);
			// The row and each of its item views are all tagged with the page index.
			itemView.setTag(String.valueOf(position));
			rootLayout.addView(itemView,
					new Gallery.LayoutParams(mColumnWidth, Gallery.LayoutParams.WRAP_CONTENT));
		}
		return rootLayout;
	}
	
	public int reducePosition(int position) {
		// With fewer items than columns there is only page 0; otherwise the position is wrapped
		// onto a page again.
		return mRssChannel.getItems().size() < mColumns ? 0 : getItemPosition(position);
	}
}
