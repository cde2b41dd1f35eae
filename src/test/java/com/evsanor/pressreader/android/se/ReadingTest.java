package com.evsanor.pressreader.android.se;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.PlacedIssue;
import com.evsanor.pressreader.android.newspaperview.BasePageDisplay;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reading job: a downloaded issue opens in the page reader. The licence check stays in force
 * (the stand-in refuses every licence), so the test begins behind it: one issue of title 1001 is
 * placed as the downloader leaves a finished non-smart issue (state READY | THUMBNAIL | PAGES |
 * ZOOMS | PAGES_INFO | TEXT_SEARCH_READY): its my_library_items row, its page rows (what the
 * licence's DocumentInfo/Pages gives), and the files thumbnail, pages (p1.png, p2.png) and zooms
 * (p1_bg.jpg, p2_bg.jpg) in the item's data folder. Then the reader is opened as the library
 * does (setAsCurrent, files consistency check, PageController.getNewspaperView()).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest {

    /** cid, date, 6 digits, issue version, 6 digits: the stand-in's form of 1001's 2024-05-01 issue. */
    private static final String ISSUE_ID = "1001" + "20240501" + "000000" + "01" + "000000";
    /** Page size in page units, as the licence's W and H give it. */
    private static final int PAGE_W = 500;
    /**
     * Page images are 50x70 and zooms 100x140, both in the 5:7 proportion of PAGE_W by PAGE_H, as
     * is the 60x84 thumbnail.
     */
    private static final int PAGE_H = 700;
    /**
     * The two pages use distinct flat colours, so the reader's middle pixel tells page 1 from page
     * 2.
     */
    private static final int PAGE1_COLOR = Color.RED;
    private static final int PAGE2_COLOR = Color.BLUE;

    @Test
    public void downloadedIssueShowsItsFirstPage() throws Exception {
        Application app = AppHost.prepare();
        // Rows and files have to exist before the catalog is reset, because the reset makes the
        // library read them.
        long rowId = placeIssue(app);
        // the library reads its items from my_library_items, as at the app's next start
        PlacedIssue.resetCatalog();

        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(ISSUE_ID);
        assertNotNull("the placed issue is in the library", item);
        assertEquals(rowId, item.getId());
        assertTrue(item.isReady());

        // what the library's item click does
        item.setAsCurrent();
        // The reader's own check has to pass here, or the screen would close with
        // RESULT_FILES_CONSISTENCY_CHECK_FAILED, as the end of this test shows.
        assertTrue("placed files pass the app's consistency check", item.checkFilesConsistency());
        Intent intent = GApp.sInstance.getPageController().getNewspaperView();
        ActivityController<NewspaperView> controller = Robolectric.buildActivity(NewspaperView.class, intent).setup();
        NewspaperView activity = controller.get();

        BaseRenderView renderView = (BaseRenderView) activity.findViewById(R.id.newspaper_view_single);
        assertNotNull("the single-page render view", renderView);
        Bitmap shot = null;
        long end = System.currentTimeMillis() + 20000;
        // This polls for up to 20 s. If the loop times out, shot is the last drawing, or null if
        // no page was ever laid out, and the asserts below report it.
        while (System.currentTimeMillis() < end) {
            AppHost.runLooper();
            List<BasePageDisplay> shown = renderView.getDisplayBox().getPageDisplay();
            // Width 0 means the view is not laid out yet, and Bitmap.createBitmap throws on a zero
            // size.
            if (!shown.isEmpty() && renderView.getWidth() > 0) {
                shot = draw(renderView);
                if (shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2) == PAGE1_COLOR) {
                    break;
                }
            }
        }
        assertFalse("the reader stays open", activity.isFinishing());
        List<BasePageDisplay> shown = renderView.getDisplayBox().getPageDisplay();
        assertEquals(1, shown.size());
        assertEquals(1, shown.get(0).mPage.getNumber());
        assertNotNull(shot);
        // Comparing hex strings makes a failure readable. Color.RED includes its alpha,
        // 0xffff0000, as an ARGB_8888 getPixel returns it.
        assertEquals("page 1's image is drawn in the middle of the reader", Integer.toHexString(PAGE1_COLOR),
                Integer.toHexString(shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2)));
        assertEquals(1, item.getCurrentPageNumber());
        CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
        // The expected date uses the JVM's default locale, so the subtitle check follows the
        // locale the tests run in.
        String date = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(item.getIssueDate());
        assertEquals(date + " | " + app.getString(R.string.title_page, 1, 2), String.valueOf(subtitle));

        // files gone while the reader was paused (removable storage): it closes with its result code
        assertTrue(item.getPagesFile().delete());
        // Only a pause followed by a resume is driven here. The reader has to notice the missing
        // file on resume and finish.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        assertEquals(com.evsanor.pressreader.android.NewspaperView.RESULT_FILES_CONSISTENCY_CHECK_FAILED,
                shadowOf(activity).getResultCode());
    }

    /**
     * The rows and files of a finished non-smart issue of 1001, in the folder the app picks for a new
     * item (MyLibraryItem.setCurrentBaseDir, then getDataDir). Returns the item's row id.
     */
    private static long placeIssue(Application app) throws IOException {
        // The folder item fixes every file path below, so it is built before anything is written.
        MyLibraryItem folder = PlacedIssue.folder(ISSUE_ID);
        write(folder.getThumbnailFile(), PlacedIssue.image(60, 84, PAGE1_COLOR, Bitmap.CompressFormat.PNG));
        PlacedIssue.zip(folder.getPagesFile(), "p1.png", PlacedIssue.image(50, 70, PAGE1_COLOR, Bitmap.CompressFormat.PNG),
                "p2.png", PlacedIssue.image(50, 70, PAGE2_COLOR, Bitmap.CompressFormat.PNG));
        PlacedIssue.zip(folder.getZoomsFile(), "p1_bg.jpg", PlacedIssue.image(100, 140, PAGE1_COLOR, Bitmap.CompressFormat.JPEG),
                "p2_bg.jpg", PlacedIssue.image(100, 140, PAGE2_COLOR, Bitmap.CompressFormat.JPEG));
        // READY | HAS_THUMBNAIL | HAS_PAGES | HAS_ZOOMS | HAS_PAGES_INFO | TEXT_SEARCH_READY
        long rowId = PlacedIssue.insertRow(app, folder, 2, 1 | 4 | 0x10 | 0x20 | 0x40 | 0x400, "http://127.0.0.1:9/licence/" + ISSUE_ID, null);
        PlacedIssue.insertPages(rowId, PAGE_W, PAGE_H, "News", "News");
        return rowId;
    }

    private static Bitmap draw(BaseRenderView view) {
        // ARGB_8888 keeps the full colour, so getPixel can be compared exactly to the page
        // colours.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * try-with-resources closes the stream even if the write throws.
     */
    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
