/*
 * Registers the device with GCM and saves the returned push ID in user settings. It runs only when
 * a project number resource is set, the app is not offline, push is enabled by resource, no push
 * ID is stored yet, and Play Services is available.
 */
package com.evsanor.pressreader.android.push;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class GcmRegistration {
    /**
     * Static, so calls from any instance are serialized and a second caller sees the ID saved by
     * the first and skips registering.
     */
    private static final Object LOCK = new Object();

    public void register() {
        synchronized (LOCK) {
            String project = GApp.sInstance.getString(R.string.gooogle_play_service_project_number);
            if (!TextUtils.isEmpty(project)) {
                // start GCM registration
                if (!GApp.sInstance.getAppConfiguration().isOfflineMode() &&
                        GApp.sInstance.getResources().getBoolean(R.bool.gooogle_play_push_enabled) &&
                        TextUtils.isEmpty(GApp.sInstance.getUserSettings().getPushId()) &&
                        GooglePlayServicesUtil.isGooglePlayServicesAvailable(GApp.sInstance) ==
                        ConnectionResult.SUCCESS) {
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GApp.sInstance);
                        // register is a blocking network call, so register() must not run on the
                        // main thread.
                        String pushId = gcm.register(project);
                        GApp.sInstance.getUserSettings().setPushId(pushId);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // end GCM registration
            }
        }
    }
}
