/*
 * Process-wide application object that builds and holds the app's shared services and exposes them
 * through the static sInstance. onCreate runs a fixed startup sequence. It records the manifest's
 * requested permissions and creates GeneralInfo, applies any forced locale, and initialises
 * storage, settings and cookies. It then installs the Rx computation hook, queues background jobs
 * on the shared thread pool, starts crash reporting and binds the download service. Most other
 * services are created lazily on first request, several through protected create methods that a
 * subclass can override to supply its own variant. onTerminate shuts down the pools and the
 * reachability monitor only if they were ever created.
 */
package com.evsanor.pressreader.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.UserNotification;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.CrashReportService;
import com.evsanor.pressreader.android.core.analytics.GoogleAnalyticsCrashReportService;
import com.evsanor.pressreader.android.core.analytics.GoogleAnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.readingmap.ReadingMapService;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperGroupDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCategoriesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCountriesDbAdapter;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.configuration.UserSettings;
import com.evsanor.pressreader.android.core.downloading.DownloadServiceHelper;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;
import com.evsanor.pressreader.android.push.GcmRegistration;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchDbAdapterNDK;
import com.evsanor.pressreader.android.socialSignIn.SocialSignInManager;

import ep.odyssey.PdfDocument;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Scheduler;
import rx.functions.Action1;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSchedulersHook;
import rx.schedulers.Schedulers;

public class GApp extends Application {
    public static final boolean DYNAMIC_STRING_RESOUCES = false;
    /**
     * Assigned in the constructor, so it points at this application object as soon as Android
     * instantiates it; code across the app and the Rx hook below reach services through it.
     */
    public static GApp sInstance;
    /**
     * Locale code set through setLocale(String); while it is null or empty, setLocale() leaves the
     * system locale untouched.
     */
    private static String FORCE_LOCALE;
    /**
     * Permission names the manifest requests, filled once in onCreate; it stays empty before then
     * or if the package lookup fails.
     */
    private final HashSet<String> hashPackagePermissions;
    public boolean didCrashOnLastAppLoad;
    private PageController pageController;
    private AnalyticsTracker mAnalyticsTracker;
    private CrashReportService mCrashReportService;

    private DownloadServiceHelper mDownloadServiceHelper;
    private UserNotification userNotification;
    protected AppConfiguration appConfiguration;
    private UserSettings userSettings;
    protected DeviceAuthorizationManager mDeviceAuthorizationManager;
    private NewspapersToCountriesDbAdapter newspapersToCountriesDbAdapter;
    private NewspapersToCategoriesDbAdapter newspapersToCategoriesDbAdapter;
    private SearchDbAdapter searchDbAdapter;
    private ReadingMapService mReadingMapService;
    private ThreadPool mThreadPool;
    private ThreadPool mDownloadsThreadPool;
    private ServiceReachability mServiceReachable;
    private HotzoneController mHotzoneController;
    private GeneralInfo mGeneralInfo;
    private MyLibraryCatalog myLibraryCatalog;
    private ResourceUrlDownloader resourceUrlDownloader;
    private SocialSignInManager mSocialSignManager;
    private NewspaperDbAdapter mNewspaperDbAdapter;
    private NewspaperGroupDbAdapter mNewspaperGroupDbAdapter;

    /**
     * Assigning sInstance here makes it usable before onCreate runs, though services that need
     * GeneralInfo or settings are only ready after onCreate.
     */
    public GApp() {

        this.hashPackagePermissions = new HashSet<>();
        sInstance = this;
    }

    @Override
    public void onTerminate() {
        // NetworkConnectionManager is shut down unconditionally; the reachability monitor and
        // pools are null-checked because their getters create them lazily and may never have been
        // called.
        NetworkConnectionManager.shutdown();
        if (mServiceReachable != null)
            mServiceReachable.shutdown();
        if (mThreadPool != null)
            mThreadPool.shutdown();
        if (mDownloadsThreadPool != null)
            mDownloadsThreadPool.shutdown();
        super.onTerminate();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // GET_PERMISSIONS fills requestedPermissions, which is null when the manifest requests
            // none, hence the check below.
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    hashPackagePermissions.add(p);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // Any failure is only printed so startup continues with an empty permission set;
            // hasPermissionInManifest then reports false for every name.
            e.printStackTrace();
        }
        // Must come before setSmartFlowDefaultValue and the final log line, which both read
        // getGeneralInfo(); that getter is not lazy and would return null earlier.
        mGeneralInfo = new GeneralInfo(this);

