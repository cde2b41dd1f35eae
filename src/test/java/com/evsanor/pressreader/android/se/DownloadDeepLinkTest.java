package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.PlacedIssue;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;
import com.pressplus.android.PressPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The app's /download?cid=...&date=... deep link, which se.Main hands to the library. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDeepLinkTest {

    /**
     * The id of the placed issue. It begins with title 1001 and date 20240501, the title and date
     * the first link names, so that link finds this issue already in the library.
     */
    private static final String PLACED_ID = "1001" + "20240501" + "000000" + "01" + "000000";

    /**
     * An issue already in the library opens in the reader; one that is not (paid for on the server)
     * is ordered and lands in the library.
     */
    @Test
    public void downloadLinkOpensOrOrdersTheIssue() throws Exception {
        // Started outside the try, so the finally only runs, and stops it, once it is up.
        DeliveryServer server = DeliveryServer.start();
        MyLibraryItem ordered = null;
        try {
            Application app = AppHost.prepare();
            placeReadyIssue(app);
            // The issue is placed and the catalog reset before the store starts, so the library
            // the link reaches already lists it.
            PlacedIssue.resetCatalog();
            StoreStart.startToStore(app, server);

            followLink(app, "1001", "2024-05-01");
            Intent reader = shadowOf(app).getNextStartedActivity();
            assertNotNull("the library opens the issue", reader);
            assertEquals(NewspaperView.class.getName(), reader.getComponent().getClassName());
            // The reader opened the placed issue: it is the catalog's current item.
            assertEquals(PLACED_ID, GApp.sInstance.getMyLibraryCatalog().getCurrent().getIssueId());

            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2024-05-03");
            // 2024-05-03 is absent before the second link, so an item found afterwards can only
            // come from the order.
            assertNull(GApp.sInstance.getMyLibraryCatalog().findItem("1001", date));
            server.setPaid("1001", true);
            PressPlus.GetInstance().setPaidForTest(true); // metering lets the order through to the server
            followLink(app, "1001", "2024-05-03");
            // The order goes through server round trips, so this polls for up to 15 s. On timeout
            // ordered stays null and the assert below fails.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && ordered == null) {
                AppHost.runLooper();
                ordered = GApp.sInstance.getMyLibraryCatalog().findItem("1001", date);
            }
            assertNotNull("the linked issue is ordered into the library", ordered);
        } finally {
            // Only an ordered item has a download to pause; otherwise only the server is stopped.
            if (ordered != null) {
                // the licence stays refused; paused as the user would, so its retries end here
                ordered.pauseDownloading();
                AppHost.runLooper();
            }
            server.stop();
        }
    }

    /** se.Main opened with the deep link; each screen it starts is built until the library is. */
    private static void followLink(Application app, String cid, String date) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.scheme) + "://"
                + app.getString(R.string.deeplink_host) + "/download?cid=" + cid + "&date=" + date));
        link.setClass(app, Main.class);
        Robolectric.buildActivity(Main.class, link).setup();
        // Each started activity is built in turn, so the chain from Main to the library runs as on
        // a device. After 30 s without reaching it, the link counts as failed.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            AppHost.runLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Robolectric.buildActivity(type, next).setup();
                // Returns as soon as the library is built, so the reader it starts stays queued
                // for the caller's getNextStartedActivity.
                if (type == MyLibrary.class) {
                    return;
                }
            }
        }
        throw new AssertionError("the library was not reached");
    }

    /** A downloaded 1001 issue of 2024-05-01 (thumbnail, pages and page info) as the downloader stores it. */
    private static void placeReadyIssue(Application app) throws IOException {
        MyLibraryItem folder = PlacedIssue.folder(PLACED_ID);
        // One 60 x 84 transparent PNG serves as both the thumbnail and the zip's single page.
        byte[] page = PlacedIssue.image(60, 84, Color.TRANSPARENT, Bitmap.CompressFormat.PNG);
        Files.write(folder.getThumbnailFile().toPath(), page);
        PlacedIssue.zip(folder.getPagesFile(), "p1.png", page);
        // READY | HAS_THUMBNAIL | HAS_PAGES | HAS_PAGES_INFO
        PlacedIssue.insertRow(app, folder, 1, 1 | 4 | 0x10 | 0x40, "http://127.0.0.1:9/licence/" + PLACED_ID, null);
    }
}
