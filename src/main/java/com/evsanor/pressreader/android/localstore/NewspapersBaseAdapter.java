/*
 * Base adapter for newspaper thumbnail rows: it sizes each thumbnail for the current view mode and
 * builds the row layout that holds a group of items. Subclasses supply the data and can override
 * the hook methods (content height, group margin, cloud state, library controller). prepareView
 * fills the thumbnail size params and relies on getMaxItemsInGroup, which reads the stored mode.
 * prepareLayout reuses or creates a NewspapersLinearLayout, which cleans up its item views when
 * detached. bindItemToMyLibrary links an item view to its downloaded library issue through the
 * controller a subclass returns.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import androidx.collection.LruCache;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;

import java.util.Date;

public abstract class NewspapersBaseAdapter extends BaseAdapter implements FilterPanelController.Adapter {

    /**
     * Kept negative; getNewstandViewWidth uses its absolute value as the per-item overlap in
     * pixels.
     */
    public static final int GALLERY_SPACING = -(int) (28 * GlobalConfiguration.DPI);
    protected static final float PHONE_HEIGHT_FACTOR = 4f/3f;
    public enum ViewMode {
        List, GridHorizontal, GridSmall, Grid, Newsstand
    }

    protected final ImageLoaderManager mImgLoader;
    protected final Context mContext;
    protected final LruCache<String,Bitmap> mImageCache;
    protected ViewMode mViewMode;

	protected final LocalStoreThumbnailSize mThumbnailSize;

    private int mFirstItemLeftMargin;
    public NewspapersBaseAdapter(Context ctx, LocalStoreThumbnailSize thumbnaiSize, ImageLoaderManager imgLoader, int cacheMemoryLimit, ViewMode viewMode) {
        mContext = ctx;
        mImgLoader = imgLoader;
        mThumbnailSize = thumbnaiSize;
        mViewMode = viewMode;

		// sizeOf is not overridden, so each bitmap counts as one unit and the limit is an entry
		// count.
		mImageCache = new LruCache<String, Bitmap>(cacheMemoryLimit);
    }

    @Override
    public void setFirstItemLeftMargin(int value) {
        // Comparing first avoids redrawing the list when the same margin is set again.
        if (mFirstItemLeftMargin != value) {
            mFirstItemLeftMargin = value;
            notifyDataSetChanged();
        }
    }

    public int getFirstItemLeftMargin() {
        return mFirstItemLeftMargin;
    }

    /**
     * Width of one Newsstand item, found by sharing the thumbnail width among a fractional count
     * of items that overlap by the spacing. Example with DPI 1, width 800 and count 2.6:
     * 800-22=778, plus 1.6*28=44.8, gives 822; 822/2.6 gives 316; that is then snapped to the
     * nearest supported image width.
     */
    protected int getNewstandViewWidth() {
        float i = 3f;
        if(GlobalConfiguration.SCREEN_SIZE > Configuration.SCREENLAYOUT_SIZE_LARGE && mThumbnailSize.getIsLandscape()) {
            i = 4;
        }
        i -= 0.4f;
       
        int w = (int)((int)(mThumbnailSize.getWidth() - 22 * GlobalConfiguration.DPI) + (i - 1) * Math.abs(GALLERY_SPACING));
        w = (int)(((float)w)/i);
        w = ImageLoaderManager.ImageSizeResolver.findNearestByWidth(w);

        // On screens no larger than the large layout class, the width is also capped at the
        // snapped width for 70% of the thumbnail height.
        if(GlobalConfiguration.SCREEN_SIZE <= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int w2 = ImageLoaderManager.ImageSizeResolver.findNearestByWidth((int)(mThumbnailSize.getHeight() * 0.7f));
            w = Math.min(w,  w2);
        }
        return w;
    }

    protected int getGroupLeftMargin() { return 0; }

    /**
     * Subclasses that use Newsstand mode must override this, because prepareView calls it in that
     * mode.
     */
    public int getContentHeight() { throw new RuntimeException("Not implemented"); }

    public void setViewMode(ViewMode value) { mViewMode = value; }

    /**
     * Evicts every cached bitmap; the adapter can still be used afterwards.
     */
    public void clear() {
        if (mImageCache != null) {
            mImageCache.evictAll();
        }
    }

    protected void prepareView(ImageLoaderManager.NewspapersThumbnailParams params, NewspaperItemView view, ViewMode viewMode) {
        if (viewMode.equals(ViewMode.List)) {
            view.setShadow(0);
        } else if (viewMode.equals(ViewMode.GridSmall)) {
            view.setShadow(R.drawable.shadow2);
        } else if (viewMode.equals(ViewMode.Newsstand)) {
            view.setShadow(R.drawable.carousel_shadow);
        } else {
            view.setShadow(R.drawable.issue_shadow);
        }

    	// In Newsstand mode the content height is split among the items in a group, less 22dp for
    	// each gap. Example with DPI 1, content 600 and 2 items: 300-22 gives 278.
    	if(ViewMode.Newsstand.equals(viewMode)) {
    	    params.width = getNewstandViewWidth();
    	    params.heightView = getContentHeight()/getMaxItemsInGroup();
    	    if(getMaxItemsInGroup() > 1) {
        	    params.heightView = (int)(params.heightView - 22*GlobalConfiguration.DPI*(getMaxItemsInGroup() - 1));
    	    }
    	    params.scale = ImageLoaderManager.Scale.None;
    	}else{
            params.scale = ImageLoaderManager.Scale.Width;
    	    if(ViewMode.GridSmall.equals(viewMode)) {
        	    params.heightView = mThumbnailSize.getThumbnailHeightSmall();
        	    params.width = (int)(params.heightView*0.94f);
    	    } else if(ViewMode.List.equals(viewMode)) {
        	    params.heightView = mThumbnailSize.getThumbnailHeightListMode();
        	    params.widthView = (int)(mThumbnailSize.getWidth() - getFirstItemLeftMargin() - 5*GlobalConfiguration.DPI);
        	    params.width = mThumbnailSize.getThumbnailWidthListMode();
        	    // Returning here keeps widthView as the row width computed above, instead of
        	    // copying the thumbnail width at the end.
        	    return;
    	    } else {
        	    params.width = mThumbnailSize.getThumbnailWidth();
        	    params.heightView = mThumbnailSize.getThumbnailHeight();
    	    }
    	}
	    params.widthView = params.width;
    }

    /**
     * Reads the stored mode rather than a passed one. GridHorizontal uses the row count, List
     * always gives 1, and Newsstand gives 2 only in portrait.
     */
    public int getMaxItemsInGroup() {
    	int maxItems = 1;
    	if (ViewMode.Newsstand.equals(mViewMode)) {
    		maxItems = mThumbnailSize.getIsLandscape() ? 1 : 2;
    	} else if (ViewMode.Grid.equals(mViewMode)) {
    		maxItems = mThumbnailSize.getCountInColumn();
    	} else if (ViewMode.GridSmall.equals(mViewMode)) {
    		maxItems = mThumbnailSize.getCountInColumnSmall();
    	} else if (!ViewMode.List.equals(mViewMode)) {
    		maxItems = mThumbnailSize.getCountInRow();
    	}        
        return maxItems;
    }

    protected boolean addRightMarginLastColumn() {
        return false;
    }

	public boolean isHub() { return false; }

	public static class NewspapersLinearLayout extends LinearLayout {

		public NewspapersLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			setBackgroundDrawable(new ColorDrawable(0));
		}
		@Override
		public void onStartTemporaryDetach() {
			// Item views get cleaned up whenever the row leaves the window, even for a temporary
			// detach.
			for (int i = 0; i < getChildCount(); i++) {
				cleanup(getChildAt(i));
			}
			super.onStartTemporaryDetach();
		}
		@Override
		protected void onDetachedFromWindow() {
			for (int i = 0; i < getChildCount(); i++) {
				cleanup(getChildAt(i));
			}
			super.onDetachedFromWindow();
		}
		/**
		 * A child may be the item view itself or a container holding it under R.id.viewItem; other
		 * children are ignored.
		 */
		private void cleanup(View view) {
			if (!(view instanceof NewspaperItemView)) {
				view = view.findViewById(R.id.viewItem);
			}
			if (view instanceof NewspaperItemView) {
				((NewspaperItemView)view).cleanup();
			}
		}
	}
	/**
	 * Reuses convertView only when it is already a NewspapersLinearLayout; other recycled views
	 * are discarded. Orientation and padding are reset on each call, because a recycled row may
	 * carry values from another position or mode.
	 */
	protected NewspapersBaseAdapter.NewspapersLinearLayout prepareLayout(View convertView, int position, boolean lastColumn) {
		NewspapersLinearLayout r;
		if (!(convertView instanceof NewspapersLinearLayout)) {
			r = new NewspapersLinearLayout(mContext,null);
		} else {
		    View l = (NewspapersLinearLayout)convertView;
			r = (NewspapersLinearLayout)l;
		}

        r.setOrientation(mViewMode.equals(ViewMode.GridHorizontal) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        int marginLeft = (position == 0) ? getFirstItemLeftMargin() : 0;
        // On tablets in the two grid modes, the first item gets 10dp more, but only when a
        // first-item margin is set.
        if (GlobalConfiguration.isTablet() && (mViewMode.equals(ViewMode.GridSmall) || mViewMode.equals(ViewMode.Grid)) && (position == 0 && getFirstItemLeftMargin() > 0)) {
            marginLeft = (int)(marginLeft + 10 * GlobalConfiguration.DPI);
        }
        int marginRight = GlobalConfiguration.isTablet() && lastColumn && addRightMarginLastColumn() ? (int)(20 * GlobalConfiguration.DPI) : 0;

        // List mode pads every row by the group margin plus the first-item margin. The other
        // vertical modes add the group margin only at position 0.
        if (!mViewMode.equals(ViewMode.GridHorizontal)){
	        if (mViewMode.equals(ViewMode.List)) {
	            r.setPadding(getGroupLeftMargin() + getFirstItemLeftMargin(), 0, 0, 0);
	        } else {
	            int paddingLeft = (position == 0 && !mViewMode.equals(ViewMode.List)) ? getGroupLeftMargin() : 0;
	        	r.setPadding(paddingLeft + marginLeft, 0, marginRight, 0);
	        }
        } else {
        	int paddingLeft = 0;
        	if(mViewMode.equals(ViewMode.Newsstand)) {
        		paddingLeft = (position==0) ? getGroupLeftMargin() : 0;
        	}else if(mViewMode.equals(ViewMode.GridHorizontal)) {
        		paddingLeft = getGroupLeftMargin();
        	}
        	r.setPadding(paddingLeft + marginLeft, 0, marginRight, 0);
        }
		return r;
	}

	protected boolean isInCloud(Newspaper host) {
		return false;
	}
	protected void bindItemToMyLibrary(NewspaperItemView view, Newspaper item, Date issueDate) {
		view.setInCloud(isInCloud(item));
        MyLibraryController mc = getMyLibraryController();
        if (mc == null) {
        	view.setMyLibraryGroupItem(null);
        } else {
            // With no issue date no lookup is made, and the view gets no library item.
            MyLibraryItem myItem = issueDate == null ? null : GApp.sInstance.getMyLibraryCatalog().findItem(item.getCid(), issueDate);
            view.setMyLibraryGroupItem(myItem != null ? new MyLibraryGroup(myItem) : null);
        	// Called even when the group item is null, so the controller sees every bound view.
        	mc.addDownloadState(view.getMyLibraryGroupItem(), view);
        }
	}
	protected MyLibraryController getMyLibraryController() {
		return null;
	}
	/**
	 * Does nothing when the subclass supplies no library controller.
	 */
	protected void downloadItemClick(MyLibraryGroup item, Newspaper info) {
		MyLibraryController mc = getMyLibraryController();
		if (mc!=null)
			mc.downloadItemClick(item, info);
	}
}
