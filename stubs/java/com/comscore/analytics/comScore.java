/* Stand-in for the comScore analytics SDK (not served here): every call is accepted and nothing is measured. */
package com.comscore.analytics;

import android.content.Context;

import java.util.HashMap;

public final class comScore {
    private comScore() {
    }

    public static void setAppContext(Context context) {
    }

    public static void setCustomerC2(String c2) {
    }

    public static void setPublisherSecret(String secret) {
    }

    public static void setLabel(String name, String value) {
    }

    public static void setAutoStartEnabled(boolean enabled) {
    }

    public static void setDebug(boolean debug) {
    }

    /**
     * Sends nothing; comScore itself reports the view.
     */
    public static void view(HashMap<String, String> labels) {
    }

    public static void hidden(HashMap<String, String> labels) {
    }
}
