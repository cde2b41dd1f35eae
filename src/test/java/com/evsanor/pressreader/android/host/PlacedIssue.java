package com.evsanor.pressreader.android.host;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.layout.trx.PageDbAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * For the tests that begin behind the licence check: an issue of the stand-in's title 1001 placed in the
 * library as the downloader stores it (its folder, its my_library_items row and its page rows), and the
 * library read again, as at the app's next start. A smart issue is also indexed for the in-issue search, as the
 * downloader indexes it once its layout is in.
 */
public final class PlacedIssue {
    /** The smart issue's id: cid, date, 6 digits, issue version, 6 digits (1001 of 2024-05-03). */
    public static final String SMART_ISSUE_ID = "1001" + "20240503" + "000000" + "01" + "000000";

    private PlacedIssue() {
    }

    /** The issue's folder, where the downloader keeps its files (MyLibraryItem.setCurrentBaseDir, then getDataDir). */
    public static MyLibraryItem folder(String issueId) {
        MyLibraryItem folder = new MyLibraryItem();
        folder.setIssueId(issueId);
        folder.setCurrentBaseDir();
        // Fails at once if the downloader's folder for this issue isn't a directory.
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
        // A null base dir is stored as SQL NULL; otherwise its absolute path.
        cv.put(MyLibraryItemDbAdapter.Columns.BASE_DIR, folder.getBaseDir() == null ? null : folder.getBaseDir().getAbsolutePath());
        if (overrides != null) {
            // Keys present in both sets take the override's value; keys absent from overrides keep
            // the defaults above.
            cv.putAll(overrides);
        }
        long rowId = DatabaseHelper.getDatabase().insert(MyLibraryItemDbAdapter.TABLE_NAME, null, cv);
        // insert returns -1 when the row is rejected, so any positive id means it was stored.
        assertTrue(rowId > 0);
        return rowId;
    }

    /** The page rows of the item's row: one page of this size for each section name, numbered from 1. */
    public static void insertPages(long rowId, int width, int height, String... sections) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        // Pages are numbered 1..sections.length, with section i at sections[i - 1]. With no
        // sections, no rows are written.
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
        // The catalog is dropped while holding the app instance's monitor, so this doesn't
        // interleave with code synchronized on it.
        synchronized (GApp.sInstance) {
            field.set(GApp.sInstance, null);
        }
    }

    /**
     * A finished smart issue of 1001 ({@link #SMART_ISSUE_ID}) with these licence URLs: its row, page rows and files (thumbnail, pages, zooms,
     * and the layout holding the stand-in's articles of 1001 under their ids, each with its text file), read into
     * the library and indexed for search. Returns the library's item.
     */
    public static MyLibraryItem smartIssue(Application app, String licenseUrls) throws Exception {
        MyLibraryItem folder = folder(SMART_ISSUE_ID);
        // The same PNG bytes serve as thumbnail and both pages. Zooms are JPEG at twice the page
        // size: 100x140 against 50x70.
        byte[] page = image(50, 70, Color.GRAY, Bitmap.CompressFormat.PNG);
        byte[] zoom = image(100, 140, Color.GRAY, Bitmap.CompressFormat.JPEG);
        try (FileOutputStream out = new FileOutputStream(folder.getThumbnailFile())) {
            out.write(page);
        }
        // One entry per page row inserted below (p1, p2); the zooms use the _bg suffix.
        zip(folder.getPagesFile(), "p1.png", page, "p2.png", page);
        zip(folder.getZoomsFile(), "p1_bg.jpg", zoom, "p2_bg.jpg", zoom);
        String text = "The story goes on for a while, long enough to be read out as an article of its own. ";
        // The sentence is 84 characters, so four of them make 336, and each article file adds its
        // own opening sentence.
        text = text + text + text + text;
        zip(folder.getLayoutFile(), "layout.xml", ("<issue ID=\"" + SMART_ISSUE_ID + "\" title=\"The Morning Ledger\" language=\"en\""
                        + " date=\"03/05/2024\" version=\"1\">"
                        + "<page number=\"1\" name=\"1\" section=\"Front page\" rect=\"0 0 1200 1600\" zoom_scales=\"100,200\">"
                        + article("77c41bf9-cbf3-52d9-a782-5333213a943b", "10010001", "Council approves the new harbour plan", "40 60 1120 700", "a1.txt")
                        + article("be6470f9-4346-51ab-8c90-9984a1897b79", "10010002", "Rail line to reopen in the spring", "40 800 1120 700", "a2.txt")
                        + "</page><page number=\"2\" name=\"2\" section=\"Business\" rect=\"0 0 1200 1600\" zoom_scales=\"100,200\">"
                        + article("ceaf5e7d-db15-5e6f-b777-46fe07f3dd23", "10010003", "Local bakery doubles its output", "40 60 1120 1400", "a3.txt")
                        + "</page></issue>").getBytes(StandardCharsets.UTF_8),
                "a1.txt", ("The council voted to rebuild the harbour walls. " + text).getBytes(StandardCharsets.UTF_8),
                "a2.txt", ("Trains will run from the harbour station again. " + text).getBytes(StandardCharsets.UTF_8),
                "a3.txt", ("The bakery on the square now bakes through the night. " + text).getBytes(StandardCharsets.UTF_8));

        ContentValues overrides = new ContentValues();
        // These overrides are applied on top of insertRow's defaults, which mark the issue as not
        // smart.
        overrides.put(MyLibraryItemDbAdapter.Columns.ENABLE_SMART, 1);
        overrides.put(MyLibraryItemDbAdapter.Columns.SOUND_DISABLED, 0);
        overrides.put(MyLibraryItemDbAdapter.Columns.LAYOUT_VERSION, 1);
        overrides.put(MyLibraryItemDbAdapter.Columns.IS_LANGUAGE_SUPPORTED, 1);
        // READY | HAS_THUMBNAIL | HAS_LAYOUT | HAS_PAGES | HAS_ZOOMS | HAS_PAGES_INFO | TEXT_SEARCH_READY
        long rowId = insertRow(app, folder, 2, 1 | 4 | 8 | 0x10 | 0x20 | 0x40 | 0x400, licenseUrls, overrides);
        insertPages(rowId, 1200, 1600, "Front page", "Business");
        // Without this, findItem could look in a library read before the row existed.
        resetCatalog();
        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(SMART_ISSUE_ID);
        assertNotNull(item);
        // what MyLibraryItemDownloader's search indexing does once the layout is in
        for (Page issuePage : Issue.load(item).getPages()) {
            for (Article article : issuePage.getArticles()) {
                // Each article of the loaded layout goes into the search table; a negative result
                // fails the test.
                assertTrue(GApp.sInstance.getSearchDbAdapter().insert(article) >= 0);
            }
        }
        return item;
    }

    private static String article(String aid, String key, String title, String rect, String textFile) {
        // region-id and article-key both take the same key.
        return "<article AID=\"" + aid + "\" region-id=\"" + key + "\" article-key=\"" + key + "\">"
                + "<title text=\"" + title + "\"><rect>" + rect + "</rect></title>"
                + "<text file=\"" + textFile + "\" /><rect>" + rect + "</rect></article>";
    }

    /** An image of one colour, encoded as a page or zoom file. */
    public static byte[] image(int width, int height, int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality of 90 only affects JPEG; PNG is lossless and ignores it.
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /** A zip of name, content pairs. */
    public static void zip(File file, Object... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries alternate a String name and byte[] content. An odd count throws
            // ArrayIndexOutOfBoundsException, and other types throw ClassCastException.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
    }
}
