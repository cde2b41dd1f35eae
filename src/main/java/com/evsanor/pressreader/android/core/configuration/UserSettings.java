/*
 * Stores the app's user preferences in three SharedPreferences files: the main one (named after
 * the app configuration's database name), a "tips" file and a "newspaper_view" file. The
 * constructor reads a few values into fields that stay cached in memory. Opinions sorting is
 * cached the first time it is read. Setters for cached values update the field and then write the
 * file with apply(), while most other getters read the file each call and supply a default.
 * clear() empties all three files and resets the cached fields, and init() compares the stored app
 * version on each call.
 */
package com.evsanor.pressreader.android.core.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.Newsfeed;
import com.evsanor.pressreader.android.OpinionTrendsActivity;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.downloading.DownloadService;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;

import java.io.File;
import java.util.List;

public class UserSettings {

    /**
     * Int key read by getStartActivityAsk, which returns -1 when it was never set;
     * setStartActivity writes 0 to it when setAsk is true.
     */
    public static final String NEWSFEED_DEFAULT_ASK = "user_start_activity_ask";

    /**
     * Tip keys: isShowTips and setShowTips look keys up in the separate tips file, where a stored
     * true means the tip is hidden.
     */
    public static final String TIP_LOCALSTORE_ACCORDION = "localstore_accordion_tools_invisibility";
    public static final String TIP_LOCALSTORE_DETAILS = "localstore_tools_details_invisibility";
    public static final String TIP_LOCALSTORE_FEATURED = "localstore_featured_tools_invisibility";
    public static final String TIP_MY_LIBRARY_VIEW_MODES = "mylibrary_view_modes_invisibility";
    public static final String TIP_MY_LIBRARY_LEFT_PANEL = "mylibrary_left_panel_invisibility";
    public static final String TIP_MY_LIBRARY_DETAILS_PURCHASE_ADVICE = "mylibrary_detailed_purchase_advice_invisibility";
    public static final String TIP_LEFT_MENU_HOME_FEED = "left_menu_home_feed_invisibility";
    public static final String TIP_NEWSPAPER_VIEW_HIGHLIGHT = "newspaper_view_highlight_invisibility";
    public static final String TIP_NEWSPAPER_VIEW_SWITCH_SMARTFLOW = "newspaper_view_switch_smartflow_invisibility";
    public static final String TIP_SMARTFLOW_BOOKMARK = "smartflow_bookmark_invisibility";
    public static final String TIP_SMARTFLOW_EXPAND_GESTURES = "smartflow_expand_gestures_invisibility";
    public static final String TIP_SMARTFLOW_ACTION_MENU = "smartflow_action_menu_invisibility";
    public static final String TIP_SMARTFLOW_SWITCH_PAGE_VIEW = "smartflow_switch_pageview_invisibility";
    public static final String TIP_ORDER_FAVORITES = "order_favorites_invisibility";
    public static final String TIP_ORDER_AUTODELIVERY = "order_autodelivery_invisibility";
    public static final String TIP_HOTSPOT_GENERAL = "hotspot_map_general";
    public static final String TIP_HOTSPOT_MAP_LIST_HEADER = "hotspot_map_list_header";
    public static final String TIP_HOTSPOT_CURRENT_LOCATION = "hotspot_map_current_location";
    public static final String TIP_HOTSPOT_MAP_DISTANCE = "hotspot_map_distance";
    public static final String TIP_RADIO = "radio_popup_invisibility";
    /**
     * Keys that can be passed to setNewspapersViewMode and getNewspapersViewMode to store a
     * ViewMode name.
     */
    public static final String LOCAL_STORE_VIEW_MODE = "local_store_view_mode";
    public static final String MYLIBRARY_VIEW_MODE = "mylibrary_view_mode";
    /**
     * Int playback rate; getPlaybackRate returns 20 when unset.
     */
    public static final String PREF_PLAYBACK_RATE = "playback_rate";
    /**
     * Holds the name of a NewspaperFilter.SortType constant, parsed back with valueOf.
     */
    private static final String LOCAL_STORE_SORT = "localstore_sort";
    /**
     * Holds an absolute path; a missing or empty value is read back as a null directory.
     */
    private final static String PREF_SELECTED_DIR = "selected_dir";
    private static final String OPINIONS_SORT = "opinions_sort";
    /**
     * Holds one of the RATE_* ints, while PREF_RATE_ASK_DATE holds the millisecond time of the
     * last setRateAsk call.
     */
    public static final String PREF_RATE_ASK = "rate_ask";
    public static final String PREF_RATE_ASK_DATE = "rate_ask_date";
    public static final String PREF_SHOW_HIGHLIGHT_FULL_SCREEN = "show_highlight_full_screen";
    public static final String PREF_POSTPONE_SLEEP = "postpone_sleep";
    private static final String AUTO_DELIVERY = "auto_delivery";
    private static final String CHECK_OLD_DATA_DIR = "check_old_data_dir";
    private static final String SEND_CRASH_REPORT = "SEND_CRASH_REPORT";
    private static final String SEND_CRASH_REPORT_ASKED = "SEND_CRASH_REPORT_ASKED";
    private static final String PUSH_ID = "push_id";
    /**
     * 5 * 60 * 1000 = 300000 ms, the last entry of POSTPONE_SLEEP_VALUES, so with nothing stored
     * getPostponeSleepIndex returns 5.
     */
    private static final long POSTPONE_SLEEP_DEFAULT = 5 * 60 * 1000;
    /**
     * Milliseconds: 0, 15 s, 30 s, 1 min, 2 min, 5 min. getPostponeValues builds labels in the
     * same order, so an index selects both a label and its value.
     */
    public static final long[] POSTPONE_SLEEP_VALUES = new long[] { 0, 15 * 1000, 30 * 1000, 60 * 1000, 2 * 60 * 1000, 5 * 60 * 1000 };
    public final static String DATA_ACCESS_WIFI = "data_access_wifi";
    /**
     * The subscription id is appended to this prefix to form a per-subscription key.
     */
    public static final String SUBSCRIPTION_BOOKMARKS_ALLOWED
        = "subscription_bookmarks_allowed_";
    /**
     * Values stored under PREF_RATE_ASK; getNeedRateAsk returns true only for RATE_ASK_LATER,
     * which is also the default when nothing is stored.
     */
    public static final int RATE_DONE = 1;
    public static final int RATE_ASK_LATER = 2;
    public static final int RATE_DO_NO_ASK_ANYMORE = 3;

