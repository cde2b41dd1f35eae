/*
 * Downloads one file from an ordered list of candidate URLs on a ThreadPool worker, resuming from
 * the bytes already on disk with an HTTP Range request. run tries each URL up to three times and
 * reports progress and at most one completion result through listeners. The listeners sit in
 * atomic references so that cancel can clear them from another thread. Socket timeouts are counted
 * in a static counter shared by all tasks, and a timeout on the last URL waits a minute and
 * restarts from the first URL. Errors appear as toasts posted to the main handler, and a message
 * is not repeated while it is the last one shown.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.content.Context;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.ThreadPool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class DownloadTask extends ThreadPool.TagedRunnable implements Comparable<DownloadTask> {
    /**
     * Milliseconds: 5 seconds to connect and 15 seconds between reads; exceeding either raises
     * SocketTimeoutException in run.
     */
    private static final int CONNECTION_CONNECT_TIMEOUT = 5 * 1000;
    private static final int CONNECTION_READ_TIMEOUT = 15 * 1000;
    private static final int MAX_CONNECTION_ATTEMPTS = 3;
    /**
     * When the shared timeout count reaches exactly this value, it is reset to zero and one
     * bad-connection toast is posted.
     */
    private static final int CONNECTION_TIMEOUT_THRESHOLD = 16;
    /**
     * Matched as a substring of an IOException message to recognise a full disk.
     */
    private static final String NO_SPACE_MSG = "No space left on device";
    /**
     * One minute, slept before the URL list restarts after a timeout on its last URL.
     */
    private final static int RETRY_DOWNLOAD_DELAY = 1 * 60 * 1000;
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_CANCELED = 2;
    private static final int STATE_FINISHED = 3;
    private static final int STATE_FAILED = 4;
    private static final int STATE_PENDING = 5;
    private static final int STATE_IGNORE = 6;
    private static final Timer mTimer = new Timer();
    private static final AtomicInteger connTimeoutCtr = new AtomicInteger(0);
    /**
     * String resource id of the last error toast posted; notifyError skips an id equal to this
     * until a different error or resetToast changes it.
     */
    private static volatile int mLastToastSent = 0;

    /**
     * Higher values run first, because compareTo reverses the usual order.
     */
    private final int mPriority;
    private final File mFile;
    private List<String> mUrls;
    private final AtomicReference<TimerTask> mTimerTask = new AtomicReference<TimerTask>();
    private final AtomicReference<OnProgressUpdateListener> mOnProgressUpdateListener = new AtomicReference<OnProgressUpdateListener>();
    private final AtomicReference<OnDownloadCompleteListener> mOnDownloadCompleteListener = new AtomicReference<OnDownloadCompleteListener>();

    public DownloadTask(int priority, List<String> urls, File file) {
        super("file");
        mPriority = priority;
        setUrls(urls);
        mFile = file;
    }

    /**
     * Identity is the destination file alone, so two tasks for the same path are equal even with
     * different URLs or priorities.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DownloadTask)) {
            return false;
        }

        return mFile.equals(((DownloadTask) o).mFile);
    }

    @Override
    public int hashCode() {
        // A fixed offset (527) plus the file's hash, consistent with equals.
        return 31 * 17 + mFile.hashCode();
    }

    @Override
    public int compareTo(DownloadTask another) {
        // Arguments are swapped: for this=5 and another=2, Integer(2).compareTo(5) is negative, so
        // the priority-5 task sorts first.
        return new Integer(another.mPriority).compareTo(new Integer(mPriority));
    }

    public DownloadTask setOnProgressUpdateListener(OnProgressUpdateListener onProgressUpdateListener) {
        mOnProgressUpdateListener.set(onProgressUpdateListener);
        return this;
    }

    public DownloadTask setOnDownloadCompleteListener(OnDownloadCompleteListener onDownloadCompleteListener) {
        mOnDownloadCompleteListener.set(onDownloadCompleteListener);
        return this;
    }

    public DownloadTask setUrls(List<String> urls) {
        mUrls = urls;
        // A null list becomes empty, so run tries no URL and goes straight to the final result.
        if (mUrls == null)
            mUrls = new ArrayList<String>();
        return this;
    }

    public String getKey() {
        return mFile.getPath();
    }

    @Override
    public void cancel() {
        // Clearing the listeners stops any callback that run has not yet fetched. A running
        // download notices the cancel through isCanceled at its next check.
        super.cancel();
        TimerTask tt = mTimerTask.getAndSet(null);
        if (tt != null) {
            tt.cancel();
        }
        mOnProgressUpdateListener.set(null);
        mOnDownloadCompleteListener.set(null);
    }

    @Override
    public void run() {
        // A task cancelled before it starts returns without any completion callback.
        if (isCanceled())
            return;

        // create nested folders if they are missing
        File parentFolder = mFile.getParentFile();
        if (!parentFolder.exists()) {
            // The mkdirs result is not checked; a failure surfaces later when the file is created
            // or opened.
            parentFolder.mkdirs();
        }

        // Set once any URL answers with something other than 404; decides the final result for
        // index files.
        boolean resourceFound = false;

        urlLoop:
        for (int i = 0; i < mUrls.size(); i++) {
            if (isCanceled())
                return;

            URL url;
            try {
                url = new URL(mUrls.get(i));
            } catch (MalformedURLException x) {
                // Malformed URLs are skipped without using an attempt.
                continue;
            }

            // Most failures break to the next URL. A 416 or an unexpected status code uses another
            // attempt on the same URL.
            for (int tryCounter = 0; tryCounter < MAX_CONNECTION_ATTEMPTS; tryCounter++) {
                InputStream input = null;
                boolean inputOpened = false;
                BufferedOutputStream output = null;
                boolean outputOpened = false;
                HttpURLConnection connection = null;
                try {
                    if (isCanceled())
                        return;
                    long amount = 0L;
                    if (mFile.exists()) {
                        // The current file length is the resume offset.
                        amount = mFile.length();
                    }

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
                    connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
                    if (amount > 0) {
                        // For example, 1000 bytes on disk sends "Range: bytes=1000-".
                        connection.setRequestProperty("Range", new StringBuilder().append("bytes=").append(amount)
                                .append("-").toString());
                    }

                    connection.connect();
                    int responseCode = connection.getResponseCode();

                    if (isCanceled())
                        return;

                    // A 404 moves to the next URL without marking the resource as found.
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                        break;

                    resourceFound = true;

                    // 416: the requested range is not satisfiable, start over
                    if (amount > 0 && responseCode == 416) {
                        // Deleting the partial file makes the next attempt request the whole file.
                        mFile.delete();
                        continue;
                    }

                    // Any other status, such as 500, retries this URL.
                    if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL)
                        continue;

                    if (amount > 0 && responseCode != HttpURLConnection.HTTP_PARTIAL)
                        amount = 0L;

                    // With 1000 bytes on disk and a 206 carrying a Content-Length of 4000, total
                    // is 5000. When the server omits the length, getContentLength gives -1 and
                    // total is not meaningful.
                    long total = responseCode == HttpURLConnection.HTTP_OK ? connection.getContentLength() : amount
                            + connection.getContentLength();

                    // The file is already complete, or a 200 has a zero-length body; success is
                    // reported without writing.
                    if (total == amount) {
                        notifyOnDownloadCompleteListener(true);
                        return;
                    }

                    if (!mFile.exists())
                        mFile.createNewFile();
                    try {
                        // Appends only when resuming, with a 20 KiB buffer. A
                        // FileNotFoundException here is treated as storage being unavailable.
                        output = new BufferedOutputStream(new FileOutputStream(mFile, (amount != 0)), 20480);
                        outputOpened = true;
                    } catch (FileNotFoundException e) {
                        notifyNoSdCard();
                        notifyOnDownloadCompleteListener(false);
                        return;
                    }
                    input = connection.getInputStream();
                    inputOpened = true;

                    byte[] data = new byte[2048];
                    int count = -1;

                    // A cancel breaks out with count still non-negative, so completion then
                    // reports failure.
                    while ((count = input.read(data)) >= 0) {
                        if (isCanceled())
                            break;
                        output.write(data, 0, count);
                        amount += count;

                        // The listener is fetched again for each chunk so that a cancel takes
                        // effect promptly. Its exceptions are printed and do not stop the
                        // download.
                        OnProgressUpdateListener onProgressUpdateListener = mOnProgressUpdateListener.get();
                        if (onProgressUpdateListener != null) {
                            try {
                                onProgressUpdateListener.onProgressUpdate(amount, total);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Streams are closed before notifying so the listener sees the finished file.
                    // Clearing the flags keeps the finally block from closing them a second time.
                    output.flush();
                    output.close();
                    output = null;
                    outputOpened = false;
                    input.close();
                    input = null;
                    inputOpened = false;
                    connection.disconnect();
                    connection = null;
                    // count is negative only when the stream reached its end.
                    notifyOnDownloadCompleteListener(count < 0);
                    return;
                } catch (SocketTimeoutException e) {
                    connTimeoutCtr.incrementAndGet();
                    if (connTimeoutCtr.compareAndSet(CONNECTION_TIMEOUT_THRESHOLD, 0)) {
                        notifyBadConnection();
                    }
                    // a timeout on the last URL keeps the URL loop going
                    if (i == mUrls.size() - 1) {
                        // With i set to -1, the break below and the loop's increment restart the
                        // list at index 0 after the sleep. This repeats until a cancel is seen at
                        // the top of the URL loop or the thread is interrupted.
                        i = -1;
                        try {
                            Thread.sleep(RETRY_DOWNLOAD_DELAY);
                        } catch (InterruptedException x) {
                            // Restores the interrupt flag and abandons all URLs.
                            Thread.currentThread().interrupt();
                            break urlLoop;
                        }
                    }
                    break;
                } catch (FileNotFoundException e) {
                    // Reached from the connection's input stream or from opening the file.
                    // Unavailable storage moves to the next URL, while under 2048 free bytes
                    // abandons every URL.
                    if (!(GApp.sInstance.getUserSettings().isInternalStorageAvailable()
                            || (DataStorageHelper.isExternalStorageAvailable()
                            && DataStorageHelper.isExternalStorageWriteable()))) {
                        notifyNoSdCard();
                        break;
                    }
                    if (DataStorageHelper.getAvailableSpaceBytes(DataStorageHelper.getDataDir(true)) < 2048) {
                        notifyNoSpace();
                        break urlLoop;
                    }
                    break;
                } catch (IOException e) {
                    String msg = e.getMessage();
                    // A full disk abandons all URLs; other I/O errors move to the next URL.
                    if (msg != null && msg.contains(NO_SPACE_MSG)) {
                        notifyNoSpace();
                        break urlLoop;
                    }
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                } finally {
                    // Runs on every exit from an attempt, including returns, and closes only what
                    // the flags mark as open, ignoring close errors.
                    if (outputOpened) {
                        try {
                            output.flush();
                            output.close();
                        } catch (IOException x) {
                        }
                        output = null;
                        outputOpened = false;
                    }

                    if (inputOpened) {
                        try {
                            input.close();
                        } catch (IOException x) {
                        }
                        input = null;
                        inputOpened = false;
                    }

                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }
                }
            }
        }

        // a missing index file counts as success
        if (resourceFound || !isIndexFile()) {
            notifyOnDownloadCompleteListener(false);
        } else {
            notifyOnDownloadCompleteListener(true);
        }
    }

    /**
     * Listener exceptions are printed and swallowed so they cannot break the download thread.
     */
    private void notifyOnDownloadCompleteListener(boolean success) {
        OnDownloadCompleteListener onDownloadCompleteListener = mOnDownloadCompleteListener.get();
        if (onDownloadCompleteListener != null) {
            try {
                onDownloadCompleteListener.onDownloadComplete(success);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyBadConnection() {
        notifyError(R.string.dlg_bad_connection);
    }

    /**
     * Lets the same error message toast again.
     */
    public static void resetToast() {
        mLastToastSent = 0;
    }

    public void notifyNoSdCard() {
        notifyError(R.string.error_storage_not_available);
    }

    private static void notifyError(final int stringId) {
        // Only the latest id is remembered, so two alternating errors each produce a toast.
        if (mLastToastSent != stringId) {
            mLastToastSent = stringId;

            HandlerHolder.getHandler().post(new Runnable() {
                // The context and message are resolved on the calling thread when the Runnable is
                // built; the toast is shown on the handler's thread, and any Throwable is ignored.
                final Context context = GApp.sInstance;
                final String msg = context.getString(stringId);

                @Override
                public void run() {
                    try {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    } catch (Throwable t) {
                    }
                }
            });
        }
    }

    private void notifyNoSpace() {
        notifyError(R.string.dlg_no_space_on_device);
    }

    private boolean isIndexFile() {
        // Matches the exact file name, with no extension.
        return mFile.getName().equals("index");
    }

    public static interface OnProgressUpdateListener {
        /**
         * amount counts every byte on disk, including bytes from earlier runs when resuming.
         */
        public abstract void onProgressUpdate(long amount, long total);
    }

    public static interface OnDownloadCompleteListener {
        /**
         * success is false for a download cancelled mid-transfer, as well as for failures.
         */
        public abstract void onDownloadComplete(boolean success);
    }
}
