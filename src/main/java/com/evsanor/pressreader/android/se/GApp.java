/*
 * Application object for this edition. It installs edition-specific factories for configuration,
 * user settings, page control, ordering and device authorization. In onCreate it migrates the
 * auto-cleanup setting, then starts PressPlus and ComScore when the configuration enables them.
 * PressPlus listeners registered through this class are forwarded to a single delegate, and
 * completed downloads are reported to ComScore as hidden events.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;

import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.se.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.se.core.OrderHelper;
import com.evsanor.pressreader.android.se.core.analytics.ComScore;
import com.evsanor.pressreader.android.se.social.PressPlusDelegateImpl;
import com.pressplus.android.PressPlus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class GApp extends com.evsanor.pressreader.android.GApp {

    private PressPlusDelegateImpl mPressPlusDelegate;

    @Override
    public void onCreate() {
        super.onCreate();

        // A stored auto_cleanup of 0, which is also the default when the key is absent, makes the
        // configured day count become the user's auto-cleanup value; any non-zero value is left
        // alone.
        int version = getUserSettings().getCustom().getInt("auto_cleanup", 0);
        int oldCleanupValue = ((AppConfigurationSE) getAppConfiguration()).getAutocleanupDays();

        if (version == 0) {
            getUserSettings().setAutoCleanUp(oldCleanupValue);
        }

        AppConfigurationSE appConfigurationSE = (AppConfigurationSE) appConfiguration;
        // The delegate exists only when PressPlus is enabled; addPressPlusListener and
        // removePressPlusListener do nothing otherwise.
        if (appConfigurationSE.isPressPlusEnabled()) {
            mPressPlusDelegate = new PressPlusDelegateImpl();
            PressPlus.GetInstance().setDelegate(mPressPlusDelegate);
        }

        if (appConfigurationSE.isEnableComscore()) {
            // The configuration's debug flag is passed through to ComScore.
            ComScore.getInstance().start(getApplicationContext(), appConfigurationSE.isDebugMode());
        }
    }

    @Override
    protected PageController createPageController() {
    	return new PageController();
    }
    
    @Override
    protected UserSettings createUserSettings() {
        return new UserSettings();
    }

    @Override
    protected AppConfiguration createAppConfiguration() {
        return new AppConfigurationSE();
    }
    
    @Override
    public OrderHelper getOrderHelper(Activity activity) {
    	return new OrderHelper(activity);
    }
    
    @Override
    public OrderHelper getOrderHelper(Activity activity, final com.evsanor.pressreader.android.core.OrderHelper.Result result) {
        return new OrderHelper(activity, result);
    }
    
    @Override
    public String getFooter(final String sendByText, final String receipt) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("<br><br><br>");
    	sb.append(String.format(((AppConfigurationSE) sInstance.getAppConfiguration()).getCopyright(), Calendar.getInstance().get(Calendar.YEAR)));
    	return sb.toString();
    }

    @Override
    protected DeviceAuthorizationManager createDeviceAuthorizationManager() {
        return new DeviceAuthorizationManager();
    }

    public void addPressPlusListener(PressPlusDelegateImpl.OnPressPlusResultListener listener) {
        if (mPressPlusDelegate != null) {
            mPressPlusDelegate.addListener(listener);
        }
    }

    public void removePressPlusListener(PressPlusDelegateImpl.OnPressPlusResultListener listener) {
        if (mPressPlusDelegate != null) {
            mPressPlusDelegate.removeListener(listener);
        }
    }

    @Override
    public void trackItemDownloaded(final MyLibraryItem item) {
        // This is sent as a hidden event. Every key except "name" comes from string resources, and
        // the download date and time come from the current clock in the device's default time
        // zone.
        ComScore.getInstance().hidden(new HashMap<String, String>(){
            {
                put("name", "download");
                put(getString(R.string.cid), item.getCid());
                put(getString(R.string.issuedate), item.getIssueDateString("yyyy-MM-dd"));
                put(getString(R.string.titleid), item.getTitle());
                // Free items are tagged "free" and all others "payable".
                put(getString(R.string.issue_type), item.isFree() ? "free" : "payable");
                put(getString(R.string.downloaddate), new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
                put(getString(R.string.downloadtime), new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis()));
                put(getString(R.string.download_step), "completed");
            }
        });
    }
}
