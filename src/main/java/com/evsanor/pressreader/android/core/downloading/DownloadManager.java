/*
 * Keeps one downloader per library item, keyed by the item's message id, and runs all of them on a
 * private pool of four threads. start reuses or creates the downloader for an item and starts it
 * again; stop halts it only if one exists. Both calls lock the task map, so concurrent calls for
 * the same id always act on a single downloader.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.util.LongSparseArray;

import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

    private static final int CHECK_DOWNLOAD_QUEUE_PERIOD = 1;
    private static final int MAX_ACTIVE_DOWNLOAD_TASKS = 4;

    private LongSparseArray<MyLibraryItemDownloader> mTasks;
    private final ThreadPool mPool;

    public DownloadManager() {
        mTasks = new LongSparseArray<>();
        // Core and maximum sizes are both four, so at most four downloads run at once; waiting
        // tasks sit in a priority queue with no comparator, so anything submitted must be
        // Comparable or the insert throws.
        mPool = new ThreadPool("DownloadManager", new ThreadPoolExecutor(MAX_ACTIVE_DOWNLOAD_TASKS, MAX_ACTIVE_DOWNLOAD_TASKS, CHECK_DOWNLOAD_QUEUE_PERIOD, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadPool.DefaultThreadFactory("DownloadManager")));
    }
    public void start(MyLibraryItem item) {
        synchronized (mTasks) {
            MyLibraryItemDownloader downloader = mTasks.get(item.getMessageId());
            if(downloader == null){
                downloader = new MyLibraryItemDownloader(item, mPool);
                mTasks.put(item.getMessageId(), downloader);
            }

            // An existing downloader is handed the latest item object before it starts again.
            downloader.updateAndStart(item);
        }
    }

    public void stop(MyLibraryItem item) {
        synchronized (mTasks) {
            MyLibraryItemDownloader downloader = mTasks.get(item.getMessageId());
            // The entry stays in the map, so a later start reuses this downloader.
            if(downloader != null)
                downloader.stop();
        }
    }
}
