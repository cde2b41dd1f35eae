/*
 * Stand-in for the Janrain Engage SDK (not served here): its sign-in dialog can't reach the service, so
 * showing it reports a failure to the delegate the app registered.
 */
package com.janrain.android.engage;

import android.app.Activity;

public class JREngage {
    private final JREngageDelegate mDelegate;

    private JREngage(JREngageDelegate delegate) {
        mDelegate = delegate;
    }

    public static JREngage initInstance(Activity activity, String appId, String tokenUrl, JREngageDelegate delegate) {
        return new JREngage(delegate);
    }

    public static void blockOnInitializationIo() {
    }

    public void showAuthenticationDialog(Activity activity, boolean skipReturningUserLandingPage) {
        mDelegate.jrEngageDialogDidFailToShowWithError(new JREngageError());
    }
}
