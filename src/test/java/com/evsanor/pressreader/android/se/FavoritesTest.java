package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Marking a title favourite ("add to my publications") from the order screen. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Upper bound, in wall-clock milliseconds, for each of the three polling loops; a loop that
     * runs out falls through to an assertion that then fails.
     */
    private static final long LIMIT_MS = 20000;

    /**
     * Where the flavor shows favourites, the order screen's favourite action marks the title in the
     * app's catalog, and sends manage-favorites: the catalog reloaded afresh from the server (cleared
     * first) still has the title as favourite, and no other.
     */
    @Test
    public void favouriteActionMarksTitleHereAndOnServer() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            // Skips the test, rather than failing it, when the SE configuration hides favourites.
            Assume.assumeTrue(((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).isShowFavorites());

            Newspaper title = GApp.sInstance.getNewspaperProvider().getNewspaper("1004");
            assertFalse(title.isFavorite());
            Intent intent = GApp.sInstance.getPageController().getNewOrder(title, "");
            Activity order = Robolectric.buildActivity(NewOrder.class, intent).setup().get();
            View favourite = null;
            long end = System.currentTimeMillis() + LIMIT_MS;
            // The menu item may be missing or disabled until the title's data has loaded, so the
            // menu is invalidated and looked up again on every pass.
            while (System.currentTimeMillis() < end && (favourite == null || !favourite.isEnabled())) {
                AppHost.runLooper();
                order.invalidateOptionsMenu();
                favourite = order.findViewById(R.id.menu_favorite);
            }
            assertNotNull(favourite);
            assertTrue(favourite.isShown() && favourite.isEnabled());

            favourite.performClick();
            end = System.currentTimeMillis() + LIMIT_MS;
            while (System.currentTimeMillis() < end && !favourite("1004")) {
                AppHost.runLooper();
            }
            assertTrue(favourite("1004"));

            // The catalog cleared and loaded again from the server: the favourite is the server's.
            AppHost.runLooper();
            // Loads the title's service catalog with all three flags set; the loop below waits
            // until the update ends and 1004 is present again, so the asserts that follow read
            // what the server returned.
            Catalog catalog = Catalog.getCatalog(ServiceManager.getById(title.getServiceId()), true, true, true);
            end = System.currentTimeMillis() + LIMIT_MS;
            while (System.currentTimeMillis() < end
                    && (catalog.isUpdating() || GApp.sInstance.getNewspaperProvider().getNewspaper("1004") == null)) {
                AppHost.runLooper();
            }
            assertTrue(favourite("1004"));
            // 1001 was never marked, so it must come back unmarked, which shows the server holds
            // only the one favourite.
            assertFalse(favourite("1001"));
        } finally {
            server.stop();
        }
    }

    /**
     * Returns false both when the title is absent from the provider, as it may be during a reload,
     * and when it is present but not a favourite.
     */
    private static boolean favourite(String cid) {
        Newspaper newspaper = GApp.sInstance.getNewspaperProvider().getNewspaper(cid);
        return newspaper != null && newspaper.isFavorite();
    }
}
