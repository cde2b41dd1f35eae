/*
 * Builds the rows of a library list. Catalog items are filtered by the filter's cid and sorted
 * newest-sent first. A virtual latest-issue item may be put in front of them. The list is then cut
 * into rows of at most getMaxItemsInGroup() cells. getView reuses or inflates the cell views for
 * each row and wires clicks either to selection or to opening an item. Selection lives in
 * MyLibraryGroup.isSelected and is carried across rebuilds by issue id. Each notifyDataSetChanged
 * cancels any pending virtual-item check and starts a new one in the background, which calls
 * reload() when the virtual item's cid and date change.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibraryWidgetProvider;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.localstore.LocalStoreThumbnailSize;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public abstract class MyLibraryListAdapter extends NewspapersBaseAdapter  {

	/**
	 * Holds the same object as mListener, since the constructor assigns both from
	 * myLibraryController; it supplies the image cache, edit mode, action mode and menu.
	 */
	private final MyLibraryController mMyLibraryController;
	private final MyLibraryLayout.MyLibraryListener mListener;
	
	/**
	 * itemsOriginal is the flat filtered list, and items is that list cut into adapter rows;
	 * getCount and getItem index the rows.
	 */
	protected NewspaperGroupItems mNewspapers = new NewspaperGroupItems();
	private final MyLibraryFilter mFilter;
	
	/**
	 * Each Items is one adapter row. splitGroup reads isSingle to force a new row after such a
	 * row, but never sets it.
	 */
	public static class NewspaperGroupItems{		
		public static class Items{
			public List<MyLibraryGroup> items;		
			public boolean isSingle;
		}
		
		public List<MyLibraryItem> itemsOriginal;
		public final List<Items> items = new ArrayList<NewspaperGroupItems.Items>();
	}
	
	/**
	 * Order matters here: mFilter must be set before loadVirtual, which reads mFilter.cid through
	 * getVirtualCid, and mVirtualItem must be set before load decides whether to prepend it.
	 */
	public MyLibraryListAdapter(Context context, LocalStoreThumbnailSize thumbnailSize, MyLibraryFilter filter, MyLibraryController myLibraryController, 
			NewspapersBaseAdapter.ViewMode viewMode) {
		super(context, thumbnailSize, null, 10, viewMode);
		mMyLibraryController = myLibraryController;
		mListener = myLibraryController;
		mFilter = filter;
		mVirtualItem = loadVirtual();
		load();
	}

	public void clearImagesInMemory(){
		mMyLibraryController.getCache().evictAll();
	}

	private MyLibraryItem mVirtualItem;

	/**
	 * Returns the filter's cid when set; otherwise it returns a cid only if every filtered item
	 * shares one. Example: cids A, A, B give the set {A, B}, the loop breaks at size 2, and the
	 * unset filter cid is returned.
	 */
	private String getVirtualCid(){
		String cid = mFilter.cid;
	
		if (TextUtils.isEmpty(cid)){
			HashSet<String> hashSet = new HashSet<>();
			for (MyLibraryItem item: MyLibrarySorter.filter(mFilter, getItems())){
				hashSet.add(item.getCid());							
				if (hashSet.size() > 1){
					break;
				}																
			}
			if (hashSet.size() == 1){
				cid = hashSet.iterator().next();
			}			
		}
		return cid;		
	}
	
	/**
	 * Returns null unless there is a cid and at least one online service. It runs synchronously
	 * from the constructor and on a background thread from notifyDataSetChanged.
	 */
	protected MyLibraryItem loadVirtual(){
		String cid = getVirtualCid();
		if (!TextUtils.isEmpty(cid)){
			List<Service> onlineServices = GApp.sInstance.getServiceReachability().getOnlineServices();
			if (!onlineServices.isEmpty()) {
				NewspaperFilter filter = new NewspaperFilter();
				filter.cid = cid;
				filter.setServices(onlineServices);
				return MyLibraryCatalog.createVirtualParentLastDateItem(filter);
			}
		}		
		
		return null;
	}

	/**
	 * Relies on load putting the virtual item, when present, at index 0.
	 */
	public boolean containsVirtual(){
		if (mNewspapers.itemsOriginal != null && !mNewspapers.itemsOriginal.isEmpty()){
			return mNewspapers.itemsOriginal.get(0).isVirtual();
		}
		return false;
	}
	
	@Override
	protected boolean addRightMarginLastColumn() {
		return true;
	}
	
	@Override
	protected abstract int getGroupLeftMargin();
	
	/**
	 * The virtual item is prepended only when the network is available, the list is non-empty, and
	 * no real item with the same cid has an issue date on or after the virtual one. Example: a
	 * virtual item dated the 5th is skipped if a real item is dated the 5th, and added if the
	 * newest real item is dated the 4th.
	 */
	private void load() {
		List<MyLibraryItem> items = MyLibrarySorter.filter(mFilter, getItems());
		// Sorting before prepending keeps the virtual item first whatever the comparator does.
		Collections.sort(items, new MyLibrarySorter.MessageIdComparator());
		if (mVirtualItem != null && NetworkConnectionManager.isNetworkAvailable() &&	 !items.isEmpty()){
			boolean addVirtual = true;
			for (MyLibraryItem item: items){
				if (item.getCid().equals(mVirtualItem.getCid()) && item.getIssueDate() != null &&
						(item.getIssueDate().equals(mVirtualItem.getIssueDate()) || item.getIssueDate().after(mVirtualItem.getIssueDate()))){
					addVirtual = false;
					break;
				}				
			}
			if (addVirtual){
				items.add(0, mVirtualItem);
			}
		}
		mNewspapers.itemsOriginal = items;
		splitGroup();
	}
	
	public boolean hasRealItems(){
		return GApp.sInstance.getMyLibraryCatalog().getRealItems().size() > 0;
	}
	
	public boolean hasPurchaseAdvices(){
		return GApp.sInstance.getMyLibraryCatalog().getPurchaseAdvices().size() > 0;
	}
	
	protected List<MyLibraryItem> getItems() {
		return GApp.sInstance.getMyLibraryCatalog().getItems();
	}
	
	/**
	 * Group objects are recreated on every split, so the issue ids of selected groups are
	 * collected from the old rows first and reapplied. Example: with a maximum of 3, seven items
	 * give rows of 3, 3 and 1.
	 */
	private void splitGroup(){
		
		final HashSet<String> selected = new HashSet<String>();
		for (NewspaperGroupItems.Items items: mNewspapers.items){
			for (MyLibraryGroup group: items.items){
				if (group.isSelected){
					selected.add(group.item.getIssueId());
				}
			}
		}
		
		mNewspapers.items.clear();
		NewspaperGroupItems.Items item = null;
		
		int maxItemsInGroup = getMaxItemsInGroup();
		for (MyLibraryItem _item: mNewspapers.itemsOriginal){
			// Only the last row can take another cell; otherwise a new row is started.
			item = mNewspapers.items.isEmpty() ? null : mNewspapers.items.get(mNewspapers.items.size() - 1);			
			if (item == null || item.items == null || item.isSingle || item.items.size() >= maxItemsInGroup){
				item = new NewspaperGroupItems.Items();
				item.items = new ArrayList<MyLibraryGroup>();	
				mNewspapers.items.add(item);
			}		
			MyLibraryGroup group = new MyLibraryGroup(_item);
			group.isSelected = selected.contains(group.item.getIssueId());
			item.items.add(group);
		}
		
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public Object getItem(int position) {
		return mNewspapers.items.get(position);
	}

	@Override
	public int getCount() {
		return mNewspapers.items.size();
	}

	/**
	 * Cells in a recycled row are reused by index, and new ones are inflated only when the row has
	 * fewer children than items. Any leftover cells are removed after the loop.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final NewspaperGroupItems.Items groupItems = (NewspaperGroupItems.Items) getItem(position);
		final List<MyLibraryGroup> items = groupItems.items;
		
		ViewGroup viewGroup = prepareLayout(view, position, position == getCount() - 1);	
		int countDisplayed = 0;
		for (int i = 0; i < items.size(); i++) {	
			
			final MyLibraryGroup item = items.get(i);
			final MyLibraryView itemView;
			
			if (countDisplayed < viewGroup.getChildCount()) {
				View newspaperView = viewGroup.getChildAt(countDisplayed);
				itemView = ((MyLibraryView) newspaperView.findViewById(R.id.viewItem));
			} else {
				View newspaperView = LayoutInflater.from(mContext).inflate(R.layout.mylibrary_newspaper_item, null);
				itemView = (MyLibraryView) newspaperView.findViewById(R.id.viewItem);
							
				itemView.init(newspaperView, true);
				
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				viewGroup.addView(newspaperView, lp);
				itemView.setImageCache(mMyLibraryController.getCache());		
			}
			
			final ImageLoaderManager.MyLibraryThumbnailParams params = new ImageLoaderManager.MyLibraryThumbnailParams();			
			params.group = item;
			
			// Only a virtual item with an issue date, shown under a cid filter, tries old cached
			// images. It also needs a following item, either next in this row or first in the next
			// row, else the flag is cleared. The minimum date is the issue date plus one day, so
			// the 10th gives the 11th.
			params.loadOldCachedImage = !TextUtils.isEmpty(mFilter.cid) && item.item.isVirtual() && item.item.getIssueDate() != null;		
			if (params.loadOldCachedImage){
				MyLibraryGroup itemNext = null;
				if (i + 1 < items.size()){
					itemNext = items.get(i + 1);
				} else if (position + 1 < getCount()){
					NewspaperGroupItems.Items groupItemsNext = (NewspaperGroupItems.Items) getItem(position + 1);
					if (!groupItemsNext.items.isEmpty()){
						itemNext = groupItemsNext.items.get(0);
					}					
				}
				if (itemNext != null && item.item.getIssueDate() != null){					
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(item.item.getIssueDate());
					calendar.add(Calendar.DATE, 1);
					if (item.item.getIssueDate().getTime() >= calendar.getTime().getTime()){
						params.loadOldCachedImage = false;
					} else{
						params.loadOldCachedImageMinDate = calendar.getTime();
					}
				}else{
					params.loadOldCachedImage = false;
				}
			}
			
			
			// The last row is always marked. The row before it is marked only when it holds more
			// cells than the last row, e.g. rows 3, 3, 1 mark the middle row. Reading position + 1
			// there is in range.
			itemView.setIsLastItemInRow(position == getCount() - 2 ? (((NewspaperGroupItems.Items)getItem(position)).items.size() > ((NewspaperGroupItems.Items)getItem(position + 1)).items.size()) : (position == getCount() - 1));			
			prepareView(params, itemView, mViewMode);			
			itemView.buildItem(params.widthView, params.heightView, params, mMyLibraryController, mViewMode, mFilter);
			itemView.requestLayout();
			
			// Long clicks on the virtual item do nothing. Outside edit mode a long click selects
			// the item and enters edit mode; inside it, a long click toggles the selection.
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {	
					if (!item.item.isVirtual()){
						if (!mMyLibraryController.isEditMode()){
							item.isSelected = true;
							switchEditMode(true);
						}else{
							item.isSelected = !item.isSelected;
						}
						v.invalidate();
						updateTitleWithTotalSelected();				
						v.postInvalidate();
					}
					return true;
				}
			});

			// A mutable holder keeps the last click time, which the anonymous listener cannot
			// reassign as a plain local.
			final NDWrapper<Long> clickHandled = new NDWrapper<Long>(0L);				
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					
					// Ignore repeated clicks within a second unless in edit mode
					if (Math.abs(clickHandled.value - System.currentTimeMillis()) > 1000 || mMyLibraryController.isEditMode()){
						clickHandled.value = System.currentTimeMillis();
					} else{
						return;
					}
					
					// In edit mode a click toggles the selection; otherwise the listener opens the
					// item.
					if (mMyLibraryController.isEditMode()){
						item.isSelected = !item.isSelected;
						updateTitleWithTotalSelected();
					}else if (mListener != null){
						mListener.openItem(item);
					}
					v.invalidate();
				}
			});
		
			ViewUtils.zoomInPerformAsClick(itemView);
			
			if (mListener != null){
				mListener.addDownloadState(item, itemView);
			}
			countDisplayed++;
		}
		
		// i is not incremented because the later children shift left after each removal.
		for (int i = countDisplayed; i < viewGroup.getChildCount(); ) {
			viewGroup.removeViewAt(i);				
		}

		return viewGroup;
	}
		
	/**
	 * Cancels a pending virtual check so it cannot call reload after the adapter is cleared.
	 */
	@Override
	public void clear() {	
		if ( mReloadAsync != null){
			mReloadAsync.cancel(true);
		}
		mReloadAsync = null;		
		super.clear();		
	}
	
	/**
	 * Rebuilds synchronously. The notify it triggers starts another virtual check, which reloads
	 * again only if the cid and date differ.
	 */
	public void reload() {	
		load();
		notifyDataSetChanged();
	}

	/**
	 * Two virtual items count as equal when their cid plus issue date strings match; null maps to
	 * "".
	 */
	private static String getMyLibraryItemHash(MyLibraryItem item){
		return item == null ? "" : item.getCid() + item.getIssueDate();
	}
	
	private AsyncTask<Void, Void, MyLibraryItem> mReloadAsync ;
	
	/**
	 * getAllItems always skips virtual items, so they are never selected.
	 */
	public void selectAll(boolean selected){
		for (MyLibraryGroup group: getAllItems(false, false)){
			group.isSelected = selected;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Only items whose flag differs are changed in memory and written in the background; if none
	 * differ, no dialog or task is started. mContext must be an Activity because of the cast.
	 */
	public void lockSelected(final boolean value){
		final List<MyLibraryItem> result = new ArrayList<MyLibraryItem>();
		for (MyLibraryGroup group: getAllItems(true, false)){
			if (value != group.item.isPreventCleanup()){
				group.item.setPreventCleanup(value);
				result.add(group.item);
			}
		}
		
		if (!result.isEmpty()){
			final ProgressDialog dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.dlg_processing));
			new AsyncTask<Void, Void, Void>() {	
				@Override
				protected Void doInBackground(Void... params) {	
					MyLibraryItemDbAdapter.updatePreventCleanup(result);
					return null;
				}			
				@Override
				protected void onPostExecute(Void result) {
					if (!((Activity) mContext).isFinishing() && dialog.isShowing())
						dialog.dismiss();
					notifyDataSetChanged();
				}		
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	}
	
	/**
	 * Asks for confirmation; Yes deletes only while the activity is not finishing.
	 */
	public void deleteSelected(){
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.confirmation)
		.setMessage(R.string.dlg_confirm_delete_my_library_selected_items)
		.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!((Activity) mContext).isFinishing()){
					dialog.dismiss();
					deleteSelectedInternal();	
				}
			}
			
		})
		.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * Locked (prevent-cleanup) and virtual items are excluded, so they survive even when selected.
	 * Deletion runs in the background; afterwards the adapter leaves edit mode, notifies and
	 * refreshes the widgets.
	 */
	private void deleteSelectedInternal(){		
		final List<MyLibraryGroup> result = getAllItems(true, true);		
		if (!result.isEmpty()){	
			final ProgressDialog dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.dlg_processing));
			new AsyncTask<Void, Void, Void>() {	
				@Override
				protected Void doInBackground(Void... params) {	
					for (MyLibraryGroup item: result){
						item.item.delete();					
					}
					return null;
				}			
				@Override
				protected void onPostExecute(Void result) {
					if (!((Activity) mContext).isFinishing()){
						if (dialog.isShowing())
							dialog.dismiss();
						switchEditMode(false);
						notifyDataSetChanged();
						MyLibraryWidgetProvider.forceUpdateWidgets();
					}	
				}		
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * No-op hook for subclasses. It is called on the first long click, after a delete, and when no
	 * rows remain.
	 */
	protected void switchEditMode(boolean value){		
		
	}
	
	/**
	 * && binds tighter than ||, so virtual items are always skipped. Unselected items are dropped
	 * when selectedOnly is set, and locked items when checkPreventCleanupFlag is set.
	 */
	private List<MyLibraryGroup> getAllItems(boolean selectedOnly, boolean checkPreventCleanupFlag){
		final List<MyLibraryGroup> result = new ArrayList<MyLibraryGroup>();
		for (NewspaperGroupItems.Items group: mNewspapers.items){			
			for (MyLibraryGroup item: group.items){
				if (selectedOnly && !item.isSelected
						|| checkPreventCleanupFlag && item.item.isPreventCleanup() || item.item.isVirtual()){
					continue; 
				}					
				result.add(item);
			}
		}
		return result;
	}
	
	/**
	 * Acts only in edit mode with an action mode. Example: two selected items give the title "2 /
	 * " plus FileUtil.formatBytes of their summed sizes, while zero selected gives a null title
	 * and disables the delete item.
	 */
	private void updateTitleWithTotalSelected(){
		if (mMyLibraryController.isEditMode() && mMyLibraryController.getActionMode() != null){
			if (mNewspapers.items.isEmpty()){
				switchEditMode(false);
				return;
			}
			
			List<MyLibraryGroup> allItems = getAllItems(true, false);
			int totalSelected = allItems.size();
			int totalSize = 0;
			for (MyLibraryGroup item: allItems){
				totalSize += item.item.getSize();
			}			
			
			mMyLibraryController.getActionMode().setTitle(totalSelected > 0 ? String.format("%d / %s", totalSelected, FileUtil.formatBytes(totalSize)) : null);
			Menu menu = mMyLibraryController.getMenu();
			
			if (menu != null){
				MenuItem menuItem = menu.findItem(R.id.my_library_edit_toolbar_delete);
				if (menuItem != null){
					menuItem.setIcon(totalSelected > 0 ? R.drawable.i_e_delete_red : R.drawable.i_e_delete);
					menuItem.setEnabled(totalSelected > 0);
				}
			}
		}		
	}
	
	/**
	 * Pending work is cancelled before notifying, then the title and the listener are updated. A
	 * new virtual check runs only when a cid is known.
	 */
	@Override
	public void notifyDataSetChanged() {
		if ( mReloadAsync != null){
			mReloadAsync.cancel(true);
		}
		mReloadAsync = null;		
		super.notifyDataSetChanged();
		updateTitleWithTotalSelected();
		if (mListener != null){			
			mListener.onDatasetChanged(isEmpty());
		}
				
		final String cid = getVirtualCid();		
		if (!TextUtils.isEmpty(cid)){
			// Captured now so the result is compared with the virtual item as it was when the
			// check started.
			final MyLibraryItem virtualOld = mVirtualItem;
			mReloadAsync = new AsyncTask<Void, Void, MyLibraryItem>() {				
				@Override
				protected MyLibraryItem doInBackground(Void... voids) {						
					return !isCancelled() && !((Activity) mContext).isFinishing() ? loadVirtual() : null;
				}
				
				@Override
				protected void onPostExecute(MyLibraryItem myLibraryItem) {
					if (!isCancelled() && !((Activity) mContext).isFinishing()){
						if (!getMyLibraryItemHash(myLibraryItem).equals(getMyLibraryItemHash(virtualOld))){
							mVirtualItem = myLibraryItem;
							reload();	
						}
					}					
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
				
	}



	
}
