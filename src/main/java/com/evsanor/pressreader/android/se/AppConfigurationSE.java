/*
 * Builds the branded edition's runtime settings from Android string resources and exposes them as
 * read-only getters, plus a few derived checks. The constructor fills the brand map and resolves
 * the app id first, then calls initParams to read every resource-backed flag, URL and key. It then
 * matches the service_name resource against known titles to pick a primary (and, for one family,
 * secondary) AdhocsEnum. Next it derives the database name from the package name, and finally
 * calls initValues to compute the device-dependent smart flow and search switches. All state lives
 * in instance fields read through the application singleton GApp.sInstance, so that singleton must
 * exist before construction.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AppConfigurationSE extends AppConfiguration {

    /**
     * Brand tags that the constructor assigns from the service name. OTHER is the fallback when no
     * known title matches, and the is… helpers below compare against these values.
     */
    public enum AdhocsEnum {
        OTHER,
        KATHIMERINI,
        DIARIO,
        KIOSKOYMAS,
        MAINICHI,
        SUN_MEDIA,
        PHILADELPHIA,
        PHILIPPINE,
        MY_STAR,
        DAILYTEL,
        GOLDCOAST,
        JDM,
        JDQ,
        TVA,
        CANADIAN_NEWSPAPERS,
        TORONTO_SUN,
        CALGARY_SUN,
        LONDON_FREE_PRESS,
        OTTAWA_SUN,
        WINNIPEG_SUN,
        EDMONTON_SUN,
        QUEST,
        LEAGUE_CENTRAL_NRL2012,
        GLUSKIN_SHEFF,
        BOSTON_GLOBE,
        INDICE,
        CLARIN,
        OLE,
        HNA,
        LA_NACION,
        DIARIOS_REVISTAS,
        KIOSKO_PERFIL,
        POST_MEDIA,
		LA_NACION_GROUP;

        /**
         * Linear scan with equals, so a null enumToCheck yields false because no constant equals
         * null. The enums array itself must be non-null or the loop throws NullPointerException.
         * Example: isOneOf({DIARIO, OLE}, OLE) returns true on the second pass.
         */
        public static boolean isOneOf(AdhocsEnum[] enums, AdhocsEnum enumToCheck) {
            for (AdhocsEnum e : enums) {
                if (e.equals(enumToCheck)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Comes from the app_id resource, or from the package name when that resource is empty.
     */
    private String mAppId;

    private String mSmartEditionName;
    private String mHost;

    private boolean mEnableSort;
    private boolean mShowFavorites;
    private boolean mShowCategoriesInStore;
    private boolean mHideRegister;
    private boolean mIsFreeApp;
    private boolean mWebRegistration;
    private boolean mDebugMode;
    private boolean mTrialPromotion;
    private boolean mBundlesSupport;
    private boolean mFlowDefault;
    private boolean mPurchaseAdviceGotoOrder;
    private boolean mShowMyLibraryItemStatuses;
    private boolean mMyLibraryShowSortButtons;
    private boolean mLocalStoreSortButtons;
    private String mUpdateSubscriptionWebUrl;
    private boolean mEnableUpdateSubscription;
    private boolean mEnablePrintSubscriptions;
    private boolean mAudioSupport;
    private boolean mAutoDelivery;
    private int mAutocleanup;
    private boolean mExpiredRedirect;
    private boolean mWebTextView;
    private int mMinArticleLength;
    private boolean mEnableComscore;
    private String mComscoreCustomerC2;
    private String mComscorePublisherSecret;
    private String mComscoreNsSite;
    private boolean mJanrainEnabled;
    private boolean mGigyaEnabled;
    private String mJanrainAppId;
    private String mJanrainTokenUrl;
    private String mGigyaAppId;
    private boolean mRssSupport;
    private String mRssUrl;
    private boolean mLatestNewsSupport;
    private String mLatestNewsUrl;
    private String mLatestNewsDetailsLabel;
    private String mCopyright;
    private String mRegistrationUrl;
    private String mPasswordRecoveryUrl;
    private boolean mHideSharing;
    private boolean mSmartFlowEnabled;
    private boolean mVoteEnabled;
    private boolean mAmazonIapSupport;
    private String mArticleDateFormat;
    private boolean mIsCommentsEnabled;
    private boolean mEnableOmniture;
    private String mOmnitureRsid;
    private String mOmnitureTrackingServer;
    private String mSmartFlowCustomCss;
    private String mTwitterTag;
    private String mPrefFeedbackUrl;
    private boolean mIsSortByDate;
    private boolean mApplySmartFlowFilter;
    private boolean mIsFreeRegistration;
    private boolean mFacebookSharingDisabled;
    private boolean mTwitterSharingDisabled;
    private boolean mEmailSharingDisabled;
    private boolean mEvernoteSharingDisabled;
    private boolean mInstapaperSharingDisabled;
    private boolean mWhatsAppEnabled;

    private boolean mForceDebugMode;

    private String mTermsOfUseUrl;
    private String mPrivacyPolicyUrl;

    private int mPurchaseAdviceExpirationPeriod;

    private boolean mBokmarksEnabled;

    private boolean mSmartSearchEnabled;
    private boolean mFreeBannerSupport;

    private boolean mUserIdPackageAppend;

    private String mPrivSortTitles;
    private String mPrivSortString;
    private String mPrivSortCids;

    /**
     * Maps exact service names to the specific title inside the Sun Media family. The constructor
     * fills it before matching service_name, because the SUN_MEDIA branch depends on its keys.
     */
    private HashMap<String, AdhocsEnum> mSunMediaApps = new HashMap<>();

    /**
     * Never null after construction, since the if/else chain always ends in OTHER. The secondary
     * tag below stays null unless the SUN_MEDIA branch ran.
     */
    private AdhocsEnum mPrimaryAdhoc;
    private AdhocsEnum mSecondaryAdhoc;

    /**
     * True only when the service name is exactly "Kioskoymas", not a longer name that merely
     * starts with it.
     */
    private boolean mMainKioskoymas;
    private boolean mPhiladelphiaInquirer;

    private HashMap<String, AdhocsEnum> mPostMediaApps = new HashMap<>();
    /**
     * Placeholder used only until the constructor replaces it with a segment of the package name.
     */
    private String mDatabaseName = "PressReader";
    /**
     * Evaluated at field initialisation from the placeholder name, so the constructor recomputes
     * it after mDatabaseName changes. Otherwise it would keep the "PressReader" prefix.
     */
    private String mUseInternalMemory = mDatabaseName + ".UseInternalMemory";

    private boolean mPressPlusEnabled;
    private String mPressPlusZoneUuid;

    private List<String> mSampleIssues;

    public AppConfigurationSE() {
        // Reads the application singleton directly, so GApp.sInstance must already be set when
        // this configuration is created.
        Context context = GApp.sInstance;
        mSampleIssues = new ArrayList<>();
        mSunMediaApps.put("Le Journal De Quebec SmartEdition", AdhocsEnum.JDQ);
        mSunMediaApps.put("Le Journal De Montreal SmartEdition", AdhocsEnum.JDM);
        mSunMediaApps.put("TVA e-Magazine", AdhocsEnum.TVA);

        mSunMediaApps.put("Toronto Sun SmartEdition", AdhocsEnum.TORONTO_SUN);
        mSunMediaApps.put("Calgary Sun SmartEdition", AdhocsEnum.CALGARY_SUN);
        mSunMediaApps.put("Ottawa Sun SmartEdition", AdhocsEnum.OTTAWA_SUN);
        mSunMediaApps.put("Edmonton Sun SmartEdition", AdhocsEnum.EDMONTON_SUN);
        mSunMediaApps.put("Winnipeg Sun SmartEdition", AdhocsEnum.WINNIPEG_SUN);
        mSunMediaApps.put("London Free Press SmartEdition", AdhocsEnum.LONDON_FREE_PRESS);

        mSunMediaApps.put("Sun Media SmartEdition", AdhocsEnum.CANADIAN_NEWSPAPERS);

        // Resolved before initParams so the id is available regardless of the order in which
        // resource-backed fields load.
        mAppId = context.getString(R.string.app_id);
        if (Extensions.isNullOrEmpty(mAppId)) {
            mAppId = getPackageName();
        }

        // Runs after the brand map is filled but before the service-name match and the
        // database-name derivation. The ordering of these three steps is fixed by the constructor,
        // not by the base class.
        initParams();

        String serviceName = context
                .getString(R.string.service_name);

        // Each equals is invoked on a literal, so a null serviceName falls through every exact
        // match without throwing. The first matching branch wins, so the order matters only for
        // the prefix check below.
        if ("Kathimerini".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.KATHIMERINI;
        } else if ("Diario ABC".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.DIARIO;
        } else if ("The Boston Globe Replica Edition".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.BOSTON_GLOBE;
        } else if (serviceName != null && serviceName.startsWith("Kioskoymas")) {
            mPrimaryAdhoc = AdhocsEnum.KIOSKOYMAS;
            mMainKioskoymas = "Kioskoymas".equals(serviceName);
        } else if ("Mainichi RT".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.MAINICHI;
        } else if (mSunMediaApps.containsKey(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.SUN_MEDIA;
            mSecondaryAdhoc = mSunMediaApps.get(serviceName);
        } else if ("Philadelphia Daily News".equals(serviceName)
                || "The Philadelphia Inquirer Digital Edition".equals(serviceName)) {
            // Both Philadelphia titles share one primary tag. mPhiladelphiaInquirer is true only
            // for the Inquirer name, false for the Daily News name.
            mPrimaryAdhoc = AdhocsEnum.PHILADELPHIA;
            mPhiladelphiaInquirer = "The Philadelphia Inquirer Digital Edition".equals(serviceName);
        } else if ("Philippine Daily Inquirer SmartEdition".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.PHILIPPINE;
        } else if ("The Star".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.MY_STAR;
        } else if ("The Daily Telegraph SmartEdition".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.DAILYTEL;
        } else if ("Gold Coast Bulletin SmartEdition".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.GOLDCOAST;
        } else if ("Quest Community eNewspapers".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.QUEST;
        } else if ("League Central NRL".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.LEAGUE_CENTRAL_NRL2012;
		} else if ("Gluskin Sheff".equals(serviceName)) {
			mPrimaryAdhoc = AdhocsEnum.GLUSKIN_SHEFF;
		} else if ("HNA".equals(serviceName)) {
			mPrimaryAdhoc = AdhocsEnum.HNA;
		} else if ("Indice".equals(serviceName)) {
			mPrimaryAdhoc = AdhocsEnum.INDICE;
		} else if ("Clarin - Ole Smart Edition".equals(serviceName)) {
			mPrimaryAdhoc = AdhocsEnum.CLARIN;
		} else if ("Ole V1".equals(serviceName)) {
			mPrimaryAdhoc = AdhocsEnum.OLE;
        } else if ("Vancouver Sun Digital".equals(serviceName) ||
                "Calgary Herald Digital".equals(serviceName) ||
                "The Gazette Digital".equals(serviceName) ||
                "Leader Post Digital".equals(serviceName) ||
                "Ottawa Citizen Digital".equals(serviceName) ||
                "The Province Digital".equals(serviceName) ||
                "The StarPhoenix Digital".equals(serviceName) ||
                "Windsor Star Digital".equals(serviceName) ||
                "National Post Digital".equals(serviceName) ||
                "Edmonton Journal Digital".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.POST_MEDIA;
        } else if ("La Nacion".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.LA_NACION;
        }
        else if ("Brando".equals(serviceName) ||
                "ohlala".equals(serviceName) ||
                "Living".equals(serviceName) ||
                "Lugares".equals(serviceName) ||
                "Rolling Stone Argentina".equals(serviceName) ||
                "holaargentina".equals(serviceName) ||
                "LaNacion V2".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.LA_NACION_GROUP;
        } else if ("Diarios y Revistas de Paraguay v2".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.DIARIOS_REVISTAS;
        } else if (" Kiosko Perfil".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.KIOSKO_PERFIL;
        }


        else {
            mPrimaryAdhoc = AdhocsEnum.OTHER;
        }

        // The database name is the third dot-separated segment of the package name; for example
        // "a.b.c.d" gives "c". The package must therefore have at least three segments, or
        // strings[2] throws ArrayIndexOutOfBoundsException.
        String s = GApp.sInstance.getPackageName();
        String[] strings = s.split("\\.");
        mDatabaseName = strings[2];
        // Re-derived here because the field initialiser captured the old placeholder name.
        mUseInternalMemory = mDatabaseName + ".UseInternalMemory";

        // Called last because it reads GlobalConfiguration.SCREEN_SIZE and SDK level rather than
        // this object's parsed fields.
        initValues();
    }

    @Override
    protected void initParams() {
        // Lets the base class load its own parameters, such as the social app ids used by the
        // getters below, before this subclass reads its fields.
        super.initParams();
        Context context = GApp.sInstance;
        mSmartEditionName = readStringField(context, R.string.smart_edition_name, "smart_edition_name");

        mHost = readStringField(context, R.string.host, "host");
        mEnableSort = readBooleanField(context, R.string.enable_sort, "enable_sort");
        mShowFavorites = readBooleanField(context, R.string.show_favorites, "show_favorites");
        mShowCategoriesInStore = readBooleanField(context, R.string.show_categories_in_store, "show_categories_in_store");
        mHideRegister = readBooleanField(context, R.string.hide_register, "hide_register");
        mIsFreeApp = readBooleanField(context, R.string.is_free_app, "is_free_app");
        mWebRegistration = readBooleanField(context, R.string.web_registration, "web_registration");
        // Derived from the manifest's debuggable flag, not from a resource. setDebugMode can
        // override it later at runtime.
        mDebugMode = (GApp.sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mTrialPromotion = Boolean.parseBoolean(context.getString(R.string.trial_promotion));
        mBundlesSupport = readBooleanField(context, R.string.bundles_support, "bundles_support");
        mPurchaseAdviceGotoOrder = Boolean.parseBoolean(context.getString(R.string.purchase_advice_goto_order));
        mShowMyLibraryItemStatuses = Boolean.parseBoolean(context.getString(R.string.show_my_library_item_statuses));
        mMyLibraryShowSortButtons = readBooleanField(context, R.string.my_library_show_sort_buttons, "my_library_show_sort_buttons");
        mLocalStoreSortButtons = readBooleanField(context, R.string.local_store_sort_buttons, "local_store_sort_buttons");
        mUpdateSubscriptionWebUrl = readStringField(context, R.string.web_update_subscription_url, "web_update_subscription_url");
        mAudioSupport = readBooleanField(context, R.string.radio_support, "radio_support");
        mAutoDelivery = readBooleanField(context, R.string.show_autodelivery, "show_autodelivery");
        // A non-numeric autocleanup_after value is caught and stored as -1, so callers of
        // getAutocleanupDays must treat -1 as "not configured".
        try {
            mAutocleanup = Integer.parseInt(context.getString(R.string.autocleanup_after));
        } catch (NumberFormatException e) {
            mAutocleanup = -1;
        }
        String sampleCids = readStringField(context, R.string.sample_issues_cids, "sample_issues_cids");
        // Spaces are stripped before splitting on commas, so "a, b,c" becomes ["a", "b", "c"].
        // Arrays.asList returns a fixed-size list, so entries cannot be added to or removed from
        // it afterwards.
        String[] strings = sampleCids.replace(" ", "").split(",");
        mSampleIssues = Arrays.asList(strings);
        mExpiredRedirect = Boolean.parseBoolean(context.getString(R.string.expired_redirect));
        mEnableUpdateSubscription = readBooleanField(context, R.string.enable_update_subscription, "enable_update_subscription");

        mWebTextView = readBooleanField(context, R.string.web_text_view, "web_text_view");
        // No fallback is applied here, unlike autocleanup_after, so the resource must hold a
        // decimal integer or construction throws NumberFormatException.
        mMinArticleLength = Integer.valueOf(context.getString(R.string.min_article_length));

        mJanrainEnabled = readBooleanField(context, R.string.janrain_enabled, "janrain_enabled");
        mGigyaEnabled = readBooleanField(context, R.string.gigya_enabled, "gigya_enabled");
        mJanrainAppId = readStringField(context, R.string.janrain_app_id, "janrain_app_id");
        mJanrainTokenUrl = readStringField(context, R.string.janrain_token_url, "janrain_token_url");
        mGigyaAppId = readStringField(context, R.string.gigya_app_id, "gigya_app_id");

        mRssSupport = readBooleanField(context, R.string.rss_support, "rss_support");
        mRssUrl = readStringField(context, R.string.rss_url, "rss_url");
        mLatestNewsSupport = readBooleanField(context, R.string.latest_news_support, "latest_news_support");
        mCopyright = readStringField(context, R.string.rss_copyright, "rss_copyright");

        mAmazonIapSupport = readBooleanField(context, R.string.amazon_iap_support, "amazon_iap_support");

        mLatestNewsDetailsLabel = readStringField(context, R.string.latest_news_details_label, "latest_news_details_label");

        mRegistrationUrl = readStringField(context, R.string.registration_url, "registration_url");

        // A non-empty custom registration URL replaces the one read just above; otherwise the
        // standard registration_url stays in place.
        String customRegistrationUrl = readStringField(context,
                R.string.registration_custom_url, "registration_custom_url");
        if (!Extensions.isNullOrEmpty(customRegistrationUrl)) {
            mRegistrationUrl = customRegistrationUrl;
        }

        mPasswordRecoveryUrl = readStringField(context, R.string.password_recovery_url, "password_recovery_url");

        mEnablePrintSubscriptions = readBooleanField(context, R.string.enable_print_subscriptions, "enable_print_subscriptions");

        mHideSharing = readBooleanField(context, R.string.hide_sharing, "hide_sharing");
        mVoteEnabled = readBooleanField(context, R.string.vote_enabled, "vote_enabled");
        mUserIdPackageAppend = Boolean.parseBoolean(context.getString(R.string.user_id_package_append));
        mArticleDateFormat = context.getString(R.string.article_view_date_format);
        mLatestNewsUrl = readStringField(context, R.string.latest_news_url, "latest_news_url");

        mFlowDefault = Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_flow_default));
        mIsCommentsEnabled = readBooleanField(context, R.string.comments_enabled, "comments_enabled");
        mEnableOmniture = readBooleanField(context, R.string.enable_omniture, "enable_omniture");
        mOmnitureRsid = readStringField(context, R.string.omniture_rsid, "omniture_rsid");
        mOmnitureTrackingServer = readStringField(context, R.string.omniture_tracking_server, "omniture_tracking_server");
        mSmartFlowCustomCss = context.getString(R.string.smart_flow_custom_css);
        mTwitterTag = readStringField(context, R.string.twitter_tag, "twitter_tag");

        mPrefFeedbackUrl = context.getString(R.string.pref_feedback_url);
        mIsSortByDate = Boolean.parseBoolean(context.getString(R.string.sort_by_date));
        mApplySmartFlowFilter = Boolean.parseBoolean(context.getString(R.string.apply_smart_flow_filter));

        mTermsOfUseUrl = readStringField(context, R.string.terms_of_use_url, "terms_of_use_url");
        mPrivacyPolicyUrl = readStringField(context, R.string.privacy_policy_url, "privacy_policy_url");
        mIsFreeRegistration = Boolean.parseBoolean(context.getString(R.string.free_registration));

        // Goes through Extensions.tryParse with 14 as its second argument, instead of a bare
        // Integer parse that would throw on bad input.
        mPurchaseAdviceExpirationPeriod = Extensions.tryParse(
                context.getString(R.string.purchase_advice_expiration_period), 14);

        mPrivSortCids = readStringField(context, R.string.priv_sort_cids, "priv_sort_cids");
        mPrivSortString = readStringField(context, R.string.priv_sort_string, "priv_sort_string");
        mPrivSortTitles = readStringField(context, R.string.priv_sort_titles, "priv_sort_titles");

        // Feeds isShowTestServer together with the debuggable flag and a stored preference.
        mForceDebugMode = Boolean.parseBoolean(context.getString(R.string.force_debug));
        mBokmarksEnabled = readBooleanField(context, R.string.bookmarks_enabled, "bookmarks_enabled");
        mWhatsAppEnabled = readBooleanField(context, R.string.whatsapp_sharing_enabled, "whatsapp_sharing_enabled");
        mFreeBannerSupport = readBooleanField(context, R.string.free_banner_support, "free_banner_support");
        mFacebookSharingDisabled = readBooleanField(context,  R.string.disable_facebook_sharing, "disable_facebook_sharing");
        mTwitterSharingDisabled = readBooleanField(context, R.string.disable_twitter_sharing, "disable_twitter_sharing");
        mEmailSharingDisabled = readBooleanField(context, R.string.disable_email_sharing, "disable_email_sharing");
        mEvernoteSharingDisabled = readBooleanField(context, R.string.disable_evernote_sharing, "disable_evernote_sharing");
        mInstapaperSharingDisabled = readBooleanField(context, R.string.disable_instapapper_sharing, "disable_instapapper_sharing");
        mPressPlusEnabled = readBooleanField(context, R.string.press_plus_enabled, "press_plus_enabled");
        mPressPlusZoneUuid = readStringField(context, R.string.press_plus_zone_uuid, "press_plus_zone_uuid");
        mEnableComscore = readBooleanField(context, R.string.enable_comscore, "enable_comscore");
        mComscoreCustomerC2 = readStringField(context, R.string.comscore_customerc2, "comscore_customerc2");
        mComscorePublisherSecret = readStringField(context, R.string.comscore_publisher_secret, "comscore_publisher_secret");
        mComscoreNsSite = readStringField(context, R.string.comscore_ns_site, "comscore_ns_site");
    }

    public String getAppId() {
        return mAppId;
    }

    @Override
    public boolean isOfflineMode() {
        // Lower-cases the offline_mode resource before comparing it to "true", so "TRUE" or "True"
        // also enable offline mode. It is re-read on every call rather than cached in a field.
        return GApp.sInstance.getString(R.string.offline_mode).toLowerCase().equals("true");
    }

    @Override
    public boolean isCommentsEnabled() {
        // Comments need both the comments_enabled resource and smart flow being on, so on small
        // screens or old SDKs comments are off even when the resource says true.
        return isSmartFlowEnabled() && mIsCommentsEnabled;
    }


    @Override
    public void initValues() {
        mSmartFlowEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_flow_enabled)) &&
                Build.VERSION.SDK_INT >= 11 && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        mSmartSearchEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_search_enabled)) &&
                Build.VERSION.SDK_INT >= 11 && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public String getSmartEditionName() {
        return mSmartEditionName;
    }

    public String getHost() {
        return mHost;
    }

    public boolean isEnableSort() {
        return mEnableSort;
    }

    @Override
    public String getFacebookAppId() {
        // The four credential getters return a fixed literal when the inherited value is empty, so
        // callers always receive a non-empty string even without configuration.
        return Extensions.isNullOrEmpty(mFacebookAppId) ? "YOUR_FACEBOOK_APP_ID" : mFacebookAppId;
    }

    @Override
    public String getFacebookAppSecret() {
        return Extensions.isNullOrEmpty(mFacebookAppSecret) ? "YOUR_FACEBOOK_APP_SECRET" : mFacebookAppSecret;
    }

    @Override
    public String getTweeterAppId() {
        return Extensions.isNullOrEmpty(mTweeterAppId) ? "YOUR_TWITTER_APP_ID" : mTweeterAppId;
    }

    @Override
    public String getTweeterAppSecret() {
        return Extensions.isNullOrEmpty(mTweeterAppSecret) ? "YOUR_TWITTER_APP_SECRET" : mTweeterAppSecret;
    }

    public boolean isEnableUpdateSubscription() {
        return mEnableUpdateSubscription;
    }

    public boolean isShowFavorites() {
        return mShowFavorites;
    }

    public boolean isShowCategoriesInStore() {
        return mShowCategoriesInStore;
    }

    @Override
    public boolean isSampleIssue(String cid) {
        return mSampleIssues != null && mSampleIssues.contains(cid);
    }

    public String getRssUrl() {
        return mRssUrl;
    }

    public boolean isLatestNewsSupport() {
        return mLatestNewsSupport;
    }

    public boolean isRssSupport() {
        return mRssSupport;
    }

    public String getCopyright() {
        return mCopyright;
    }

    @Override
    public boolean isHideRegister() {
        return mHideRegister;
    }

    @Override
    public boolean isSmartEdition() {
        // Fixed to true for this configuration class, independent of any resource.
        return true;
    }

    public boolean isBundlesSupport() {
        return mBundlesSupport;
    }

    @Override
    public boolean isSmartFlowEnabled() {
        return mSmartFlowEnabled;
    }

    public boolean isSmartFlowDefault() {
        return mFlowDefault;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public boolean isShowTestServer() {
        // Shows the test server when the "ShowTestServer" preference is set, the build is
        // debuggable (or setDebugMode turned debug on), or force_debug is true. The preference
        // file is named by the current app configuration's database name, so it follows the
        // package-derived name.
        return GApp.sInstance.getSharedPreferences(GApp.sInstance.getAppConfiguration().getDatabaseName(),
                Activity.MODE_PRIVATE).getBoolean("ShowTestServer", false) || isDebugMode() || mForceDebugMode;
    }


    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public boolean isPurchaseAdviceGotoOrder() {
        return mPurchaseAdviceGotoOrder;
    }

    public boolean isMyLibraryShowSortButtons() {
        return mMyLibraryShowSortButtons;
    }

    @Override
    public boolean isRadioSupported() {
        return mAudioSupport;
    }

    public int getAutocleanupDays() {
        return mAutocleanup;
    }

    @Override
    public boolean isVoteEnabled() {
        return mVoteEnabled;
    }

    public boolean doExpiredRedirect() {
        return mExpiredRedirect;
    }

    /**
     * Returns OTHER rather than null when the service name matched no known title.
     */
    public final AdhocsEnum getAdhoc() {
        return mPrimaryAdhoc;
    }

    /**
     * Null unless the primary tag is SUN_MEDIA, since only that branch assigns it.
     */
    public final AdhocsEnum getSecondaryAdhoc() {
        return mSecondaryAdhoc;
    }

    public String getPasswordRecoveryUrl() {
        return mPasswordRecoveryUrl;
    }

    @Override
    public String getDatabaseName() {
        return mDatabaseName;
    }

    public String getUseInternalMemory() {
        return mUseInternalMemory;
    }

    public String getJanrainTokenUrl() {
        return mJanrainTokenUrl;
    }

    public String getJanrainAppId() {
        return mJanrainAppId;
    }

    public boolean isJanrainEnabled() {
        return mJanrainEnabled;
    }

    public String getGigyaAppId() {
        // A gigya_online_key stored in the user's custom settings takes precedence. The resource
        // value is used only when that key is absent (null).
        String s = GApp.sInstance.getUserSettings().getCustom().getString("gigya_online_key", null);
        if (s == null) {
            s = mGigyaAppId;
        }
        return s;
    }

    public boolean isGigyaEnabled() {
        return mGigyaEnabled;
    }

    public boolean isShowLocalStoreButtons() {
        return mLocalStoreSortButtons;
    }

    @Override
    public boolean isUserIdPackageAppend() {
        return mUserIdPackageAppend;
    }

    public boolean isSocialAuthorizationEnabled() {
        // True when either social provider is enabled by its resource.
        return mJanrainEnabled || mGigyaEnabled;
    }

    public boolean isEnableOmniture() {
        return mEnableOmniture;
    }

    public String getOmnitureRsid() {
        return mOmnitureRsid;
    }

    public String getOmnitureTrackingServer() {
        return mOmnitureTrackingServer;
    }

    public boolean isAmazonIapSupport() {
        return mAmazonIapSupport;
    }

    /**
     * The brand helpers compare the primary tag, with == and equals giving the same result for
     * enum constants. isTVA alone checks the secondary tag.
     */
    public final boolean isKioskoymas() {
        return getAdhoc() == AdhocsEnum.KIOSKOYMAS;
    }

    public final boolean isDiario() {
        return getAdhoc() == AdhocsEnum.DIARIO;
    }

    public final boolean isSunMedia() {
        return getAdhoc() == AdhocsEnum.SUN_MEDIA;
    }

    public final boolean isPostMedia() {
        return getAdhoc() == AdhocsEnum.POST_MEDIA;
    }

    public final boolean isMainichirt() {
        return getAdhoc() == AdhocsEnum.MAINICHI;
    }

    public final boolean isPhiladelphia() {
        return getAdhoc() == AdhocsEnum.PHILADELPHIA;
    }

    /**
     * Set only in the Philadelphia branch, so it is false for every other brand and for the Daily
     * News title.
     */
    public final boolean isPhiladelphiaInquirer() {
        return mPhiladelphiaInquirer;
    }

    public final boolean isMainKioskoymas() {
        return mMainKioskoymas;
    }

    public boolean isPhilippine() {
        return AdhocsEnum.PHILIPPINE.equals(mPrimaryAdhoc);
    }

    public boolean isMyStar() {
        return AdhocsEnum.MY_STAR.equals(mPrimaryAdhoc);
    }

    public boolean isDailyTel() {
        return AdhocsEnum.DAILYTEL.equals(mPrimaryAdhoc);
    }

    public boolean isLaNacion() {
        return AdhocsEnum.LA_NACION.equals(mPrimaryAdhoc);
    }

    public final boolean isLaNacionGroup() {
        return getAdhoc() == AdhocsEnum.LA_NACION_GROUP;
    }

    /**
     * Only true for a Sun Media build whose service name mapped to TVA, because the secondary tag
     * is null for all other brands.
     */
    public boolean isTVA() {
        return AdhocsEnum.TVA.equals(mSecondaryAdhoc);
    }

    public boolean isWebTextView() {
        return mWebTextView;
    }

    public boolean isFreeApp() {
        return mIsFreeApp;
    }

    public boolean isWebRegistration() {
        return mWebRegistration;
    }

    public String getLatestNewsUrl() {
        return mLatestNewsUrl;
    }

    public String getLatestNewsDetailsLabel() {
        return mLatestNewsDetailsLabel;
    }

    public String getRegistrationUrl() {
        return mRegistrationUrl;
    }

    public static boolean isSignalRDisabled() {
        // Matches exactly API levels 14 and 15; every other level, higher or lower, returns false.
        return Build.VERSION.SDK_INT == 14
                || Build.VERSION.SDK_INT == 15;
    }

    @Override
    public int getMinArticleWidth() {
        return mMinArticleLength;
    }

    @Override
    public boolean isHideSharing() {
        return mHideSharing;
    }

    public boolean isFacebookSharingDisabled() {
        return mFacebookSharingDisabled;
    }

    public boolean isTwitterSharingDisabled() {
        return  mTwitterSharingDisabled;
    }

    public boolean isEmailSharingDisabled() {
        return mEmailSharingDisabled;
    }

    public boolean isEvernoteSharingDisabled() {
        return mEvernoteSharingDisabled;
    }

    public boolean isInstapaperSharingDisabled() {
        return mInstapaperSharingDisabled;
    }

    @Override
    public boolean isSmartSearchEnabled() {
        return mSmartSearchEnabled;
    }

    @Override
    public boolean isEnablePrintSubscriptions() {
        return mEnablePrintSubscriptions;
    }

    public String getUpdateSubscriptionWebUrl() {
        return mUpdateSubscriptionWebUrl;
    }

    public String getSmartFlowCustomCss() {
        return mSmartFlowCustomCss;
    }

    public String getTwitterTag() {
        return mTwitterTag;
    }

    public String getPrefFeedbackUrl() {
        return mPrefFeedbackUrl;
    }

    public boolean isSortByDate() {
        return mIsSortByDate;
    }

    public boolean isApplySmartFlowFilter() {
        return mApplySmartFlowFilter;
    }

    public String getTermsOfUseUrl() {
        return mTermsOfUseUrl;
    }

    public String getPrivacyPolicyUrl() {
        return mPrivacyPolicyUrl;
    }

    public boolean isFreeRegistration() {
        return mIsFreeRegistration;
    }

    public String getPackageName() {
        // Reads the package through the application context; the constructor uses this as the app
        // id when app_id is empty.
        return GApp.sInstance.getApplicationContext().getPackageName();
    }

    public boolean isWhatsAppEnabled() {
        return mWhatsAppEnabled;
    }

    public int getPurchaseAdviceExpirationPeriod() {
        return mPurchaseAdviceExpirationPeriod;
    }

    @Override
    public boolean isBookmarksEnabled() {
        return mBokmarksEnabled;
    }

    @Override
    public boolean isFreeBannerSupport() {
        return mFreeBannerSupport;
    }

    public String getPrivSortTitles() {
        return mPrivSortTitles;
    }

    public String getPrivSortString() {
        return mPrivSortString;
    }

    public String getPrivSortCids() {
        return mPrivSortCids;
    }

    @Override
    public String getVisibleServiceName() {
        return getSmartEditionName();
    }

    public boolean isPressPlusEnabled() {
        return mPressPlusEnabled;
    }

    public String getPressPlusZoneUuid() {
        return mPressPlusZoneUuid;
    }

    public boolean isEnableComscore() {
        return mEnableComscore;
    }

    public String getComscoreCustomerC2() {
        return mComscoreCustomerC2;
    }

    public String getComscorePublisherSecret() {
        return mComscorePublisherSecret;
    }

    public String getComscoreNsSite() {
        return mComscoreNsSite;
    }
}