    /**
     * Null until getOpinionsSort first loads it or setOpinionsSortType sets it.
     */
    private OpinionTrendsActivity.SortType mOpinionsSortType;

    protected final android.content.SharedPreferences mpref;
    protected final android.content.SharedPreferences mprefTips;
    protected final android.content.SharedPreferences mprefNewspaperView;
    private boolean mShowHighlightFullScreen;
    private String mPushId;
    private long mPostponeSleep;
    private File mSelectedDir;
    /**
     * True when the application is built debuggable; used only as the default for isDebugMode. It
     * reads GApp.sInstance during construction, so the application instance must already exist.
     */
    private boolean mDebug = (0 != (GApp.sInstance.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE));

    public UserSettings() {

        mpref = GApp.sInstance.getSharedPreferences(GApp.sInstance.getAppConfiguration().getDatabaseName(), Context.MODE_PRIVATE);
        mprefTips = GApp.sInstance.getSharedPreferences("tips", Context.MODE_PRIVATE);
        mprefNewspaperView = GApp.sInstance.getSharedPreferences("newspaper_view", Context.MODE_PRIVATE);

        mShowHighlightFullScreen = mpref.getBoolean(PREF_SHOW_HIGHLIGHT_FULL_SCREEN, true);
        mPushId = mpref.getString(PUSH_ID, "");
        mPostponeSleep = mpref.getLong(UserSettings.PREF_POSTPONE_SLEEP, POSTPONE_SLEEP_DEFAULT);

        // The empty-string default lets a missing key and an empty stored path both map to a null
        // directory.
        String selectedDirPath = mpref.getString(PREF_SELECTED_DIR, "");
        if(TextUtils.isEmpty(selectedDirPath)) {
            mSelectedDir = null;
        }
        else {
            mSelectedDir = new File(selectedDirPath);
        }
    }

    /**
     * When the stored version differs from the current one, for example on the first launch of an
     * update, the new version is recorded and a RATE_DONE answer is turned back into
     * RATE_ASK_LATER so the rating prompt can appear again. RATE_DO_NO_ASK_ANYMORE is left alone.
     * getAppVersion must not return null, since equals is called on it.
     */
    public void init() {
        final String RATE_VERSION = "rate_version";
        final String version = GApp.sInstance.getGeneralInfo().getAppVersion();
        if (!version.equals(mpref.getString(RATE_VERSION, ""))) {

            mpref.edit().putString(RATE_VERSION, version).apply();

            if (mpref.getInt(UserSettings.PREF_RATE_ASK, RATE_ASK_LATER) == RATE_DONE) {
                mpref.edit().putInt(UserSettings.PREF_RATE_ASK, RATE_ASK_LATER).apply();
            }
        }
    }

