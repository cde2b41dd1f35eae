package com.evsanor.pressreader.android.core.downloading;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide singleton that keeps one advertisement download per issue id running at a time.
 */
public class AdvertisementBagsDownloader {
    private static AdvertisementBagsDownloader sInstance = new AdvertisementBagsDownloader();
    /**
     * Issue ids with a download under way; synchronized because callers run on pool threads.
     */
    private Set<String> mCurrentlyDownloadingAdvertisement = Collections.synchronizedSet(new HashSet<String>());

    public static AdvertisementBagsDownloader getInstance() {
        return sInstance;
    }

    private AdvertisementBagsDownloader() {

    }

    /**
     * Returns true only when this call claimed the issue id and the item had a plastic bag to
     * fetch; false when another download holds the id or there is no bag.
     */
    public boolean downloadAdvertisementBag(MyLibraryItem item) {
        boolean result = false;
        // Check and add are two separate calls, so two threads can both pass the check before
        // either adds the id.
        if (!mCurrentlyDownloadingAdvertisement.contains(item.getIssueId())) {
            mCurrentlyDownloadingAdvertisement.add(item.getIssueId());
            AdvertisementPlasticBag advertisementPlasticBag = item.getAdvertisementPlasticBag();
            if (advertisementPlasticBag != null) {
                downloadPlasticBags(item, advertisementPlasticBag);
                // The id is only released on the bag path; with a null bag it stays in the set and
                // later calls for that issue return false.
                mCurrentlyDownloadingAdvertisement.remove(item.getIssueId());
                System.out.println(":::::::::: advertisement display is downloaded for " + item.getTitle());
                result = true;
            }
        }
        return result;
    }

    /**
     * Each of the six bag kinds is fetched only when flagged custom, one after another on the
     * calling thread, and never forced, so files already on disk are kept.
     */
    private void downloadPlasticBags(MyLibraryItem item, AdvertisementPlasticBag advertisementPlasticBag) {
        if (advertisementPlasticBag.isCustomBag()) {
            AdvertisementBagsDownloader.getInstance().downloadIcon(item.getAdvertisementBag(), advertisementPlasticBag.getUrl(), false);
        }
        if (advertisementPlasticBag.isCustomAdviceBag()) {
            AdvertisementBagsDownloader.getInstance().downloadIcon(item.getAdvertisementAdviceBag(), advertisementPlasticBag.getAdviceUrl(), false);
        }
        if (advertisementPlasticBag.isCustomUnreadBag()) {
            AdvertisementBagsDownloader.getInstance().downloadIcon(item.getAdvertisementUnreadBag(), advertisementPlasticBag.getUnreadUrl(), false);
        }
        if (advertisementPlasticBag.isCustomNewstandBag()) {
            AdvertisementBagsDownloader.getInstance().downloadIcon(item.getAdvertisementNewstandBag(), advertisementPlasticBag.getNewstandUrl(), false);
        }
        if (advertisementPlasticBag.isCustomNewstandAdviceBag()) {
            AdvertisementBagsDownloader.getInstance().downloadIcon(item.getAdvertisementNewstandAdviceBag(), advertisementPlasticBag.getNewstandAdviceUrl(), false);
        }
        if (advertisementPlasticBag.isCustomNewstandUnreadBag()) {
            AdvertisementBagsDownloader.getInstance().downloadIcon(item.getAdvertisementNewstandUnreadBag(), advertisementPlasticBag.getNewstandUnreadUrl(), false);
        }
    }

    /**
     * Skips the fetch when the file exists unless force is set; returns false only for a skipped
     * fetch or a malformed url.
     */
    public boolean downloadIcon(File bitmapFile, String url, boolean force) {
        boolean result = false;
        if (!bitmapFile.exists() || force) {
            URL myFileUrl;
            try {
                myFileUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            }
            try {
                InputStream myInputStream = myFileUrl.openStream();
                ReadableByteChannel readableByteChannel = Channels.newChannel(myInputStream);
                FileOutputStream fileOutputStream = new FileOutputStream(bitmapFile);
                FileChannel fileChannel = fileOutputStream.getChannel();
                // Copies in 16 KB chunks: flip exposes the bytes just read for writing, clear
                // readies the buffer for the next read.
                ByteBuffer buffer = ByteBuffer.allocate(16384);
                while (readableByteChannel.read(buffer) != -1) {
                    ((Buffer) buffer).flip();
                    fileChannel.write(buffer);
                    ((Buffer) buffer).clear();
                }
                ((Buffer) buffer).flip();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached after an IOException too, so true does not mean the file is complete.
            result = true;
        }
        return result;
    }

    /**
     * The busy check here only avoids queuing; downloadAdvertisementBag repeats it on the pool
     * thread. The listener fires even when nothing was downloaded.
     */
    public void downloadBagsAsync(final MyLibraryItem item, final AdvertisementLoadedListener listener) {
        if (!mCurrentlyDownloadingAdvertisement.contains(item.getIssueId())) {
            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Download advertisement for : " + item.getCid()){
                @Override
                public void run() {
                    AdvertisementBagsDownloader.this.downloadAdvertisementBag(item);
                    if (listener != null) {
                        listener.advertisementLoaded();
                    }
                }
            });
        }
    }

    public interface AdvertisementLoadedListener {
        void advertisementLoaded();
    }

}
