/*
 * Bound service that drives library downloads: it watches the library catalog, network state and
 * external storage, and starts or stops downloads as these change, and it keeps a repeating alarm
 * that fetches new messages. Clients bind through a Messenger and send register, unregister, start
 * and stop messages. Start and stop work is posted to the app's thread pool, which walks the
 * catalog and hands items to a DownloadManager. Per-item progress listeners refresh one ongoing
 * notification that totals all active downloads, post a completion notification, and forward
 * progress to every registered client.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibraryWidgetProvider;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.mylibrary.MyLibrarySorter;
import com.evsanor.pressreader.android.push.GcmBroadcastReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadService extends BaseService {

    /**
     * Codes shared with DownloadServiceHelper: start and stop carry an item id in arg1, where a
     * negative id means every item, and progress carries the item id in arg1 and the progress
     * value in arg2.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_START_DOWNLOADING = 3;
    public static final int MSG_STOP_DOWNLOADING = 4;
    public static final int MSG_DOWNLOAD_PROGRESS = 5;

    /**
     * Completion and progress notices use separate ids so both can show at once; every completion
     * reuses one id, so a newer completion replaces the previous one.
     */
    public static final int NOTIFICATION_DOWNLOADED_ID = 100;
    public static final int NOTIFICATION_DOWNLOADING_ID = 101;
	/**
	 * One hour in milliseconds, used as both the first delay and the repeat period of the delivery
	 * alarm.
	 */
	private static final long DELIVERY_QUEUE_CHECK_INTERVAL = 1000 * 60 * 60;
	
    /**
     * Reply messengers of registered clients; a duplicate registration adds a second entry, and
     * progress callbacks drop any entry whose send fails.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	private ContentObserver mDownloadedObserver;
	private NetworkConnectionManager.NetworkConnectionListener mNetworkManagerListener;

	private DataStorageHelper.OnExternalStorageStateChangedListener mExternalStorageListener;
	/**
	 * Lazily built progress notification, reset to null when nothing is downloading; volatile
	 * because pool threads read and replace it.
	 */
	private volatile NotificationCompat.Builder mDownloadNotification = null;
  
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    private DownloadManager mDownloadManager;


	@Override
	public void onCreate() {
		// The manager must exist before the observer or startStop can trigger any download below.
		mDownloadManager = new DownloadManager();
		// Track myLibrary
		mDownloadedObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(final boolean selfChange) {
				startDownloading(-1, false);
			}
		};
		// With notifyForDescendants false, only changes reported for this exact URI wake the
		// observer.
		getContentResolver().registerContentObserver(MyLibraryCatalog.MY_LIBRARY_CATALOG, false, mDownloadedObserver);

		initScheduledSync(true);

		mNetworkManagerListener = NetworkConnectionManager.addListener(new NetworkConnectionManager.NetworkConnectionListener() {
			@Override
			public void onChanged(boolean isConnected) {
				startStop();

			}
		});
		
		mExternalStorageListener = DataStorageHelper.addOnExternalStorageStateChangedListener(
		        new DataStorageHelper.OnExternalStorageStateChangedListener() {
                    @Override
                    public void onExternalStorageStateChanged(boolean isAvailable, boolean isWriteable) {
                        startStop();
                    }
                });
		// Evaluates the current network and storage state once at creation, since the listeners
		// fire only on later changes.
		startStop();
	}

	/**
	 * Downloads run only when a network is available and connectable and there is a place to
	 * write, meaning internal storage is enabled in user settings or external storage is both
	 * available and writeable; in every other case all items are stopped.
	 */
	private void startStop() {
		if (NetworkConnectionManager.isNetworkAvailable() && NetworkConnectionManager.canConnect() && (GApp.sInstance.getUserSettings().isInternalStorageAvailable() || 
				DataStorageHelper.isExternalStorageAvailable() && DataStorageHelper.isExternalStorageWriteable())) {
			Log.d("DOWNLOAD SERVICE","!!! startDownloading");
		    startDownloading(-1, true);	
		} else {
			Log.d("DOWNLOAD SERVICE","!!! stopDownloading");
		    stopDownloading(-1);
		}
	}

	@Override
	public void onDestroy() {
		// Stopping every item comes first, so no download outlives the service's listeners.
		stopDownloading(-1);
		getContentResolver().unregisterContentObserver(mDownloadedObserver);
			
		initScheduledSync(false);
		NetworkConnectionManager.removeListener(mNetworkManagerListener);
		DataStorageHelper.removeOnExternalStorageStateChangedListener(mExternalStorageListener);
		super.onDestroy();
	}

	/**
	 * Always cancels the existing delivery alarm first; the PendingIntent is rebuilt from the same
	 * intent and request code each time, so the cancel matches the earlier alarm. Only when
	 * initialising with auto delivery enabled does it fetch messages at once and arm an inexact,
	 * hourly, wake-up alarm that broadcasts to the push receiver.
	 */
	public static void initScheduledSync(boolean isInit) {
		AlarmManager alarmMgr = (AlarmManager) GApp.sInstance.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(GApp.sInstance, GcmBroadcastReceiver.class);
		intent.putExtra("do-get-messages-only", 1);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(GApp.sInstance, 0, intent, 0);
		alarmMgr.cancel(alarmIntent);
		
		if (isInit && GApp.sInstance.getUserSettings().isAutoDelivery()) {
			GApp.sInstance.getMyLibraryCatalog().getMessagesAsync();
			alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + DELIVERY_QUEUE_CHECK_INTERVAL, 
                    DELIVERY_QUEUE_CHECK_INTERVAL, alarmIntent);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mMessenger.getBinder();
	}

	/**
	 * Runs on the app thread pool, keeping catalog reads off the caller's thread. A negative id
	 * walks every item sorted by message id and calls download on those neither ready nor paused,
	 * passing isStartWorker along; any other id looks the item up and passes isStartWorker to
	 * startItemDownloading as its second argument.
	 */
	private void startDownloading(final int itemId, final boolean isStartWorker) {
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Download service start downloading"){
			@Override
			public void run() {
                if (itemId < 0) {
                    List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
                    // Sorting by message id sets the order in which items are handed to download.
                    Collections.sort(items, new MyLibrarySorter.MessageIdComparator());
                    for (MyLibraryItem item : items) {
                        if (item != null && !item.isReady() && !item.isPaused()) {
                            item.download(isStartWorker);
                        }
                    }
                } else {
                    startItemDownloading(GApp.sInstance.getMyLibraryCatalog().findItemById(itemId), isStartWorker);
                }
			}
		});
	}

	/**
	 * A negative id stops every item; otherwise the item's progress listener is detached before
	 * the manager stops it, so no further progress reaches the notification or the clients. In
	 * both cases the progress notification is refreshed afterwards.
	 */
	private void stopDownloading(final int itemId) {
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Download service start downloading") {
			@Override
			public void run() {
	            if (itemId < 0) {
	                List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
	                for (MyLibraryItem item : items) {
	                    item.stopDownloading();
	                }
	            } else {
	                MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(itemId);
	                if (item != null) {
	                    item.removeOnDownloadProgressListener();
	                    stopItemDownloading(item);
	                }
	            }
	            updateDownloadNotification();
			}
		});
	}


    /**
     * Builds the ongoing notification on first use, then totals progress over items that are
     * downloading, not advice and not ready, each adding 100 to the total. For example, two items
     * at 30 and 70 give 100 of 200, shown half full, numbered 2, with both titles joined by
     * commas. When nothing counts, or every counted item has reached 100, the notification is
     * cancelled and the builder dropped, so the next download builds a fresh one.
     */
    private void updateDownloadNotification() {
    	try {
    	
	        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        if (mDownloadNotification == null) {
	            Context context = getApplicationContext();
	            Intent intent = GApp.sInstance.getPageController().getMyLibrary();
	            intent.setAction("OPEN LIBRARY");
	            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	
	            mDownloadNotification =
	                    new NotificationCompat.Builder(this)
	                    .setContentTitle(getString(R.string.downloading_new_issue))
	                    .setSmallIcon(android.R.drawable.stat_sys_download)
	                    .setContentIntent(pendingIntent).setOngoing(true)
	                    .setOnlyAlertOnce(true);
	        }
	        
		        int totalProgress = 0;
		        int currentProgress = 0;
	            int progressCount = 0;
	            StringBuilder sb = new StringBuilder(); 
	            List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
				for (MyLibraryItem item : items) {
					if (item.isDownloading() && !item.isAdvice() && !item.isReady()) {
						// A separator goes before every title except the first.
						if (progressCount > 0) { sb.append(", "); }
						
	                    int progress = item.getProgress();
	                        
						currentProgress += progress;
						totalProgress += 100;
						progressCount++;
						sb.append(item.getTitle()); 	
					}
				}
	            // The notification stays up only while at least one counted item is below 100.
	            if (totalProgress > 0 && currentProgress < totalProgress && progressCount > 0) {
		            mDownloadNotification.setProgress(totalProgress, currentProgress, false).setContentText(sb.toString()).setNumber(progressCount);
			        mgr.notify(NOTIFICATION_DOWNLOADING_ID, mDownloadNotification.build());
	            } else {
	                mgr.cancel(NOTIFICATION_DOWNLOADING_ID);
	                mDownloadNotification = null;
	            }
	             
    	} catch (NullPointerException e) {
    		// Null pointer failures anywhere in the update are printed and swallowed, so the
    		// calling thread keeps running.
    		e.printStackTrace();
    	}
    }

	/**
	 * Attaches a progress listener, then either starts the item through the manager or, when the
	 * item has a base directory but getDataDir(true) does not exist, posts a stop for it and marks
	 * it paused.
	 */
	private void startItemDownloading(final MyLibraryItem item, boolean moveToEndOfQueue) {
        if (item != null) {
            Log.d("DOWNLOAD SERVICE","!!! startItemDownloading");
            // Each progress callback refreshes the ongoing notification, updates widgets once the
            // item is ready, posts a completion notice for ready items that are not advice, and
            // forwards the progress value to clients.
            item.setOnDownloadProgressListener(new MyLibraryItem.OnDownloadProgressListener() {
                @Override
                public void onDownloadProgress(int progress) {

                    updateDownloadNotification();
                    Context context = getApplicationContext();

                    if (item.isReady()) {
                        MyLibraryWidgetProvider.forceUpdateWidgets();
                    }

                    if (item.isReady() && !item.isAdvice()) {
                        Intent intent = GApp.sInstance.getPageController().getMyLibrary();
                        long myLibraryItemId = item.getId();
                        intent.putExtra("issue_id", myLibraryItemId);
                        intent.setAction("OPEN ITEM");
                        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent
                        // with the same request code, so tapping opens the latest completed item.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
                        notificationBuilder.setContentTitle(getString(R.string.download_issue_complete, item.getTitle())).setSmallIcon(R.drawable.i_downloaded)
                                .setAutoCancel(true)
                                .setContentText(
                                        item.getIssueDateString(getString(R.string.date_format_1))).setContentIntent(pendingIntent);
                        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mgr.notify(NOTIFICATION_DOWNLOADED_ID, notificationBuilder.build());
                    }

                    // Clients that can no longer be reached are dropped; the index only advances on success
                    int i = 0;
                    while (i < mClients.size()) {
                        Messenger client = mClients.get(i);
                        try {
                            // The item id is narrowed to int for arg1, so clients receive only its
                            // low 32 bits.
                            client.send(Message.obtain(null, MSG_DOWNLOAD_PROGRESS, (int)item.getId(), progress));
                            i++;
                        } catch (RemoteException e) {
                            mClients.remove(i);
                        }
                    }
                }
            });

            if ((item.getBaseDir() != null) && !item.getDataDir(true).exists()) {
                // The stop is posted to the pool and runs later, while the pause takes effect
                // right away.
                stopDownloading((int) item.getId());
                item.pauseDownloading();
            } else {
                mDownloadManager.start(item);
            }

        }
    }

    private void stopItemDownloading(MyLibraryItem item) {
        Log.d("DOWNLOAD SERVICE","!!! stopItemDownloading");
        mDownloadManager.stop(item);
    }

	/**
	 * Uses the looper of the thread that constructed the service, so client messages are handled
	 * there one at a time. Unregister removes only one matching entry, and start and stop pass
	 * arg1 straight through as the item id.
	 */
	private class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
        	
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_START_DOWNLOADING:
                    // Client start requests always pass false as the worker flag.
                    startDownloading(msg.arg1, false);
                    break;
                case MSG_STOP_DOWNLOADING:
                    stopDownloading(msg.arg1);
                    break;                
                default:
                    super.handleMessage(msg);
            }
        }
        
    }
    
}
