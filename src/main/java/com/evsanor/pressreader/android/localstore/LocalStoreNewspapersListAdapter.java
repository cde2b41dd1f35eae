/*
 * Shows a catalogue of newspapers as rows of thumbnails in a list adapter. The flat list in
 * mNewspapers.itemsOriginal is sorted by sort(), optionally trimmed to the filter's maxCount, and
 * then chunked by splitGroup() into fixed-size groups in mNewspapers.items. Each group becomes one
 * row in getView(). Every call that replaces or reorders itemsOriginal has to go through sort() or
 * splitGroup() before views are requested, because getCount, getItem and getItemPosition read only
 * the grouped list. Item clicks go to the registered Listener, and download-progress clicks go to
 * the base class's downloadItemClick.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class LocalStoreNewspapersListAdapter extends NewspapersBaseAdapter {
	
	/**
	 * Display options passed in at construction: whether a supplements stack may be shown, and the
	 * image cache setting, which is handed straight to the base constructor.
	 */
	public static class Params {
		public boolean showSupplementsIcon = true;
		public int imageCache = 7;
	}
	
	public static interface Listener {
		void onItemClick(Newspaper item);
	}
	
	/**
	 * Holds the sorted flat list together with its rows; each Items entry lists the newspapers
	 * shown side by side in one row.
	 */
	public static class NewspaperGroupItems {
		public static class Items {
			public List<Newspaper> items;
		}
		public List<Newspaper> itemsOriginal;
		public final List<Items> items = new ArrayList<Items>();
	}	
	
	protected NewspaperGroupItems mNewspapers = new NewspaperGroupItems();

	private final LocalStoreController mLocalStoreController;	
	private final NewspaperFilter mFilter;
	private final Params mParams;
	private Listener mListener;

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Optional ordering overrides read once from string resources when the class loads; a missing
	 * resource leaves the empty defaults, which turn the overrides off.
	 */
	private static String[] mPrivilegedSortCids = new String[0];
	private static String mPrivilegedSortString = "";
	
	static {
		try {
			String s = GApp.sInstance.getString(R.string.priv_sort_cids).trim();
			if (!TextUtils.isEmpty(s)) {
				// Comma-separated ids are trimmed one by one, so the comparator's list.contains
				// matches ids written with spaces after commas.
				mPrivilegedSortCids = s.split(",");
				for (int i = 0; i < mPrivilegedSortCids.length; i++) {
					mPrivilegedSortCids[i] = mPrivilegedSortCids[i].trim();
				}
			}
		} catch (Resources.NotFoundException ex) {
		}
		try {
			mPrivilegedSortString = GApp.sInstance.getString(R.string.priv_sort_string);
		} catch (Resources.NotFoundException ex) {
		}
	}
	
	public LocalStoreNewspapersListAdapter(Context context, LocalStoreThumbnailSize localStoreThumbnailSize, ImageLoaderManager imgLoader, NewspaperFilter filter, List<Newspaper> newspapers, Params params, ViewMode viewMode, LocalStoreController localStoreController) {
		super(context, localStoreThumbnailSize, imgLoader, params.imageCache, viewMode);
		mFilter = filter;
		mParams = params;
		// A null list becomes an empty one. Any other list is kept by reference, and the sort
		// below reorders the caller's list in place.
		mNewspapers.itemsOriginal = newspapers == null ? new ArrayList<Newspaper>() : newspapers;		
		mLocalStoreController = localStoreController;
		sort(filter.sort);
	}
	
	@Override
	protected MyLibraryController getMyLibraryController() {
		return mLocalStoreController != null ? mLocalStoreController.getMyLibraryController() : null;
	}	
	
	/**
	 * Cuts itemsOriginal into consecutive rows of getMaxItemsInGroup() items each, so only the
	 * last row can be short; for example, 10 newspapers with a maximum of 4 give rows of 4, 4 and
	 * 2. An empty list gives no rows.
	 */
	private void splitGroup() {	
		mNewspapers.items.clear();
		
		boolean needReset = false;		
		final int maxItemsInGroup = getMaxItemsInGroup();
		
		for (Newspaper item : mNewspapers.itemsOriginal) {
			NewspaperGroupItems.Items lastNewspaperGroupItem = mNewspapers.items.isEmpty() ? null :
				mNewspapers.items.get(mNewspapers.items.size()-1);
			if (lastNewspaperGroupItem == null || lastNewspaperGroupItem.items == null || lastNewspaperGroupItem.items.size() >= maxItemsInGroup) {
				lastNewspaperGroupItem = new NewspaperGroupItems.Items();
				lastNewspaperGroupItem.items = new ArrayList<Newspaper>();
				mNewspapers.items.add(lastNewspaperGroupItem);
			}
			lastNewspaperGroupItem.items.add(item);
		}

		if (needReset) {
			mNewspapers.items.add(0, null);
		}
	}
	
	@Override
	public int getCount() {
		return mNewspapers.items.size();
	}

	@Override
	public Object getItem(int position) {
		return mNewspapers.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	

	@Override
	public boolean areAllItemsEnabled() {
		return false;
    } 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final NewspaperGroupItems.Items items = (NewspaperGroupItems.Items)getItem(position);
		final List<Newspaper> itenes = items.items;
		// Child views already in the recycled row are reused by index, and new ones are inflated
		// only when the row has fewer children than newspapers; leftover children are removed
		// after the loop.
		ViewGroup ll = prepareLayout(convertView, position, position == this.getCount() - 1);
		
		int countDisplayed = 0;
		for (int cnt = 0; cnt < itenes.size(); cnt++) {
			
			final Newspaper item = itenes.get(cnt);
			
			final LocalStoreNewspaperView itemView;
			final View layout;
			
			if (countDisplayed < ll.getChildCount()) {
				layout = ll.getChildAt(countDisplayed);
				itemView = (LocalStoreNewspaperView) layout
						.findViewById(R.id.viewItem);
			} else {
				layout = LayoutInflater.from(mContext).inflate(
						R.layout.local_store_newspaper_item, null);
				itemView = (LocalStoreNewspaperView) layout
						.findViewById(R.id.viewItem);
				itemView.init(layout, false);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.addView(layout, lp);
				itemView.setImageCache(mImageCache);
			}
			
			// Hides the free-issue icon while the controller is in unlimited mode, so
			// mLocalStoreController must be non-null here.
			itemView.setShowFreeIcon(!mLocalStoreController.isUnlimitedMode());
			final Date maxIssueDateOnServer = item.getMaxIssueDate();
			final ImageLoaderManager.LoadIssueThumbnailParams convertViewTag = new ImageLoaderManager.LoadIssueThumbnailParams(item, maxIssueDateOnServer);
			convertViewTag.loadOldCachedImage = true;
			
			bindItemToMyLibrary(itemView, item, convertViewTag.issueDate);
			
			final boolean showSupplements = 
				!item.getGroupItems().isEmpty() || (mParams.showSupplementsIcon && item.getSupplementsCount() > 0);

			itemView.getDownloadProgress().setVisibility(item.getGroupItems().isEmpty() ? View.VISIBLE : View.INVISIBLE);
			
			final ViewMode viewMode = mViewMode;

			final boolean isLastItemInRow;
			
			// The second-to-last row counts as a last row only if it is longer than the final row;
			// with row sizes 4, 4 and 2, position 1 gives 4 > 2, so it is true. The final row is
			// always true.
			if (position == getCount() - 2) {
				isLastItemInRow = ((NewspaperGroupItems.Items)getItem(position)).items.size() > ((NewspaperGroupItems.Items)getItem(position+1)).items.size();
			} else {
				isLastItemInRow = (position == getCount() - 1);
			}
			itemView.setIsLastItemInRow(isLastItemInRow);
			
			prepareView(convertViewTag, itemView, viewMode);
			
			
			itemView.buildItem(convertViewTag.widthView, convertViewTag.heightView, mImgLoader, null, convertViewTag, showSupplements, viewMode, mFilter);

			// In the horizontal grid, an item that follows one showing a supplements stack gets a
			// negative left margin of PAPER_STACK_WIDTH, so it overlaps the stack instead of
			// leaving a gap.
			if (mViewMode.equals(ViewMode.GridHorizontal)) {
				int marginLeft = 0;
				if (mParams.showSupplementsIcon) {
					if (cnt > 0 && ll.getChildCount() > 1) {
						View prevLayout = ll.getChildAt(cnt-1);
						LocalStoreNewspaperView prevItemView = (LocalStoreNewspaperView) prevLayout.findViewById(R.id.viewItem);
						if (prevItemView.isShowSupplements()) {
							marginLeft = -LocalStoreNewspaperView.PAPER_STACK_WIDTH;
						}
					}
				}
				((LinearLayout.LayoutParams) layout.getLayoutParams()).leftMargin = marginLeft;
			} else {
				((LinearLayout.LayoutParams) layout.getLayoutParams()).leftMargin = 0;
			}
			
			final View progressBar = itemView.getProgressBar();
			
			// In List mode the progress bar is no longer centred and sits at half the thumbnail
			// width; other modes restore horizontal centring and a zero margin, since the view may
			// be recycled across modes.
			if (progressBar != null) {
				final int[] rules = ((RelativeLayout.LayoutParams) progressBar.getLayoutParams()).getRules();
				if (mViewMode.equals(ViewMode.List)) {
					rules[RelativeLayout.CENTER_HORIZONTAL] = 0;
					((RelativeLayout.LayoutParams) progressBar.getLayoutParams()).leftMargin = convertViewTag.width / 2;
				} else {
					rules[RelativeLayout.CENTER_HORIZONTAL] = RelativeLayout.TRUE;
					((RelativeLayout.LayoutParams) progressBar.getLayoutParams()).leftMargin = 0;
				}
			}
			
			layout.requestLayout();
			
			countDisplayed++;

			// One timestamp is shared by both click handlers of this item, so a second click on
			// either target within 1000 ms of the last handled click is ignored.
			final NDWrapper<Long> clickHandled = new NDWrapper<Long>(0L);
			itemView.getDownloadProgress().setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (Math.abs(clickHandled.value - System.currentTimeMillis()) > 1000) {
						clickHandled.value = System.currentTimeMillis();
						downloadItemClick(itemView.getMyLibraryGroupItem(), item);
						itemView.invalidate();						
					}
				}
			});
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Math.abs(clickHandled.value - System.currentTimeMillis()) > 1000) {
						clickHandled.value = System.currentTimeMillis();
						if (mListener != null) {
							mListener.onItemClick(item);
						}
					}
				}
			});	
			ViewUtils.zoomInPerformAsClick(layout);
		}
		while (countDisplayed < ll.getChildCount()) {
			ll.removeViewAt(countDisplayed);
		}
		return ll;
	}

	/**
	 * A null mode skips sorting and only regroups and refreshes. Otherwise the steps run in order:
	 * sort, move local titles forward, trim to maxCount, regroup, notify.
	 */
	public void sort(NewspaperFilter.SortType mode) {
		if (mode == null) {
			splitGroup();
			notifyDataSetChanged();
			return;
		}
		
		Comparator<Newspaper> comparator = null;
		switch (mode) {
		case Title:
			comparator = new Comparator<Newspaper>() {
				@Override
				public int compare(Newspaper object1, Newspaper object2) {
					// Title order has four tiers. Ids in the privileged list come first, in the
					// order they are listed; for example, with a list of a,b, a sorts before b.
					// Only when no id list is set, titles starting with the privileged string come
					// first. Next, filter-compliant items come before the others. Last, simplified
					// titles are compared ignoring case.
					Integer result = null;
					if (mPrivilegedSortCids.length > 0) {
						List<String> list = Arrays.asList(mPrivilegedSortCids);
						String cid1 = object1.getCid();
						String cid2 = object2.getCid();
						boolean cid1Contains = list.contains(cid1);
						boolean cid2Contains = list.contains(cid2);
						if (cid1Contains && !cid2Contains) {
							result = -1;
						} else if (!cid1Contains && cid2Contains) {
							result = 1;
						} else if (cid1Contains && cid2Contains) {
							result = Integer.valueOf(list.indexOf(cid1)).compareTo(list.indexOf(cid2));
						}
					} else if (mPrivilegedSortString.length() > 0) {
						String t1 = object1.getTitle();
						String t2 = object2.getTitle();
						boolean cid1Contains = t1.startsWith(mPrivilegedSortString);
						boolean cid2Contains = t2.startsWith(mPrivilegedSortString);
						if (cid1Contains && !cid2Contains) {
							result = -1;
						} else if (!cid1Contains && cid2Contains) {
							result = 1;
						}
					}
					if (result == null && object1.mFilterCompliant != object2.mFilterCompliant) {
						result = object1.mFilterCompliant ? -1 : 1;					
					}					
					if (result == null) {
						result = object1.getTitleSimplified().compareToIgnoreCase(object2.getTitleSimplified());
					}
					return result;
				}
			};
			break;
		case Rate:
			comparator = new NewspaperDbAdapter.ComparatorRate();
			break;
		case Date:
			comparator = new NewspaperDbAdapter.ComparatorDate();
			break;		
		case FeaturedOrder:
			comparator = new NewspaperDbAdapter.ComparatorFeatured();
			break;		
		}
		
		// For any other mode the comparator stays null, and Collections.sort then uses natural
		// ordering.
		Collections.sort(mNewspapers.itemsOriginal, comparator);
		
		// In the free hub rated by rate, titles of the current country go first
		if (mFilter.mode.equals(NewspaperFilter.Mode.Free) && mFilter.sort.equals(NewspaperFilter.SortType.Rate) && isHub()) {
			// The current hotzone country is used when it is a valid ISO code, and the device
			// country is the fallback; codes are lowercased before they are matched against each
			// newspaper's country code.
			HashSet<String> countriesHash = new HashSet<String>();
			if (Country.isValidIsoCode(GApp.sInstance.getHotzoneController().getCurrentCountry())) {
				countriesHash.add(GApp.sInstance.getHotzoneController().getCurrentCountry().toLowerCase());
			}
			if (countriesHash.isEmpty()) {
				Country country = Country.getDeviceCountry();
				if (country != null) {
					countriesHash.add(country.getISOCode().toLowerCase());
				}								
			}			
			if (!countriesHash.isEmpty()) {
				List<Newspaper> localNewspapers = new ArrayList<Newspaper>();
				// Matching titles are removed in place without advancing the index and then
				// reinserted at the front, so both the local and the remaining titles keep their
				// rate order.
				for (int i = 0; i < mNewspapers.itemsOriginal.size(); ) {
					Newspaper newspaper = mNewspapers.itemsOriginal.get(i);
					if (countriesHash.contains(newspaper.getCountryISOCode())) {
						localNewspapers.add(mNewspapers.itemsOriginal.remove(i));
					} else {
						i++;
					}
				}
				mNewspapers.itemsOriginal.addAll(0, localNewspapers);			
			}
		}
		
		// Trimming keeps the first maxCount entries as a subList view; for example, a maxCount of
		// 20 on 50 titles keeps positions 0 to 19. A maxCount of 0 or less means no limit.
		if (mFilter.maxCount > 0 && mFilter.maxCount < mNewspapers.itemsOriginal.size()) {
			mNewspapers.itemsOriginal = mNewspapers.itemsOriginal.subList(0, mFilter.maxCount);
		}		
		
		splitGroup();
		notifyDataSetChanged();		
	}	

	/**
	 * Remembers the first newspaper of the row at scrollPosition, installs and sorts the new list,
	 * and then returns that newspaper's new row index. It returns -1 when there was no valid
	 * anchor, and 0 when the anchor is no longer present.
	 */
	public int build(List<Newspaper> newspapers, Integer scrollPosition, NewspaperFilter.SortType sort) {
		Newspaper firstVisibleItem = null;
		if (scrollPosition != null && scrollPosition >= 0 && scrollPosition < getCount() && getCount() > 0) {
			NewspaperGroupItems.Items item = (NewspaperGroupItems.Items) getItem(scrollPosition);
			if (!item.items.isEmpty()){
				firstVisibleItem = item.items.get(0);				
			}
		}
		mNewspapers.itemsOriginal = newspapers;
		mFilter.sort = sort;
		sort(mFilter.sort);
		int result = -1;
		if (scrollPosition != null && scrollPosition >= 0 && firstVisibleItem != null) {
			result = Math.max(0, getItemPosition(firstVisibleItem.getCid()));
		}
		return result;
	}
	
	public List<Newspaper> getItems() {
		return mNewspapers.itemsOriginal;
	}
	
	/**
	 * Merges newer activation and issue dates from the map, keyed by cid, into the current items,
	 * only ever moving a date forward. It refreshes views only if something changed and never
	 * re-sorts. Recently mode is left untouched.
	 */
	public void updateDates(HashMap<String, Newspaper> newspapers) {
		if (mFilter.mode.equals(NewspaperFilter.Mode.Recently)) {
			return;
		}
		boolean dataSetChanged = false;
		Iterator<Newspaper> i = getItems().iterator();
		while (i.hasNext()) {
			Newspaper item = i.next();
			final Newspaper newspaperUpdated = newspapers.get(item.getCid());
			if (newspaperUpdated != null) {				
				if (newspaperUpdated.latestIssueActivationDate != null && 
					(item.latestIssueActivationDate == null ||
					 item.latestIssueActivationDate.getTime() < newspaperUpdated.latestIssueActivationDate.getTime())) {
					item.latestIssueActivationDate = newspaperUpdated.latestIssueActivationDate;
					dataSetChanged = true;
				}
				Date mi = item.getMaxIssueDate();
				if (newspaperUpdated.latestIssueDate != null && 
					(mi == null ||
					 mi.getTime() < newspaperUpdated.latestIssueDate.getTime())) {
					item.latestIssueDate = newspaperUpdated.latestIssueDate;
					dataSetChanged = true;
				}
			}
		}				
		if (dataSetChanged) {
			this.notifyDataSetChanged();
		}		
	}	
	
	/**
	 * Returns the index of the row holding the given cid by a linear scan over all rows, or -1
	 * when the cid is empty or not found.
	 */
	public int getItemPosition(String cid) {
		if (!TextUtils.isEmpty(cid)) {
			for (int cnt = 0; cnt < getCount(); cnt++) {
				final NewspaperGroupItems.Items items = (NewspaperGroupItems.Items)getItem(cnt);
				for (Newspaper item : items.items) {
					if (cid.equals(item.getCid())) {
						return cnt;
					}
				}
			}
		}
		return -1;
	}
	
	@Override
	public void clear() {
		super.clear();
		// Replaces the grouped data with an empty holder, so getCount returns 0 until sort or
		// build is called again.
		mNewspapers = new NewspaperGroupItems();
	}
}
