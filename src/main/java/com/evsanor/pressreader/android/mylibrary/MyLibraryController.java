/*
 * Connects a My Library list screen to the download machinery and the reader screen. The
 * constructor binds a download service helper, hooks a progress listener into it, and registers
 * two content observers on catalog URIs; each observer calls the subclass's handleChange with a
 * flag telling which URI changed. Views registered through addDownloadState get progress
 * callbacks, which are checked against the item id and applied on a handler. Opening an item
 * either pauses, resumes or repairs its download, starts the reader for a result, or places an
 * order, depending on the item's readiness flags. onDestroy must be called to unregister the
 * observers and unbind the service; reload and notifyDataSetChanged are empty hooks for
 * subclasses.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import androidx.collection.LruCache;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;

import com.evsanor.pressreader.android.BaseDrawerActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibraryWidgetProvider;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.downloading.DownloadServiceHelper;
import com.evsanor.pressreader.android.core.downloading.DownloadTask;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.localstore.NewspaperItemViewDownloadInterface;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Subclasses must implement handleChange and may override reload and notifyDataSetChanged, which
 * this class calls after downloads change or repair work finishes.
 */
public abstract class MyLibraryController implements MyLibraryLayout.MyLibraryListener
{
	public static final int NEWSPAPER_VIEW_REQUEST_CODE = 1;
	
	/**
	 * With LruCache's default sizeOf each entry counts as 1, so this holds at most 20 bitmaps by
	 * string key and evicts the least recently used one beyond that.
	 */
	private final LruCache<String, Bitmap> mImageCache = new LruCache<>(20);
	private final ImageLoaderManager mImageLoaderManager;
	private final Activity mContext;
	private DownloadServiceHelper mDownloadServiceHelper;
	private OnDownloadProgressListener mOnDownloadProgressListener;
	private ContentObserver mDownloadedObserverUpdate;
	private ContentObserver mDownloadedObserver;
	private boolean mEditMode;
	private ActionMode mActionMode;
	private Menu mMenu;
	
	/**
	 * Binds the download service as soon as the object is built, so every instance needs a
	 * matching onDestroy call. Handler() with no arguments takes the current thread's Looper, so
	 * construction must happen on a thread that has one, normally the main thread.
	 */
	public MyLibraryController(Activity context)
	{
        mContext = context;
		mImageLoaderManager = new ImageLoaderManager();
		mDownloadServiceHelper = new DownloadServiceHelper(mContext);
		mOnDownloadProgressListener = new OnDownloadProgressListener();
		mDownloadServiceHelper.setOnDownloadProgressListener(mOnDownloadProgressListener);
		mDownloadServiceHelper.bindService();
        mDownloadedObserverUpdate = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Anything thrown by the subclass's handleChange is caught and printed here, so it
                // does not escape into the Handler's message dispatch.
                try {
                    handleChange(true);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        mDownloadedObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    handleChange(false);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // notifyForDescendants is false, so only changes posted to exactly this URI trigger the
        // observer, not changes to child URIs.
        mContext.getContentResolver().registerContentObserver(
                MyLibraryCatalog.MY_LIBRARY_CATALOG, false, mDownloadedObserver);

        mContext.getContentResolver().registerContentObserver(
                MyLibraryCatalog.MY_LIBRARY_CATALOG_UPDATE, false, mDownloadedObserverUpdate);
    }

    public boolean isEditMode()
    {
    	return mEditMode;
    }
    
    public void setEditMode(boolean value)
    {
    	mEditMode = value;
    }
    
    public LruCache<String, Bitmap> getCache()
    {
        return mImageCache;
    }
    
    public ImageLoaderManager getImageLoader()
    {
        return mImageLoaderManager;
    }
    
    /**
     * Receives true when MY_LIBRARY_CATALOG_UPDATE changed and false when MY_LIBRARY_CATALOG
     * changed. It runs on the Handler made at construction.
     */
    protected abstract void handleChange(boolean fromUpdate);
    
    public Menu getMenu()
	{
		return mMenu;
	}

    /**
     * The action mode and its menu are stored as a pair, so getMenu returns whichever menu was
     * passed with the last action mode.
     */
    public void setActionMode(ActionMode value, Menu menu)
    {
    	mActionMode = value;
    	mMenu = menu;
    }
    
    public ActionMode getActionMode()
    {
    	return mActionMode;
    }
    
	/**
	 * Empty hook, called after a download is paused or resumed and after the open-item branches,
	 * so subclasses can refresh their list.
	 */
	protected void notifyDataSetChanged()
	{
	}
	
	@Override
	public void openItem(MyLibraryGroup item)
	{
		// Passes allowStopDownloading as true, so tapping a tile whose issue is downloading pauses
		// that download.
		openItem(item.item, true);
	}

	@Override
    public void openMore(MyLibraryFilterAdapter.Item item) {
    }

    @Override
    public void onDatasetChanged(boolean isEmpty) {
    }

	@Override
	public void addDownloadState(MyLibraryGroup item, NewspaperItemViewDownloadInterface view)
	{
		// Only items that report needShowDownloadProgress(true) are registered. Other views never
		// get progress callbacks.
		if (item != null && item.item != null && item.item.needShowDownloadProgress(true))
		{
			mOnDownloadProgressListener.addDownloadState(item, view);
		}
	}
	
	/**
	 * Shows a modal progress dialog and runs item.delete() on the shared AsyncTask thread pool,
	 * keeping the delete off the UI thread.
	 */
	public void delete(final MyLibraryItem item)
	{
		final ProgressDialog dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.dlg_processing));
		
