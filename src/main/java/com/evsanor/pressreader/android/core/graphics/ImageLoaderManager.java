/*
 * Runs image loads on a fixed-size pool and delivers each decoded bitmap to the view it was
 * requested for. Each task binds to a view through a tag and re-checks that binding at every slow
 * step. It reads an on-disk cache first, then downloads, then writes the PNG back to disk. Results
 * are posted to the main-thread handler. The pool keeps one registered task per view key;
 * submitting a new task for the same key hands the previous one to remove, and finishing a task
 * unregisters its key. Some tasks have no view and only stop when cancelled.
 */
package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.collection.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;
import com.evsanor.pressreader.android.view.ViewBitmapInterface;

import ep.odyssey.PdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * Every Runnable given to this pool must be an ImageLoaderTask, because the overridden execute and
 * afterExecute cast to it. Callers should build a task and submit it in one go. Task constructors
 * bind the view at once, so building a task changes the view's tag and, where asked, clears its
 * image.
 */
public class ImageLoaderManager extends ThreadPool {
        
    /**
     * Placed on the thumbnail params; those params start out as Width.
     */
    public enum Scale {
        None,
        Width,
        Height
    }
    
    /**
     * Keyed by ImageLoaderTask.getHashCode, which is the bound view's hashCode, or the task's own
     * hashCode when it has no live view. A later submit for the same key replaces the entry, so at
     * most one task is registered per view.
     */
    private final ConcurrentMap<Integer, ImageLoaderTask> mTasks = new ConcurrentHashMap<Integer, ImageLoaderTask>(); 
    
    public ImageLoaderManager() {
        super("ImageLoaderManager");
        
        // Core and maximum sizes are both twice CPU_COUNT, so the pool size stays fixed. The
        // one-second keep-alive only applies to threads above the core size, and there are none
        // here.
        mExecutor = new ThreadPoolExecutor(CPU_COUNT * 2, CPU_COUNT * 2, 1L,
                TimeUnit.SECONDS, getDefaultQueue(),
                new DefaultThreadFactory(TAG)) {
            @Override
            public void execute(Runnable r) {
                // A non-ImageLoaderTask Runnable fails here with a ClassCastException before it is
                // queued.
                ImageLoaderTask t = (ImageLoaderTask) r;
                // Drop any pending task bound to the same view
                ImageLoaderManager.this.remove(mTasks.get(t.getHashCode()));
                
                // The new task is registered before it is queued, so a submit that follows at once
                // for the same view can find it and hand it to remove.
                mTasks.put(t.getHashCode(), t);
                
                super.execute(t);
            }
            
            @Override
            protected void afterExecute(Runnable r, java.lang.Throwable t) {
                ImageLoaderTask task = (ImageLoaderTask) r;
                // The key is looked up again after run, so it may differ from the key used at
                // submit time if the view reference was cleared in between.
                mTasks.remove(task.getHashCode());
                
                super.afterExecute(r, t);
            };
        };
    }
    
    @Override
    public void shutdown() {
        super.shutdown();
        
        // Tasks still queued or running stay in the executor; only the lookup map is emptied.
        mTasks.clear();
    }
    
    /**
     * A country marked to skip loading gets no task at all, and the view keeps whatever image it
     * already has.
     */
    public void loadFlag(ImageView img, Country country) {
        if (country.isIgnoreLoadImage()) {
            return;
        }
        execute(new LoadCountryFlagTask(img, country));
    }
    
    /**
     * The task looks up a progress sibling with id progress in the view's parent, if the view has
     * a parent.
     */
    public void loadIssueThumbnail(View view, LoadIssueThumbnailParams params) {
        execute(new LoadIssueThubmnailTask(view, params));
    }
    
    public void loadIssueThumbnail(ImageView view, LoadIssueThumbnailParams params, View progressView) {
        execute(new LoadIssueThubmnailTask(view, params, progressView));
    }
    
    public void loadMyLibraryThumbnail(View view, MyLibraryThumbnailParams params) {
        execute(new LoadMyLibraryThumbnailTask(view, params));
    }    
        
    /**
     * The resource URL serves as the view's tag, the disk cache key source and the download
     * address.
     */
    public void loadRssItemThumbnail(ImageView imageView, String resourceUrl) {
        execute(new BitmapDownloaderTask(imageView, resourceUrl));
    }
        
    /**
     * Shared settings for thumbnail requests. They are copied with clone when earlier issue dates
     * are probed. The copy is shallow, so cache, newspaper and group stay shared with the
     * original.
     */
    public static abstract class NewspapersThumbnailParams implements Cloneable {
        /**
         * LoadIssueThubmnailTask does nothing when this is null. It is also the starting day for
         * the old-image scan.
         */
        public Date issueDate;

        /**
         * Requested pixel size. Zero or less leaves it out of the URL parameters.
         */
        public int width;
        public int height;
        
        public Scale scale = Scale.Width;
        
        /**
         * When true, binding clears the view's image at once. When false, the view keeps its old
         * image, and a failed issue load ends with an explicit null delivery instead.
         */
        public boolean nullImage = true;    
        
        /**
         * Enables showing an earlier day's cached thumbnail before, or instead of, the exact one.
         */
        public boolean loadOldCachedImage;   
        /**
         * Lower bound for the My Library scan. That scan is skipped when this is null or later
         * than issueDate.
         */
        public Date loadOldCachedImageMinDate;
        
        /**
         * Optional in-memory cache. Issue tasks put only exact, non-old bitmaps into it, keyed by
         * getUrlParams.
         */
        public LruCache<String, Bitmap> cache;
        
        public int widthView;
        public int heightView;
        
        /**
         * The result is used as the view tag and as the source of the cache key. Issue tasks also
         * append it to the download URL, so the same inputs must always give the same string.
         */
        public abstract String getUrlParams();
        
        /**
         * Hook that runs on the worker thread before a bitmap is cached and shown. Returning null
         * drops the image.
         */
        public Bitmap prepareImage(Bitmap bitmap) {
            return bitmap;
        }
        
