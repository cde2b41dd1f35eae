/* Stand-in for Google Analytics (not served here): a tracker that sends nothing. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    /**
     * The hit is dropped here, whereas the real tracker sends it.
     */
    public void send(Map<String, String> hit) {
    }

    public void setScreenName(String screenName) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
