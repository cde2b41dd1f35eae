package com.evsanor.pressreader.android.se;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's own detailed lists: a search typed into its search view, and a section's "SEE ALL". */
@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {

    /**
     * This is the shared timeout for each wait in this class. hubWithTitles has its own, of 30 s.
     */
    private static final long LIMIT_MS = 20000;

    /**
     * Typing "Garden" into the store's search view opens the detailed list with the one matching title
     * (1004); typing a query that matches nothing then shows that list's "nothing found" hint.
     */
    @Test
    public void searchShowsMatchingTitlesOrNothingFound() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            LocalStore store = hubWithTitles(app, server);
            SearchView search = store.getSearchLayout();
            assertNotNull(search);

            // The query is set without submitting it, so the store has to react to the typed text
            // alone.
            search.setQuery("Garden", false);
            View list = waitForDetailedList(store, 1);
            assertEquals(Collections.singletonList("1004"), cids(list));

            search.setQuery("Nothing matches this", false);
            String nothingFound = app.getString(R.string.local_store_nothing_found);
            long end = System.currentTimeMillis() + LIMIT_MS;
            // This waits until both hold at once: no titles, and the hint shown.
            while (System.currentTimeMillis() < end
                    && !(cids(list).isEmpty() && AppHost.visibleTexts(list).contains(nothingFound))) {
                AppHost.runLooper();
            }
            assertTrue(cids(list).isEmpty());
            assertTrue(AppHost.visibleTexts(list).toString(), AppHost.visibleTexts(list).contains(nothingFound));
            // Two children means the second search reused the same detailed list rather than
            // adding another page.
            assertEquals(2, store.getViewFlipper().getChildCount());
        } finally {
            server.stop();
        }
    }

    /** "SEE ALL" on the hub's publications section opens the detailed list of all four titles. */
    @Test
    public void seeAllListsEveryPublication() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            LocalStore store = hubWithTitles(app, server);
            View section = sectionTitled(store.getViewFlipper().getCurrentView(), app.getString(R.string.publications));
            assertNotNull(section);
            View seeAll = section.findViewById(R.id.txtSeeAll);
            ((View) seeAll.getParent()).performClick();

            View list = waitForDetailedList(store, 4);
            List<String> cids = cids(list);
            // The list order is not part of the contract, so the cids are sorted before comparing.
            Collections.sort(cids);
            assertEquals(Arrays.asList("1001", "1002", "1003", "1004"), cids);
        } finally {
            server.stop();
        }
    }

    /**
     * The app's publications deep link with a country (as a web page or message opens it) opens the
     * store's detailed list of that country's titles only.
     */
    @Test
    public void publicationsDeepLinkListsOnlyThatCountrysTitles() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            hubWithTitles(app, server);
            // Scheme and host come from the app's resources, so the link matches what the app
            // registers.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.scheme) + "://"
                    + app.getString(R.string.deeplink_host) + "/publications?country=ca")).setClass(app, Main.class);
            Robolectric.buildActivity(Main.class, link).setup();
            Intent next = null;
            long end = System.currentTimeMillis() + LIMIT_MS;
            while (System.currentTimeMillis() < end
                    && ((next = shadowOf(app).getNextStartedActivity()) == null || !LocalStore.class.getName().equals(next.getComponent().getClassName()))) {
                AppHost.runLooper();
            }
            LocalStore store = Robolectric.buildActivity(LocalStore.class, next).setup().get();

            View list = waitForDetailedList(store, 1);
            assertEquals(Collections.singletonList("1001"), cids(list));
        } finally {
            server.stop();
        }
    }

    /** The store reached as StoreTest reaches it, its hub listing the server's titles. */
    private static LocalStore hubWithTitles(Application app, DeliveryServer server) throws Exception {
        LocalStore store = StoreStart.startToStore(app, server);
        long end = System.currentTimeMillis() + 30000;
        // The hub counts as loaded once it lists two items.
        while (System.currentTimeMillis() < end && StoreStart.storeItems(store.getWindow().getDecorView()).size() < 2) {
            AppHost.runLooper();
        }
        assertEquals(2, StoreStart.storeItems(store.getWindow().getDecorView()).size());
        return store;
    }

    /** The detailed list the store has moved to, once it shows at least {@code count} titles. */
    private static View waitForDetailedList(LocalStore store, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + LIMIT_MS;
        while (System.currentTimeMillis() < end) {
            AppHost.runLooper();
            View current = store.getViewFlipper().getCurrentView();
            // count is a minimum. Callers assert the exact cids themselves.
            if (current instanceof LocalStoreDetailedList && cids(current).size() >= count) {
                return current;
            }
        }
        // The failure message names the current view, and its cids if it is a detailed list, to
        // show how far the store got.
        View current = store.getViewFlipper().getCurrentView();
        throw new AssertionError("no detailed list with " + count + " titles; current: " + current
                + (current instanceof LocalStoreDetailedList ? " " + cids(current) : ""));
    }

    /** The cids a list shows, a group's members in place of the group. */
    private static List<String> cids(View list) {
        List<String> cids = new ArrayList<>();
        for (Newspaper item : StoreStart.storeItems(list)) {
            // A group's own cid is listed first, then each member's.
            if (item.isGroup()) {
                cids.add(item.getCid());
                for (Newspaper member : item.getGroupItems()) {
                    cids.add(member.getCid());
                }
            } else {
                cids.add(item.getCid());
            }
        }
        return cids;
    }

    /** The hub section (a list layout) whose visible texts include the given title. */
    private static View sectionTitled(View view, String title) {
        // A ListLayout is not searched further, so a section inside another section is not found.
        if (view instanceof com.evsanor.pressreader.android.view.ListLayout) {
            return AppHost.visibleTexts(view).contains(title) ? view : null;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // The search is depth-first, and the first matching section in child order is
            // returned.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = sectionTitled(group.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