        // Applies the forced locale, if one was set, before the later steps read resources.
        setLocale();
        HandlerHolder.init();
        DatabaseHelper.create();
        DataStorageHelper.create();

        configureStrictMode();

        setSmartFlowDefaultValue();

        getUserSettings().init();

        // The cookie sync manager is created before CookieManager is configured; file-scheme
        // cookies are enabled only from API 12 up, since the test is SDK_INT greater than 11.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT > 11)
            CookieManager.setAcceptFileSchemeCookies(true);

        // Routes RxJava's computation scheduler onto the executor of the shared PRCommon pool, so
        // computation work shares threads with the TagedRunnable jobs; getThreadPool() creates the
        // pool on demand if the hook is consulted first.
        RxJavaPlugins.getInstance().registerSchedulersHook(new RxJavaSchedulersHook() {
            @Override
            public Scheduler getComputationScheduler() {
                return Schedulers.from(sInstance.getThreadPool().getExecutor());
            }
        });

        // Language.init runs on the pool, not the main thread, so it may still be running when
        // onCreate returns.
        getThreadPool().execute(new ThreadPool.TagedRunnable("Language.init") {
            @Override
            public void run() {
                Language.init();
            }
        });

        DataStorageHelper.clearCache(10000);

        //get some configurations
        getAppConfiguration().loadWebConfigAsync();

        //crash reporting
        getCrashReportService().init();

        // Register for GCM
        getThreadPool().execute(new ThreadPool.TagedRunnable("GCM registration") {
            @Override
            public void run() {
                GcmRegistration gcmRegistration = new GcmRegistration();
                gcmRegistration.register();
            }
        });
        // The download service is bound last; until this line getDownloadServiceHelper returns
        // null.
        mDownloadServiceHelper = new DownloadServiceHelper(this);
        mDownloadServiceHelper.bindService();

        // Logs with the app_name string as tag and the version reported by GeneralInfo.
        Logger.sInstance.i(getString(R.string.app_name), "Started version " + getGeneralInfo().getAppVersion());
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void configureStrictMode() {
        // Only for builds flagged debuggable: StrictMode default policies from API 9 and WebView
        // remote debugging from API 19 are switched on, while other builds skip both.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.enableDefaults();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change can reset resources to the system locale, so the forced locale is
        // reapplied first and AppConfiguration recomputes its values afterwards.
        setLocale();

        getAppConfiguration().initValues();
    }

    /**
     * Synchronized lazy getters like this one lock on the application object, so two threads
     * asking at once still get the same single instance.
     */
    public synchronized MyLibraryCatalog getMyLibraryCatalog() {
        if (myLibraryCatalog == null)
            myLibraryCatalog = new MyLibraryCatalog();
        return myLibraryCatalog;
    }

    public synchronized ResourceUrlDownloader getResourceUrlDownloader() {
        if (resourceUrlDownloader == null)
            resourceUrlDownloader = createResourceUrlDownloader();
        return resourceUrlDownloader;
    }

    public synchronized UserNotification getUserNotification() {
        if (userNotification == null)
            userNotification = createUserNotification();
        return userNotification;
    }

    public synchronized AppConfiguration getAppConfiguration() {
        if (appConfiguration == null)
            appConfiguration = createAppConfiguration();
        return appConfiguration;
    }

    public synchronized UserSettings getUserSettings() {
        if (userSettings == null)
            userSettings = createUserSettings();
        return userSettings;
    }

    public synchronized NewspapersToCountriesDbAdapter getNewspapersToCountriesDbAdapter() {
        if (newspapersToCountriesDbAdapter == null)
            newspapersToCountriesDbAdapter = createNewspapersToCountriesDbAdapter();
        return newspapersToCountriesDbAdapter;
    }

    public synchronized NewspapersToCategoriesDbAdapter getNewspapersToCategoriesDbAdapter() {
        if (newspapersToCategoriesDbAdapter == null)
            newspapersToCategoriesDbAdapter = createNewspapersToCategoriesDbAdapter();
        return newspapersToCategoriesDbAdapter;
    }

