/*
 * Handles the install-referrer broadcast by splitting the referrer string into URL parameters and
 * acting on them in priority order. A string resource named after utm_source sets the affiliation;
 * failing that, a jwt, or else an activation_device_id, is redeemed as gifted access. Redemption
 * runs on the shared pool, followed by a hotzone state request, when a primary service exists.
 * Otherwise the value is saved in custom user settings.
 */
package com.evsanor.pressreader.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerBase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            if (intent.hasExtra("referrer")) {
                Resources resources = GApp.sInstance.getResources();
                Hashtable<String, String> params = HttpLocalWebServerBase.getUrlParams(intent.getStringExtra("referrer"));
                // Looks up a string resource named affiliation_ plus utm_source; for example,
                // utm_source=abc gives affiliation_abc. getIdentifier returns 0 when no such
                // resource exists, including when utm_source is absent and the name ends in null.
                int id = resources.getIdentifier("affiliation_" + params.get("utm_source"), "string", GApp.sInstance.getPackageName());
                if (id != 0) {
                    GApp.sInstance.getGeneralInfo().setAffiliation(resources.getString(id));
                }
                else if (params.containsKey("jwt")) {
                    try {
                        // The value is URL-decoded once more as UTF-8 before use; the declared
                        // encoding exception is only printed.
                        final String jwt = URLDecoder.decode(params.get("jwt"), "UTF-8");

                        // The request runs on the shared pool rather than in onReceive, which
                        // executes on the main thread; hotzone state is requested after the
                        // gifted-access call.
                        if (ServiceManager.getPrimaryService() != null) {
                            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("InstallReferrerReceiver Activating Gift") {
                                @Override
                                public void run() {
                                    PRRequests.manageGiftedAccess("jwt", jwt);
                                    GApp.sInstance.getHotzoneController().getState();
                                }
                            });
                        }
                        else {
                            // With no primary service, the token is kept under radiantAccessToken;
                            // apply writes the preference asynchronously.
                            GApp.sInstance.getUserSettings().getCustom().edit().putString("radiantAccessToken", jwt).apply();
                        }
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                else if (params.containsKey("activation_device_id")) {
                    try {
                        final String activation_device_id = URLDecoder.decode(params.get("activation_device_id"), "UTF-8");

                        // Same flow as the jwt case, sent as activation-device-id and stored under
                        // activationDeviceId when no primary service exists.
                        if (ServiceManager.getPrimaryService() != null) {
                            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("InstallReferrerReceiver Activating Gift") {
                                @Override
                                public void run() {
                                    PRRequests.manageGiftedAccess("activation-device-id", activation_device_id);
                                    GApp.sInstance.getHotzoneController().getState();
                                }
                            });
                        }
                        else {
                            GApp.sInstance.getUserSettings().getCustom().edit().putString("activationDeviceId", activation_device_id).apply();
                        }
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
