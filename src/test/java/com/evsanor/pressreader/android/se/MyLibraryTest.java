package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The library screen, opened from the store the way the store opens it. */
@RunWith(RobolectricTestRunner.class)
public class MyLibraryTest {

    /** With nothing downloaded, the library opens on its "no items" hint. */
    @Test
    public void emptyLibraryShowsItsHint() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            // Checking the component first confirms that the page controller routes the Downloaded
            // mode to MyLibrary.
            Intent intent = GApp.sInstance.getPageController().getMyLibrary(NewspaperFilter.Mode.Downloaded);
            assertEquals(MyLibrary.class.getName(), intent.getComponent().getClassName());
            Activity library = Robolectric.buildActivity(MyLibrary.class, intent).setup().get();
            String hint = app.getString(R.string.my_library_noitems);
            List<String> texts = null;
            // The hint may appear only after the library loads its data, so the visible texts are
            // read again after each looper run.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                AppHost.runLooper();
                texts = AppHost.visibleTexts(library.getWindow().getDecorView());
                if (texts.contains(hint)) {
                    break;
                }
            }
            // texts holds the last sample taken, so on failure the message shows what the screen
            // had instead of the hint.
            assertTrue("library shows " + texts, texts.contains(hint));
            assertTrue(texts.contains(app.getString(R.string.downloaded)));
            // Ties the hint to the library catalog itself being empty.
            assertTrue(GApp.sInstance.getMyLibraryCatalog().getItems().isEmpty());
        } finally {
            server.stop();
        }
    }
}