        /**
         * Shallow copy through Object.clone. Fields that refer to objects still point at the same
         * instances. The catch branch cannot run because the class implements Cloneable.
         */
        @Override
        public Object clone() {
            Object result = null;
            
            try {
                result = super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            
            return result;
        }
    }
    
    public static class LoadIssueThumbnailParams extends NewspapersThumbnailParams {
        public final Newspaper newspaper;

        /**
         * Only newspaper and issueDate are set here; the sizes, scale and flags are set on the
         * fields by the caller.
         */
        public LoadIssueThumbnailParams(Newspaper newspaper, Date issueDate) {  
            this.newspaper = newspaper;
            this.issueDate = issueDate;
        }
        
        @Override
        public String getUrlParams() {   
            // Without a date the tag and cache key are an empty string, but run returns before
            // loading anything in that case.
            if (issueDate == null)
                return "";
            
            // Locale.US keeps the digits ASCII whatever the device locale, so cache keys match
            // across locales.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
            
            // Result shape: ?cid=C&page=1&date=yyyyMMdd&v=V, then &ver=E when an expunge version
            // is set, then rounded width and height when positive.
            StringBuilder res = new StringBuilder("?cid=" + newspaper.getCid());
            res.append("&page=1");
            if (issueDate != null)
                res.append("&date=").append(formatter.format(issueDate));                
            res.append("&v=").append(newspaper.mIssueVersion);
            if (!TextUtils.isEmpty(newspaper.mExpungeVersion)) {
                res.append("&ver=").append(newspaper.mExpungeVersion);
            }
            
            
            // The width is snapped to the nearest configured size, so close requested widths share
            // one server image and one cache entry.
            if (width > 0)
                res.append("&width=").append(ImageSizeResolver.findNearestByWidth(width));
            if (height > 0)
                res.append("&height=").append(ImageSizeResolver.findNearestByHeight(height));
            
            return res.toString();
        }
    }
    
    /**
     * The parameter string built here is only used as the bound view's tag. The download and cache
     * use the task's own static getUrlParams.
     */
    public static class MyLibraryThumbnailParams extends NewspapersThumbnailParams {
        public MyLibraryGroup group;
        
        /**
         * Result shape: issueId?width=W&ver=E. With width 0 the query begins with &ver. An expunge
         * version of "0" counts as none.
         */
        @Override
        public String getUrlParams() {
            StringBuilder res = new StringBuilder();
            
            if (width > 0)
                res.append("width=").append(width);
            
            if (!TextUtils.isEmpty(group.item.getExpungeVersion()) && !"0".equals(group.item.getExpungeVersion())) {
                res.append("&ver=").append(group.item.getExpungeVersion());
            }
            
            return group.item.getIssueId() + "?" + res.toString();
        }        
    }
    
    /**
     * Base for all loaders. It holds the view binding, the validity checks, the disk cache helpers
     * and the shared file-then-network download.
     */
    public static abstract class ImageLoaderTask extends TagedRunnable {
        
        /**
         * Created empty. Subclasses bind it in their constructors, and tasks without a view leave
         * its reference null.
         */
        protected final ImageViewHolder mViewHolder = new ImageViewHolder();
        
        /**
         * A view collected by the garbage collector falls back to the task's own identity hash, so
         * such a task no longer shares a key with newer tasks for that view.
         */
        public int getHashCode() {                        
            return mViewHolder.mView != null && mViewHolder.mView.get() != null
                ? mViewHolder.mView.get().hashCode()
                : super.hashCode();
        }
        
        protected ImageLoaderTask(String tag) {
            super(tag);
        }

        /**
         * Binds a task to one view without keeping the view alive. The tag stored here is also
         * written to the view. Binding another task to the same view overwrites the view's tag,
         * and from then on isValid makes the older task stop.
         */
        public class ImageViewHolder {
            /**
             * Weak, so a queued task does not keep a recycled or destroyed view in memory.
             */
            private WeakReference<View> mView;
            private Object mTag;      
            private View mProgressView;
            
            protected ImageViewHolder() {
                
            }
            
            /**
             * Touches the view directly, so it runs on the thread that builds the task. Any
             * progress view must be set before this call to be made visible here.
             */
            public void set(final View view, Object tag, boolean nullImage) {        
                mTag = tag;
                mView = new WeakReference<View>(view);
                
                // Overwrites any earlier tag on the view, which makes every older task for this
                // view invalid.
                view.setTag(tag);
                
                if (nullImage) {
                    setImage(view, null, false, null);
                }
                
                if (mProgressView != null) {
                    mProgressView.setVisibility(View.VISIBLE);
                }
            }
            
            /**
             * Only ImageView and ViewBitmapInterface views can receive a bitmap. Any other view
             * type is left unchanged.
             */
            private void setImage(final View view, Bitmap bitmap, boolean isOldCachedImage, Object extra) {
                if (view instanceof ImageView) {
                    ((ImageView)view).setImageBitmap(bitmap);
                } else if (view instanceof ViewBitmapInterface) {
                    ((ViewBitmapInterface)view).setImageBitmap(bitmap, isOldCachedImage, extra);
                }
            }
            
            public void setBitmap(final Bitmap bitmap) {
                setBitmap(bitmap, false, null);
            }
            
            public void setBitmap(final Bitmap bitmap, final boolean isOldCachedImage, final Object extra) {
                setBitmap(bitmap, isOldCachedImage, extra, false);
            }
            
