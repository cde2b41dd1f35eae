/* Stand-in for Google Analytics (not served here): its log level setting. */
package com.google.android.gms.analytics;

public class Logger {
    /**
     * Only VERBOSE exists here; Google Analytics has more levels.
     */
    public enum LogLevel { VERBOSE }

    public void setLogLevel(LogLevel level) {
    }
}
