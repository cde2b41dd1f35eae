package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** For the screen tests: the app started as StartApp starts it, up to the store. */
final class StoreStart {
    private StoreStart() {
    }

    /**
     * se.Main from the launcher with the server's register-offline-server deep link; each screen the
     * app starts is built in turn until se.LocalStore is reached (at most 30 s), the looper's clock
     * moving on with the time.
     */
    static LocalStore startToStore(Application app, DeliveryServer server) throws Exception {
        Robolectric.buildActivity(Main.class, AppHost.launchIntent(app, server)).setup();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            AppHost.runLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                if (activity instanceof LocalStore) {
                    return (LocalStore) activity;
                }
            }
        }
        throw new AssertionError("the store was not reached");
    }
}