    public synchronized DeviceAuthorizationManager getDeviceAuthorizationManager() {
        if (mDeviceAuthorizationManager == null)
            mDeviceAuthorizationManager = createDeviceAuthorizationManager();
        return mDeviceAuthorizationManager;
    }

    /**
     * Protected factory: a subclass overrides it to supply its own implementation, which the
     * matching getter then caches; the other create methods below follow the same pattern.
     */
    protected DeviceAuthorizationManager createDeviceAuthorizationManager() {
        return new DeviceAuthorizationManager();
    }

    public synchronized PageController getPageController() {
        if (this.pageController == null)
            pageController = createPageController();

        return pageController;
    }

    protected PageController createPageController() {
        return new PageController();
    }

    protected NewspapersToCountriesDbAdapter createNewspapersToCountriesDbAdapter() {
        return new NewspapersToCountriesDbAdapter();
    }

    protected NewspapersToCategoriesDbAdapter createNewspapersToCategoriesDbAdapter() {
        return new NewspapersToCategoriesDbAdapter();
    }

    protected UserNotification createUserNotification() {
        return new UserNotification();
    }

    protected AppConfiguration createAppConfiguration() {
        return new AppConfiguration();
    }

    protected UserSettings createUserSettings() {
        return new UserSettings();
    }

    protected ResourceUrlDownloader createResourceUrlDownloader() {
        return new ResourceUrlDownloader();
    }

