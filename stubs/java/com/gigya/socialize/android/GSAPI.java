/*
 * Stand-in for the Gigya sign-in SDK (not served here): the login UI can't reach the service, so it
 * reports an error and closes through the listener the app registered.
 */
package com.gigya.socialize.android;

import android.app.Activity;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.android.event.GSLoginUIListener;

public class GSAPI {
    public GSAPI(String apiKey, Activity activity) {
    }

    public void logout() {
    }

    /**
     * This reports an error, then a close; Gigya shows a login screen.
     */
    public void showLoginUI(GSObject params, GSLoginUIListener listener, Object context) {
        listener.onError(new GSResponse(), context);
        listener.onClose(true, context);
    }
}