		new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void ... params)
			{
				item.delete();
				return null;
			}

			protected void onPostExecute(Void result)
			{
				// Dismissing is skipped when the activity is finishing or the dialog is already
				// gone, so the call never touches a window that has been torn down.
				if (!mContext.isFinishing() && dialog.isShowing())
					dialog.dismiss();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Does nothing for a null item. If neither external storage nor the user's internal storage
	 * setting is available, it only reports that. Otherwise it offers re-download, delete or
	 * cancel for the damaged item.
	 */
	private void showConsistencyCheckFailedDialog(final MyLibraryItem item)
	{
		if(item != null)
		{
			if(!DataStorageHelper.isExternalStorageAvailable() && !GApp.sInstance.getUserSettings().isInternalStorageAvailable())
			{
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.error_dialog_title)
						.setMessage(R.string.error_storage_not_available)
						.show();
			}
			else
			{
                new AlertDialog.Builder(mContext).setTitle(R.string.error_dialog_title).setMessage(R.string.error_missing_or_corrupted_files)
                        .setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
                        	
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              	// Each button handler checks isFinishing first. dismiss() is
                              	// wrapped in a try block, so an exception there is printed and the
                              	// chosen action still runs.
                              	if (!mContext.isFinishing())
                              	{
                              		try {
                              			 dialog.dismiss();
                                    }
                              		catch(Exception e){
                              			e.printStackTrace();
                              		}
                                	// The repair runs in a fixed order: stop any running download,
                                	// correct the state, point the item at the current base
                                	// directory, and save the record before download(true)
                                	// restarts it. The work is skipped if mDownloadServiceHelper
                                	// is null, which is the case after onDestroy.
                                	new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            if (mDownloadServiceHelper != null) {
                                                item.stopDownloading();
                                                item.correctState();
                                                item.setCurrentBaseDir();
                                                MyLibraryItemDbAdapter.update(item);
                                                DownloadTask.resetToast();
                                                item.download(true);
                                            }
                                            return null;
                                        }
                                        protected void onPostExecute(Void result) {
                                            if (!mContext.isFinishing()) {
                                                // Once the repair download has been started, the
                                                // subclass reload hook runs without forcing and
                                                // without restoring the scroll position.
                                                reload(false, false);
                                            }                                        
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
                            }
                        }).setNeutralButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                        
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              	if (!mContext.isFinishing())
                              	{
                              		try {
                              			 dialog.dismiss();
                              		}
                              		catch(Exception e){
                              			e.printStackTrace();
                              		}
                              		delete(item);
                              	}
                            }
                        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              	if (!mContext.isFinishing())
                              	{
                              		try {
                              			dialog.dismiss();
                                    }
                              		catch(Exception e){
                              			e.printStackTrace();
                              		}
                              	}
                            }
                        }).show();
            }
		}
	}

    protected void reload(boolean force, boolean restorePosition) {
    }

    /**
     * A null item is ignored, so callers can pass the result of a catalog lookup directly.
     */
    public void pauseItem(MyLibraryItem item) {
        if(item != null) {
        	item.pauseDownloading();
            notifyDataSetChanged();
        }
    }

    /**
     * Three cases. If the item is neither semi-ready nor an advice, the download is handled: a
     * missing data dir shows the repair dialog, a running download is paused if allowed, and
     * otherwise the large-file dialog is shown before resuming. If the item is semi-ready, real
     * and not an advice, the reader opens. In all remaining cases (advices and virtual items) an
     * order is placed.
     */
    public void openItem(final MyLibraryItem item, boolean allowStopDownloading) {
        // Clears the advice-download flag before isAdvice() is checked below.
        item.setDownloadAsAdvice(false);
        if (!item.isSemiReady() && !item.isAdvice()) {
            if(!item.getDataDir(true).exists()) {
                showConsistencyCheckFailedDialog(item);
            }
            else if(item.isDownloading()) {
                if(allowStopDownloading) {
                    item.pauseDownloading();
                }
            }
            else {
                // The runnable decides at run time: if the network settings require it the item
                // stays paused, otherwise downloading resumes and the download toast is reset. The
                // list is refreshed either way.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(NetworkConnectionManager.needPauseItemDueNetworkSettings()) {
                            item.pauseDownloading();
                        }
                        else {
                            item.resumeDownloading();
                            DownloadTask.resetToast();
                        }
                        MyLibraryController.this.notifyDataSetChanged();
                    }
                };
                ((BaseDrawerActivity)mContext).showLargeFileDownloadDialog(runnable);
            }
        	// Refreshes right away in every download branch. The dialog's runnable refreshes again
        	// later, once the user has answered.
        	notifyDataSetChanged();
        }
        else if (!item.isVirtual() && !item.isAdvice()) {
            // The item is made current before the file check, so onActivityResult's getCurrent()
            // later refers to this same item.
            item.setAsCurrent();
            if (!item.checkFilesConsistency()) {
                showConsistencyCheckFailedDialog(item);
            }
            else {
                MyLibraryWidgetProvider.forceUpdateWidgets();
                // Started for a result with NEWSPAPER_VIEW_REQUEST_CODE so that onActivityResult
                // can tell when the reader returns.
                mContext.startActivityForResult(GApp.sInstance.getPageController().getNewspaperView(), NEWSPAPER_VIEW_REQUEST_CODE);
            }
		}
		else {
            downloadAdvice(item);
        }
    }

    /**
     * Resolves the item's service by name, falling back to the default, and sets the issue by id.
     * Registration and authorization screens are opened if the order helper asks for them, and
     * then the order is confirmed.
     */
    private void downloadAdvice(final MyLibraryItem item) {
        Service service = ServiceManager.getByNameOrDefault(item.getServiceName());
        OrderHelper orderHelper = GApp.sInstance.getOrderHelper(mContext);
        orderHelper.setIssue(item.getIssueId(), service);
        orderHelper.setAuthorizationListener(new OrderHelper.OnAuthorizationListener() {
            @Override
            public void onRegister(GetIssuesResponse response) {
                mContext.startActivity(GApp.sInstance.getPageController().getRegistration(response));
            }

            @Override
            public void onAuthorize(GetIssuesResponse response) {
                mContext.startActivity(GApp.sInstance.getPageController().getAuthorization(response));
            }
        });
        orderHelper.confirmOrder();
    }

    /**
     * Unregisters both observers and detaches the listener before unbinding. Setting the helper to
     * null makes a later call skip the service block and makes pending repair tasks skip their
     * work.
     */
    public void onDestroy() {
    	mContext.getContentResolver().unregisterContentObserver(mDownloadedObserver);
    	mContext.getContentResolver().unregisterContentObserver(mDownloadedObserverUpdate);
        if(mDownloadServiceHelper != null) {
            mDownloadServiceHelper.removeOnDownloadProgressListener();
            mDownloadServiceHelper.unbindService();
            mDownloadServiceHelper = null;
        }
    }

    public void downloadItemClick(final MyLibraryGroup myLibraryGroup, final Newspaper newspaper) {
        // If the newspaper has no latestIssueDate, the overload below receives null and does
        // nothing.
        downloadItemClick(myLibraryGroup, newspaper, newspaper.latestIssueDate);
    }

    /**
     * A null date does nothing. If there is no group, no item, or the item's cid is empty, the
     * issue is ordered by newspaper cid and date. Otherwise the existing library item is opened as
     * if it were tapped.
     */
    public void downloadItemClick(final MyLibraryGroup myLibraryGroup, final Newspaper newspaper, final Date date) {
        if (date != null) {
            if(myLibraryGroup == null || myLibraryGroup.item == null || TextUtils.isEmpty(myLibraryGroup.item.getCid())) {
                final OrderHelper orderHelper = GApp.sInstance.getOrderHelper(mContext);
                orderHelper.setIssue(newspaper.getCid(), date, null);
                orderHelper.setAuthorizationListener(new OrderHelper.OnAuthorizationListener() {
                    @Override
                    public void onRegister(GetIssuesResponse response) {
                        mContext.startActivity(GApp.sInstance.getPageController().getRegistration(response));
                    }

                    @Override
                    public void onAuthorize(GetIssuesResponse response) {
                        mContext.startActivity(GApp.sInstance.getPageController().getAuthorization(response));
                    }
                });

                orderHelper.setOrderCompleteListener(new OrderHelper.OnOrderCompleteListener() {
                    @Override
                    public void onOrderComplete(boolean successfully) {
                    // After a successful order, the large-file dialog's runnable looks up the new
                    // catalog item by cid and date and pauses it only when network settings
                    // require it. findItem may return null, which pauseItem ignores.
                    if (successfully) {
                        ((BaseDrawerActivity)mContext).showLargeFileDownloadDialog(new Runnable() {
                            @Override
                            public void run() {
                                if(NetworkConnectionManager.needPauseItemDueNetworkSettings()) {
                                    pauseItem(GApp.sInstance.getMyLibraryCatalog().findItem(newspaper.getCid(), date));
                                }
                            }
                        });
                    }
                    }
                });
                orderHelper.confirmOrder(newspaper);
            }
            else {
                openItem(myLibraryGroup);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case NEWSPAPER_VIEW_REQUEST_CODE:
                switch (resultCode) {
                    // Result code 3 from the reader shows the repair dialog for the catalog's
                    // current item, which openItem set before starting the reader.
                    case 3:
                        showConsistencyCheckFailedDialog(GApp.sInstance.getMyLibraryCatalog().getCurrent());
                        break;
                }
                break;
        }
    }

    /**
     * Fans service progress events out to registered tile views. Entries are keyed by
     * view.hashCode(), so registering the same view again replaces its entry instead of adding a
     * second one. Entries are never removed here; only the weak references let the views be
     * collected.
     */
    private class OnDownloadProgressListener implements DownloadServiceHelper.OnDownloadProgressListener {
        private final SparseArray<ItemDownloadState> mStates = new SparseArray();

        public void addDownloadState(MyLibraryGroup item, NewspaperItemViewDownloadInterface view) {
            mStates.put(view.hashCode(), new ItemDownloadState(view));
        }

        /**
         * Every state gets every id. Each state drops events that do not match the item its view
         * is currently bound to.
         */
        public void onDownloadProgress(long id) {
            for(int i = 0; i < mStates.size(); i++) {
            	mStates.valueAt(i).onDownloadProgress(id);
            }
        }

        private class ItemDownloadState {
            /**
             * Held weakly so that a recycled or destroyed view is not kept alive by the listener.
             */
            private final WeakReference<NewspaperItemViewDownloadInterface> mView;

            public ItemDownloadState(NewspaperItemViewDownloadInterface myLibraryItemView) {
                mView = new WeakReference(myLibraryItemView);
            }

            /**
             * First checks that the view still shows the item with this id, then posts the UI work
             * to the shared handler.
             */
            public void onDownloadProgress(long id) {
                NewspaperItemViewDownloadInterface view = mView.get();
                MyLibraryGroup myLibraryItem = view != null ? view.getMyLibraryGroupItem() : null;
                if(isValid(myLibraryItem, id)) {
                	final long newspaperId = id;
                    HandlerHolder.getHandler().post(new Runnable() {
                        public void run() {
                            updateProgressUIProcess(newspaperId);
                        }
                    });
                }
            }

            /**
             * True only when the view's group has an item whose getId() equals the progress id.
             * This also covers views that were rebound to another issue.
             */
            private boolean isValid(MyLibraryGroup myLibraryItem, long id) {
                return myLibraryItem != null && myLibraryItem.item != null && myLibraryItem.item.getId() == id;
            }

            private void updateProgressUIProcess(long id) {
                // The view is looked up and checked again because it may have been collected or
                // rebound between the post and this run.
                NewspaperItemViewDownloadInterface view = mView.get();
                MyLibraryGroup myLibraryItem = view != null ? view.getMyLibraryGroupItem() : null;
                if(isValid(myLibraryItem, id)) {
                    view.invalidateProgress();
                    // Once the item is ready, or has everything but the layout, the catalog sync
                    // runs on the app thread pool, off the handler thread.
                    if (myLibraryItem.item.isReady() || myLibraryItem.item.hasEverythingButLayout()) {
                        final MyLibraryGroup finalMyLibraryItem = myLibraryItem;
                        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Start forceSyncItemState") {
                            @Override
                            public void run() {
                                GApp.sInstance.getMyLibraryCatalog().forceSyncItemState(finalMyLibraryItem.item, true);
                            }
                        });
                    }
                }
            }
        }
    }
}
