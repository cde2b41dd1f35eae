/*
 * Turns the list adapter into an endless, wrapping carousel that shows one newspaper per view.
 * When there are at least three newspapers, getCount reports Integer.MAX_VALUE and getPosition
 * maps any position back into range with a modulo. Each getView call binds the current item and
 * then preloads thumbnails for the next two positions in the direction of scrolling, using two
 * invisible ImageDummy views that share the static sMemCache with every carousel view.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import androidx.collection.LruCache;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.view.ViewBitmapInterface;

import java.util.Date;
import java.util.List;

public class LocalStoreNewspapersListAdapterCarousel extends LocalStoreNewspapersListAdapter {

	/**
	 * Shared by all carousel instances. With androidx LruCache and no sizeOf override, the limit
	 * of 30 counts bitmaps, not bytes.
	 */
	private static final LruCache<String, Bitmap> sMemCache = new LruCache<String, Bitmap>(30);

	private Integer mLastLoadedViewPosition;
	// Off-screen views used to preload thumbnails of the neighbouring items
	private final ImageDummy[] mDummyView = {
		new ImageDummy(GApp.sInstance, null),
		new ImageDummy(GApp.sInstance, null),
	};
	private Rect mImageRect;	
	
	public LocalStoreNewspapersListAdapterCarousel(Context ctx, Rect rect, LocalStoreThumbnailSize localStoreThumbnailSize, ImageLoaderManager imgLoader, NewspaperFilter filter, List<Newspaper> newspapers, Params params, LocalStoreController localStoreController) {
		super(ctx, localStoreThumbnailSize, imgLoader, filter, newspapers, params, ViewMode.GridHorizontal, localStoreController);		
		mImageRect = rect;
	}

	/**
	 * Computes the thumbnail box. On phones the width is 70% of the screen width; for example, a
	 * width of 1080 gives 756 by 564, because 756 / 1.34 truncates to 564. On tablets it is 423 or
	 * 470 scaled by DPI, capped at 70% of the width minus the menu in portrait or on smaller
	 * screens, and at half the width otherwise.
	 */
	public static Rect getSize(View root, int width, int height, int menuWidth) {
		
		int w;
		float kProportions = 1.34f;
		
		if (!GlobalConfiguration.isTablet()) {
			w = (int) (width * 0.7f);
		} else {
			if (GlobalConfiguration.SCREEN_SIZE < 4) {
				w = (int) (423 * GlobalConfiguration.DPI);
			} else {
				w = (int) (470 * GlobalConfiguration.DPI);
			}
			if (width < height || GlobalConfiguration.SCREEN_SIZE < 4) {
				w = Math.min(w, (int) ((width - menuWidth) * 0.7f));
			} else {
				w = Math.min(w, (int) (width * 0.5f));				
			}
		}
		return new Rect(0, 0, w, (int) (w / kProportions));
	}	
	
	public void setImageRect(Rect rect) {
		mImageRect = rect;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		for (View view : mDummyView) {
			view.setTag(null);
		}		
		// The scroll direction is inferred from the previous position: moving from 10 to 11, or
		// the first call, counts as forward, and moving from 10 to 9 counts as backward.
		final boolean nextView;
		if (mLastLoadedViewPosition != null) {
			nextView = position >= mLastLoadedViewPosition;
		} else {
			nextView = true;
		}
		mLastLoadedViewPosition = position;
		
		final NewspaperGroupItems.Items items = (NewspaperGroupItems.Items)getItem(getPosition(position));
		final List<Newspaper> itenes = items.items;
		final Newspaper item = itenes.get(0);
		
		final LocalStoreNewspaperView itemView;
		// Carousel-specific setup runs only for freshly inflated views, and recycled views keep
		// it.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.local_store_newspaper_item, null);
			itemView = (LocalStoreNewspaperView) convertView.findViewById(R.id.viewItem);
			itemView.setBackgroundDrawable(null);
			itemView.init(convertView, true);
			itemView.setShowFreeIcon(false);
			itemView.setShowFavoriteIcon(true);
			itemView.setShadow(R.drawable.carousel_shadow);
			itemView.setClearBackgroundOnNoImage(true);
			itemView.setImageCache(sMemCache);
			itemView.setCarousel(true);
		} else {			
			itemView = (LocalStoreNewspaperView) convertView.findViewById(R.id.viewItem);
		}

		ImageLoaderManager.LoadIssueThumbnailParams convertViewTag = createParams(item);		
		bindItemToMyLibrary(itemView, item, convertViewTag.issueDate);
		itemView.buildItem(mImageRect.width(), mImageRect.height(), mImgLoader, null, convertViewTag, false, ViewMode.Grid, null);
		
		// Unlike the grid adapter, download clicks here have no 1000 ms guard.
		itemView.getDownloadProgress().setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				downloadItemClick(itemView.getMyLibraryGroupItem(), item);
				itemView.invalidate();						
			}
		});
		
		// Preloads the two neighbours on the side the user is moving towards; for example, forward
		// from 11 loads 12 and 13, and backward from 9 loads 8 and 7.
		for (int i = 0; i < mDummyView.length; i++) {
			int nextPosition = mLastLoadedViewPosition;
			if (nextView) {
				nextPosition += i + 1;
			} else {
				nextPosition -= i + 1;
			}			
			loadDummyImage(mDummyView[i], nextPosition);
		}
		
		return convertView;
	}	
	
	private ImageLoaderManager.LoadIssueThumbnailParams createParams(Newspaper item) {
		final Date maxIssueDateOnServer = item.getMaxIssueDate();
		final ImageLoaderManager.LoadIssueThumbnailParams params = new ImageLoaderManager.LoadIssueThumbnailParams(item, maxIssueDateOnServer);
		params.loadOldCachedImage = true;
		params.scale = ImageLoaderManager.Scale.Width;
		params.width = mImageRect.width(); 
		return params;
	}
	
	/**
	 * Skips positions outside 0 to getCount(), rows with no issue date, and thumbnails already in
	 * sMemCache. ImageDummy discards any bitmap it receives, so nothing from these loads is ever
	 * displayed.
	 */
	private void loadDummyImage(View v, int position) {
		v.setTag(null);
		if (position < 0 || position >= getCount()) {
			return;
		}
		final NewspaperGroupItems.Items items = (NewspaperGroupItems.Items)getItem(getPosition(position));
		final List<Newspaper> itenes = items.items;
		final Newspaper item = itenes.get(0);
		final ImageLoaderManager.LoadIssueThumbnailParams params = createParams(item);
		if (params.issueDate == null) {
			return;
		}
		params.loadOldCachedImage = false;
		params.cache = sMemCache;
		if (params.cache.get(params.getUrlParams()) == null) {
			v.setTag(params);
			mImgLoader.loadIssueThumbnail(v, params);
		}
	}
	
	@Override
	public void clear() {
		for (View view : mDummyView) {
			view.setTag(null);
		}		
		super.clear();
	}
	
	@Override
	public int getCount() {
		int ret = super.getCount();
		// With three or more rows the count is reported as Integer.MAX_VALUE so the carousel
		// appears endless; smaller lists do not wrap.
		return ret >= 3 ? Integer.MAX_VALUE : ret;
	}
	
	@Override
	public Object getItem(int position) {
		return super.getItem(getPosition(position));
	}
	
	@Override
	public long getItemId(int position) {
		return super.getItemId(getPosition(position));
	}
	
	/**
	 * Wraps a position into the real row range; for example, 5 rows and position 12 give row 2. A
	 * count of 0 returns the position unchanged.
	 */
	private int getPosition(int position) {
		int count = super.getCount();
		return position >= count && count != 0 ? position % count : position;
	} 
	
	@Override
	public int getMaxItemsInGroup() {
		return 1;
	}
	
	private class ImageDummy extends View implements ViewBitmapInterface {

		public ImageDummy(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setImageBitmap(Bitmap bm, boolean isOldCachedImage, Object tag) {
		}
		
	}
	
}
