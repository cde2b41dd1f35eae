/*
 * Stand-in for the Facebook SDK (sign-in and sharing service, not served here): the app's calls run,
 * and every login or share fails as when the service can't be reached.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * This does nothing here, whereas the SDK initializes itself.
     */
    public static void sdkInitialize(Context context) {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }
}
