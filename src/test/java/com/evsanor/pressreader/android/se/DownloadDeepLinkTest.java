package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;
import com.pressplus.android.PressPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's /download?cid=...&date=... deep link, which se.Main hands to the library. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDeepLinkTest {

    private static final String PLACED_ID = "1001" + "20240501" + "000000" + "01" + "000000";

    /**
     * An issue already in the library opens in the reader; one that is not (paid for on the server)
     * is ordered and lands in the library.
     */
    @Test
    public void downloadLinkOpensOrOrdersTheIssue() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        MyLibraryItem ordered = null;
        try {
            Application app = AppHost.prepare();
            placeReadyIssue(app);
            resetCatalog();
            StoreStart.startToStore(app, server);

            followLink(app, "1001", "2024-05-01");
            Intent reader = shadowOf(app).getNextStartedActivity();
            assertNotNull("the library opens the issue", reader);
            assertEquals(NewspaperView.class.getName(), reader.getComponent().getClassName());
            assertEquals(PLACED_ID, GApp.sInstance.getMyLibraryCatalog().getCurrent().getIssueId());

            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2024-05-03");
            assertNull(GApp.sInstance.getMyLibraryCatalog().findItem("1001", date));
            server.setPaid("1001", true);
            PressPlus.GetInstance().setPaidForTest(true); // metering lets the order through to the server
            followLink(app, "1001", "2024-05-03");
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && ordered == null) {
                AppHost.runLooper();
                ordered = GApp.sInstance.getMyLibraryCatalog().findItem("1001", date);
            }
            assertNotNull("the linked issue is ordered into the library", ordered);
        } finally {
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
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            AppHost.runLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Robolectric.buildActivity(type, next).setup();
                if (type == MyLibrary.class) {
                    return;
                }
            }
        }
        throw new AssertionError("the library was not reached");
    }

    /** A downloaded 1001 issue of 2024-05-01 (thumbnail, pages and page info) as the downloader stores it. */
    private static void placeReadyIssue(Application app) throws IOException {
        MyLibraryItem folder = new MyLibraryItem();
        folder.setIssueId(PLACED_ID);
        folder.setCurrentBaseDir();
        assertTrue(folder.getDataDir(true).isDirectory());
        Bitmap bitmap = Bitmap.createBitmap(60, 84, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(folder.getThumbnailFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.getPagesFile()))) {
            zip.putNextEntry(new ZipEntry("p1.png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, zip);
            zip.closeEntry();
        }
        ContentValues cv = new ContentValues();
        cv.put(MyLibraryItemDbAdapter.Columns.ISSUE_ID, PLACED_ID);
        cv.put(MyLibraryItemDbAdapter.Columns.TITLE, "The Morning Ledger");
        cv.put(MyLibraryItemDbAdapter.Columns.PAGES_COUNT, 1);
        cv.put(MyLibraryItemDbAdapter.Columns.ENABLE_SMART, 0);
        cv.put(MyLibraryItemDbAdapter.Columns.COUNTRY, "CA");
        cv.put(MyLibraryItemDbAdapter.Columns.LANGUAGE, "en");
        // READY | HAS_THUMBNAIL | HAS_PAGES | HAS_PAGES_INFO
        cv.put(MyLibraryItemDbAdapter.Columns.STATE, 1 | 4 | 0x10 | 0x40);
        cv.put(MyLibraryItemDbAdapter.Columns.LICENSE_URLS, "http://127.0.0.1:9/licence/" + PLACED_ID);
        cv.put(MyLibraryItemDbAdapter.Columns.CURRENT_PAGE_NUMBER, 1);
        cv.put(MyLibraryItemDbAdapter.Columns.ADVICE, 0);
        cv.put(MyLibraryItemDbAdapter.Columns.IS_RIGHT_TO_LEFT, 0);
        cv.put(MyLibraryItemDbAdapter.Columns.MESSAGE_ID, 1);
        cv.put(MyLibraryItemDbAdapter.Columns.DOWNLOAD_DATE, MyLibraryItemDbAdapter.sFormat.format(new Date()));
        cv.put(MyLibraryItemDbAdapter.Columns.SERVICE_NAME, app.getString(R.string.service_name));
        cv.put(MyLibraryItemDbAdapter.Columns.LAYOUT_VERSION, 0);
        cv.put(MyLibraryItemDbAdapter.Columns.IS_LANGUAGE_SUPPORTED, -1);
        cv.put(MyLibraryItemDbAdapter.Columns.ENCRYPTION_TYPE, 2);
        cv.put(MyLibraryItemDbAdapter.Columns.PARENT_CID, "1001");
        cv.put(MyLibraryItemDbAdapter.Columns.BACKGROUND_COLOR, -1);
        cv.put(MyLibraryItemDbAdapter.Columns.TYPE, 0);
        File base = folder.getBaseDir();
        cv.put(MyLibraryItemDbAdapter.Columns.BASE_DIR, base == null ? null : base.getAbsolutePath());
        assertTrue(DatabaseHelper.getDatabase().insert(MyLibraryItemDbAdapter.TABLE_NAME, null, cv) > 0);
    }

    /** Drops the library the app may have read before the issue was placed, so it is read again. */
    private static void resetCatalog() throws ReflectiveOperationException {
        java.lang.reflect.Field field = com.evsanor.pressreader.android.GApp.class.getDeclaredField("myLibraryCatalog");
        field.setAccessible(true);
        synchronized (GApp.sInstance) {
            field.set(GApp.sInstance, null);
        }
    }
}
