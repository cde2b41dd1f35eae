/*
 * Checks that a refused licence stops further requests for it. A local HTTP server answers every
 * request with 403 and counts the calls. An ordered issue is placed with its licence URL pointing
 * at that server, and its download is started. The main looper runs for 5 s, the count is taken,
 * and after 3 s more the count must lie between 1 and 10 and be unchanged. The finally block
 * pauses the download and stops the server even when an assertion fails.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.app.Application;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.PlacedIssue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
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
        // Port 0 lets the system choose a free port, read back through getAddress().getPort() when
        // the licence URL is built.
        HttpServer licenses = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        licenses.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                // A response length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
            }
        });
        // Requests are handled on four pool threads rather than on the server's dispatcher thread.
        licenses.setExecutor(Executors.newFixedThreadPool(4));
        licenses.start();
        MyLibraryItem item = null;
        try {
            Application app = AppHost.prepare();
            // An ordered issue not yet downloaded, as the order leaves it.
            PlacedIssue.insertRow(app, PlacedIssue.folder(ISSUE_ID), 2, 0,
                    "http://127.0.0.1:" + licenses.getAddress().getPort() + "/licence/" + ISSUE_ID, null);
            // The catalog is read again so the inserted row shows up as an item.
            PlacedIssue.resetCatalog();
            item = GApp.sInstance.getMyLibraryCatalog().findItem(ISSUE_ID);
            assertNotNull(item);
            item.download(false);
            // Wall-clock loop: the download also works off the main looper, so the looper is run
            // repeatedly until 5 s have passed.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                AppHost.runLooper();
            }
            // The count after the first window is the reference; the second 3 s window must add
            // nothing to it.
            int asked = requests.get();
            end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                AppHost.runLooper();
            }
            assertTrue("licence requests: " + asked, asked >= 1 && asked <= 10);
            assertEquals("no more requests once refused", asked, requests.get());
        } finally {
            if (item != null) {
                // Pausing before the server stops keeps the download from going on after the test.
                item.pauseDownloading();
            }
            licenses.stop(0);
        }
    }
}
