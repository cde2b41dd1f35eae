/*
 * Sends app analytics to Google Analytics through one Tracker that start creates when the app
 * configuration enables it. Until then tracker is null and every reporting method does nothing.
 * Reading callbacks become screen views under /pressreader/read and ignore the issue id and date,
 * and getInstance exposes the tracker to the crash reporter.
 */
package com.evsanor.pressreader.android.core.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;

import java.util.Date;

public class GoogleAnalyticsTracker implements AnalyticsTracker {

    private Tracker tracker;

    @Override
    public void replicaOpen(String cid, Date date) {
        pageView("/pressreader/read/page");
    }

    @Override
    public void replicaPage(String cid, Date date, int index) {
        // For example, index 3 gives /pressreader/read/page/3.
        pageView("/pressreader/read/page/" + index);
    }

    @Override
    public void textOpen(String cid, Date date) {
        pageView("/pressreader/read/text");
    }

    @Override
    public void textArticle(String cid, Date date, int index, String name) {
        // Every article reports the same screen name; index and name are not used.
        pageView("/pressreader/read/text/article");
    }

    @Override
    public void webPage(String name) {
        // ignore
    }

    @Override
    public void event(String category, String name, String label, int value) {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder(category, name)
                    .setLabel(label)
                    .setValue(value)
                    .build()
            );
        }
    }

    @Override
    public void pageView(String name) {
        if (tracker != null) {
            // The screen name stays set on the tracker, so later hits from it carry this name
            // until the next pageView.
            tracker.setScreenName(name);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void start(Context context) {
        final AppConfiguration appConfig = GApp.sInstance.getAppConfiguration();
        if (appConfig.isEnableGoogleAnalytics()) {
            final GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(context);
            // Calling start again replaces the tracker with a new one for the configured id.
            tracker = gaInstance.newTracker(appConfig.getGoogleAnalyticsWebId());
            tracker.enableAdvertisingIdCollection(true);
            if (GApp.sInstance.getUserSettings().isDebugMode()) {
                gaInstance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            }
            // Records one launch event for each start that has analytics enabled, passing -1 as
            // the event value.
            event("Application Android", "Launch Android", null, -1);
        }
    }

    @Override
    public void timing(String category, String name, long value, String label) {
        if (tracker != null) {
            tracker.send(new HitBuilders.TimingBuilder(category, name, value)
                            .setLabel(label)
                            .build()
            );
        }
    }

    public Tracker getInstance() {
        return tracker;
    }
}
