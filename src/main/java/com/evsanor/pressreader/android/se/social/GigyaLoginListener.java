/*
 * Registers the device with the primary service after a social login, running on the shared thread
 * pool and reporting the outcome to the supplied Handler. On login the worker picks a login name
 * from the user object and sends message 0. It then calls authorize with the user's UID,
 * UIDSignature and signatureTimestamp, and sends 15 followed by 1. A thrown exception becomes
 * message 16 whose arg1 is a string resource id, and onError sends 16 with a generic social-login
 * error. Loading and closing the login UI send nothing.
 */
package com.evsanor.pressreader.android.se.social;

import android.os.Handler;
import android.os.Message;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.android.event.GSLoginUIListener;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.se.model.Extensions;

public class GigyaLoginListener implements GSLoginUIListener {
    private Handler mHandler;

    public GigyaLoginListener(Handler handler) {
        super();
        this.mHandler = handler;
    }
    
    @Override
    public void onLogin(final String provider, final GSObject user, final Object context) {
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Social account authorization") {
            @Override
            public void run() {
                try {
                    // The login is the first non-empty value of email, nickname and UID, and stays
                    // null for a null user. These reads sit inside the try, unlike getSocialValue,
                    // so an exception from getString ends in message 16.
                    String login = null;
                    if (user != null) {
                        login = user.getString("email");
                        if (Extensions.isNullOrEmpty(login)) login = user.getString("nickname");
                        if (Extensions.isNullOrEmpty(login)) login = user.getString("UID");
                    }
                    
                    mHandler.sendEmptyMessage(0);
                    // The signature fields go through getSocialValue, so a missing field passes
                    // null instead of aborting the call.
                    Service mainService = ServiceManager.getPrimaryService();
                    ((DeviceAuthorizationManager) GApp.sInstance.getDeviceAuthorizationManager()).authorize(
                                    mainService.getServerUrl(),
                                    mainService.getName(),
                                    login,
                                    "",
                                    GApp.sInstance.getGeneralInfo().getSystemModel(),
                                    getSocialValue(user, "UID"),
                                    getSocialValue(user, "UIDSignature"),
                                    getSocialValue(user, "signatureTimestamp"));
                    // Success sends 15 before 1, the reverse of the order in the Engage delegate.
                    mHandler.sendEmptyMessage(15);
                    mHandler.sendEmptyMessage(1);
                } catch (Exception e) {
                  Message msg = new Message(); 
                  msg.what = 16;
                  // The generic error stays unless the exception is a ResponseException with code
                  // 200, 201 or 403, each of which maps to its own string.
                  msg.arg1 = R.string.error_user_authorization;
                                  
                  if(e instanceof HttpRequestHelper.ResponseException) {
                      int error = ((HttpRequestHelper.ResponseException) e).getResponseErrorCode();
                      switch (error) {
                      case 200:
                          msg.arg1 = R.string.error_response_200;
                          break;
                      case 201:
                          msg.arg1 = R.string.error_response_201;
                          break;
                      case 403:
                          msg.arg1 = R.string.error_social_network_authentication;
                          break;
                      }
                  }
                  mHandler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void onLoad(Object context) {
    }

    @Override
    public void onClose(boolean canceled, Object context) {
    }

    @Override
    public void onError(GSResponse response, Object context) {
        // Sent straight from the calling thread, with no worker and no server call.
        Message msg = new Message(); 
        msg.what = 16;
        msg.arg1 = R.string.error_unexpected_social_network_authentication;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Returns the named field, or null when getString throws, which includes the case where user
     * is null.
     */
    private String getSocialValue(GSObject user, String name) {
        String value = null;
        try {
            value = user.getString(name);
        } catch (Exception e) {}
        return value;
    }
}
