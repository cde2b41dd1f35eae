/*
 * Contract for crash reporting: setup, a persisted opt-out switch, and non-fatal exception
 * reports.
 */
package com.evsanor.pressreader.android.core.analytics;

public interface CrashReportService {

    void init();

    void setOptOutStatus(boolean enabled);

    void sendHandledException(Exception e);
}