    /**
     * The cached fields are reset to the constructor's defaults except mPushId, which becomes
     * null, whereas a fresh construction reads "". So getPushId can return either value when no id
     * is stored. mDebug is not recomputed.
     */
    public void clear() {
        mpref.edit().clear().apply();
        mprefTips.edit().clear().apply();
        mprefNewspaperView.edit().clear().apply();

        mShowHighlightFullScreen = true;
        mPostponeSleep = POSTPONE_SLEEP_DEFAULT;
        mSelectedDir = null;
        mOpinionsSortType = null;
        mPushId = null;
    }

    /**
     * Not cached: each call tries the stored name, then the local_store_sort_by resource string,
     * then Rate. valueOf throws for a name with no matching constant, such as a renamed constant,
     * and the catch lets the chain fall through to the next source.
     */
    public NewspaperFilter.SortType getNewspaperSortType() {
        NewspaperFilter.SortType result = null;
        if (mpref.contains(LOCAL_STORE_SORT) && !TextUtils.isEmpty(mpref.getString(LOCAL_STORE_SORT, "")))
            try {
                result = NewspaperFilter.SortType.valueOf(mpref.getString(LOCAL_STORE_SORT, ""));
            } catch (Throwable e) {
                e.printStackTrace();
            }

        if (result == null)
            try {
                result = NewspaperFilter.SortType.valueOf(GApp.sInstance.getString(R.string.local_store_sort_by));
            } catch (Throwable e) {
                e.printStackTrace();
            }

        if (result == null)
            result = NewspaperFilter.SortType.Rate;

        return result;
    }

    /**
     * sortType must be non-null, since its name() is stored.
     */
    public void setNewspaperSortType(NewspaperFilter.SortType sortType) {
        mpref.edit().putString(LOCAL_STORE_SORT, sortType.name()).apply();
    }

    /**
     * Writes made through this object bypass the cached fields. For example, writing
     * PREF_POSTPONE_SLEEP here does not change getPostponeSleep until a new UserSettings is
     * constructed.
     */
    public SharedPreferences getCustom() {
        return mpref;
    }

    public boolean isInternalStorageAvailable() {
        return mpref.getBoolean("PressReader.UseInternalMemory", false);
    }

    public void setInternalStorageAvailable(boolean value) {
        mpref.edit().putBoolean("PressReader.UseInternalMemory", value).apply();
    }

    /**
     * Defaults to true when never set; containsWifiOnly lets callers tell that default from an
     * explicit choice.
     */
    public boolean isWifiOnly() {
        return  mpref.getBoolean(DATA_ACCESS_WIFI, true);
    }

    public boolean containsWifiOnly() {
        return  mpref.contains(DATA_ACCESS_WIFI);
    }

    public void setWifiOnly(boolean value) {
        mpref.edit().putBoolean(DATA_ACCESS_WIFI, value).apply();
    }

    public boolean isSmartZoomEnabled() {
        return mpref.getBoolean("smart_zoom", true);
    }

    public void setSmartZoomEnabled(boolean value) {
        mpref.edit().putBoolean("smart_zoom", value).apply();
    }

