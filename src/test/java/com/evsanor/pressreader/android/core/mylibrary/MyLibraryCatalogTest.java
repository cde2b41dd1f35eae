/*
 * Checks that auto clean-up spares kept and open issues. Four library rows are inserted straight
 * into the database, two days or thirty days back, one marked to keep. The catalog is reloaded and
 * one old item is made current. Then a 7-day clean-up period is set, and the test polls until
 * "old" leaves the catalog. Afterwards both the catalog and the database must hold exactly the
 * other three ids.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.PlacedIssue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MyLibraryCatalogTest {

    /**
     * Setting a clean-up period deletes the issues downloaded before it, except those marked to keep
     * and the one open in the reader.
     */
    @Test
    public void autoCleanUpSkipsKeptAndOpenIssues() throws Exception {
        AppHost.prepare();
        // With a 7-day period, 30 days back is past the limit and 2 days back is within it. So of
        // the four rows only "old" may go: "old-kept" has its keep flag and "old-open" becomes
        // current.
        insert("old", 30, false);
        insert("old-kept", 30, true);
        insert("old-open", 30, false);
        insert("recent", 2, false);

        // Confirms all four rows reached the database before the catalog is read.
        assertEquals(4, storedIssueIds().size());
        // The library is read again, as at the app's next start, in case it was read before the rows went in.
        PlacedIssue.resetCatalog();
        MyLibraryCatalog catalog = GApp.sInstance.getMyLibraryCatalog();
        assertEquals(4, catalog.getItems().size());
        MyLibraryItem open = catalog.findItem("old-open");
        assertNotNull(open);
        catalog.setCurrent(open);

        GApp.sInstance.getUserSettings().setAutoCleanUp(7);

        // Polls every 50 ms, for at most 10 s, until "old" leaves the catalog. The extra 200 ms
        // lets any further wrong deletion show before the check.
        long end = System.currentTimeMillis() + 10000;
        while (catalog.findItem("old") != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        Set<String> left = new TreeSet<>();
        for (MyLibraryItem item : catalog.getItems()) {
            left.add(item.getIssueId());
        }
        // TreeSet keeps the ids sorted, so its toString can be compared with a fixed string.
        assertEquals("[old-kept, old-open, recent]", left.toString());
        // The database must agree with the in-memory catalog, not just the item list.
        assertEquals(left, storedIssueIds());
    }

    private static void insert(String issueId, int daysAgo, boolean keep) {
        // The download date is now minus daysAgo calendar days.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        MyLibraryItem item = new MyLibraryItem();
        item.mIssueId = issueId;
        item.mTitle = issueId;
        item.mCountry = "ca";
        item.mLanguage = "en";
        item.mServiceName = "service";
        item.mDownloadDate = calendar.getTime();
        item.mPreventCleanUp = keep;
        // A positive return is taken as the new row's id; zero or less fails with the issue id as
        // message.
        assertTrue(issueId, MyLibraryItemDbAdapter.insert(item) > 0);
    }

    private static Set<String> storedIssueIds() {
        Set<String> ids = new TreeSet<>();
        Cursor cursor = MyLibraryItemDbAdapter.getItems();
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex(MyLibraryItemDbAdapter.Columns.ISSUE_ID)));
            }
        } finally {
            // Closed in finally so a failed read still releases the cursor.
            cursor.close();
        }
        return ids;
    }
}
