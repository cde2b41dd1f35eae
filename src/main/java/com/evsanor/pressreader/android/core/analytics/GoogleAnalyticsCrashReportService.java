/*
 * Reports crashes through the Google Analytics tracker owned by GoogleAnalyticsTracker. init
 * installs an uncaught-exception reporter only if the user has not opted out, the crash-report
 * string resource parses as true, and the app tracker is a started GoogleAnalyticsTracker; it
 * keeps that tracker for non-fatal reports. GoogleAnalyticsTracker.start must run first, otherwise
 * init installs nothing and sendHandledException does nothing.
 */
package com.evsanor.pressreader.android.core.analytics;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class GoogleAnalyticsCrashReportService implements CrashReportService {

    private Tracker tracker;

    @Override
    public void init() {
        // A missing flag counts as not opted out, and a change made by setOptOutStatus takes
        // effect only at the next init.
        if (!GApp.sInstance.getUserSettings().getCustom().getBoolean("GoogleAnalyticsCrashReportService.optout", false)) {
            if (Boolean.parseBoolean(GApp.sInstance.getString(R.string.enable_google_analytics_crashreports))) {
                if (GApp.sInstance.getAnalyticsTracker() instanceof GoogleAnalyticsTracker) {
                    tracker = ((GoogleAnalyticsTracker) GApp.sInstance.getAnalyticsTracker()).getInstance();
                    if (tracker != null) {
                        // The reporter passes crashes on to the previous default handler.
                        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(tracker,
                                Thread.getDefaultUncaughtExceptionHandler(),
                                GApp.sInstance);
                        Thread.setDefaultUncaughtExceptionHandler(myHandler);
                    }
                }
            }
        }
    }

    @Override
    public void setOptOutStatus(boolean enabled) {
        // Storing true means opted out; a reporter that is already installed stays in place.
        GApp.sInstance.getUserSettings().getCustom().edit().putBoolean("GoogleAnalyticsCrashReportService.optout", enabled).apply();
    }

    @Override
    public void sendHandledException(Exception e) {
        if (tracker != null) {
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            new StandardExceptionParser(GApp.sInstance, null)
                                    .getDescription(
                                            Thread.currentThread().getName(),
                                            e))
                    .setFatal(false)
                    .build()
            );
        }
    }
}