    /**
     * Always false when smart flow is disabled in the app configuration, whatever is stored.
     * Otherwise the stored value is used, or else the smart_flow_default resource parsed with
     * Boolean.parseBoolean, which yields false for anything but "true" in any case.
     */
    public boolean isNewArticleView() {
        return GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()
                && mpref.getBoolean("new_article_view", Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_flow_default)));
    }

    public long getPostponeSleep() {
        return mPostponeSleep;
    }

    /**
     * The value is not checked against POSTPONE_SLEEP_VALUES; an unlisted value makes
     * getPostponeSleepIndex return 0.
     */
    public void setPostponeSleep(long value) {
        mPostponeSleep = value;
        mpref.edit().putLong(PREF_POSTPONE_SLEEP, value).apply();
    }

    public boolean containsNewArticleView() {
        return  mpref.contains("new_article_view");
    }

    public void setNewArticleView(boolean value) {
        mpref.edit().putBoolean("new_article_view", value).apply();
    }

    public boolean isSingleTapToggleZoom() {
        return  mpref.getBoolean("single_tap_zoom", true);
    }

    public void setSingleTapToggleZoom(boolean value) {
        mpref.edit().putBoolean("single_tap_zoom", value).apply();
    }

    /**
     * The tips file stores hidden flags, so an absent key means the tip is shown.
     */
    public boolean isShowTips(String key) {
        return !mprefTips.getBoolean(key, false);
    }

    /**
     * Appends each key that is not already in tipsList and whose tip is not hidden, keeping the
     * order of keys. tipsList must be non-null when keys is non-empty. Visibility is checked
     * through the application's UserSettings instance rather than this.
     */
    public void loadTips(final List<String> tipsList, final String[] keys) {
        if(keys != null && keys.length > 0)
            for(String key : keys) {
                if(!tipsList.contains(key) && GApp.sInstance.getUserSettings().isShowTips(key))
                    tipsList.add(key);
            }
    }

    /**
     * The value is stored as given, so passing true marks the tips as hidden, because isShowTips
     * negates the stored flag. A null list does nothing.
     */
    public void setShowTips(final List<String> keys, final boolean value) {
        if(keys != null) {
            for(String key : keys) {
                setShowTips(key, value);
            }
        }
    }

    public void setShowTips(String key, boolean value) {
        mprefTips.edit().putBoolean(key, value).apply();
    }

    /**
     * Emptying the tips file makes every tip show again.
     */
    public void resetTips() {
        mprefTips.edit().clear().apply();
    }

    public boolean isAutoDelivery() {
        return  mpref.getBoolean(AUTO_DELIVERY, false);
    }

    /**
     * Writes only when the change is manual, when auto delivery was never stored, or when the last
     * stored value came from a non-manual call. So a non-manual call cannot override a user's
     * manual choice. For example, after a manual setAutoDelivery(true, true), a later
     * setAutoDelivery(false, false) writes nothing. updateService is taken from the old value
     * before writing, so the scheduled sync is reinitialised only when the value actually changes.
     */
    public void setAutoDelivery(boolean value, boolean manually) {
        boolean updateService = isAutoDelivery() != value;
        if (manually
                || !mpref.contains(AUTO_DELIVERY)
                || mpref.contains(AUTO_DELIVERY + "_manually") && !mpref.getBoolean(AUTO_DELIVERY + "_manually", true)
                ) {
            mpref.edit().putBoolean(AUTO_DELIVERY + "_manually", manually).putBoolean(AUTO_DELIVERY, value).apply();
            if (updateService)
                DownloadService.initScheduledSync(true);
        }
    }

    public boolean isHideMyLibraryBanner() {
        return mpref.getBoolean("mylib.banner.1", false);
    }
    public void setHideMyLibraryBanner(boolean value) {
        mpref.edit().putBoolean("mylib.banner.1", value).apply();
    }

    /**
     * Returns -1 when never set.
     */
    public int getAutoCleanUp() {
        return mpref.getInt("auto_cleanup", -1);
    }

    /**
     * The library catalog's autoCleanUp runs only when the value differs from the stored one, so
     * repeating the same value triggers no cleanup.
     */
    public void setAutoCleanUp(int value) {
        if (value != getAutoCleanUp()) {
            mpref.edit().putInt("auto_cleanup", value).apply();
            GApp.sInstance.getMyLibraryCatalog().autoCleanUp();
        }
    }

    /**
     * The key is built per cid, so each newspaper has its own flag.
     */
    public boolean isNewspaperViewSinglePageMode(String cid) {
        return mprefNewspaperView.getBoolean("single_page_mode_cid" + cid, false);
    }

    /**
     * False is stored by removing the key, so the file only holds true entries and the getter's
     * false default covers the rest.
     */
    public void setNewspaperViewSinglePageMode(String cid, boolean value) {
        final String key = "single_page_mode_cid" + cid;
        if (value)
            mprefNewspaperView.edit().putBoolean(key, value).apply();
        else
            mprefNewspaperView.edit().remove(key).apply();
    }

    /**
     * Falls back to whether the build is debuggable when nothing is stored.
     */
    public boolean isDebugMode() {
        return  mpref.getBoolean("debug_mode", mDebug);
    }

    public void setDebugMode(boolean value) {
        mpref.edit().putBoolean("debug_mode", value).apply();
    }

    public boolean isLocalTTsEngine() {
        return  mpref.getBoolean("use_local_tts", true);
    }

    public void setLocalTtsEngine(boolean value) {
        mpref.edit().putBoolean("use_local_tts", value).apply();
    }

    public String getDebugServerName() {
        return mpref.getString("debug_mode.server_mode", "Productive");
    }

    public void setDebugServerName(String value) {
        mpref.edit().putString("debug_mode.server_mode", value).apply();
    }

    public int getTextViewScale() {
        return mpref.getInt("text_view_scale", 2);
    }

    public void setTextViewScale(int value) {
        mpref.edit().putInt("text_view_scale", value).apply();
    }

    public boolean isCheckOldDataDir() {
        return mpref.getBoolean(CHECK_OLD_DATA_DIR, true);
    }

    public void setCheckOldDataDir(boolean value) {
        mpref.edit().putBoolean(CHECK_OLD_DATA_DIR, value).apply();
    }

    public boolean isSendCrashReport() {
        return mpref.getBoolean(SEND_CRASH_REPORT, true);
    }

    public void setSendCrashReport(boolean value) {
        mpref.edit().putBoolean(SEND_CRASH_REPORT, value).apply();
    }

    public boolean isSendCrashReportAsked() {
        return mpref.getBoolean(SEND_CRASH_REPORT_ASKED, false);
    }

    public void setSendCrashReportAsked(boolean value) {
        mpref.edit().putBoolean(SEND_CRASH_REPORT_ASKED, value).apply();
    }

    public void setNewspapersViewMode(NewspapersBaseAdapter.ViewMode viewMode, String key) {
        mpref.edit().putString(key, viewMode.name()).apply();
    }

    /**
     * A stored name that matches no constant, or a value that is not a String, is removed and
     * defaultMode is returned. defaultMode must be non-null, since its name is the fallback
     * string.
     */
    public NewspapersBaseAdapter.ViewMode getNewspapersViewMode(String key, NewspapersBaseAdapter.ViewMode defaultMode) {
        NewspapersBaseAdapter.ViewMode result;
        try {
            result = NewspapersBaseAdapter.ViewMode.valueOf(mpref.getString(key, defaultMode.name()));
        }
        catch (Throwable e) {
            mpref.edit().remove(key).apply();
            result = defaultMode;
        }

        return result;
    }

    /**
     * Stores a class name. When unset, a default app panel of 0 selects Newsfeed and any other
     * value selects MyLibrary.
     */
    public String getStartActivity() {
        return mpref.getString("user_start_activity", GApp.sInstance.getAppConfiguration().getDefaultAppPanel() == 0
                ? Newsfeed.class.getName()
                : MyLibrary.class.getName());
    }

    public void setStartActivity(String name) {
        setStartActivity(name, true);
    }

    /**
     * Both values go into one editor and a single apply, so they are written together.
     */
    public void setStartActivity(String name, boolean setAsk) {
        SharedPreferences.Editor editor = mpref.edit();
        editor.putString("user_start_activity", name);
        if (setAsk)
            editor.putInt(NEWSFEED_DEFAULT_ASK, 0);
        editor.apply();
    }

    public int getStartActivityAsk() {
        return mpref.getInt(NEWSFEED_DEFAULT_ASK, -1);
    }

    public void setStartActivityAsk(int value) {
        mpref.edit().putInt(NEWSFEED_DEFAULT_ASK, value).apply();
    }

    /**
     * Stores the answer together with the current time, which getNeedRateAsk uses to hold the
     * prompt back for four days.
     */
    public void setRateAsk(int value) {
        mpref.edit()
                .putInt(PREF_RATE_ASK, value)
                .putLong(PREF_RATE_ASK_DATE, System.currentTimeMillis())
                .apply();
    }

    public void setPlaybackRate(int value) {
        mpref.edit().putInt(PREF_PLAYBACK_RATE, value).apply();
    }

    public int getPlaybackRate() {
        return mpref.getInt(PREF_PLAYBACK_RATE, 20);
    }

    /**
     * Within 345600000 ms (four days) of the last setRateAsk the result is false. Math.abs makes a
     * stored time in the future, for example after the clock was set back, count as recent too.
     * After that it is true only for RATE_ASK_LATER or an unset answer: setRateAsk(RATE_ASK_LATER)
     * on day 0 gives false on day 3 and true on day 5.
     */
    public boolean getNeedRateAsk() {

        final long date = mpref.getLong(UserSettings.PREF_RATE_ASK_DATE, 0);
        if (date != 0) {
            if (Math.abs(date - System.currentTimeMillis()) < 4 * 24 * 60 * 60 * 1000)
                return false;
        }

        boolean result = false;
        switch (mpref.getInt(PREF_RATE_ASK, RATE_ASK_LATER)) {
            case RATE_ASK_LATER:
                result = true;
                break;
        }
        return result;
    }

    public boolean getShowHighlightFullScreen() {
        return mShowHighlightFullScreen;
    }

    public void setShowHighlightFullScreen(boolean show) {
        mShowHighlightFullScreen = show;
        mpref.edit().putBoolean(PREF_SHOW_HIGHLIGHT_FULL_SCREEN, show).apply();
    }

    /**
     * Labels follow POSTPONE_SLEEP_VALUES: 0 gives the postpone_sleep_system text; 15000 ms gives
     * 15 s under 60 and uses the seconds format; 60000 gives minutes_one; 120000 and 300000 give
     * the minutes format with 2 and 5.
     */
    public CharSequence[] getPostponeValues() {
        CharSequence[] valuesString = new CharSequence[POSTPONE_SLEEP_VALUES.length];
        for(int index = 0; index < POSTPONE_SLEEP_VALUES.length; ++index) {
            if(POSTPONE_SLEEP_VALUES[index] == 0)
                valuesString[index] = GApp.sInstance.getString(R.string.postpone_sleep_system);
            else {
                long secondsInterval = POSTPONE_SLEEP_VALUES[index]/1000;
                if(secondsInterval < 60)
                    valuesString[index] = GApp.sInstance.getString(R.string.seconds, secondsInterval);
                else {
                    int minuteInterval = (int)(secondsInterval/60);
                    if(minuteInterval == 1)
                        valuesString[index] = GApp.sInstance.getString(R.string.minutes_one);
                    else
                        valuesString[index] = GApp.sInstance.getString(R.string.minutes, minuteInterval);
                }
            }
        }

        return valuesString;
    }

    /**
     * Compares the value of the application's UserSettings instance with each entry; a value not
     * in the list yields 0, the system entry.
     */
    public int getPostponeSleepIndex() {
        for(int i = 0; i < POSTPONE_SLEEP_VALUES.length; ++i) {
            if(POSTPONE_SLEEP_VALUES[i] == GApp.sInstance.getUserSettings().getPostponeSleep())
                return i;
        }

        return 0;
    }

    public File getSelectedDir() {
        return mSelectedDir;
    }

    /**
     * Stores the absolute path so the constructor can rebuild the File; null removes the key.
     */
    public void setSelectedDir(File selectedDir) {
        mSelectedDir = selectedDir;
        if(mSelectedDir != null)
            mpref.edit().putString(PREF_SELECTED_DIR, mSelectedDir.getAbsolutePath()).apply();
        else
            mpref.edit().remove(PREF_SELECTED_DIR).apply();
    }

    /**
     * After the first call the cached value is returned, so later writes through getCustom are not
     * seen. A missing, empty or unknown stored name falls back to TopGrowing.
     */
    public OpinionTrendsActivity.SortType getOpinionsSort() {
        if (mOpinionsSortType != null) {
            return mOpinionsSortType;
        }
        else {
            OpinionTrendsActivity.SortType result = null;
            if (mpref.contains(OPINIONS_SORT) && !TextUtils.isEmpty(mpref.getString(OPINIONS_SORT, "")))
                try {
                    result = OpinionTrendsActivity.SortType.valueOf(mpref.getString(OPINIONS_SORT, ""));
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            if (result == null)
                result = OpinionTrendsActivity.SortType.TopGrowing;

            mOpinionsSortType = result;
            return result;
        }
    }

    /**
     * opinionsSortType must be non-null, since its name() is stored.
     */
    public void setOpinionsSortType(OpinionTrendsActivity.SortType opinionsSortType) {
        mOpinionsSortType = opinionsSortType;
        mpref.edit().putString(OPINIONS_SORT, mOpinionsSortType.name()).apply();
    }

    public String getPushId() {
        return mPushId;
    }

    public void setPushId(String pushId) {
        mPushId = pushId;
        mpref.edit().putString(PUSH_ID, mPushId).apply();
    }

    /**
     * Per-subscription flag built from the prefix plus the given id; false when never set.
     */
    public boolean isBookmarksAllowed(final String maestroId) {
        return mpref.getBoolean(SUBSCRIPTION_BOOKMARKS_ALLOWED + maestroId, false);
    }

    public void setSubscriptionBookmarksAllowed(final String maestroId, boolean allowed) {
        mpref.edit().putBoolean(SUBSCRIPTION_BOOKMARKS_ALLOWED + maestroId, allowed).apply();
    }
}