            /**
             * Null bitmaps are dropped unless allowBitmapNull is set. That flag lets the issue
             * task tell a ViewBitmapInterface that loading ended with no image.
             */
            public void setBitmap(final Bitmap bitmap, final boolean isOldCachedImage, final Object extra, final boolean allowBitmapNull) {
                if ((!allowBitmapNull && bitmap == null) || !isValid() || isCanceled()) {
                    return;
                }
                
                // The view is taken on the worker thread. A view that is gone by the time the
                // Runnable runs fails the second isValid check.
                final View view = mView.get();
                                
                HandlerHolder.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again on the main thread, because the view may have been bound
                        // to another item while the Runnable waited in the queue.
                        if (!isValid() || isCanceled()) {
                            return;
                        }
                                                
                        setImage(view, bitmap, isOldCachedImage, extra);
                
                        // The progress view is hidden only when an image is actually delivered.
                        if (mProgressView != null) {
                            mProgressView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            
            /**
             * True only while the view is alive and its current tag equals the tag this task
             * stored, using equals. A null stored tag always gives false, so a task bound with a
             * null tag never delivers anything.
             */
            public boolean isValid() {
                View view = mView != null
                    ? mView.get()
                    : null;
                    
                return (view != null) && (mTag != null) && mTag.equals(view.getTag());
            }
            
            public void setProgressView(View progressView) {
                mProgressView = progressView;
            }
        }

        /**
         * The named folder comes from DataStorageHelper, and the file name is the cache key.
         */
        protected File getCachedFile(String cache_dir, String cacheKey) {
            return new File(DataStorageHelper.getCacheDir(cache_dir), cacheKey);
        }

        /**
         * Sleeps in 5 ms steps for about 100 ms in total, 20 checks, so that fast rebinding, such
         * as scrolling, can replace this task before any disk or network work starts. Returns true
         * as soon as the thread is interrupted or the task stops being valid.
         */
        protected boolean waitSmallDelay() {
            boolean isNewTaskFound = false;
            
            for (int i = 0; i < 100; i += 5) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Catching the interrupt clears the thread's interrupt flag; the true return
                    // value is the only signal left.
                    isNewTaskFound = true;
                    break;
                }
                
                if (!isValidTask()) {
                    isNewTaskFound = true;
                    break;
                }
            }
            
            return isNewTaskFound;
        }
        
        /**
         * A bound task stays valid while its view still carries its tag and it has not been
         * cancelled. Subclasses without a view override this.
         */
        protected boolean isValidTask() {
            return mViewHolder.isValid() && !isCanceled();
        }
        
