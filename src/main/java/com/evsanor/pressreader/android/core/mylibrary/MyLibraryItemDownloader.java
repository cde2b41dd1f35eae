/*
 * Downloads one library item's parts (thumbnail, layout, word index, page images, and either the
 * PDF or the zoom files) and records each finished part as a bit in the item's shared state, which
 * every check here reads through getState(). start() first reads the activation XML through
 * getLicenseFile, which fills the per-part URL lists. It then schedules a DownloadTask for each
 * part whose bit is still clear, holding the task in that part's AtomicReference slot. Each
 * completion listener either sets the part's bit and empties the slot, or re-executes the same
 * task while the slot still holds it. A part started without URLs waits in its slot while the
 * license is fetched asynchronously, and then every waiting part resumes. A finished layout
 * triggers search indexing, and a finished PDF triggers rendering of page one into cached images.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.downloading.DownloadTask;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Expunge;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.trx.ExpungeDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MyLibraryItemDownloader {
    /**
     * Replaced by updateAndStart. Every listener and runnable below reads this field when it runs,
     * not when it was created, so a task scheduled earlier reports to whichever item is current
     * when it completes.
     */
    private MyLibraryItem mItem;
    /**
     * Pool for the part downloads, which stop() removes from. Search indexing and first-page
     * rendering go to the application's own pool instead and are not removed by stop(), although
     * the first-page task is canceled.
     */
    private final ThreadPool mThreadPool;

    public MyLibraryItemDownloader(MyLibraryItem item, ThreadPool threadPool) {
        mItem = item;
        mThreadPool = threadPool;
    }

    /**
     * Only the item is swapped. URL lists, progress counters and task slots carry over, so parts
     * already scheduled keep running and start() skips them through their non-null slots.
     */
    public void updateAndStart(MyLibraryItem item) {
        mItem = item;
        start();
    }

    /**
     * Runs on the calling thread and can block on the license request before any task is
     * scheduled. Each part is started only while its state bit is clear, so calling start() again
     * resumes just the unfinished parts.
     */
    public void start() {
        // Fills the URL lists first so the size checks below can tell whether layout and index
        // URLs exist. A false result is ignored here; a task without URLs falls back to the
        // asynchronous license fetch.
        getLicenseFile(false);
        if ((getState() & 4) == 0) {
            startThumbnailDownloadTask();
        }
        // Items of either advice kind download only the thumbnail. For a download-as-advice item,
        // the thumbnail listener then pauses downloading and clears that flag.
        if (mItem.isAdvice() || mItem.isDownloadAsAdvice()) {
            return;
        }
        // Without layout URLs, createFakeLayout stands in and bit 8 is set as though the layout
        // had been downloaded, so progress and later starts no longer wait for a layout file.
        if ((getState() & 8) == 0 && mItem.mEnableSmart) {
            if (mLayoutUrls.size() > 0) {
                startLayoutDownloadTask();
            } else {
                mItem.createFakeLayout();
                mItem.mState.set(getState() | 8);
                mItem.updateState();
            }
        } else {
            // Reached when the layout bit is already set or smart layout is off. Bit 0x400, which
            // search indexing also sets, is set directly here, so such an item does not wait for
            // indexing.
            mItem.mState.set(getState() | 0x400);
            mItem.updateState();
            mItem.updateDownloadProgress(getProgress(), true);
        }
        // An item with no index URLs gets bit 0x200 at once, so the index counts as done instead
        // of being waited for.
        if ((getState() & 0x200) == 0 && mItem.mEnableSmart) {
            if (mIndexUrls.size() > 0) {
                startIndexDownloadTask();
            } else {
                mItem.mState.set(getState() | 0x200);
                mItem.updateState();
            }
        }
        if ((getState() & 0x10) == 0) {
            startPagesDownloadTask();
        }
        // PDF-capable runs fetch the PDF (bit 0x80) and others fetch the zoom files (bit 0x20).
        // getProgress and calculateTotalSize use the same choice, so only one of the two parts
        // counts.
        if (GApp.sInstance.isPDFSupported()) {
            if ((getState() & 0x80) == 0) {
                startPdfDownloadTask();
            }
        } else {
            if ((getState() & 0x20) == 0) {
                startZoomsDownloadTask();
            }
        }
    }

    /**
     * getAndSet(null) takes each task and empties its slot in one step. Listeners re-execute a
     * failed task only while its slot still holds one, so emptying the slot also ends a retry loop
     * for a task that is already running.
     */
    public void stop() {
        stop(mThumbnailDownloadTask.getAndSet(null));
        stop(mLayoutDownloadTask.getAndSet(null));
        stop(mPagesDownloadTask.getAndSet(null));
        stop(mZoomsDownloadTask.getAndSet(null));
        stop(mPdfDownloadTask.getAndSet(null));
        stop(mIndexDownloadTask.getAndSet(null));
        ThreadPool.TagedRunnable taskToCancel  = mGenerateFirstPageTask.getAndSet(null);
        if(taskToCancel != null) {
        	taskToCancel.cancel();
        }
    }

    private void stop(DownloadTask task) {
        if (task != null) {
            mThreadPool.remove(task);
        }
    }

    /**
     * Builds one candidate URL per service thumbnail base, all sharing the same query suffix, and
     * writes the result to the item's thumbnail file. Nothing is scheduled when the service has no
     * thumbnail URLs.
     */
    private void startThumbnailDownloadTask() {
        DownloadTask task;
        if (mThumbnailDownloadTask.get() == null) {
            List<String> thumbnailUrls = PRRequests.getThumbnailUrls(ServiceManager.getByName(mItem.getServiceName()));
            if (thumbnailUrls != null && thumbnailUrls.size() != 0) {
                // The widget width in pixels is replaced by the nearest width known to
                // ImageSizeResolver before it goes into the query.
                int width = GApp.sInstance.getResources().getDimensionPixelSize(R.dimen.widget_mylibrary_width);
                width = ImageLoaderManager.ImageSizeResolver.findNearestByWidth(width);
                ArrayList<String> urls = new ArrayList<>(thumbnailUrls);
                String postfix = String.format(Locale.US, "?cid=%s&page=1&date=%s&v=%d&width=%d", mItem.getCid(), mItem.getIssueDateString(), mItem.getIssueVersion(), width);
                // The expunge version is appended only when it is non-empty and not "0". For
                // example, version 3 adds &ver=3, while null, empty or "0" leave the suffix
                // unchanged.
                if (!TextUtils.isEmpty(mItem.mExpungeVersion) && !"0".equals(mItem.mExpungeVersion)) {
                    postfix += "&ver=" + mItem.mExpungeVersion;
                }
                for (int i = 0; i < urls.size(); i++) {
                    urls.set(i, urls.get(i) + postfix);
                }
                task = new DownloadTask(10, urls, mItem.getThumbnailFile()).setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {

                    @Override
                    public void onDownloadComplete(boolean result) {
                        if (result) {
                            // Advertisement bags are fetched after the thumbnail. Their failure is
                            // only printed and does not stop the thumbnail bit from being set.
                            if (mItem.getAdvertisementPlasticBag() != null) {
                                try {
                                    mItem.downloadAdvertisementBags();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            mItem.mState.set(getState() | 4);
                            // The pause happens before updateState, so the saved state already
                            // shows the item as paused. Because the flag is cleared, a later
                            // start() no longer returns early for it.
                            if(mItem.isDownloadAsAdvice()) {
                                mItem.pauseDownloading();
                                mItem.setDownloadAsAdvice(false);
                            }
                            mItem.updateState();
                            mItem.updateDownloadProgress(getProgress(), true);
                            mThumbnailDownloadTask.set(null);
                        } else {
                            // A failed thumbnail is retried with the same task, with no limit and
                            // no delay, until stop() empties the slot or the task is canceled.
                            DownloadTask task = mThumbnailDownloadTask.get();
                            if (task != null && !task.isCanceled()) {
                                mThreadPool.execute(task);
                            }
                        }

                    }

                });
                // compareAndSet keeps one thumbnail task even if two callers pass the null check
                // together; the losing task is dropped unscheduled.
                if (mThumbnailDownloadTask.compareAndSet(null, task)) {
                    mThreadPool.execute(task);
                }
            }
        }
    }

    /**
     * Layout download with progress reporting. The listeners store bytes done and total in the
     * volatile layout fields that getProgress reads.
     */
    private void startLayoutDownloadTask() {
        if (mLayoutDownloadTask.get() != null) { return; }
        final File file = mItem.getLayoutFile();
        DownloadTask task = new DownloadTask(10, mLayoutUrls, file).setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {

            @Override
            public void onProgressUpdate(long progress, long total) {
                mLayoutDownloadProgress = progress;
                mLayoutDownloadTotal = total;
                mItem.updateDownloadProgress(getProgress(), false);
            }
        }).setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {

            @Override
            public void onDownloadComplete(boolean result) {
                if (result) {
                    // A download counts only if the zip passes checkZipFileConsistency. Otherwise
                    // the file is deleted, its progress is reset to zero, and control falls
                    // through to the retry below.
                    if (mItem.checkZipFileConsistency(file)) {
                        mItem.mState.set(getState() | 8);
                        mItem.updateState();
                        mItem.updateDownloadProgress(getProgress(), true);
                        // The slot is emptied before indexing is queued, so stop() does not affect
                        // the indexing run that follows.
                        mLayoutDownloadTask.set(null);
                        startSearchIndexing();
                        return;
                    } else {
                        file.delete();
                        mLayoutDownloadProgress = 0;
                    }
                }
                // Reached on a failed transfer or a bad zip. The same task is re-run, keeping its
                // URLs, while the slot holds it and it is not canceled.
                DownloadTask task = mLayoutDownloadTask.get();
                if (task != null && !task.isCanceled()) {
                    mThreadPool.execute(task);
                }
            }
        });
        // With URLs known, the task runs at once. Otherwise it stays in its slot, so the license
        // callback can find it, give it URLs and run it.
        if (mLayoutDownloadTask.compareAndSet(null, task)) {
            if (mLayoutUrls.size() > 0) {
                mThreadPool.execute(task);
            } else {
                getLayoutUrlsThenStartDownloading();
            }
        }
    }

    /**
     * Loads the issue from the downloaded layout and inserts its articles into the search database
     * on the application pool, then sets bit 0x400 and pushes progress.
     */
    private void startSearchIndexing() {
        ThreadPool.TagedRunnable searchRunnable = new ThreadPool.TagedRunnable("MylibraryItemDownloader searchRunnable") {

            @Override
            public void run() {
                Issue issue = Issue.load(mItem);
                try {
                    // Holds the IDs from each inserted article's linked-article list. An article
                    // whose ID is already here is not inserted again, so linked articles met later
                    // on other pages are skipped.
                    List<String> articeIds = new ArrayList<String>();
                    for (Page issuePage : issue.getPages()) {
                        if (issuePage != null) {
                            if (issuePage.getArticles() != null && !issuePage.getArticles().isEmpty()) {
                                for (Article currentArticle : issuePage.getArticles()) {
                                    if (currentArticle != null && !articeIds.contains(currentArticle.getLongArticleId())) {
                                        for (Article article : currentArticle.buildLinkedArticlesList(true)) {
                                            if (!articeIds.contains(article.getLongArticleId())) {
                                                articeIds.add(article.getLongArticleId());
                                            }

                                        }

                                        GApp.sInstance.getSearchDbAdapter().insert(currentArticle);
                                    }
                                }
                            }
                        }
                    }
                    // The bit is set only after the whole walk ends. Any exception is printed and
                    // leaves bit 0x400 clear.
                    mItem.mState.set(getState() | 0x400);
                    mItem.updateState();
                    mItem.updateDownloadProgress(getProgress(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        GApp.sInstance.getThreadPool().execute(searchRunnable);
    }

    /**
     * Resumes a layout task that was waiting for URLs. An empty slot means stop() ran, so nothing
     * happens; still-empty URLs trigger another license fetch.
     */
    private void getLayoutUrlsThenStartDownloading() {
        DownloadTask task = mLayoutDownloadTask.get();
        if (task == null) { return; }
        if (mLayoutUrls.size() > 0) {
            mThreadPool.execute(task.setUrls(mLayoutUrls));
        } else {
            getLicenseFileThenStartDownloading();
        }
    }

    private void startPagesDownloadTask() {
        if (mPagesDownloadTask.get() != null) { return; }
        final File file = mItem.getPagesFile();
        // Page-image download, which arrives as a zip archive. Its URLs come from the license's
        // ThumbnailUrlsByWidth list.
        DownloadTask task = new DownloadTask(5, mPagesUrls, file).setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {

            @Override
            public void onProgressUpdate(long progress, long total) {
                mPagesDownloadProgress = progress;
                mPagesDownloadTotal = total;
                mItem.updateDownloadProgress(getProgress(), false);
            }
        }).setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {

            @Override
            public void onDownloadComplete(boolean result) {
                if (result) {
                    if (mItem.checkZipFileConsistency(file)) {
                        mItem.mState.set(getState() | 0x10);
                        mItem.updateState();
                        // Pushing progress with the bit already set lets getProgress count this
                        // part as finished.
                        mItem.updateDownloadProgress(getProgress(), true);
                        mPagesDownloadTask.set(null);
                        return;
                    } else {
                        file.delete();
                        mPagesDownloadProgress = 0;
                    }
                }
                DownloadTask task = mPagesDownloadTask.get();
                // The retry re-runs the task while the slot still holds it.
                if (task != null) {
                    mThreadPool.execute(task);
                }
            }
        });
        if (mPagesDownloadTask.compareAndSet(null, task)) {
            if (mPagesUrls.size() > 0) {
                mThreadPool.execute(task);
            } else {
                getPagesUrlsThenStartDownloading();
            }
        }
    }

    /**
     * Same resume rule as for layout: an empty slot does nothing, known URLs run the task, and
     * missing URLs fetch the license again.
     */
    private void getPagesUrlsThenStartDownloading() {
        DownloadTask task = mPagesDownloadTask.get();
        if (task == null) { return; }
        if (mPagesUrls.size() > 0) {
            mThreadPool.execute(task.setUrls(mPagesUrls));
        } else {
            getLicenseFileThenStartDownloading();
        }
    }

    private void startZoomsDownloadTask() {
        if (mZoomsDownloadTask.get() != null) { return; }
        final File file = mItem.getZoomsFile();
        // Zoom files are downloaded only when PDF is not supported and are checked as a zip like
        // the layout.
        DownloadTask task = new DownloadTask(1, mZoomsUrls, file).setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {

            @Override
            public void onProgressUpdate(long progress, long total) {
                mZoomsDownloadProgress = progress;
                mZoomsDownloadTotal = total;
                mItem.updateDownloadProgress(getProgress(), false);
            }
        }).setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {

            @Override
            public void onDownloadComplete(boolean result) {
                if (result) {
                    if (mItem.checkZipFileConsistency(file)) {
                        // The part is marked done and its slot emptied.
                        mItem.mState.set(getState() | 0x20);
                        mItem.updateState();
                        mZoomsDownloadTask.set(null);
                        return;
                    } else {
                        file.delete();
                        mZoomsDownloadProgress = 0;
                    }
                }
                DownloadTask task = mZoomsDownloadTask.get();
                if (task != null && !task.isCanceled()) {
                    mThreadPool.execute(task);
                }
            }
        });
        if (mZoomsDownloadTask.compareAndSet(null, task)) {
            if (mZoomsUrls.size() > 0) {
                mThreadPool.execute(task);
            } else {
                getZoomsUrlsThenStartDownloading();
            }
        }
    }

    /**
     * Resumes a waiting zoom task in the same way as the other parts.
     */
    private void getZoomsUrlsThenStartDownloading() {
        DownloadTask task = mZoomsDownloadTask.get();
        if (task == null) { return; }
        if (mZoomsUrls.size() > 0) {
            mThreadPool.execute(task.setUrls(mZoomsUrls));
        } else {
            getLicenseFileThenStartDownloading();
        }
    }

    private void startIndexDownloadTask() {
        if (mIndexDownloadTask.get() != null) { return; }
        final File file = mItem.getIndexFile();
        // Word-index download, accepted only after the same zip check as the layout.
        DownloadTask task = new DownloadTask(5, mIndexUrls, file).setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {

            @Override
            public void onProgressUpdate(long progress, long total) {
                mIndexDownloadProgress = progress;
                mIndexDownloadTotal = total;
                mItem.updateDownloadProgress(getProgress(), false);
            }
        }).setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {

            @Override
            public void onDownloadComplete(boolean result) {
                if (result) {
                    DownloadTask task = mIndexDownloadTask.get();
                    if (mItem.checkZipFileConsistency(file)) {
                        mItem.mState.set(getState() | 0x200);
                        mItem.updateState();
                        mIndexDownloadTask.set(null);
                        return;
                    } else {
                        // A bad index zip is deleted and the zeroed progress is pushed at once,
                        // before the retry below.
                        file.delete();
                        mIndexDownloadProgress = 0;
                        mItem.updateDownloadProgress(getProgress(), true);
                    }
                }
                DownloadTask task = mIndexDownloadTask.get();
                if (task != null && !task.isCanceled()) {
                    mThreadPool.execute(task);
                }
            }
        });
        if (mIndexDownloadTask.compareAndSet(null, task)) {
            if (mIndexUrls.size() > 0) {
                mThreadPool.execute(task);
            } else {
                getIndexUrlsThenStartDownloading();
            }
        }
    }

    /**
     * Resumes a waiting index task in the same way as the other parts.
     */
    private void getIndexUrlsThenStartDownloading() {
        DownloadTask task = mIndexDownloadTask.get();
        if (task == null) { return; }
        if (mIndexUrls.size() > 0) {
            mThreadPool.execute(task.setUrls(mIndexUrls));
        } else {
            getLicenseFileThenStartDownloading();
        }
    }

    private void startPdfDownloadTask() {
        if (mPdfDownloadTask.get() != null) { return; }
        final File file = mItem.getPdfFile();
        // PDF download. Unlike the zip parts, the file is accepted on a successful transfer
        // without a consistency check.
        DownloadTask task = new DownloadTask(5, mPdfDownloadUrls, file).setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {

            @Override
            public void onProgressUpdate(long progress, long total) {
                mPdfDownloadProgress = progress;
                mPdfDownloadTotal = total;
                mItem.updateDownloadProgress(getProgress(), false);
            }
        }).setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {

            @Override
            public void onDownloadComplete(boolean result) {
                if (result) {
                    mItem.mState.set(getState() | 0x80);
                    mItem.updateState();
                    mItem.updateDownloadProgress(getProgress(), true);
                    mPdfDownloadTask.set(null);
                    // Rendering of page one starts only after the PDF bit is saved and the slot
                    // emptied.
                    startGenerateFirstPageTask();
                } else {
                    DownloadTask task = mPdfDownloadTask.get();
                    if (task != null && !task.isCanceled()) {
                        mThreadPool.execute(task);
                    }
                }
            }
        });
        if (mPdfDownloadTask.compareAndSet(null, task)) {
            if (mPdfDownloadUrls.size() > 0) {
                mThreadPool.execute(task);
            } else {
                getPdfUrlsThenStartDownloading();
            }
        }
    }
    
    /**
     * Holds the first-page task once it is queued. startGenerateFirstPageTask returns early while
     * it is non-null, and only stop() clears it, so page one is rendered at most once between
     * stops.
     */
    private final AtomicReference<ThreadPool.TagedRunnable> mGenerateFirstPageTask = new AtomicReference<ThreadPool.TagedRunnable>();
    /**
     * Opens the downloaded PDF on the application pool and caches one image of page one, plus a
     * second image on screens whose SCREEN_SIZE is 3 or more. The controller is released in
     * finally, and any Throwable is only printed.
     */
    public void startGenerateFirstPageTask() {
    	if (mGenerateFirstPageTask.get() != null) { return; }
    	
    	final Runnable task = new ThreadPool.TagedRunnable("Generate first page") {
			@Override
			public void run() {
				PdfDocumentController mController = new PdfDocumentController();
				// The document is opened with the item, the account's client number, the device ID
				// and the item's activation password.
				mController.setDocument(new PdfDocument(mItem, GApp.sInstance.getGeneralInfo().getClientNumber(), GApp.sInstance.getGeneralInfo().getDeviceId(), mItem.ActivationPassword));
				try {
					Display display = ((WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		            DisplayMetrics metrics = new DisplayMetrics();
		            display.getMetrics(metrics);
					// A document with no pages, or a page 1 of non-positive width or height, ends
					// the task with no image.
					if (mController.getDocument().getPageCount() < 1) {
						return;
					}

					final int page_width = (int)mController.getDocument().getPageWidth(1);
					final int page_height = (int)mController.getDocument().getPageHeight(1);
					
					if (page_width <= 0 || page_height <= 0) {
						return;
					}
					
					float scale = 0.0f;

					final int mAdditionalNavHeight = GlobalConfiguration.getNavBarHeight();
					
					// The first scale fits the page width into the shorter screen side, with the
					// nav bar added to the height. For example, 1080x1920 with a nav bar of 0
					// gives 1080, and a 540-wide page gives scale 2.0.
					int view_width = Math.min(metrics.heightPixels+ mAdditionalNavHeight, metrics.widthPixels);
					
					if(page_width <= 0) {
						return;
					}

					scale = (float)view_width / page_width;
					generateFirstPageImage(scale, mController);
                    
                    // On screens whose SCREEN_SIZE is 3 or more, a second image is rendered at a
                    // scale that depends on the reading mode.
                    if(GlobalConfiguration.SCREEN_SIZE >= 3) {
                    	if(GApp.sInstance.getUserSettings().isNewspaperViewSinglePageMode(mItem.getCid())) {
	                    	// Single-page mode fits the page width into the longer side. For
	                    	// example, 1920 / 540 gives a scale of about 3.56, cached as page-356.
	                    	view_width = Math.max(metrics.heightPixels+ mAdditionalNavHeight, metrics.widthPixels);
	    	            	scale = (float)view_width / page_width;
                    	}
                    	else {
                    		final Resources res = GApp.sInstance.getResources();
                        	int statusBarHeight = 0;
                        	
                            // Reserves space for on-screen chrome. Without single-tap zoom it adds
                            // the nav bar, 4 px, the action bar, the section slider and the status
                            // bar. With single-tap zoom it adds the nav and status bars only below
                            // API 19, and nothing from API 19 up.
                            if (!GApp.sInstance.getUserSettings().isSingleTapToggleZoom()) {
                                	// approx desired height position of bottom
                            	statusBarHeight = mAdditionalNavHeight + 4 + res.getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) +
                            			res.getDimensionPixelSize(R.dimen.slider_sections_height) +
                            			GlobalConfiguration.getStatusBarHeight();
                            } else if(Build.VERSION.SDK_INT < 19)
                            	statusBarHeight = mAdditionalNavHeight + GlobalConfiguration.getStatusBarHeight();
                    		// The spread scale fits the page height into the shorter side minus
                    		// the chrome, capped so two pages fit across the longer side. For
                    		// example, 1080 with no chrome over a height of 800 gives 1.35, the
                    		// cap 1920 / 1080 gives 1.78, and 1.35 is kept.
                    		view_width = Math.min(metrics.heightPixels+ mAdditionalNavHeight, metrics.widthPixels) - statusBarHeight;
        	            	scale = (float)view_width / page_height;
                	    	int view_height = Math.max(metrics.heightPixels+ mAdditionalNavHeight, metrics.widthPixels);
                	    	scale = Math.min(scale, (float)view_height / (page_width*2));
                    	}
                		
                		generateFirstPageImage(scale, mController);

                    }
				}
				catch (Throwable e) {
					e.printStackTrace();					
				}
				finally {
					mController.release();
				}
			}
		};
    	
        if (mGenerateFirstPageTask.compareAndSet(null, (ThreadPool.TagedRunnable)task)) {
            GApp.sInstance.getThreadPool().execute((ThreadPool.TagedRunnable) task);
        }
    	
    }
    
    /**
     * Renders page 1 at the given scale into a PNG in the item's page-1 cache folder, skipping the
     * work when a non-empty file for that scale already exists.
     */
    private void generateFirstPageImage(float scale, PdfDocumentController mController) {
		// The file name carries the scale as a rounded percent. A scale of 1.35 gives page-135 and
		// 2.0 gives page-200, so each scale has its own cache entry.
		File cacheFile = new File(mItem.getCacheDir("/pdfcache/" + 1), String.format(Locale.US, "page-%.0f", scale*100));
		// A zero-length file counts as missing and is rendered again.
		if (!cacheFile.exists() || cacheFile.length() <= 0){
			final int width  = (int)(mController.getDocument().getPageWidth(1) * scale);
			final float pageHeight = (float)mController.getDocument().getPageHeight(1);
			try {
				final int height = (int)(pageHeight * scale);
				
				// The bitmap is filled with white first, and the page is then rendered over it
				// with the chosen background color.
				Bitmap b = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
			    Canvas c = new Canvas(b);
			    final int bg_color = Color.WHITE;
			    c.drawColor(bg_color);
			    
			    int pdfBgColor = bg_color;
			    // A positive item color is treated as RGB. Adding Color.BLACK (0xFF000000) makes
			    // it opaque, so 0x336699 becomes 0xFF336699; zero or negative values keep white.
			    if(mItem.getBackgroundColor() > 0) {
			    	pdfBgColor = Color.BLACK + mItem.getBackgroundColor();
			    }
	            // Only a successful render is written to the cache; a failed render leaves no
	            // file, so the next call tries again.
	            boolean result = mController.getDocument().renderPageToBitmapWithBackground(b, 1, scale, scale, pdfBgColor);
	            if(result) {
	                try {
				    	// Creates the page-1 cache folder on the first write.
				    	cacheFile.getParentFile().mkdirs();
		                FileOutputStream out = new FileOutputStream(cacheFile);
		                b.compress(Bitmap.CompressFormat.PNG, 100, out);
		                out.close();
		                b.recycle();
	                }
	                catch(Throwable e) {
	    				e.printStackTrace();
				    }
	            }
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
    }

    /**
     * Resumes a waiting PDF task in the same way as the other parts.
     */
    private void getPdfUrlsThenStartDownloading() {
        DownloadTask task = mPdfDownloadTask.get();
        if (task == null) { return; }
        if (mPdfDownloadUrls.size() > 0) {
            mThreadPool.execute(task.setUrls(mPdfDownloadUrls));
        } else {
            getLicenseFileThenStartDownloading();
        }
    }

    /**
     * Fetches the license away from the caller's thread and, on success, resumes every part still
     * waiting in its slot. A false result resumes nothing.
     */
    private void getLicenseFileThenStartDownloading() {
        Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // getLicenseFile runs on an IO thread. Because it is synchronized, this call waits
                // while start() or update() is in the middle of a request.
                subscriber.onNext(getLicenseFile(false));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
                .subscribe(new Action1<Boolean>() {

                    @Override
                    public void call(Boolean result) {
                        // Each resume method does nothing for a part whose slot is empty, runs its
                        // task once URLs exist, and calls back into this method for a part whose
                        // list is still empty.
                        if (result) {
                            getLayoutUrlsThenStartDownloading();
                            getIndexUrlsThenStartDownloading();
                            getPagesUrlsThenStartDownloading();
                            getPdfUrlsThenStartDownloading();
                            getZoomsUrlsThenStartDownloading();
                        }
                    }
                });
    }

    /**
     * Fetches the activation (license) XML and fills the item and the URL lists from it. It
     * returns true without a network request when PDF URLs are already known. It returns false
     * when offline, when the item has no license URLs, or when no license is read. The method is
     * synchronized, so concurrent callers cannot fill the same URL lists at once. When update is
     * true, a changed layout or expunge version also invalidates downloaded files.
     */
    private synchronized boolean getLicenseFile(boolean update) {
        boolean result = false;
        // When PDF URLs are already known, no request is made and true is returned. So update()
        // re-reads the license only while the PDF list is empty.
        if (!NetworkConnectionManager.isNetworkAvailable() || mItem.mLicenseUrls.isEmpty() || !mPdfDownloadUrls.isEmpty()) {
            if (!mPdfDownloadUrls.isEmpty()) {
                result = true;
            }
            return result;
        }
        // One license URL is picked at random on each call. With three URLs, each has a
        // one-in-three chance.
        final String licenseUrl = mItem.mLicenseUrls.get(new Random().nextInt(mItem.mLicenseUrls.size()));
        final String xmlns = "http://tempuri.org/";
        RootElement root = new RootElement(xmlns, "ActivationResponse");
        // Set only when the closing ActivationResponse tag is parsed, so a truncated or missing
        // response leaves it false.
        final NDWrapper<Boolean> licenseRead = new NDWrapper<Boolean>(false);
        root.setEndElementListener(new EndElementListener() {

            public void end() {
                licenseRead.value = true;
            }
        });

        // Each handler below copies one field of the response into the item or into a URL list
        // when its end tag is parsed, inside the getContent call and under this method's lock.
        Element child = root.getChild(xmlns, "Certificate");
        EndTextElementListener certificateElementListener = new EndTextElementListener() {

            public void end(String body) {
                mItem.mCertificateString = body;
            }
        };
        child.setEndTextElementListener(certificateElementListener);

        child = root.getChild(xmlns, "Issue");
        EndTextElementListener issueElementListener = new EndTextElementListener() {

            public void end(String body) {
                mItem.mIssueId = body;
            }
        };
        child.setEndTextElementListener(issueElementListener);

        child = root.getChild(xmlns, "EncryptionType");
        EndTextElementListener encryptionElementListener = new EndTextElementListener() {

            public void end(String body) {
                // Text that is not a number makes Integer.valueOf throw NumberFormatException
                // during the parse.
                mItem.EncryptionType = Integer.valueOf(body);
            }
        };
        child.setEndTextElementListener(encryptionElementListener);

        child = root.getChild(xmlns, "ExpirationDate");
        EndTextElementListener expirationElementListener = new EndTextElementListener() {

            public void end(String body) {
                try {
                    // A date that is not yyyy-MM-dd is printed, and the previous expiration date
                    // is kept.
                    mItem.mExpirationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(body);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        };
        child.setEndTextElementListener(expirationElementListener);

        child = root.getChild(xmlns, "LayoutVersion");
        EndTextElementListener layoutVersionListener = new EndTextElementListener() {

            public void end(String body) {
                // With update true, a changed version invalidates the layout and index through
                // reloadLayout; for example, 4 changing to 5 deletes both files. With update
                // false, the new value is only recorded.
                int oldValue = mItem.mLayoutVersion;
                mItem.mLayoutVersion = Integer.parseInt(body);
                if (update && oldValue != mItem.mLayoutVersion) {
                    reloadLayout();
                }
            }
        };
        child.setEndTextElementListener(layoutVersionListener);

        child = root.getChild(xmlns, "ExpungeVersion");
        final NDWrapper<String> expunge = new NDWrapper<String>();
        EndTextElementListener expungeVersionListener = new EndTextElementListener() {

            public void end(String body) {
                // ExpungeVersion fills the value only while it is still empty. ExpungeID always
                // overwrites, so ExpungeID wins in either order.
                if (TextUtils.isEmpty(expunge.value)) {
                    expunge.value = body;
                }
            }
        };
        child.setEndTextElementListener(expungeVersionListener);
        
        child = root.getChild(xmlns, "ExpungeID");
        EndTextElementListener expungeIdListener = new EndTextElementListener() {

            public void end(String body) {
                expunge.value = body;
            }
        };
        child.setEndTextElementListener(expungeIdListener);
        child = root.getChild(xmlns, "DocumentInfo").getChild(xmlns, "IsRightToLeft");
        EndTextElementListener rightToLeftListener = new EndTextElementListener() {

            public void end(String body) {
                // Any text other than exactly "true" reads as left-to-right.
                mItem.mIsRightToLeft = "true".equals(body);
            }
        };
        child.setEndTextElementListener(rightToLeftListener);

        // Each Url element is appended to its list, and the lists are never cleared here.
        child = root.getChild(xmlns, "DownloadUrls").getChild(xmlns, "Url");
        EndTextElementListener documentElementListener = new EndTextElementListener() {

            public void end(String body) {
                mPdfDownloadUrls.add(body);
            }
        };
        child.setEndTextElementListener(documentElementListener);

        child = root.getChild(xmlns, "WordIndexUrls").getChild(xmlns, "Url");
        EndTextElementListener indexUrlsListener = new EndTextElementListener() {

            public void end(String body) {
                mIndexUrls.add(body);
            }
        };
        child.setEndTextElementListener(indexUrlsListener);

        child = root.getChild(xmlns, "SmartLayoutUrls").getChild(xmlns, "Url");
        EndTextElementListener layoutUrlsListener = new EndTextElementListener() {

            public void end(String body) {
                mLayoutUrls.add(body);
            }
        };
        child.setEndTextElementListener(layoutUrlsListener);

        // ThumbnailUrlsByWidth feeds the pages list, not the thumbnail task, which builds its own
        // URLs from the service.
        child = root.getChild(xmlns, "ThumbnailUrlsByWidth").getChild(xmlns, "Url");
        EndTextElementListener thumbnailUrlsListener = new EndTextElementListener() {

            public void end(String body) {
                mPagesUrls.add(body);
            }
        };
        child.setEndTextElementListener(thumbnailUrlsListener);

        child = root.getChild(xmlns, "ZoomUrls").getChild(xmlns, "Url");
        EndTextElementListener zoomsUrlsListener = new EndTextElementListener() {

            public void end(String body) {
                mZoomsUrls.add(body);
            }
        };
        child.setEndTextElementListener(zoomsUrlsListener);

        // Page data is read from the license only while bit 0x40 is clear. The bit is set below
        // once at least one page has loaded, so later reads skip page parsing.
        Page.LoaderFromLicenseXml pageLoader = null;
        if ((mItem.getState() & 0x40) == 0) {
            child = root.getChild(xmlns, "DocumentInfo").getChild(xmlns, "Pages");
            pageLoader = Issue.getPagesLoaderFromLicenseXml(mItem, xmlns, child);
        }

        // The item's stored expunges are deleted before the request, and the Expunge loader
        // refills them from the response.
        ExpungeDbAdapter.delete(mItem);
        child = root.getChild(xmlns, "DocumentInfo").getChild(xmlns, "Expunges");
        new Expunge.LoaderFromLicenseXml(mItem, xmlns, child);

        try {
            // The response is parsed as it streams. AssertionError and other exceptions end the
            // call with false, and the URL lists keep whatever was appended before the failure.
            HttpRequestHelper.getContent(licenseUrl, root.getContentHandler());
        } catch (AssertionError e1) {
            e1.printStackTrace();
            return result;
        } catch (Exception e2) {
            e2.printStackTrace();
            return result;
        }
        // getContent swallows a failed request (a refused license among them), so nothing read
        // counts as a failure too.
        if (!licenseRead.value) {
            return result;
        }

        // The new expunge value is compared with the stored one before it is saved below. A
        // changed value wipes the page images, the layout if present, the thumbnail and the cache
        // folder, but only on update. A missing value skips this.
        if (update && expunge.value != null && !expunge.value.equals(mItem.mExpungeVersion)) {
            // Clears the pages bit (0x10) and bit 1 so the next start() downloads the pages again.
            mItem.mState.set(mItem.getState() & ~0x10
                    & ~1);

            File file = mItem.getPagesFile();
            if (file != null && file.exists()) {
                file.delete();
            }

            if(mItem.hasLayout()) {
            	reloadLayout();
            }

            // Clears the thumbnail bit (4) and bit 1 so the thumbnail is fetched again.
            mItem.mState.set(mItem.getState() & ~4
                    & ~1);
            file = mItem.getThumbnailFile();
            if (file != null && file.exists()) {
                file.delete();
            }

            FileUtil.deleteDirectory(mItem.getRootCacheDir());
        }

        // Saved even when update is false. It becomes null when the response has no expunge
        // element, and the next comparison is made against it.
        mItem.mExpungeVersion = expunge.value;
        if (pageLoader != null && pageLoader.getCount() > 0) {
            mItem.mState.set(mItem.getState() | 0x40);
            mItem.updateState();
        }
        // Persists the fields read from the license and the state bits changed above.
        MyLibraryItemDbAdapter.update(mItem);

        result = true;
        return result;
    }

    /**
     * Clears the layout bit (8), the index bit (0x200) and bit 1, deletes both files, and removes
     * the item's search rows, so the next start() downloads and indexes both again. It does not
     * call updateState.
     */
    private void reloadLayout() {
        mItem.mState.set(mItem.getState() & ~8
                & ~1 & ~0x200);
        File file = mItem.getLayoutFile();
        if (file != null && file.exists()) {
            file.delete();
        }
        file = mItem.getIndexFile();
        if (file != null && file.exists()) {
            file.delete();
        }
        GApp.sInstance.getSearchDbAdapter().delete(mItem);
    }

    /**
     * Returns a 0–100 percent for the four counted parts. It uses fixed weights while any
     * unfinished part has an unknown size, and byte counts otherwise.
     */
    private int getProgress() {
        long progress = 0;
        long total = 0;
        int result;

        // True when some part is neither finished nor sized yet, meaning its total is still 0.
        if ((mItem.getState() & 8) == 0 && mLayoutDownloadTotal == 0 ||
                (mItem.getState() & 0x200) == 0 && mIndexDownloadTotal == 0 ||
                (mItem.getState() & 0x10) == 0 && mPagesDownloadTotal == 0 ||
                (GApp.sInstance.isPDFSupported() ?
                        ((mItem.getState() & 0x80) == 0 && mPdfDownloadTotal == 0)
                : ((mItem.getState() & 0x20) == 0 && mZoomsDownloadTotal == 0))) {

            total = 100;
            // The weights are layout 1, index 3, pages 36, and PDF or zoom 60, which add up to
            // total 100. For example, with layout, index and pages done and the PDF unsized, the
            // result is 1+3+36+0 = 40%.
            long tmpProgress = (mItem.getState() & 8) != 0 ? 1 : (mLayoutDownloadTotal != 0 ? mLayoutDownloadProgress / mLayoutDownloadTotal : 0);
            progress += tmpProgress;
            tmpProgress = (mItem.getState() & 0x200) != 0 ? 3 : (mIndexDownloadTotal != 0 ? mIndexDownloadProgress / mIndexDownloadTotal : 0);
            progress += tmpProgress;
            tmpProgress = (mItem.getState() & 0x10) != 0 ? 36 : (mPagesDownloadTotal != 0 ? mPagesDownloadProgress / mPagesDownloadTotal : 0) * 36;
            progress += tmpProgress;
            if (!GApp.sInstance.isPDFSupported()) {
                tmpProgress = (mItem.getState() & 0x20) != 0 ? 60 : (mZoomsDownloadTotal != 0 ? mZoomsDownloadProgress / mZoomsDownloadTotal : 0) * 60;
                progress += tmpProgress;
            } else {
                tmpProgress = (mItem.getState() & 0x80) != 0 ? 60 : (mPdfDownloadTotal != 0 ? mPdfDownloadProgress / mPdfDownloadTotal : 0) * 60;
                progress += tmpProgress;
            }
        } else {
            // Finished parts count their file length as both done and total, and others count
            // their streamed bytes. For example, layout 200, index 100, pages 300 of 700 and PDF 0
            // of 1000 give 600 of 2000, which is 30%.
            long tmpProgress = (mItem.getState() & 8) != 0 ? mItem.getLayoutFile().length() : mLayoutDownloadProgress;
            progress += tmpProgress;
            tmpProgress = (mItem.getState() & 0x200) != 0 ? mItem.getIndexFile().length() : mIndexDownloadProgress;
            progress += tmpProgress;
            tmpProgress = (mItem.getState() & 0x10) != 0 ? mItem.getPagesFile().length() : mPagesDownloadProgress;
            progress += tmpProgress;
            long tmpTotal = (mItem.getState() & 8) != 0 ? mItem.getLayoutFile().length() : mLayoutDownloadTotal;
            total += tmpTotal;
            tmpTotal = (mItem.getState() & 0x200) != 0 ? mItem.getIndexFile().length() : mIndexDownloadTotal;
            total += tmpTotal;
            tmpTotal = (mItem.getState() & 0x10) != 0 ? mItem.getPagesFile().length() : mPagesDownloadTotal;
            total += tmpTotal;
            if (!GApp.sInstance.isPDFSupported()) {
                tmpProgress = (mItem.getState() & 0x20) != 0 ? mItem.getZoomsFile().length() : mZoomsDownloadProgress;
                progress += tmpProgress;
                tmpTotal = (mItem.getState() & 0x20) != 0 ? mItem.getZoomsFile().length() : mZoomsDownloadTotal;
                total += tmpTotal;
            } else {
                tmpProgress = (mItem.getState() & 0x80) != 0 ? mItem.getPdfFile().length() : mPdfDownloadProgress;
                progress += tmpProgress;
                tmpTotal = (mItem.getState() & 0x80) != 0 ? mItem.getPdfFile().length() : mPdfDownloadTotal;
                total += tmpTotal;
            }
        }

        if (total == 0) {
            result = 0;
        } else {
            // Progress is capped at total, so the result never exceeds 100.
            if (progress > total) {
                progress = total;
            }

            result = (int) (100 * progress / total);
        }
        return result;
    }

    private void calculateTotalSize() {
        LinkedList<URL> toDownloadUrls = new LinkedList<>();
        List<String> thumbnailUrls = PRRequests.getThumbnailUrls(ServiceManager.getByName(mItem.getServiceName()));
        String postfix = "?cid=" + mItem.getCid() + "&date=" + mItem.getIssueDateString() + "&page=1&width=" + GlobalConfiguration.PAGE_PREVIEW_WIDTH;
        try {
            toDownloadUrls.add(new URL(thumbnailUrls.get(0) + postfix));
        } catch (MalformedURLException e) { }
        addUrlToGeneralList(toDownloadUrls, mLayoutUrls);
        addUrlToGeneralList(toDownloadUrls, mPagesUrls);
        addUrlToGeneralList(toDownloadUrls, mIndexUrls);
        List<String> needLink = GApp.sInstance.isPDFSupported() ? mPdfDownloadUrls : mZoomsUrls;
        addUrlToGeneralList(toDownloadUrls, needLink);
    }

    private void addUrlToGeneralList(LinkedList<URL> list, List<String> urls) {
        if (urls != null && urls.size() > 0) {
            try {
                URL uRL = new URL(urls.get(0));
                list.add(uRL);
            } catch (MalformedURLException e) {}
        }
    }

    /**
     * URL lists filled by getLicenseFile and handed to each part's task. The volatile counters are
     * written by download callbacks and read by getProgress on other threads.
     */
    private final List<String> mLayoutUrls = new ArrayList<String>();
    private volatile long mLayoutDownloadProgress;
    private volatile long mLayoutDownloadTotal;

    private final List<String> mPagesUrls = new ArrayList<String>();
    private volatile long mPagesDownloadProgress;
    private volatile long mPagesDownloadTotal;

    private final List<String> mZoomsUrls = new ArrayList<String>();
    private volatile long mZoomsDownloadProgress;
    private volatile long mZoomsDownloadTotal;

    private final List<String> mPdfDownloadUrls = new ArrayList<String>();
    private volatile long mPdfDownloadProgress;
    private volatile long mPdfDownloadTotal;

    private final List<String> mIndexUrls = new ArrayList<String>();
    private volatile long mIndexDownloadProgress;
    private volatile long mIndexDownloadTotal;

    /**
     * Each slot holds its part's task from scheduling until success or stop(). compareAndSet on it
     * keeps one task per part, and listeners retry only while it is non-null.
     */
    private final AtomicReference<DownloadTask> mThumbnailDownloadTask = new AtomicReference<DownloadTask>();
    private final AtomicReference<DownloadTask> mLayoutDownloadTask = new AtomicReference<DownloadTask>();
    private final AtomicReference<DownloadTask> mPagesDownloadTask = new AtomicReference<DownloadTask>();
    private final AtomicReference<DownloadTask> mZoomsDownloadTask = new AtomicReference<DownloadTask>();
    private final AtomicReference<DownloadTask> mPdfDownloadTask = new AtomicReference<DownloadTask>();
    private final AtomicReference<DownloadTask> mIndexDownloadTask = new AtomicReference<DownloadTask>();

    /**
     * Reads the item's state bits, which every start check and listener works from.
     */
    public int getState() {
        return mItem.getState();
    }

    /**
     * Re-reads the license with invalidation enabled. It runs no request while PDF URLs are
     * already known.
     */
    public void update() {
        getLicenseFile(true);
    }

}