    /**
     * After the active service changes, cached resource URLs are reset and fetched again, cached
     * request results are dropped and each service's catalog is requested anew. The download's
     * progress is ignored and its errors are only printed, so the download is not awaited.
     */
    public void serviceWasChanged() {
        ResourceUrlDownloader.resetAll();
        getResourceUrlDownloader().download(false).subscribe(new Action1<ResourceUrlDownloader.Progress>() {
            @Override
            public void call(ResourceUrlDownloader.Progress progress) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
        PRRequests.clearCache();

        // Every service known to ServiceManager gets Catalog.getCatalog with all three flags true.
        for (Service service : ServiceManager.getServices()) {
            Catalog.getCatalog(service, true, true, true);
        }
    }

    public synchronized NewspaperDbAdapter getNewspaperProvider() {
        if (mNewspaperDbAdapter == null)
            mNewspaperDbAdapter = new NewspaperDbAdapter();
        return mNewspaperDbAdapter;
    }

    public synchronized NewspaperGroupDbAdapter getNewspaperGroupDbAdapter() {
        if (mNewspaperGroupDbAdapter == null)
            mNewspaperGroupDbAdapter = new NewspaperGroupDbAdapter();
        return mNewspaperGroupDbAdapter;
    }

    /**
     * A new OrderHelper bound to the given activity is built per call; nothing is cached.
     */
    public OrderHelper getOrderHelper(Activity activity) {
        return new OrderHelper(activity);
    }

    public OrderHelper getOrderHelper(Activity activity, OrderHelper.Result result) {
        return new OrderHelper(activity, result);
    }

    public boolean isPDFSupported() {
        // True only when both hold: API level at least Honeycomb and the PDF library reports
        // support.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PdfDocument.IS_SUPPORTED;
    }

    /**
     * Sets the article-view preference only when none is stored yet, so an existing choice
     * survives later launches; the default comes from the device check below.
     */
    private void setSmartFlowDefaultValue() {
        if (getUserSettings().containsNewArticleView() == false) {
            getUserSettings().setNewArticleView(this.isSmartFlowShouldBeEnabled());
        }
    }

    /**
     * Yields true on any version above Jelly Bean and on non-Samsung Jelly Bean. Below Jelly Bean,
     * or on a Samsung device at Jelly Bean exactly, it starts false and turns true only if a
     * whitelist entry matches.
     */
    private boolean isSmartFlowShouldBeEnabled() {
        boolean ret = true;

        /** below Jelly Bean, and on Jelly Bean Samsung devices, only whitelisted models are enabled */
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) || ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) && sInstance.getGeneralInfo().isSamsungDevice())) {
            ret = false;

            String model = Build.MODEL;
            String[] whitelist = getResources().getStringArray(R.array.smart_flow_white_list_11);
            for (String item : whitelist) {
                // Each entry is lowercased and compiled as a regular expression, then searched
                // anywhere in the lowercased model with find rather than matched whole: entry
                // "ab1" matches model "XAB100". Regex metacharacters in an entry act as such, and
                // an invalid pattern throws PatternSyntaxException.
                Pattern p = Pattern.compile(item.toLowerCase());
                Matcher m = p.matcher(model.toLowerCase());
                if (m.find()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public synchronized SearchDbAdapter getSearchDbAdapter() {
        // The NDK-backed adapter is chosen when SearchDbAdapterNDK.IsSupported is true, otherwise
        // the plain SearchDbAdapter.
        if (searchDbAdapter == null) {
            if (!SearchDbAdapterNDK.IsSupported)
                searchDbAdapter = new SearchDbAdapter();
            else
                searchDbAdapter = new SearchDbAdapterNDK();
        }
        return searchDbAdapter;
    }

    public synchronized AnalyticsTracker getAnalyticsTracker() {
        if (mAnalyticsTracker == null) {
            // The tracker is started once, right after creation, with this application as context;
            // later calls return it already started.
            mAnalyticsTracker = new GoogleAnalyticsTracker();
            mAnalyticsTracker.start(this);
        }
        return mAnalyticsTracker;
    }

    public synchronized ReadingMapService getReadingMapService() {
        if (mReadingMapService == null) {
            mReadingMapService = new ReadingMapService();
        }
        return mReadingMapService;
    }

    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            // Single shared pool named PRCommon, used by the startup jobs and as the Rx
            // computation executor.
            mThreadPool = new ThreadPool("PRCommon");
        }
        return mThreadPool;
    }

    public synchronized ServiceReachability getServiceReachability() {
        if (mServiceReachable == null) {
            mServiceReachable = new ServiceReachability();
        }
        return mServiceReachable;
    }

    /**
     * Not lazy: returns null until onCreate has built it.
     */
    public GeneralInfo getGeneralInfo() {
        return mGeneralInfo;
    }

    public synchronized HotzoneController getHotzoneController() {
        if (mHotzoneController == null) {
            mHotzoneController = new HotzoneController();
        }
        return mHotzoneController;
    }

    public String getActivityFullClassName(String activityName) {
        // Prefixes the package name, so "Foo" becomes "com.evsanor.pressreader.android.Foo".
        return String.format("%s.%s", "com.evsanor.pressreader.android", activityName);
    }

    public String getFooter(String sendByText, String receipt) {
        String footer = sInstance.getResources().getString(R.string.copyright) + sInstance.getResources().getString(R.string.copyright_address);
        return footer.replace("$YEAR", "" + Calendar.getInstance().get(Calendar.YEAR)).replace("$SENT", sendByText).replace("$RECEIPT", receipt);
    }

    /**
     * Stores the forced locale and applies it at once; onCreate and onConfigurationChanged reapply
     * it later.
     */
    public void setLocale(String locale) {
        FORCE_LOCALE = locale;
        setLocale();
    }

    private void setLocale() {
        if (!TextUtils.isEmpty(FORCE_LOCALE)) {
            Locale locale = new Locale(FORCE_LOCALE);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Only the locale is set on a fresh Configuration before updating the base context's
            // resources; Locale.setDefault also changes the process-wide default used for
            // formatting.
            getBaseContext().getResources().updateConfiguration(config, null);
        }
    }

    public synchronized CrashReportService getCrashReportService() {
        if (mCrashReportService == null) {
            mCrashReportService = new GoogleAnalyticsCrashReportService();
        }

        return mCrashReportService;
    }

    public SocialSignInManager getSocialSignInManager() {
        if (mSocialSignManager == null) {
            mSocialSignManager = new SocialSignInManager();
        }
        return mSocialSignManager;
    }

    public void startScanner() {
        // stub for overrides
    }

    public DownloadServiceHelper getDownloadServiceHelper() {
        return mDownloadServiceHelper;
    }

    /**
     * Checks only what the manifest requests, as collected in onCreate, not whether the permission
     * was granted.
     */
    public boolean hasPermissionInManifest(String permission) {
        return hashPackagePermissions.contains(permission);
    }

    public boolean hasPermission(String permission) {
        // Below Android M, permissions are granted at install, so true is returned without a
        // check; from M on, checkSelfPermission decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void trackItemDownloaded(MyLibraryItem myLibraryItem) {

    }
}
