/*
 * Adapter for a vertical list that shows each channel of a feed as a title header followed by that
 * channel's items. setFeed flattens the channels into a single list, and each entry's class
 * decides its view type, holder and layout. For item rows, the description's line count is
 * measured once after layout, cached by adapter position in mLinesCount, and used to show an
 * expand icon for long descriptions. Tapping a row opens the item's link in the web viewer, and
 * thumbnails appear only after setImageLoaderManager supplies a loader.
 */
package com.evsanor.pressreader.android.se.adapters;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.model.RssFeed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RssVerticalViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_CHANNEL_TITLE = 1;

	/**
	 * Static, so every instance of this adapter shares one formatter.
	 */
	protected static DateFormat mDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");

	protected ArrayList<RssFeed.NamedItem> mFeedItems = new ArrayList<RssFeed.NamedItem>();
	protected ImageLoaderManager mImageLoaderManager;
	/**
	 * Description line counts keyed by adapter position; cleared for each new feed, because the
	 * same positions then hold other items.
	 */
	protected HashMap<Integer, Integer> mLinesCount = new HashMap<>();

	public void setImageLoaderManager(ImageLoaderManager manager) {
		this.mImageLoaderManager = manager;
		// Rebinds all rows so that thumbnails, skipped while no manager was set, can now load.
		this.notifyDataSetChanged();
	}

	public void setFeed(RssFeed feed) {
		mLinesCount.clear();
		mFeedItems.clear();
		for (RssFeed.Channel channel : feed.getChannels()) {
			// Each channel adds a header entry followed by its items, so two channels with 3 and 2
			// items give 7 entries.
			mFeedItems.add(new RssFeed.ChannelTitle(channel.getTitle()));
			mFeedItems.addAll(channel.getItems());
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// Headers are told apart from items only by their class.
		if (mFeedItems.get(position) instanceof RssFeed.ChannelTitle) {
			return VIEW_TYPE_CHANNEL_TITLE;
		}
		return VIEW_TYPE_ITEM;
	}

	@Override
	public int getItemCount() {
		return mFeedItems.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == VIEW_TYPE_CHANNEL_TITLE) {
			return new ChannelTitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_vertical_view_header, parent, false));
		}
		return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_vertical_view_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder genericHolder, int position) {
		if (getItemViewType(position) == VIEW_TYPE_CHANNEL_TITLE) {
			final RssFeed.ChannelTitle item = (RssFeed.ChannelTitle) mFeedItems.get(position);
			final ChannelTitleViewHolder holder = (ChannelTitleViewHolder) genericHolder;
			holder.title.setText(item.getTitle());
		}
		else {
			final RssFeed.Item item = (RssFeed.Item) mFeedItems.get(position);
			final ItemViewHolder holder = (ItemViewHolder) genericHolder;

			holder.title.setText(item.getTitle());
			holder.pubDate.setText(mDateFormat.format(new Date(item.getPubDate())));
			holder.creator.setText(item.getCreator());

			// Measure the description's line count once it has been laid out
			if (mLinesCount.get(position) == null) {
				// The listener is added before the new description text is set below, so the
				// layout pass for that text triggers it.
				holder.description.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						// The count can't be read until a text layout exists, so the listener
						// stays attached and tries again on the next layout change.
						if (holder.description.getLayout() != null) {
							holder.description.removeOnLayoutChangeListener(this);
							mLinesCount.put(position, holder.description.getLayout().getLineCount());
						}
						// This also runs when no count has been cached yet, and then has no
						// effect.
						setExpandItemVisibility(holder, position);
					}
				});
			}

			// Handles rows whose count is already cached, such as a row that scrolls back into
			// view.
			setExpandItemVisibility(holder, position);

			holder.description.setText(item.getDescription());
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The application context is not an activity, so starting an activity from it
					// requires NEW_TASK.
					GApp.sInstance.startActivity(GApp.sInstance.getPageController().getWebViewer(item.getLink()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			});

			holder.itemStar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

			// Both conditions must hold; otherwise the thumbnail view is hidden.
			boolean thumbnailVisible = mImageLoaderManager != null && !Extensions.isNullOrEmpty(item.getThumbnailUrl());
			if (thumbnailVisible) {
				mImageLoaderManager.loadRssItemThumbnail(holder.thumbnail, item.getThumbnailUrl());
			}
			holder.thumbnail.setVisibility(thumbnailVisible ? View.VISIBLE : View.GONE);
		}
	}

	protected void setExpandItemVisibility(final ItemViewHolder holder, final int position) {
		if (mLinesCount.get(position) != null) {
			// Posted to the view's message queue, so the change is applied after the layout pass
			// that may have called this.
			holder.itemExpand.post(new Runnable() {
				@Override
				public void run() {
					// Descriptions of 5 or more lines show the expand icon: 7 lines show it, and 3
					// lines hide it.
					holder.itemExpand.setVisibility(mLinesCount.get(position) >= 5 ? View.VISIBLE : View.GONE);
					holder.itemExpand.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
				}
			});
		}
	}

	/**
	 * Holds the item row's child views so that binding does not look them up again.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		TextView title;
		TextView pubDate;
		TextView creator;
		TextView description;
		ImageView thumbnail;
		ImageView itemExpand;
		ImageView itemStar;

		public ItemViewHolder(View rootView) {
			super(rootView);
			this.title = (TextView) rootView.findViewById(R.id.rss_item_title);
			this.pubDate = (TextView) rootView.findViewById(R.id.rss_item_pub_date);
			this.creator = (TextView) rootView.findViewById(R.id.rss_item_publisher);
			this.description = (TextView) rootView.findViewById(R.id.rss_item_description);
			this.thumbnail = (ImageView) rootView.findViewById(R.id.rss_item_thumbnail);
			this.itemExpand = (ImageView) rootView.findViewById(R.id.item_expand);
			this.itemStar = (ImageView) rootView.findViewById(R.id.rss_item_star);
		}
	}

	public static class ChannelTitleViewHolder extends RecyclerView.ViewHolder {
		TextView title;

		public ChannelTitleViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.channel_title);
		}
	}
}
