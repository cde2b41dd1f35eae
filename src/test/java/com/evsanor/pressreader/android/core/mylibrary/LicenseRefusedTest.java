package com.evsanor.pressreader.android.core.mylibrary;

import android.app.Application;
import android.content.ContentValues;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.host.AppHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LicenseRefusedTest {

    private static final String ISSUE_ID = "1001" + "20240501" + "000000" + "01" + "000000";

    /**
     * An ordered issue whose licence is refused (403, as the delivery server answers an unpaid
     * issue) asks for it a few times when its download starts, then stops asking.
     */
    @Test
    public void refusedLicenseLeadsToABoundedNumberOfRequests() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        HttpServer licenses = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        licenses.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
            }
        });
        licenses.setExecutor(Executors.newFixedThreadPool(4));
        licenses.start();
        MyLibraryItem item = null;
        try {
            Application app = AppHost.prepare();
            placeOrderedIssue(app, "http://127.0.0.1:" + licenses.getAddress().getPort() + "/licence/" + ISSUE_ID);
            resetCatalog();
            item = GApp.sInstance.getMyLibraryCatalog().findItem(ISSUE_ID);
            assertNotNull(item);
            item.download(false);
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                AppHost.runLooper();
            }
            int asked = requests.get();
            end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                AppHost.runLooper();
            }
            assertTrue("licence requests: " + asked, asked >= 1 && asked <= 10);
            assertEquals("no more requests once refused", asked, requests.get());
        } finally {
            if (item != null) {
                item.pauseDownloading();
            }
            licenses.stop(0);
        }
    }

    /** The my_library_items row of an ordered issue of 1001 not yet downloaded, as the order leaves it. */
    private static void placeOrderedIssue(Application app, String licenseUrl) {
        MyLibraryItem folder = new MyLibraryItem();
        folder.setIssueId(ISSUE_ID);
        folder.setCurrentBaseDir();
        assertTrue(folder.getDataDir(true).isDirectory());
        ContentValues cv = new ContentValues();
        cv.put(MyLibraryItemDbAdapter.Columns.ISSUE_ID, ISSUE_ID);
        cv.put(MyLibraryItemDbAdapter.Columns.TITLE, "The Morning Ledger");
        cv.put(MyLibraryItemDbAdapter.Columns.PAGES_COUNT, 2);
        cv.put(MyLibraryItemDbAdapter.Columns.ENABLE_SMART, 0);
        cv.put(MyLibraryItemDbAdapter.Columns.COUNTRY, "CA");
        cv.put(MyLibraryItemDbAdapter.Columns.LANGUAGE, "en");
        cv.put(MyLibraryItemDbAdapter.Columns.STATE, 0);
        cv.put(MyLibraryItemDbAdapter.Columns.LICENSE_URLS, licenseUrl);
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
        cv.put(MyLibraryItemDbAdapter.Columns.BASE_DIR,
                folder.getBaseDir() == null ? null : folder.getBaseDir().getAbsolutePath());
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
