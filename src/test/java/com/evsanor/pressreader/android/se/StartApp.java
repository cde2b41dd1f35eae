package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a phone does: the application from the manifest, then se.Main from the
 * launcher alone, the app's built-in server address reaching the delivery-server stand-in as a hosts
 * entry would make it (or, with -Doffline=true, with no server at all). Each screen reached is printed with its visible
 * texts and saved as a screenshot under target/start/. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** How long the start may take in all. */
    private static final long LIMIT_MS = 60000;

    /**
     * user.dir is the working directory of the test run, normally the module root under Maven.
     */
    private final File screens = new File(System.getProperty("user.dir"), "target/start");
    private int screenCount;

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property "offline" is set to "true",
        // ignoring case.
        boolean offline = Boolean.getBoolean("offline");
        DeliveryServer server = offline ? null : DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            Activity activity = Robolectric.buildActivity(Main.class, AppHost.launchIntent(app)).setup().get();
            long end = System.currentTimeMillis() + LIMIT_MS;
            Dialog shownDialog = null;
            show(activity, null);
            while (System.currentTimeMillis() < end) {
                AppHost.runLooper();
                // getNextStartedActivity removes the intent it returns, so each started screen is
                // seen once.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    // The started component must be an Activity subclass, or asSubclass throws
                    // ClassCastException.
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // The first screen after the splash: shown once its loading settles, and the start ends.
                    activity = Robolectric.buildActivity(type, next).setup().get();
                    settle(activity);
                    show(activity, null);
                    break;
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Dialogs are compared by identity, so each one is printed once, even if it stays
                // showing for many rounds.
                if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                    shownDialog = dialog;
                    show(activity, dialog);
                    // Offline, the first dialog shown ends the run.
                    if (offline) {
                        break;
                    }
                }
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Lets the screen's background loading finish: until its texts stay the same for a second, at most 20 s. */
    private static void settle(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        String last = null;
        int same = 0;
        // The wait ends after five unchanged readings in a row, or after 20 s.
        while (System.currentTimeMillis() < end && same < 5) {
            AppHost.runLooper();
            String texts = AppHost.visibleTexts(activity.getWindow().getDecorView()).toString();
            // Any change in the visible texts starts the count again from 0.
            same = texts.equals(last) ? same + 1 : 0;
            last = texts;
        }
    }

    private void show(Activity activity, Dialog dialog) throws java.io.IOException {
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        String name = activity.getClass().getName() + (dialog != null ? " (dialog)" : "");
        // screenCount is incremented before use, so screens and files are numbered from 1.
        System.out.println("SCREEN " + (++screenCount) + ": " + name);
        for (String text : AppHost.visibleTexts(root)) {
            System.out.println("    " + text);
        }
        for (Newspaper item : StoreStart.storeItems(root)) {
            System.out.println("    listed: " + item.getTitle());
        }
        screens.mkdirs();
        File png = new File(screens, screenCount + "-" + activity.getClass().getSimpleName() + (dialog != null ? "-dialog" : "") + ".png");
        // A root that has not been laid out has size 0, and Bitmap.createBitmap throws on a zero
        // size, so each side is at least 1.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    screenshot: " + png);
    }
}
