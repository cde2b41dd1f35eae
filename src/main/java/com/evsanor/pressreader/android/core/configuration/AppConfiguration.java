/*
 * Holds the app's feature flags, service credentials and display settings, each taken from an
 * Android string, bool or integer resource unless the downloaded config has an entry of the same
 * name. The constructor runs initParams, which reads resources and the override map, then
 * initValues, which derives feature flags from resource switches, offline mode, API level, screen
 * size and Google Play Services availability. loadWebConfig fetches a name/value list from the
 * primary service and caches it as an XML file when it is newer or marked mandatory. It then loads
 * that file into the override map and reruns initParams. The override map stays empty until
 * loadWebConfig has read the cached file, so values before that come from resources alone.
 */
package com.evsanor.pressreader.android.core.configuration;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.XmlHelper;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Getters that return constants give fixed answers here; the protected init and read methods are
 * where values enter and can be overridden by subclasses.
 */
public class AppConfiguration {

    /**
     * Key under which the custom user settings store the version of the cached config file;
     * getConfigVersion reads it and loadWebConfig writes it after a rewrite.
     */
    protected static String CURRENT_CONFIG_VERSION = "current_config_version";

    private String mVisibleServiceName;

    private int    mMinArticleLength;

    protected String mFacebookAppId;
    protected String mFacebookAppSecret;

    protected String mTweeterAppId;
    protected String mTweeterAppSecret;

    private String  mInstapaperAppId;
    private String  mInstapaperAppSecret;

    private String  mEvernoteAppId;
    private String  mEvernoteAppSecret;

    private boolean mOpinionEnabled;

    private boolean mOpinionTrendsEnabled;

    private boolean mNewsfeedEnabled;

    private boolean mBookmarksEnabled;

    private boolean mMonitorsEnabled;

    private boolean mSmartFlowEnabled;

    private boolean mSmartSearchEnabled;

    private boolean mHotSpotMapEnabled;

    private boolean mIsOfflineMode;

    private boolean mSdkMode;

    private boolean mSdkAllowAddAccount;

    private boolean mSdkDisableSuggestInstallPressReader;

    private boolean mShowTrialAlert;

    private int     mIssueBalanceAlert;

    private boolean mHelpEnabled;

    private String  mPrefFeedbackEmail;

    private String  mAppName;

    private String  mAppLabel;

    private boolean mAdvertisementDisplay;

    private String  mGoogleAnalyticsWebId;

    private boolean mEnableGoogleAnalytics;

    private String[] mCatalogHubSectionsOrder;

    private int      mDefaultAppPanel;

    private boolean mIsGooglePlayEnabled;

    private boolean mEnableSocialSignin;

    private int     myLibraryDefaultSortMode;

    /**
     * Override map filled by readConfigValues with lowercased names from the cached file mapped to
     * their text; the read methods consult it before falling back to resources.
     */
    final HashMap<String, String> mOnlineConfig = new HashMap<String, String>();

    public AppConfiguration() {
        // initParams must run first because initValues calls isOfflineMode, which returns the
        // mIsOfflineMode field set there.
        initParams();
        initValues();
    }

