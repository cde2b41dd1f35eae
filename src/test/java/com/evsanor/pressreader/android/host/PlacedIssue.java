package com.evsanor.pressreader.android.host;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.layout.trx.PageDbAdapter;

import java.lang.reflect.Field;
import java.util.Date;

import static org.junit.Assert.assertTrue;

/**
 * For the tests that begin behind the licence check: an issue of the stand-in's title 1001 placed in the
 * library as the downloader stores it (its folder, its my_library_items row and its page rows), and the
 * library read again, as at the app's next start.
 */
public final class PlacedIssue {
    private PlacedIssue() {
    }

    /** The issue's folder, where the downloader keeps its files (MyLibraryItem.setCurrentBaseDir, then getDataDir). */
    public static MyLibraryItem folder(String issueId) {
        MyLibraryItem folder = new MyLibraryItem();
        folder.setIssueId(issueId);
        folder.setCurrentBaseDir();
        assertTrue(folder.getDataDir(true).isDirectory());
        return folder;
    }

    /**
     * The issue's my_library_items row, in this state (the MyLibraryItem state bits) with these licence
     * URLs; each of overrides replaces the value given here. Returns the row id.
     */
    public static long insertRow(Application app, MyLibraryItem folder, int pages, int state, String licenseUrls, ContentValues overrides) {
        ContentValues cv = new ContentValues();
        cv.put(MyLibraryItemDbAdapter.Columns.ISSUE_ID, folder.getIssueId());
        cv.put(MyLibraryItemDbAdapter.Columns.TITLE, "The Morning Ledger");
        cv.put(MyLibraryItemDbAdapter.Columns.PAGES_COUNT, pages);
        cv.put(MyLibraryItemDbAdapter.Columns.ENABLE_SMART, 0);
        cv.put(MyLibraryItemDbAdapter.Columns.COUNTRY, "ca");
        cv.put(MyLibraryItemDbAdapter.Columns.LANGUAGE, "en");
        cv.put(MyLibraryItemDbAdapter.Columns.STATE, state);
        cv.put(MyLibraryItemDbAdapter.Columns.LICENSE_URLS, licenseUrls);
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
        cv.put(MyLibraryItemDbAdapter.Columns.BASE_DIR, folder.getBaseDir() == null ? null : folder.getBaseDir().getAbsolutePath());
        if (overrides != null) {
            cv.putAll(overrides);
        }
        long rowId = DatabaseHelper.getDatabase().insert(MyLibraryItemDbAdapter.TABLE_NAME, null, cv);
        assertTrue(rowId > 0);
        return rowId;
    }

    /** The page rows of the item's row: one page of this size for each section name, numbered from 1. */
    public static void insertPages(long rowId, int width, int height, String... sections) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        for (int number = 1; number <= sections.length; number++) {
            ContentValues page = new ContentValues();
            page.put(PageDbAdapter.Columns.MY_LIBRARY_ITEM_ID, rowId);
            page.put(PageDbAdapter.Columns.PAGE_NUMBER, number);
            page.put(PageDbAdapter.Columns.PAGE_NAME, String.valueOf(number));
            page.put(PageDbAdapter.Columns.SECTION_NAME, sections[number - 1]);
            page.put(PageDbAdapter.Columns.WIDTH, width);
            page.put(PageDbAdapter.Columns.HEIGHT, height);
            page.put(PageDbAdapter.Columns.ZOOM_SCALES, "100,200");
            assertTrue(db.insert(PageDbAdapter.TABLE_NAME, null, page) > 0);
        }
    }

    /** Drops the library the app may have read before the issue was placed, so that it is read again. */
    public static void resetCatalog() throws ReflectiveOperationException {
        Field field = GApp.class.getDeclaredField("myLibraryCatalog");
        field.setAccessible(true);
        synchronized (GApp.sInstance) {
            field.set(GApp.sInstance, null);
        }
    }
}