        /**
         * Returns a bitmap from the file if it decodes. Otherwise it downloads from strUrl and
         * writes the result back to the same file. Any exception, no network or an invalid task
         * returns null. The validity check comes between each slow step so that stale work stops
         * early.
         */
        protected Bitmap loadImageFromServer(Service service, File file, String strUrl) {
            try {
                Bitmap resultBitmap = null;

                if (!isValidTask()) {
                    return resultBitmap;
                }

                // A file that exists but does not decode, including an empty file, falls through
                // to a fresh download, which overwrites it.
                if (file.exists()) {
                    FileInputStream fs = null;
                    try {
                        fs = new FileInputStream(file);
                        
                        if (!isValidTask()) {
                            return null;
                        }
                        
                        resultBitmap = BitmapFactory.decodeStream(fs);
                    } catch (Throwable ex) {
                    } finally {
                        FileUtil.closeStream(fs);
                        fs = null;
                    }
                }
                
                if (!isValidTask()) {
                    return null;
                }

                if (resultBitmap == null) {
                    // Offline means null, so callers that loop over services stop getting results
                    // instead of waiting on timeouts.
                    if (!NetworkConnectionManager.isNetworkAvailable()) {
                        return null;
                    }
                    
                    URL url = new URL(strUrl);
                    URLConnection uc = url.openConnection();

                    InputStream is = uc.getInputStream();
                    try {
                        if (!isValidTask()) {
                            return null;
                        }
                        // A response that does not decode as an image gives null, and nothing is
                        // written to disk.
                        resultBitmap = BitmapFactory.decodeStream(is);

                        // Only a successful decode marks the service as reachable. Callers that
                        // pass null for the service skip this.
                        if (resultBitmap != null && service != null) {
                            service.updateReachableTime();
                        }

                    } finally {
                        FileUtil.closeStream(is);
                    }

                    if (!isValidTask()) {
                        return null;
                    }

                    if (resultBitmap != null) {
                        OutputStream os = new FileOutputStream(file);
                        try {
                            // Always stored as PNG. PNG is lossless, so the quality argument of
                            // 100 has no effect on it. The cache file's format can therefore
                            // differ from what the server sent.
                            resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        } finally {
                            os.close();
                        }
                    }
                }

                return resultBitmap;
            } catch (Throwable ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Turns a URL or parameter string into a file name. It takes the MD5 of the string, reads
         * the digest as a signed BigInteger, takes the absolute value and prints it in base 36.
         * The same input always gives the same name.
         */
        protected String getCachekey(String url) {
            String cacheKey = url.replaceAll("http://[^/]+/", "/");
            MessageDigest m;
            m = null;
            try {
                m = java.security.MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // String.getBytes uses the platform default charset, so non-ASCII input is hashed in
            // that encoding.
            m.update(cacheKey.getBytes());
            cacheKey = new BigInteger(m.digest()).abs().toString(36); // MD5
            return cacheKey;
        }
    }

    /**
     * Loads a service's profile photo at a square size, either into a view or, through the
     * subclass, onto the Service itself.
     */
    public static class ProfileAvatarTask extends ImageLoaderTask {

        protected final Service mService;
        protected final String mAvatarUrl;

        public ProfileAvatarTask(ImageView imageView, Service service, int size) {
            this(service, size);
            // The avatar URL is the tag. With no service or photo URL that tag is null, so the
            // view-bound variant never delivers an image.
            mViewHolder.set(imageView, mAvatarUrl, false);
        }

        public ProfileAvatarTask(Service service, int size) {
            super("ProfileAvatarTask");
            mService = service;
            mAvatarUrl = getAvatarUrl(service, size);
        }

        /**
         * Appends the size to the photo URL as both width and height; for a size of 64 the URL
         * gets &width=64&height=64. This assumes the photo URL already has a query string.
         */
        private String getAvatarUrl(Service service, int size) {
            return service == null || TextUtils.isEmpty(service.getProfilePhotoUrl())
                    ? null
                    : String.format(Locale.US, "%s&width=%d&height=%d", service.getProfilePhotoUrl(), size, size);
        }

        /**
         * Checks the shared common disk cache first; zero-length files are skipped. Only on a miss
         * does it download. The null service means no reachability update.
         */
        protected Bitmap loadProfileAvatar() {
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(mAvatarUrl)) {
                File file = getCachedFile("common", getCachekey(mAvatarUrl));
                if (file.exists() && file.length() > 0) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
                if (bitmap == null) {
                    bitmap = loadImageFromServer(null, file, mAvatarUrl);
                }
            }
            return bitmap;
        }

        @Override
        public void run() {
            mViewHolder.setBitmap(loadProfileAvatar());
        }
    }

    /**
     * Loads the avatar with no view at all, so only cancellation stops it.
     */
    public static class CacheProfileAvatarTask extends ProfileAvatarTask {

        public CacheProfileAvatarTask(Service service, int size) {
            super(service, size);
        }

        @Override
        protected boolean isValidTask() {
            return !isCanceled();
        }

        @Override
        public void run() {
            // Stores the result on the service even when it is null.
            mService.setProfileBitmap(loadProfileAvatar());
        }
    }

    /**
     * Prefetches flags for every country so that later LoadCountryFlagTask runs can take them from
     * memory.
     */
    public static class CacheCountryFlagsTask extends ImageLoaderTask {
        public CacheCountryFlagsTask() {
            super("CacheCountryFlagsTask");
        }

        /**
         * The prefetch task has no view to bind, so only cancellation ends it; tasks bound to a
         * view keep the view-holder check.
         */
        @Override
        protected boolean isValidTask() {
            return mViewHolder.mView == null ? !isCanceled() : super.isValidTask();
        }

        /**
         * Looks in three places in turn: the bitmap held on the Country, the store_country disk
         * cache, then each service in turn. Whatever it ends with, including null, is stored back
         * on the Country.
         */
        protected Bitmap loadCountryFlag(Country country) {
            if (country.isIgnoreLoadImage()) {
                return null;
            }

            Bitmap result = country.getBitmap();
            if (result != null) {
                return result;
            }

            // Picks a bucket by screen density: 3.0 or more gives 96, 2.0 or more gives 64, above
            // 1.0 or any tablet gives 48, else 32. A 1.5 density phone gets 48.
            int imageSize;
            if (GlobalConfiguration.DPI >= 3.0f) {
                imageSize = 96;
            } else if (GlobalConfiguration.DPI >= 2.0f) {
                imageSize = 64;
            } else if ((GlobalConfiguration.DPI > 1.0f) || (GlobalConfiguration.isTablet())) {
                imageSize = 48;
            } else {
                imageSize = 32;
            }

            String strUrl = "flags/countries/" + imageSize + "/" + country.getISOCode() + ".png";

            // The key comes from the relative path, not a full URL, so a flag cached from one
            // service is reused whichever service would be asked next time.
            File file = getCachedFile("store_country", getCachekey(strUrl));
            if (file.exists() && file.length() > 0) {
                result = BitmapFactory.decodeFile(file.getAbsolutePath());
            }

            if (result == null) {
                // sortServices gets every service plus the country's own service, and the loop
                // tries them in the returned order until one yields a bitmap.
                List<Service> servicesReachability = GApp.sInstance.getServiceReachability().sortServices(
                        new ArrayList<Service>(ServiceManager.getServices()),
                        ServiceManager.getById(country.getServiceId()));
                for (Service service : servicesReachability) {
                    String flagUrl = PRRequests.getImagesUrls(service) + strUrl;
                    if (!TextUtils.isEmpty(flagUrl)) {
                        result = loadImageFromServer(service, file, flagUrl);
                    }

                    if (result != null) {
                        break;
                    }
                }
            }

            // A null result is stored too, so the next call for this country tries the disk and
            // network again.
            country.setBitmap(result);

            return result;
        }

        @Override
        public void run() {
            // Passing null requests countries for any service. A null or empty list ends the
            // prefetch without loading anything.
            List<Country> countries = Country.getCountriesByServices(null);
            if (countries == null || countries.isEmpty()) {
                return;
            }

            for (Country country : countries) {
                loadCountryFlag(country);
            }
        }
    }

    /**
     * Loads one flag for a view, reusing the parent's lookup and cache chain. The implicit parent
     * constructor gives it the CacheCountryFlagsTask tag.
     */
    public static class LoadCountryFlagTask extends CacheCountryFlagsTask {

        final Country mCountry;

        public LoadCountryFlagTask(ImageView img, Country country) {
            // The Country object itself is the view tag, so validity depends on Country.equals.
            mViewHolder.set(img, country, true);
            mCountry = country;
        }

        @Override
        public void run() {
            Bitmap result = loadCountryFlag(mCountry);

            mViewHolder.setBitmap(result);
        }
    }

    /**
     * Renders or loads a table-of-contents thumbnail for one page of a My Library item. The source
     * is either an open PdfDocument or the item's zipped pages file.
     */
    public static class LoadPageThumbnailTask extends ImageLoaderTask {
        private final Integer mPage;
        private final MyLibraryItem mItem;
        private final int mThumbnailWidth;
        private final PdfDocument mPdfDocument;

        public LoadPageThumbnailTask(PdfDocument pdfDocument, ImageView img, MyLibraryItem item, int page, int thumbnailWidth) {
            super("LoadPageThumbnailTask");

            // The page number, boxed as an Integer, is the tag, so a view rebound to a different
            // page cancels this load.
            mViewHolder.set(img, page, true);

            mPage = page;
            mItem = item;
            mThumbnailWidth = thumbnailWidth;
            mPdfDocument = pdfDocument;
        }

        /**
         * Prefers the first variant of the item's cache file. Without a PdfDocument, if that file
         * is missing it falls back to the other variant. Whichever is returned is also where a new
         * render is written.
         */
        private File getCacheFile() {
            File result = mItem.getCacheThumbnailToc(true, mPage, 0, 0);
            if (mPdfDocument == null && !result.exists()) {
                result = mItem.getCacheThumbnailToc(false, mPage, 0, 0);
            }
            return result;
        }

        @Override
        public void run() {
            Bitmap resultBitmap = getThumbnailBitmap();
            mViewHolder.setBitmap(resultBitmap);
        }

        @SuppressWarnings("resource")
        private Bitmap getThumbnailBitmap() {
            // An item without a layout has no page sizes, so no thumbnail can be rendered.
            if (mItem.getLayout() == null) {
                return null;
            }
            Bitmap resultBitmap = null;

            File file = getCacheFile();
            // An existing file is trusted as is, even if it fails to decode; there is no render
            // fallback in that case.
            if (file.exists()) {
                resultBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
                LayoutRect rect = mItem.getLayout().getPage(mPage).getRect();

                // Keeps the page's aspect ratio with integer maths; a width of 200 on a 1000 by
                // 1400 page gives 200 * 1400 / 1000 = 280.
                int thumbnailHeight = (mThumbnailWidth * rect.height) / rect.width;

                PageBitmapLoader.ThumbnailParams thumbnailParams = new PageBitmapLoader.ThumbnailParams();
                thumbnailParams.load = true;
                thumbnailParams.pdfDocument = mPdfDocument;
                ZipFile zip = null;
                try {
                    // The zip is only opened when there is no PdfDocument, and the finally block
                    // closes it.
                    if (thumbnailParams.pdfDocument == null) {
                        zip = new ZipFile(mItem.getPagesFile());
                    }

                    resultBitmap = PageBitmapLoader.loadThumbnailBitmap(file, mItem, mPage, zip,
                            mThumbnailWidth, thumbnailHeight, thumbnailParams);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    if (zip != null) {
                        try {
                            zip.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return resultBitmap;
        }
    }
    
    /**
     * Loads an issue cover thumbnail. It can first show the nearest earlier cached day while the
     * exact image is fetched from a service picked by reachability and issue date.
     */
    public static class LoadIssueThubmnailTask extends ImageLoaderTask {

        private final LoadIssueThumbnailParams mParams;
        /**
         * Set once any non-null image has been delivered. The finally block in run reads it to
         * decide whether to deliver a null.
         */
        private boolean mSetBitmapDone;
        
        public LoadIssueThubmnailTask(View view, LoadIssueThumbnailParams params) {
            super("LoadIssueThubmnailTask");

            mParams = params;

            
            // A progress view is only found when the view already has a parent, and only by the
            // progress id among that parent's descendants.
            if (view.getParent() != null) {
                View progress =((ViewGroup)view.getParent()).findViewById(R.id.progress);
                if (progress != null) {
                    mViewHolder.setProgressView(progress);
                }
            }
            
            // The URL parameter string is the tag, so rebinding the view to another issue, date or
            // size makes this task invalid.
            mViewHolder.set(view, mParams.getUrlParams(), params.nullImage);
        }
        
        public LoadIssueThubmnailTask(ImageView view, LoadIssueThumbnailParams params, View progressView) {
            super("LoadIssueThubmnailTask");

            mParams = params;
            
            // Set before set, so set can make it visible.
            mViewHolder.setProgressView(progressView);
            mViewHolder.set(view, mParams.getUrlParams(), params.nullImage);
        }

        /**
         * The flow is: delay, optional scan of earlier cached days, then the exact image if still
         * needed. Exceptions are only printed.
         */
        @SuppressWarnings("unused")
        @Override
        public void run() {                
            if (!isValidTask() || mParams.issueDate == null) {
                return;
            }
            
            // True means the exact current image is still missing and must be fetched. Finding
            // today's cached file in the scan sets it to false.
            boolean isBitmapOldCachedImage = true;
            
            try {
                boolean isNewTaskFound = waitSmallDelay();
                if (isNewTaskFound) {
                    return;
                }
                                
                if (mParams.loadOldCachedImage) {
                
                    Calendar calendar = Calendar.getInstance();
                    // Climbs from the current thumbnail file up to the store_thumbnail level, then
                    // rebuilds each earlier date's path with the same first-character subfolder.
                    File cacheDir = getThumbnailCacheFile(mParams).getParentFile().getParentFile();
                    
                    // Checks the requested day (i = 0) and the nine days before it, and stops at
                    // the first cached file that decodes.
                    for (int i = 0; i < 10; i++) {
                        if (!isValidTask()) {
                            return;
                        }
                        
                        //Load any thumbnnail if exists        
                        LoadIssueThumbnailParams oldParams = (LoadIssueThumbnailParams)mParams.clone();
                        // Each round starts again from the clone's own date, which is the
                        // requested date, so the offset is always counted from the request and not
                        // from the previous round.
                        calendar.setTime(oldParams.issueDate);
                        calendar.add(Calendar.DAY_OF_MONTH, -i);                    
                        oldParams.issueDate = calendar.getTime();                    
                        
                        String cacheKey = getCachekey(oldParams.getUrlParams());
                        
                        File file = new File(cacheDir.getAbsolutePath() + "/" + cacheKey.charAt(0), cacheKey);
                                            
                        Bitmap oldBitmap = getThumbnailCached(file);
                        if (oldBitmap != null) {
                            // A hit for the requested day counts as the exact image, so the
                            // network fetch below is skipped.
                            if (i == 0) {
                                isBitmapOldCachedImage = false;
                            }
                            // An older day's image is shown as old, and the loop stops; the exact
                            // image is still fetched below.
                            setImage(oldBitmap, isBitmapOldCachedImage, oldParams);                        
                            break;
                        }
                    }
                }
                
                if (isValidTask()) {
                    // Reached with true when no scan ran, when nothing was found, or when only an
                    // older day was found.
                    if (isBitmapOldCachedImage) {
                        setImage(getThumbnail(), false, mParams);
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                // With nullImage false the view was not cleared at bind time. If no image arrived,
                // it is told explicitly with a null, which carries the old-image flag and the
                // params.
                if (!mSetBitmapDone && !mParams.nullImage && isValidTask()) {
                    mViewHolder.setBitmap(null, isBitmapOldCachedImage, mParams, true);
                }
            }
        }
        
        /**
         * Delivers through prepareImage. A null bitmap, either given or from prepareImage, and an
         * invalid task both end with nothing delivered and mSetBitmapDone left false.
         */
        private void setImage(Bitmap bitmap, boolean isBitmapOldCachedImage, LoadIssueThumbnailParams params) {                
            if (bitmap == null || !isValidTask()) {
                return;
            }
            
            boolean oldCachedImage = isBitmapOldCachedImage;
            
            bitmap = mParams.prepareImage(bitmap);
            
            if (bitmap != null && isValidTask()) {
                // Only exact images go into the memory cache, under the current parameter key even
                // though params may describe an older day.
                if (mParams.cache != null && !isBitmapOldCachedImage) {
                    mParams.cache.put(mParams.getUrlParams(), bitmap);
                }                
                
                mViewHolder.setBitmap(bitmap, oldCachedImage, params);
                
                mSetBitmapDone = true;
            }
        }
        
        /**
         * Zero-length files are treated as missing. Decode errors are ignored, so a corrupt file
         * gives null rather than an exception.
         */
        private Bitmap getThumbnailCached(File file) {
            Bitmap bitmap = null;
            
            if (file.exists() && file.length() > 0) {
                FileInputStream fs = null;
                try {
                    fs = new FileInputStream(file);
                    
                    if (!isValidTask()) {
                        return bitmap;
                    }
                    
                    bitmap = BitmapFactory.decodeStream(fs);
                } catch (Throwable t) {
                } finally {
                    FileUtil.closeStream(fs);
                    fs = null;
                }
            }
            
            return bitmap;
        }
        
        /**
         * Shards files into subfolders named by the first character of the key, which is a base-36
         * digit.
         */
        private File getThumbnailCacheFile(LoadIssueThumbnailParams issueParams) {
            String cacheKey = getCachekey(issueParams.getUrlParams());
            return getCachedFile("store_thumbnail/" + cacheKey.charAt(0), cacheKey);
        }
        
        /**
         * Reads the disk cache, then downloads from one chosen service. It then records the
         * preview size on the newspaper if it was unknown.
         */
        private Bitmap getThumbnail() {
            if (!isValidTask()) {
                return null;
            }
            
            File file = getThumbnailCacheFile(mParams);
            
            Bitmap bitmap = getThumbnailCached(file);
            
            if (!isValidTask()) {
                return null;
            }
            
            Service service = null;
            List<String> servicePaths = null;
                            
            if (bitmap == null) {
                // Services come from the newspaper's own list in the order sortServices returns,
                // with no preferred service.
                List<Service> servicesReachability = GApp.sInstance.getServiceReachability().sortServices(new ArrayList<Service>(mParams.newspaper.getServices()), null);
                
                //Find services with date in range
                List<Service> servicesUnknownDate = new ArrayList<Service>();
                                                
                for (Service tempService : servicesReachability) {       
                    // Picks the first service whose date range covers the issue and which has
                    // thumbnail URLs. Services whose range does not cover the date are kept as a
                    // fallback. Services in range but without URLs are neither picked nor kept.
                    if (mParams.newspaper.serviceContainsDate(tempService, mParams.issueDate)) {
                        servicePaths =  PRRequests.getThumbnailUrls(tempService);                        
                        if (servicePaths != null && !servicePaths.isEmpty()) {
                            service = tempService;
                            break;
                        }
                    } else {
                        servicesUnknownDate.add(tempService);
                    }
                    
                    if (!isValidTask()) {
                        return null;
                    }
                }
                
                // Only when no in-range service had URLs are the out-of-range services tried, in
                // order, for any thumbnail URLs.
                if (servicePaths == null || servicePaths.isEmpty()) {                    
                    for (Service tempService : servicesUnknownDate) {
                        if (!isValidTask()) {
                            return null;
                        }
                        
                        servicePaths = PRRequests.getThumbnailUrls(tempService);                        
                        if (servicePaths == null || servicePaths.isEmpty()) {
                            continue;
                        }
                        
                        service = tempService;
                        break;
                    }                                            
                }
                
                if (servicePaths == null || servicePaths.isEmpty()) {
                    return null;
                }
                                    
                if (!isValidTask()) {
                    return null;
                }

                // A random base URL among the service's thumbnail hosts spreads the load. The
                // parameter string begins with "?", so it is appended directly.
                String strUrl = servicePaths.get(new Random().nextInt(servicePaths.size())) + mParams.getUrlParams();

                bitmap = loadImageFromServer(service, file, strUrl);
            }

            if (bitmap != null && isValidTask()) {
                // When the newspaper's stored preview size is unknown or not positive, it is set
                // from this bitmap's size and saved through the newspaper provider.
                if (mParams.newspaper.getPreviewHeight() <= 0 || mParams.newspaper.getPreviewWidth() <= 0) {
                    mParams.newspaper.setPreviewWidth(bitmap.getWidth());
                    mParams.newspaper.setPreviewHeight(bitmap.getHeight());
                    GApp.sInstance.getNewspaperProvider().updatePreviewSize(mParams.newspaper);
                }
                
                
                if (!isValidTask()) {
                    return null;
                }
                
                
                return bitmap;
            }

            return null;
        }     
    }
    
    /**
     * Loads a My Library issue cover from several local sources before any network request. It
     * drops cached files whose width is more than 20% off the request.
     */
    public static class LoadMyLibraryThumbnailTask extends ImageLoaderTask {
        private final MyLibraryThumbnailParams mParams;
        
        public LoadMyLibraryThumbnailTask(View view, MyLibraryThumbnailParams params) {
            super("LoadMyLibraryThumbnailTask");

            mParams = params;
            
            // The group-based parameter string is only the tag; downloads and cache files use the
            // static getUrlParams further down.
            mViewHolder.set(view, mParams.getUrlParams(), true);
        }

        @Override
        public void run() {                                
            boolean isNewTaskFound = waitSmallDelay();
            if (isNewTaskFound) {
                return;
            }
            
            // The earlier-cache scan only runs when it is enabled, both dates are set and the
            // issue is not earlier than the minimum date.
            if (mParams.loadOldCachedImage && mParams.loadOldCachedImageMinDate != null && mParams.issueDate != null && mParams.issueDate.getTime() >= mParams.loadOldCachedImageMinDate.getTime()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mParams.issueDate);
                
                int day = 0;
                // Each round takes issueDate minus day. The loop test reads the calendar date set
                // by the previous round, and an invalid task ends the scan.
                while (isValidTask() && calendar.getTimeInMillis() >= mParams.loadOldCachedImageMinDate.getTime()) {
                    //Load any thumbnnail if exists        
                    calendar.setTime(mParams.issueDate);
                    calendar.add(Calendar.DAY_OF_MONTH, -(day));
                    
                    MyLibraryThumbnailParams oldParams = (MyLibraryThumbnailParams)mParams.clone();                    
                    oldParams.issueDate = calendar.getTime();
                                        
                    // The cache file comes from getMyLibraryThumbnailCacheFile, which builds the
                    // key from the item's issue date through the static getUrlParams.
                    File file = getMyLibraryThumbnailCacheFile(oldParams);
                    if (!isValidTask()) {
                        return;
                    }
                    
                    // The scan ends at the first round whose file exists and is not empty, whether
                    // or not it decodes.
                    if (file.exists() && file.length() > 0) {
                        Bitmap oldBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (!isValidTask()) {
                            return;
                        }
                        
                        if (oldBitmap != null) {
                            // Old means the clone's date differs from the requested one. Only a
                            // same-day hit ends the whole task; an older hit is shown and the
                            // fresh load continues.
                            boolean isOldCachedImage = !mParams.issueDate.equals(oldParams.issueDate);
                            
                            mViewHolder.setBitmap(oldBitmap, isOldCachedImage, oldParams);                        
                            
                            if (!isOldCachedImage) {
                                return;
                            }                                    
                        }
                        break;
                    }
                    
                    day++;
                }
            }
            
            Bitmap bitmap = null;
            
            File file = getMyLibraryThumbnailCacheFile(mParams);

            if (file.exists() && file.length() > 0) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {						
                    // Compares the requested width with the cached width. A request of 300 against
                    // a 400-wide file gives |1 - 0.75| = 0.25, which is over 0.2, so the file is
                    // deleted and reloaded. A 260-wide file gives about 0.15 and is kept.
                    if (Math.abs(1 - (float)mParams.width / bitmap.getWidth()) > 0.2) {
						file.delete();
                        bitmap = null;
                    }
                }
            }

            if (bitmap == null) {
                // Second source: the item's page-one cache thumbnail at the requested width.
                file = mParams.group.item.getCacheThumbnail(true, 1, mParams.width, 0);
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
                
                if (!isValidTask()) {
                    return;
                }
                                        
				// Fallback: try to read original thumbnail file only if it 
				// not been deleted.
                if (bitmap == null && mParams.group.item.hasThumbnail() && mParams.group.item.getThumbnailFile().exists()) {
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // RGB_565 takes half the memory of ARGB_8888, and the alpha channel is not
                        // kept.
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        
                        bitmap = BitmapFactory.decodeFile(mParams.group.item.getThumbnailFile().getAbsolutePath(), opts);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                } 
                
                if (!isValidTask()) {
                    return;
                }
				
				// Rendering from pages, then the server, is tried when there is no bitmap or its
				// width is more than 20% off. If both give null, the earlier, off-size bitmap is
				// kept.
				if (bitmap == null || Math.abs(1 - (float)mParams.width / bitmap.getWidth()) > 0.2)
				{
					Bitmap zipBitmap = loadFromZip();						
					
					if (zipBitmap == null) {
						zipBitmap = loadMyLibraryThumbnailFromServer();
					}
					
					if (zipBitmap != null) {
						bitmap = zipBitmap;
					}	
				}                    
            }

            if (isValidTask()) {
                // Unknown item dimensions are filled in from this bitmap and saved to the
                // database.
                if (bitmap != null && (mParams.group.item.getWidth() <= 0 || mParams.group.item.getHeight() <= 0)) {
                    mParams.group.item.setWidth(bitmap.getWidth());
                    mParams.group.item.setHeight(bitmap.getHeight());

                    MyLibraryItemDbAdapter.updateSize(mParams.group.item);
                }
                
                // A null result leaves the view as it was after binding, which cleared it.
                if (bitmap != null) {
                    mViewHolder.setBitmap(bitmap, false, mParams);
                }
            }
        }
        
        /**
         * Renders page one from the item's zipped pages into the page-one cache thumbnail file at
         * the requested width. It returns null when the item has no pages file or rendering
         * throws.
         */
        private Bitmap loadFromZip() {
            if (mParams.group.item.hasPages() && mParams.group.item.getPagesFile().exists()) {
                PageBitmapLoader.ThumbnailParams thumbnailParams = new PageBitmapLoader.ThumbnailParams(); 
                thumbnailParams.load = true;
                thumbnailParams.useHighQualityScale = true;
                // Full resolution decode, with no subsampling, goes together with the high-quality
                // scale for a sharp cover.
                thumbnailParams.options.inSampleSize = 1;
                            
                ZipFile zip = null;
                try {
                     if (mParams.group.item.getPagesFile().exists()) {
                            zip = new ZipFile(mParams.group.item.getPagesFile());
                     }         
                     
                     // A height of 0 is passed, so the page renderer receives only the width.
                     Bitmap bitmapZip = PageBitmapLoader.loadThumbnailBitmap(mParams.group.item.getCacheThumbnail(true, 1, mParams.width, 0), mParams.group.item, 1, 
                              zip,
                              mParams.width, 0, thumbnailParams);
                     
                     return bitmapZip;
                } catch (Throwable t) {
                     t.printStackTrace();
                } finally {
                     if (zip != null) {
                          try {
                               zip.close();
                          } catch (Throwable t) {
                               t.printStackTrace();
                          }
                     }
                }
                
                
           }
            
            return null;
        }
        
        /**
         * Builds the server query and cache key source: cid=C&date=yyyyMMdd&page=1&width=W, plus
         * &ver=E when an expunge version other than "0" is set. The date comes from the item, and
         * the width is snapped to a configured size.
         */
        private static String getUrlParams(MyLibraryThumbnailParams params) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
            
            String res = String.format(Locale.US, "cid=%s&date=%s&page=1&width=%d", 
                    params.group.item.getCid(),
                    formatter.format(params.group.item.getIssueDate()),
                    ImageSizeResolver.findNearestByWidth(params.width)
                    );
            
            if (!TextUtils.isEmpty(params.group.item.getExpungeVersion()) && !"0".equals(params.group.item.getExpungeVersion())) {
                res += ("&ver=" + params.group.item.getExpungeVersion());
            }
            
            return res;
        }    
        
        /**
         * The folder comes from the task's own item, whatever params is given.
         */
        private File getMyLibraryThumbnailCacheFile(MyLibraryThumbnailParams params) {
            return new File(mParams.group.item.getCacheDir("thumbnail"), 
                getCachekey(getUrlParams(params)));
        }   

        /**
         * Re-reads the disk cache, then tries online services in the order sortServices returns,
         * with the item's service as preferred. Only the first service with thumbnail URLs and a
         * successful download counts.
         */
        private Bitmap loadMyLibraryThumbnailFromServer() {
            Bitmap bitmap = null;
            
            
            File file = getMyLibraryThumbnailCacheFile(mParams);

            if (file.exists() && file.length() > 0) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }     
            
            if (bitmap != null) {                
                return bitmap;
            }
            
            List<Service> servicesOnline = GApp.sInstance.getServiceReachability()
                    .sortServices(
                            GApp.sInstance.getServiceReachability().getOnlineServices(),
                            ServiceManager.getByNameOrDefault(mParams.group.item.getServiceName()));

            for (Service service : servicesOnline) {
                if (!isValidTask()) {
                    return bitmap;
                }
                
                if (bitmap == null) {
                    // A service with no thumbnail URLs is skipped, and the loop moves on to the
                    // next one.
                    List<String> urls = PRRequests.getThumbnailUrls(service);
                    if (urls != null && !urls.isEmpty()) {
                        String strUrl = urls.get(new Random().nextInt(urls.size()));

                        // The default-locale format only joins strings here, so the locale does
                        // not change the result.
                        strUrl = String.format("%s?%s", strUrl, getUrlParams(mParams));

                        try {
                            bitmap = loadImageFromServer(service, file, strUrl);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        
                    }
                }                    
                
                // The first successful download ends the loop. A failed download moves on to the
                // next service.
                if (bitmap != null) {
                    break;
                }
            }
            
            return bitmap;
        }
    }
    
    /**
     * Downloads an arbitrary image URL into an ImageView, using the shared common disk cache.
     */
    public static class BitmapDownloaderTask extends ImageLoaderTask
    {
        private final String mUrl;

        public BitmapDownloaderTask(ImageView imageView, String resourceUrl) {
            super("BitmapDownloaderTask");

            mUrl = resourceUrl;
            mViewHolder.set(imageView, resourceUrl, true);
        }

        /**
         * Validity is checked only before and after loading. The shared download helper also
         * checks along the way, since isValidTask includes the same check.
         */
        @SuppressWarnings("unused")
        @Override
        public void run() {
            if (!mViewHolder.isValid())
                return;

            Bitmap bitmap = null;
            // The cache key comes from the full URL, with an http host stripped, so the same path
            // from another http host hits the same file.
            File file = getCachedFile("common", getCachekey(mUrl));

            if (file.exists() && file.length() > 0) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }

            if (bitmap == null) {
                bitmap = loadImageFromServer(null, file, mUrl);
            }

            // If the view was rebound while loading, the bitmap stays on disk but is not
            // delivered.
            if (!mViewHolder.isValid()) {
                return;
            }

            if (bitmap != null) {
                mViewHolder.setBitmap(bitmap);
            }
        }
    }
    
    /**
     * Snaps a requested size to one of the configured sizes so that requests and cache entries
     * line up. The search assumes each array is sorted in ascending order.
     */
    public static final class ImageSizeResolver {
        /**
         * Read from app resources when the class is first used, so the GApp instance must already
         * exist.
         */
        private static final int[] sWidths = GApp.sInstance.getResources().getIntArray(R.array.images_width);
        private static final int[] sHeights = GApp.sInstance.getResources().getIntArray(R.array.images_height);
        
        /**
         * Values below or above the range are clamped to the ends. Inside the range it returns the
         * closer neighbour, and a tie goes to the smaller value. With widths 100, 200, 400: 150
         * gives 100 (50 against 50), 160 gives 200 (40 against 60).
         */
        public static int findNearestByWidth(int width) {
            if (width <= sWidths[0]) {
                return sWidths[0];
            }
            
            if (width >= sWidths[sWidths.length - 1]) {
                return sWidths[sWidths.length - 1];
            }
            
            for (int i = 0; i < sWidths.length; i++) {
                // The test on i skips index 0, which the clamping above has already handled.
                if (sWidths[i] >= width && i > 0) {
                    return (sWidths[i] - width) < (width - sWidths[i-1])
                        ? sWidths[i]
                        : sWidths[i-1];
                }
            }
            
            return sWidths[0];
        }
        
        /**
         * Same nearest-value search as for width, using the height table.
         */
        public static int findNearestByHeight(int height) {
            if (height <= sHeights[0]) {
                return sHeights[0];
            }
            
            if (height >= sHeights[sHeights.length - 1]) {
                return sHeights[sHeights.length - 1];
            }
            
            for (int i = 0; i < sHeights.length; i++) {
                if (sHeights[i] >= height && i > 0) {
                    return (sHeights[i] - height) < (height - sHeights[i-1])
                        ? sHeights[i]
                        : sHeights[i-1];
                }
            }
            
            return sHeights[0];
        }
        
        /**
         * If the scaled height is over 500, the height is replaced so that it scales to about 480:
         * height 300 at scale 2 gives 600, so the height becomes 240. Otherwise a height over 1000
         * is capped at 1000; at scale 0.4, height 1200 scales to 480 and is capped to 1000.
         */
        public static int findNearestByHeight(int height, float scale) {
            float heightScaled = height * scale;
            
            if  (heightScaled > 500) {
                height = (int)(480 / scale);
            } else if (height > 1000) {
                height = 1000;
            }
            
            return findNearestByHeight(height);
        }
    }
}