    protected void initParams() {
        Context context = GApp.sInstance;

        mAppName = context.getString(R.string.app_name);
        mAppLabel = context.getString(R.string.app_label);

        // Each read call prefers an override keyed by the given lowercase name and only falls back
        // to the resource when the map has no such key.
        mFacebookAppId = readStringField(context, R.string.facebook_app_id, "facebook_app_id");
        mFacebookAppSecret = readStringField(context, R.string.facebook_app_secret, "facebook_app_secret");

        mTweeterAppId = readStringField(context, R.string.tweeter_app_id, "tweeter_app_id");
        mTweeterAppSecret = readStringField(context, R.string.tweeter_app_secret, "tweeter_app_secret");

        mInstapaperAppId = readStringField(context, R.string.instapaper_app_id, "instapaper_app_id");
        mInstapaperAppSecret = readStringField(context, R.string.instapaper_app_secret, "instapaper_app_secret");

        mEvernoteAppId = readStringField(context, R.string.evernote_app_id, "evernote_app_id");
        mEvernoteAppSecret = readStringField(context, R.string.evernote_app_secret, "evernote_app_secret");

        mMinArticleLength = readIntField(context, R.string.min_article_length, "min_article_length");

        mIsOfflineMode = readBooleanField(context, R.string.offline_mode, "offline_mode");

        myLibraryDefaultSortMode = readIntField(context, R.string.mylibrary_sort_mode, "mylibrary_sort_mode");

        mIssueBalanceAlert = readIntField(context, R.string.issue_balance_alert, "issue_balance_alert");

        // This value and the sdk, default panel and social sign-in values come straight from typed
        // resources, so the downloaded config cannot change them.
        mShowTrialAlert = GApp.sInstance.getResources().getBoolean(R.bool.show_trial_alert);

        mPrefFeedbackEmail = readStringField(context, R.string.pref_feedback_email, "pref_feedback_email");

        // help_enabled is read from resources only, and offline mode forces help off: offline_mode
        // true gives false even when help_enabled is true.
        mHelpEnabled = !mIsOfflineMode && Boolean.parseBoolean(context.getString(R.string.help_enabled));

        mAdvertisementDisplay = readBooleanField(context, R.string.advertisement_display_support, "advertisement_display_support");

        mSdkMode = context.getResources().getBoolean(R.bool.sdk_mode);
        mSdkAllowAddAccount = context.getResources().getBoolean(R.bool.sdk_allow_add_account);
        mSdkDisableSuggestInstallPressReader = context.getResources().getBoolean(R.bool.sdk_disable_suggest_install_pressreader);

        mEnableGoogleAnalytics = readBooleanField(context, R.string.enable_google_analytics, "enable_google_analytics");
        mGoogleAnalyticsWebId = readStringField(context, R.string.enable_google_analytics_web_id, "enable_google_analytics_web_id");
        mVisibleServiceName = readStringField(context, R.string.visible_service_name, "visible_service_name");

        // Splits the setting on commas; an empty setting yields an empty array from
        // TextUtils.split rather than one empty entry.
        mCatalogHubSectionsOrder = TextUtils.split(readStringField(context, R.string.catalog_hub_sections_order, "catalog_hub_sections_order"), ",");

        mDefaultAppPanel = context.getResources().getInteger(R.integer.default_app_panel);

        // Needs both the enable_google_play setting and a SUCCESS result from Play Services; a
        // device without Play Services gets false even when the setting is true.
        mIsGooglePlayEnabled = readBooleanField(GApp.sInstance, R.string.enable_google_play, "enable_google_play")
                                && GooglePlayServicesUtil.isGooglePlayServicesAvailable(GApp.sInstance) == ConnectionResult.SUCCESS;

        mEnableSocialSignin = context.getResources().getBoolean(R.bool.enable_social_signin);
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppLabel() {
        return mAppLabel;
    }

    public boolean isSmartEdition() {
        return false;
    }

    public boolean isOfflineMode() {
        return mIsOfflineMode;
    }

    public String getFacebookAppId() {
        return mFacebookAppId;
    }

    public String getFacebookAppSecret() {
        return mFacebookAppSecret;
    }

    public String getTweeterAppId() {
        return mTweeterAppId;
    }

    public String getTweeterAppSecret() {
        return mTweeterAppSecret;
    }

    public String getInstapaperAppId() {
        return mInstapaperAppId;
    }

    public String getInstapaperAppSecret() {
        return mInstapaperAppSecret;
    }

    public String getEvernoteAppId() {
        return mEvernoteAppId;
    }

    public String getEvernoteAppSecret() {
        return mEvernoteAppSecret;
    }

    public String getDatabaseName() {
        return "PressReader";
    }

    /**
     * Comments follow smart flow, so they share its resource, API level and screen-size
     * conditions.
     */
    public boolean isCommentsEnabled(){
        return isSmartFlowEnabled();
    }

    public boolean isSmartFlowEnabled() {
        return mSmartFlowEnabled;
    }

    public void initValues() {
        // Reads its switch with getString directly, not through the read methods, so no online
        // override applies here. It also needs API level 11 or later and a screen at least
        // SCREENLAYOUT_SIZE_LARGE, but unlike the flags below it ignores offline mode.
        mSmartFlowEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_flow_enabled)) &&
                Build.VERSION.SDK_INT >= 11 && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // Search, newsfeed, bookmarks and monitors follow the smart flow rule plus online mode; on
        // a large screen while offline all four are false whatever the resources say.
        mSmartSearchEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_search_enabled)) && !isOfflineMode()
                && Build.VERSION.SDK_INT >= 11 && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        mNewsfeedEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.newsfeed_enabled)) && !isOfflineMode()
                && Build.VERSION.SDK_INT >= 11 && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        mBookmarksEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.bookmarks_enabled)) && !isOfflineMode()
                && Build.VERSION.SDK_INT >= 11 && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        mMonitorsEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.monitors_enabled)) && !isOfflineMode()
                && Build.VERSION.SDK_INT >= 11 && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // The hotspot map skips the API level and screen checks and instead needs Google Play
        // Services to report SUCCESS.
        mHotSpotMapEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.hotspothub_enabled)) && !isOfflineMode()
                && GooglePlayServicesUtil.isGooglePlayServicesAvailable(GApp.sInstance) == ConnectionResult.SUCCESS;

        // Depends on the already computed mSmartFlowEnabled, so this assignment must stay below
        // it.
        mOpinionEnabled = mSmartFlowEnabled
                && GApp.sInstance.getResources().getBoolean(R.bool.opinion_enabled)
                && !isOfflineMode();

        // Trends need everything opinion needs plus their own switch and a SUCCESS result from
        // Play Services.
        mOpinionTrendsEnabled = mSmartFlowEnabled
                && GApp.sInstance.getResources().getBoolean(R.bool.opinion_enabled)
                && GApp.sInstance.getResources().getBoolean(R.bool.opinion_trends_enabled)
                && !isOfflineMode()
                && GooglePlayServicesUtil.isGooglePlayServicesAvailable(GApp.sInstance) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns the value read from min_article_length; the fallback passed for an unparsable value
     * is -1.
     */
    public int getMinArticleWidth() {
        return mMinArticleLength;
    }

    /**
     * Static and constant, so it answers true without any instance or configuration.
     */
    public static boolean isSignalRDisabled() {
        return true;
    }

    public boolean isSmartSearchEnabled(){
        return mSmartSearchEnabled;
    }

    /** {@code} mNewsfeedEnabled - если оффлайн, NewsFeed не показываем */
    public boolean isNewsfeedEnabled() {
        return mNewsfeedEnabled;
    }

    public boolean isHelpEnabled() {
        return mHelpEnabled;
    }

    public boolean isBookmarksEnabled() {
        return mBookmarksEnabled;
    }

    public boolean isMonitorsEnabled() {
        return mMonitorsEnabled;
    }

    public int getMyLibraryDefaultSortMode(){
        return myLibraryDefaultSortMode;
    }

    public int getIssueBalanceAlert() {
        return mIssueBalanceAlert;
    }

    public boolean isShowTrialAlert() {
        return mShowTrialAlert;
    }

    public boolean isHotSpotMapEnabled() {
        return mHotSpotMapEnabled;
    }

    public boolean isAdvertisementDisplayEnabled() {
        return mAdvertisementDisplay;
    }

    public boolean isSdkMode() {
        return mSdkMode;
    }

    public boolean isSdkAllowAddAccount() {
        // Offline always gives false; otherwise a non-SDK build gives true and an SDK build gives
        // mSdkAllowAddAccount, e.g. online, SDK mode and allow false gives false.
        return !isOfflineMode() && (!mSdkMode || mSdkAllowAddAccount);
    }

    public boolean isSdkDisableSuggestInstallPressReader() {
        return mSdkDisableSuggestInstallPressReader;
    }

    public boolean isOpinionTrends() {
        return mOpinionTrendsEnabled;
    }

    public boolean isOpinionEnabled() {
        return mOpinionEnabled;
    }

    public boolean isEnablePrintSubscriptions() {
        return false;
    }

    public boolean isHideSharing() {
        return false;
    }

    public boolean isRadioSupported() {
        return true;
    }

    public boolean isVoteEnabled() {
        return true;
    }

    public boolean isUserIdPackageAppend() {
        return false;
    }

    public boolean isHideRegister() {
        return false;
    }

    public boolean isSampleIssue(String cid) {
        return false;
    }

    public boolean isEnableGoogleAnalytics() {
        return mEnableGoogleAnalytics;
    }

    public String getGoogleAnalyticsWebId() {
        return mGoogleAnalyticsWebId;
    }

    public String getPrefFeedbackEmail() {
        return mPrefFeedbackEmail;
    }

    public String[] getCatalogHubSectionsOrder() {
        return mCatalogHubSectionsOrder;
    }

    public int getDefaultAppPanel() {
        return mDefaultAppPanel;
    }

    public boolean isGooglePlayEnabled() {
        return mIsGooglePlayEnabled;
    }

    public void loadWebConfigAsync() {
        // Runs loadWebConfig on the app thread pool so the network request and file write stay off
        // the caller's thread; the string is the task's tag.
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("RuntimeAppConfiguration load") {

            @Override
            public void run() {
                loadWebConfig();

            }
        });
    }

    public void loadWebConfig() {
        
        HttpRequestHelper helper = new HttpRequestHelper("get-config");
        
        // Holders let the parser callbacks, being anonymous classes that can only capture final
        // locals, hand values back to this method.
        final NDWrapper<String> currentAttribute = new NDWrapper<String>();
        final NDWrapper<Integer> newConfigVersion = new NDWrapper<Integer>();
        final NDWrapper<Boolean> isMandatoryUpdate = new NDWrapper<Boolean>();
        final StringBuilder body = new StringBuilder();
        
        // For each string element appends a re-encoded copy to body and picks out config_version
        // and IsMandatoryUpdate by the name that the start listener stored for the same element.
        helper.getResponseElement().getChild("string").setEndTextElementListener(new EndTextElementListener() {
            public void end(String data) {
                body.append(String.format("<string name=\"%1$s\">%2$s</string>", currentAttribute.value, XmlHelper.XmlEncode(data)));
                if("config_version".equals(currentAttribute.value)) { 
                    // The fallback passed here is 0, unlike the -1 preset before the request.
                    newConfigVersion.value = Extensions.tryParse(data, 0); 
                } else if ("IsMandatoryUpdate".equals(currentAttribute.value)) {
                    isMandatoryUpdate.value = Extensions.tryParse(data, false);
                }
            }
        });
        
        helper.getResponseElement().getChild("string").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Records the name attribute so the end listener, which fires after it for the
                // same element, knows which entry the text belongs to.
                currentAttribute.value = attributes.getValue("name");
            }
        });

        try {
            // A response without config_version keeps -1, which is never greater than
            // getConfigVersion (at least -1), so then only a missing file or the mandatory flag
            // can force a rewrite.
            newConfigVersion.value = -1;
            isMandatoryUpdate.value = false;
            helper.sendRequest(ServiceManager.getPrimaryService());
            // Rewrite when no cached file exists, the server marks the update mandatory or its
            // version is newer; e.g. stored 3 and server 5 gives true, server 3 gives false.
            boolean needUpdate = !getConfigFile().exists() || isMandatoryUpdate.value || newConfigVersion.value > getConfigVersion();
            Logger.sInstance.d("App Config", "need to update mOnlineConfig : " + needUpdate);
            if (needUpdate) {
                FileWriter writer = null;
                try {
                    writer = new FileWriter(getConfigFile());
                    // Wraps the collected entries in a resources root so readConfigValues can
                    // parse the file back; the version is saved only after the write call returns.
                    writer.write(String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><resources>%s</resources>", body.toString()));
                    GApp.sInstance.getUserSettings().getCustom().edit().putInt(CURRENT_CONFIG_VERSION, newConfigVersion.value).commit();
                } catch (Exception e) {e.printStackTrace();} finally {
                    if (writer != null) {
                        // An exception from close leaves the inner try and reaches the outer
                        // catch, which then skips readConfigValues and initParams.
                        writer.close();
                    }
                }
            }
            // Runs even when nothing was rewritten, so a cached file from an earlier load still
            // feeds the overrides; initParams then rereads every overridable field, while
            // initValues is not rerun.
            readConfigValues();
            initParams();
            
        } catch (Exception e) {e.printStackTrace();}

    }

    private void readConfigValues() {
        File configFile = getConfigFile();
        // Missing or zero-length files leave the map unchanged; entries are added on top of
        // existing ones and never removed.
        if (configFile.exists() && configFile.length() > 0) {
            try {
                XmlNode config = new XmlNode(configFile);
                ArrayList<XmlNode> configParams = config.getChildren();
                for (XmlNode param : configParams) {
                    // Names are lowercased so the lowercase keys passed to the read methods match
                    // whatever case the server used.
                    mOnlineConfig.put(param.getAttribute("name").toLowerCase(), param.getValue());
                }
            } catch (Exception e) {e.printStackTrace();}
        }
    }
    /**
     * {@code} getConfigFile - возвращает файл с конфигурацией
     */
    public static File getConfigFile() {
        // Built fresh on every call for the same path; loadWebConfig, readConfigValues and
        // getConfigVersion all test this file's existence.
        return new File(DataStorageHelper.getDataDir(true), "app_config.xml");
    }
    
    public int getConfigVersion() {
        // Reports -1 when the file is missing even if a version is still stored, so deleting the
        // file makes the next load rewrite it.
        return getConfigFile().exists() ? GApp.sInstance.getUserSettings().getCustom().getInt(CURRENT_CONFIG_VERSION, -1) : -1;
    }

    protected String readStringField(Context context, int resId, String key) {
        // A key present in the map wins even if its value is empty.
        return mOnlineConfig.containsKey(key) ? mOnlineConfig.get(key) : context.getString(resId);
    }
    
    protected boolean readBooleanField(Context context, int resId, String key) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other text,
        // including null, yields false.
        return Boolean.parseBoolean(mOnlineConfig.containsKey(key) ? mOnlineConfig.get(key) : context.getString(resId));
    }
    
    public int readIntField(Context context, int resId, String key) {
        // Passes -1 as the fallback to tryParse, whether the text comes from the override map or
        // the resource.
        return Extensions.tryParse((mOnlineConfig.containsKey(key) ? mOnlineConfig.get(key) : context.getString(resId)), -1);
    }
    
    public boolean isSocialSigninEnabled() {
        return mEnableSocialSignin;
     }
    
    public String getVisibleServiceName(){
        return mVisibleServiceName;
    }

    public boolean isFreeBannerSupport() {
        return true;
    }
    
}
