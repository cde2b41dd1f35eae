/*
 * Describes each resource bundle the app keeps under its data directory: the service name, the
 * candidate URLs, the installed and online versions, and where the unpacked files live on disk.
 * Six shared instances are registered in SERVICES, and ResourceUrlDownloader walks that map to
 * decide what to fetch. The subclasses change how presence on disk is judged or whether a bundle
 * is fetched at all, or they build web addresses instead of files. The installed version is read
 * from the downloader's preferences at construction and written back under the same service key
 * after a successful unpack.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Language;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceUrl {
    private static final String SERVICE_ONLINE_VIEW_FILES = "online-view-files";
    private static final String SERVICE_ONLINE_VIEW_FONTS = "online-view-fonts";
    private static final String SERVICE_DIALOGS = "dialogs";
    private static final String SERVICE_MAP_FILES = "pdf-fonts-files";
    private static final String SERVICE_ONLINE_SERVICES = "online-view";
    private static final String SERVICE_HELP_CENTER = "help-center";
    private static final String SERVICE_STRINGS = "translation-res";

    public static final ResourceUrl ARTICLE_HTML = new ResourceUrl("online-view-files");
    public static final ResourceUrl ARTICLE_FONTS = new ResourceUrl("online-view-fonts");

    public static final DialogResourceUrl DIALOGS = new DialogResourceUrl();
    public static final PDFFontsResourceUrl PDF_FONTS = new PDFFontsResourceUrl();
    public static final OnlineServices ONLINE_SERVICES = new OnlineServices();
    public static final HelpCenterUrl HELP_CENTER = new HelpCenterUrl();
    /**
     * Registry the downloader iterates, keyed by the service names above. StringResourceUrl is not
     * added here, so the downloader never considers it.
     */
    public static final ConcurrentHashMap<String, ResourceUrl> SERVICES = new ConcurrentHashMap<String, ResourceUrl>(6);


    static {
        SERVICES.put(SERVICE_ONLINE_VIEW_FILES, ARTICLE_HTML);
        SERVICES.put(SERVICE_ONLINE_VIEW_FONTS, ARTICLE_FONTS);
        SERVICES.put(SERVICE_DIALOGS, DIALOGS);
        SERVICES.put(SERVICE_MAP_FILES, PDF_FONTS);
        SERVICES.put(SERVICE_ONLINE_SERVICES, ONLINE_SERVICES);
        SERVICES.put(SERVICE_HELP_CENTER, HELP_CENTER);
    }
    /**
     * Resource Service name
     */
    public final String service;
    /**
     * List of url list
     */
    public final List<String> url = new ArrayList<String>();
    /**
     * Version of current resource
     */
    public String version = "";
    /**
     * Version available online
     */
    public String onlineVersion = "";

    /**
     * Subfolder under resources/ where the bundle is unpacked; it defaults to the service name.
     */
    public String folderName;

    /**
     * File whose existence marks the bundle as present; when empty, isDownloaded checks the folder
     * itself instead.
     */
    public String documentName;

    /**
     * Mandatory bundles are the only ones the downloader handles when it runs with onlyImportant
     * set.
     */
    public boolean isMandatory = false;
    /**
     * When false, the base needDownload returns false, except for the two online-view services,
     * which always return true.
     */
    protected boolean isDownloadable = true;

    public ResourceUrl(String serviceName) {
        service = serviceName;
        folderName = serviceName;
        // Defaults to "0" when nothing was stored, so a fresh install compares as older than any
        // positive online version; for example, "0" against "1.2" gives -1.
        version = GApp.sInstance.getSharedPreferences(ResourceUrlDownloader.SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE)
                .getString(serviceName, "0");
        // The fonts bundle unpacks into the article HTML folder, and its presence is judged by a
        // "fonts" entry there.
        if (SERVICE_ONLINE_VIEW_FONTS.equalsIgnoreCase(serviceName)) {

            folderName = SERVICE_ONLINE_VIEW_FILES;
            documentName = "fonts";
        } else if (SERVICE_ONLINE_VIEW_FILES.equalsIgnoreCase(serviceName)) {
            documentName = "ftvhtmlmain.html";
            // Article HTML is mandatory, so it is fetched even in the important-only pass.
            isMandatory = true;
        }
    }

    /**
     * Compare two client versions with formats: (1) "0.99.282" (2) "0.99" (3)
     * "1.2.3.4"
     *
     * @param currentVersion - current version
     * @param newVersion     - new version
     * @return 1 if currentVersion larger than newVersion<br/>
     * -1 if currentVersion smaller than newVersion<br/>
     * 0 if newVersion equal currentVersion
     */
    public static int compareVersions(String currentVersion, String newVersion) {
        // Segments are compared numerically from the left, and a missing segment counts as 0. So
        // "1.2" against "1.2.1" compares 0 with 1 at the third segment and returns -1, while "1.0"
        // against "1" returns 0. Both arguments must be non-null.
        int result = 0;
        // Strings that are equal ignoring case skip the loop and return 0.
        if (!currentVersion.equalsIgnoreCase(newVersion)) {
            String[] got = currentVersion.split("\\.");
            String[] needed = newVersion.split("\\.");
            for (int i = 0; i < Math.max(got.length, needed.length); i++) {
                int valueInGot = getVersionIntValue(i, got);
                int valueInNeeded = getVersionIntValue(i, needed);
                if (valueInGot != valueInNeeded) {
                    return valueInGot > valueInNeeded ? 1 : -1;
                }
            }
        }
        return result;
    }

    private static int getVersionIntValue(int index, String[] versionArray) {
        int result = 0;
        // An index past the end, an empty segment or a segment that is not a plain integer counts
        // as 0, so "1.x" equals "1.0".
        if (index < versionArray.length && !TextUtils.isEmpty(versionArray[index])) {
            try {
                result = Integer.parseInt(versionArray[index]);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public File getDirectory() {
        // Unpack target, for example resources/online-view-files, which the article HTML and the
        // fonts bundle share.
        return new File(DataStorageHelper.getDataDir(true), "resources/" + folderName);
    }

    public boolean isDownloaded() {
        return !TextUtils.isEmpty(documentName) ? new File(getDirectory(), documentName).exists() : getDirectory().exists();
    }

    public boolean needDownload() {
        // Subclasses may override this; PDFFontsResourceUrl ties it to PDF support instead of the
        // flag.
        return service.equals(SERVICE_ONLINE_VIEW_FILES) || service.equals(SERVICE_ONLINE_VIEW_FONTS) || isDownloadable;
    }

    /**
     * Called by the downloader after a bundle is unpacked. For article HTML and dialogs it clears
     * the WebView cache through a throwaway WebView posted to the HandlerHolder handler, so pages
     * are not served from copies cached before the new files arrived.
     */
    public void done() {
        if (service.equals(SERVICE_ONLINE_VIEW_FILES) || service.equals(SERVICE_DIALOGS)) {
            HandlerHolder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    WebView webView = new WebView(GApp.sInstance);
                    webView.clearCache(true);
                }
            });
        }
    }

    public static class DialogResourceUrl extends ResourceUrl {
        public DialogResourceUrl() {
            super(SERVICE_DIALOGS);
            documentName = "alert3.html";
            isMandatory = true;
        }

        /**
         * Switches to a nested dialogs_new folder when platformAdapter.js exists only there, which
         * covers archives that unpack into that subfolder. The file getters, isDownloaded and the
         * downloader's unzip target all go through this method.
         */
        @Override
        public File getDirectory() {
            File directory = super.getDirectory();
            if (!new File(directory, "platformAdapter.js").exists() && new File(directory, "dialogs_new/platformAdapter.js").exists()) {
                directory = new File(directory, "dialogs_new");
            }
            return directory;
        }

        public File getLearnMoreOffine() {
            File learnMore = new File(getDirectory(), "alert_learn_more.html");
            return learnMore;
        }

        public File getRegistrationConfirmation() {
            File learnMore = new File(getDirectory(), "alert_reg_confirmation.html");
            return learnMore;
        }

        public File getStartDocumentOffline() {
            File startDocument = new File(getDirectory(), "alert3.html");
            return startDocument;
        }

        @Override
        public boolean isDownloaded() {
            // Presence is judged by alert3.html in the resolved directory, so a bundle found only
            // under dialogs_new still counts.
            return getStartDocumentOffline().exists();
        }
    }

    public static class PDFFontsResourceUrl extends ResourceUrl {
        public PDFFontsResourceUrl() {
            super(SERVICE_MAP_FILES);
        }

        @Override
        public boolean needDownload() {
            // Fetched only on devices where PDF is supported; isMandatory stays false, so this
            // bundle is never part of the important-only pass.
            return GApp.sInstance.isPDFSupported();
        }

        @Override
        public boolean isDownloaded() {
            File directory = getDirectory();
            // list() returns null for a missing folder, hence both checks; an existing but empty
            // folder also counts as not downloaded.
            String[] files = directory.list();
            return directory.exists() && files != null && files.length > 0;
        }
    }

    public static class OnlineServices extends ResourceUrl {
        public OnlineServices() {
            super("online-view");
            // Never fetched by the downloader; this resource only supplies URLs, taken from the
            // url list or from the app's string resource.
            isDownloadable = false;
        }

        public String getOnlineViewUrl(Service service) {
            // Returns null only for a non-null service that is offline and has no online-view URL
            // of its own. Otherwise the service's own URL wins, then the first entry in url, then
            // the R.string.online_services fallback.
            String service_url = null;
            if (service == null || !service.isOffline() || !TextUtils.isEmpty(service.getOnlineViewUrl())) {
                if (service != null) {
                    service_url = service.getOnlineViewUrl();
                }
                if (TextUtils.isEmpty(service_url)) {
                    if (!url.isEmpty()) {
                        service_url = url.get(0);
                    } else {
                        service_url = GApp.sInstance.getResources().getString(R.string.online_services);
                    }
                }
            }
            return service_url;
        }

        public String getTokenUrl(Service service, String token) {
            String url = getOnlineViewUrl(service);
            // The base must end with a separator, because "auth/?ticket=" is appended directly.
            // The language code is converted by Language.convertIsoJava2Net. The token is inserted
            // as given, while getServiceUrl encodes its token with Uri.encode. A null base yields
            // null.
            url = TextUtils.isEmpty(url) ? null : url + String.format("auth/?ticket=%s&lng=%s",
                    token, Language.convertIsoJava2Net(Locale.getDefault().getLanguage()));
            return url;
        }

        public String getServiceUrl(Service service, String accessToken, String serviceName) {
            String url = getOnlineViewUrl(service);
            // Produces base + serviceName + "/?accessToken=" + the encoded token, or null when
            // there is no base.
            url = TextUtils.isEmpty(url) ? null : url + String.format("%s/?accessToken=%s", serviceName, Uri.encode(accessToken));
            return url;
        }
    }

    public static class HelpCenterUrl extends ResourceUrl {
        public static final String HOTSPOT_HUB = "HotSpotMap";
        public static final String OPINIONS_HUB = "OpinionsHub";

        public HelpCenterUrl() {
            super(SERVICE_HELP_CENTER);
            this.isDownloadable = false;
            documentName = "help.html";
            // Seeded with the online help center address, so url starts with one entry.
            url.add(GApp.sInstance.getResources().getString(R.string.online_help_center));
        }

        /**
         * The documentName parameter shadows the field; the field, help.html, names the offline
         * page.
         */
        public String getHelpCenterUrl(String documentName) {
            String url = null;
            if (!this.url.isEmpty() && NetworkConnectionManager.isNetworkAvailable()) {
                url = this.url.get(0);
            } else {
                // The offline help page is looked up in the article HTML folder, not in this
                // resource's own folder.
                File offlineHelp = new File(ARTICLE_HTML.getDirectory(), this.documentName);
                if (offlineHelp.exists()) {
                    String path = offlineHelp.getAbsolutePath();
                    url = "file://" + (path.startsWith("/") ? "" : "/") + path;
                    // The local help is one page, so a hub's document name is not appended.
                    documentName = null;
                }
            }
            // Example: when online with documentName "OpinionsHub", this gives
            // base/OpinionsHub?uiLanguage=en&systemName=Android&osVersion=…&appVersion=…. When
            // offline or the name is empty, the query follows the base directly. With neither a
            // base nor an offline page, the result is null.
            url = TextUtils.isEmpty(url) ? null : TextUtils.isEmpty(documentName) ? String.format("%s?uiLanguage=%s&systemName=%s&osVersion=%s&appVersion=%s",
                    url, Locale.getDefault().getLanguage(), "Android", Build.VERSION.RELEASE, GApp.sInstance.getGeneralInfo().getAppVersion()) :
                    String.format("%s/%s?uiLanguage=%s&systemName=%s&osVersion=%s&appVersion=%s",
                            url, documentName, Locale.getDefault().getLanguage(), "Android", Build.VERSION.RELEASE, GApp.sInstance.getGeneralInfo().getAppVersion());
            return url;
        }
    }

    public static class StringResourceUrl extends ResourceUrl {
        /**
         * Not registered in SERVICES, so the downloader never fetches it; its version is still
         * read from preferences under translation-res.
         */
        public StringResourceUrl() {
            super(SERVICE_STRINGS);
            isMandatory = false;
            documentName = "strings.xml";
        }
    }
}
