package com.evsanor.pressreader.android.host;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;

import com.evsanor.pressreader.android.Radio;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;
import com.evsanor.pressreader.android.se.GApp;
import com.evsanor.pressreader.android.se.adapters.RssVerticalViewAdapter;
import com.evsanor.pressreader.android.se.bundle.BundleCatalog;
import com.pressplus.android.PressPlus;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import rx.plugins.RxJavaHooks;
import rx.plugins.RxJavaPlugins;
import rx.schedulers.Schedulers;

/**
 * Part of the host: each test starts the app as in a fresh process. The tests of a run share a JVM,
 * so what the app keeps in static fields (the RxJava schedulers hook, allowed once, and the
 * schedulers built on it; the database helper; the services; the catalogs, bundle catalogs and
 * thumbnail addresses; the connectivity receiver; the storage listeners of earlier screens; the
 * resource downloads under way; the issue the player plays; the metering stand-in's paid state; the
 * screen size and density; the time zone of the news panel's times) is dropped, re-registered or
 * read anew around the app's own start. Named in robolectric.properties.
 */
public class FreshProcessApp extends GApp {
    @Override
    public void onCreate() {
        // Until the app has registered its schedulers hook, work still running from an earlier test
        // must not consult the plugins (that registers the default hook, and the app's then throws).
        RxJavaHooks.clear();
        // Drops the schedulers hook an earlier test's app registered, so this app's own
        // registration, allowed once per JVM, succeeds during super.onCreate.
        RxJavaPlugins.getInstance().reset();
        try {
            // These are cleared before super.onCreate, so the app's start builds them for this
            // application instead of finding the earlier test's.
            staticField(DatabaseHelper.class, "mHelper").set(null, null);
            ((Map<?, ?>) staticField(ServiceManager.class, "sServices").get(null)).clear();
            ((Map<?, ?>) staticField(Catalog.class, "mCatalogs").get(null)).clear();
            ((Map<?, ?>) staticField(PRRequests.class, "THUMBNAIL_URLS").get(null)).clear();
            staticField(BundleCatalog.class, "mBundleCatalogs").set(null, null);
            staticField(ResourceUrlDownloader.class, "sIsDownloadingImportant").set(null, null);
            staticField(ResourceUrlDownloader.class, "sIsDownloadingCompleted").set(null, null);
            ((List<?>) staticField(DataStorageHelper.class, "mOnExternalStorageStateChangedListeners").get(null)).clear();
            // Each test starts unpaid; a test that needs the paid state sets it after the app's
            // start.
            PressPlus.GetInstance().setPaidForTest(false);
            // GlobalConfiguration's screen values, set once per class load, for this test's screen
            // (before the app's configuration reads them).
            GlobalConfiguration.DPI = getResources().getDisplayMetrics().density;
            // Only the size bucket of screenLayout is kept (for example SCREENLAYOUT_SIZE_NORMAL);
            // the long and direction bits are masked off.
            GlobalConfiguration.SCREEN_SIZE = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            staticField(Radio.class, "sRadioItem").set(null, null);
            // The news panel's shared date format, made once per class load, in this test's time zone.
            ((DateFormat) staticField(RssVerticalViewAdapter.class, "mDateFormat").get(null)).setTimeZone(TimeZone.getDefault());
            AppHost.resolveServerAddress();
            super.onCreate();
            Schedulers.reset(); // its computation scheduler ran on the earlier application's pool
            // After super.onCreate, so the hooks are re-read from the plugins with the app's
            // schedulers hook now in them. This also undoes the clear at the top.
            RxJavaHooks.reset();
            BroadcastReceiver receiver = (BroadcastReceiver) staticField(NetworkConnectionManager.class, "mSystemBroadCastReciever").get(null);
            try {
                unregisterReceiver(receiver); // registered by the class's first start in this JVM only
            } catch (IllegalArgumentException notRegistered) {
                // registered with an earlier test's application
            }
            // Registered on this application, so connectivity broadcasts reach this test's app and
            // not only the first one's.
            registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once, before the app runs on stale
            // state.
            throw new AssertionError(e);
        }
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // The fields are private statics; get and set pass null as the instance.
        field.setAccessible(true);
        return field;
    }
}
