/*
 * Fetches and unpacks the bundles listed in ResourceUrl.SERVICES, either over HTTP or from the
 * app's bundled assets. It reports progress by item or by byte through an RxJava Observable that
 * runs on the io scheduler. download keeps one Observable per mode in static fields, so callers
 * asking for the same mode get the same instance until a run ends and its finally block clears the
 * field. Installed versions and a last-checked time live in one SharedPreferences file that
 * ResourceUrl also reads. Separately, getSettingsConfigJson loads an online config in the
 * background, caching it on disk and in a field.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.JsonRequestHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.push.GcmRegistration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ResourceUrlDownloader {

    public static final String SETTINGS_RESOURCES_URL_DOWNLOADER = "resource_url_downloader_settings";
    private static final String LAST_TIME_CHECKED = "LAST_TIME_CHECKED";
    private static final String LAST_TIME_CHECKED_VERSION = "LAST_TIME_CHECKED_VERSION";
    /**
     * Pending Observable for the important-only and full modes. These are volatile because they
     * are set on the caller's thread and cleared on an io thread. Returning the same instance does
     * not merge work, because each subscription runs the create body again.
     */
    private static volatile Observable sIsDownloadingImportant = null;
    private static volatile Observable sIsDownloadingCompleted = null;
    /**
     * Set by extractLocalResources and never reset, so later download calls on this instance also
     * pass true to PRRequests.getResourceUrl.
     */
    private boolean mLocalResource;
    private JsonElement mSettingsConfigJson;
    /**
     * Stops a second config load from starting while one is running.
     */
    private volatile boolean mIsSettingsConfigDownloading = false;

    public ResourceUrlDownloader() {
        resetTimeOnVersionChanged();
    }

    private void resetTimeOnVersionChanged() {
        String version = GApp.sInstance.getGeneralInfo().getFullVersion();
        SharedPreferences setting = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
        // When the app's full version differs from the stored one, the last-checked time is set to
        // 0 and the new version is recorded.
        if (!setting.getString(LAST_TIME_CHECKED_VERSION, "").equals(version)) {
            setLastTimeChecked(0);
            setting.edit().putString(LAST_TIME_CHECKED_VERSION, version).apply();
        }
    }

    public static void resetAll() {
        SharedPreferences setting = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
        // Clears every key in the file, including stored bundle versions; ResourceUrl instances
        // that already exist keep the version they read at construction.
        setting.edit().clear().apply();
        setLastTimeChecked(0);
    }

    public boolean isDownloadedAll(boolean onlyImportant) {
        boolean result = true;
        Collection<ResourceUrl> resourceUrls = ResourceUrl.SERVICES.values();
        for (ResourceUrl resourceUrl : resourceUrls) {
            // A resource counts only if it would be fetched at all and, in important-only mode, is
            // mandatory. The first missing one returns false; with no qualifying resources, the
            // result is true.
            if (resourceUrl.needDownload() && (resourceUrl.isMandatory || !onlyImportant)) {
                if (!resourceUrl.isDownloaded()) {
                    return false;
                }
            }
        }
        return result;
    }

    private boolean needDownload(boolean onlyImportant) {
        // A full run always proceeds; an important-only run is skipped when every mandatory bundle
        // is already on disk.
        return !onlyImportant || !isDownloadedAll(onlyImportant);
    }

    public Observable<Progress> extractLocalResources(boolean onlyImportant) {
        // mLocalResource stays true for this instance afterwards.
        mLocalResource = true;
        return download(onlyImportant);
    }

    public Observable<Progress> download(final boolean onlyImportant) {
        // Builds a new Observable only when none is pending for this mode; otherwise it returns
        // the pending one.
        if ((onlyImportant ? sIsDownloadingImportant : sIsDownloadingCompleted) == null) {
            Observable<Progress> os = Observable.create(new Observable.OnSubscribe<Progress>() {
                @SuppressWarnings("UnusedAssignment")
                @Override
                public void call(Subscriber<? super Progress> subscriber) {
                    // A skipped run completes without emitting any progress.
                    if (!needDownload(onlyImportant)) {
                        subscriber.onCompleted();
                        return;
                    }
                    try {
                        boolean isExecutionSucceeds = false;
                        try {
                            // Any failure is swallowed and leaves this false, which sends every
                            // resource down the bundled-asset path below instead of HTTP.
                            isExecutionSucceeds = PRRequests.getResourceUrl(mLocalResource);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        GcmRegistration gcmRegistration = new GcmRegistration();
                        gcmRegistration.register();
                        SharedPreferences setting = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
                        Progress progress = new Progress();
                        // total starts as the registry size, and current counts resources visited,
                        // including skipped ones. The HTTP branch then replaces both with byte
                        // counts for the current file; getContentLength gives -1 when the length
                        // is unknown. The same Progress object is emitted each time, so
                        // subscribers see it change.
                        progress.total = ResourceUrl.SERVICES.size();
                        Collection<ResourceUrl> resourceUrls = ResourceUrl.SERVICES.values();
                        // Stays null on the asset path, which the copy step below uses to choose
                        // its source.
                        HttpURLConnection httpConn = null;
                        for (ResourceUrl resourceUrl : resourceUrls) {
                            progress.current++;
                            if (onlyImportant && !resourceUrl.isMandatory) {
                                continue;
                            }
                            if (!resourceUrl.needDownload()) {
                                continue;
                            }
                            // Example: a stored "0" against an online "1.3" gives -1, so the
                            // bundle is fetched even if its files exist. An equal version is still
                            // fetched again when isDownloaded reports the files missing.
                            boolean versionIsOutdated = ResourceUrl.compareVersions(resourceUrl.version, resourceUrl.onlineVersion) < 0;
                            boolean needDownload = versionIsOutdated || !resourceUrl.isDownloaded();
                            if (!needDownload) {
                                continue;
                            }
                            // Tries each URL in order; the first one that unpacks ends this loop
                            // through the break below.
                            list:
                            for (String url : resourceUrl.url) {
                                InputStream offlineStream = null;
                                if (TextUtils.isEmpty(url)) {
                                    continue list;
                                }
                                int responseCode = 0;
                                if (isExecutionSucceeds) {
                                    URL url2 = new URL(url);
                                    httpConn = (HttpURLConnection) url2.openConnection();
                                    responseCode = httpConn.getResponseCode();
                                    progress.total = httpConn.getContentLength();
                                    progress.current = 0;
                                } else {
                                    try {
                                        URL url2 = new URL(url);
                                        // The asset name is the URL's last path segment; a path
                                        // ending in /pkg/dialogs.zip opens resources/dialogs.zip
                                        // in the assets. Any failure leaves offlineStream null.
                                        File initialFile = new File(url2.getFile());
                                        offlineStream = GApp.sInstance.getAssets().open("resources/" + initialFile.getName());
                                    } catch (Throwable t) {
                                    }
                                }
                                subscriber.onNext(progress);
                                // Moves on to the next URL when the HTTP status is not 200 or no
                                // matching asset could be opened.
                                if (responseCode != 200 && offlineStream == null) {
                                    continue;
                                }
                                // Temporary archive in the temp cache folder, named after the
                                // service. The finally below deletes it whether unpacking succeeds
                                // or not.
                                File downloadFile = File.createTempFile(resourceUrl.service, "zip", DataStorageHelper.getCacheDir("temp"));

                                try {
                                    if (httpConn != null) {
                                        BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(downloadFile), 20480);
                                        try {
                                            byte[] buffer = new byte[2048];
                                            InputStream inStream = httpConn.getInputStream();
                                            int readBytes;
                                            // read returns -1 at end of stream; progress is
                                            // emitted after every chunk of up to 2048 bytes.
                                            while ((readBytes = inStream.read(buffer)) >= 0) {
                                                outStream.write(buffer, 0, readBytes);
                                                progress.current += readBytes;
                                                subscriber.onNext(progress);
                                            }
                                        } finally {
                                            FileUtil.closeStream(outStream);
                                            httpConn.disconnect();
                                        }
                                    } else {
                                        FileUtil.streamToFile(offlineStream, downloadFile.getAbsolutePath());
                                    }
                                    // Unpacks into getDirectory(), which for dialogs may already
                                    // be the nested dialogs_new folder.
                                    FileUtil.unzip(downloadFile, resourceUrl.getDirectory(), false);
                                } catch (IOException e) {
                                    // An IOException during the copy or unzip ends the whole run.
                                    // It is reported as a no-space error when it came from an
                                    // asset or when free space is below the advertised content
                                    // length; otherwise it is passed on unchanged. Later resources
                                    // are not tried, and the last-checked time is not updated.
                                    long maxAvailSize = DataStorageHelper.getAvailableSpaceBytes(DataStorageHelper.getDataDir(true));
                                    if (offlineStream != null || (httpConn != null && maxAvailSize < httpConn.getContentLength())) {
                                        subscriber.onError(new IOException(GApp.sInstance.getString(R.string.dlg_no_space_on_device)));
                                    } else {
                                        subscriber.onError(e);
                                    }
                                    return;
                                } finally {
                                    FileUtil.closeStream(offlineStream);
                                    downloadFile.delete();
                                }
                                // Runs only after a successful unpack. It clears caches, adopts
                                // the online version and stores it under the service name, the key
                                // the ResourceUrl constructor reads.
                                resourceUrl.done();
                                resourceUrl.version = resourceUrl.onlineVersion;
                                setting.edit().putString(resourceUrl.service, resourceUrl.version).apply();
                                // one successful source is enough for this resource
                                break;
                            }
                        }
                        // Reached only when no exception ended the run; a resource whose URLs all
                        // failed does not prevent it.
                        setLastTimeChecked(System.currentTimeMillis());
                    } catch (Exception e) {
                        // Covers errors raised outside the copy block, such as a malformed URL, a
                        // failed connection or a failed temp-file creation.
                        subscriber.onError(e);
                        return;
                    } finally {
                        // Cleared at the end of every run, failed or not, so the next download
                        // call builds a new Observable.
                        if (onlyImportant) {
                            sIsDownloadingImportant = null;
                        } else {
                            sIsDownloadingCompleted = null;
                        }
                    }
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io());
            if (onlyImportant) {
                sIsDownloadingImportant = os;
            } else {
                sIsDownloadingCompleted = os;
            }
        }

        return onlyImportant ? sIsDownloadingImportant : sIsDownloadingCompleted;
    }

    public JsonElement getSettingsConfigJson() {
        // Returns null until the background load finishes. The first call starts the load, and
        // calls made while it runs just return the current value.
        if (mSettingsConfigJson == null && !mIsSettingsConfigDownloading) {
            getSettingsConfigAsync();
        }
        return mSettingsConfigJson;
    }

    private void getSettingsConfigAsync() {
        // With smart flow disabled, nothing is loaded and the getter keeps returning null.
        if (GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()) {
            mIsSettingsConfigDownloading = true;
            Observable.create(new Observable.OnSubscribe<JsonElement>() {
                @Override
                public void call(Subscriber<? super JsonElement> subscriber) {
                    // Emits only onNext; whichever of the two callbacks runs resets the flag.
                    JsonElement configFile = ResourceUrlDownloader.loadSettingsConfig();
                    subscriber.onNext(configFile);
                }
            }).subscribeOn(Schedulers.io())
                    .subscribe(new Action1<JsonElement>() {
                        @Override
                        public void call(JsonElement jsonElement) {
                            mSettingsConfigJson = jsonElement;
                            mIsSettingsConfigDownloading = false;
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                            mIsSettingsConfigDownloading = false;
                        }
                    });
        }
    }

    private static JsonElement loadSettingsConfig() {
        JsonElement settingsConfig = null;
        File onlineconfigJson = new File(DataStorageHelper.getCacheDir("common"), "onlineconfig.json");
        // The cached copy from an earlier run is kept when the network is unavailable or the
        // request returns null.
        if (onlineconfigJson.exists()) {
            try {
                FileReader streamReader = new FileReader(onlineconfigJson);
                settingsConfig = new JsonParser().parse(streamReader);
                streamReader.close();
            } catch (IOException ignored) {
            }
        }
        if (NetworkConnectionManager.isNetworkAvailable()) {
            // A fresh response overwrites the cache file and replaces the cached value.
            JsonElement configFile = new JsonRequestHelper("config").sendRequest(ServiceManager.getPrimaryService());
            if (configFile != null) {
                FileUtil.writeToFile(configFile.toString(), onlineconfigJson);
                settingsConfig = configFile;
            }
        }
        if (settingsConfig != null) {
            // The root must be a JSON object, or getAsJsonObject throws and the error reaches the
            // callback above. The result is the "config" member, or null if it is absent.
            JsonObject obj = settingsConfig.getAsJsonObject();
            settingsConfig = obj.get("config");
        }
        return settingsConfig;
    }

    private static long getLastTimeChecked() {
        SharedPreferences setting = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
        return setting.getLong(LAST_TIME_CHECKED, 0);
    }

    private static void setLastTimeChecked(long time) {
        SharedPreferences setting = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
        // Stored in milliseconds since the epoch; the resets write 0.
        setting.edit().putLong(LAST_TIME_CHECKED, time).apply();
    }

    /**
     * A single mutable instance is emitted throughout a run. current and total are either
     * resources visited out of the registry size or bytes read out of the content length.
     */
    public static class Progress {
        public long current;
        public long total;

        public Progress() {
        }
    }
}
