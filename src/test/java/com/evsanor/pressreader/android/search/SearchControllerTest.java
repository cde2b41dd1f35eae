/*
 * Checks that searching through the plain SearchDbAdapter finds nothing. The test puts that
 * adapter into the running app's private searchDbAdapter field by reflection. It then runs the
 * article search and the statistics search for the same term on a worker thread, and expects an
 * empty list and a total of zero.
 */
package com.evsanor.pressreader.android.search;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchControllerTest {

    /**
     * On a device without the native search library the app searches with the base adapter, whose
     * cursor gives only empty rows: the in-issue search and its counts end with no results.
     */
    @Test
    public void searchWithTheBaseAdapterEndsWithNoResults() throws Exception {
        AppHost.prepare();
        // Reflection is needed because the field is private, and GApp.sInstance must already exist
        // from the prepare call just above.
        Field adapter = GApp.class.getDeclaredField("searchDbAdapter");
        adapter.setAccessible(true);
        adapter.set(GApp.sInstance, new SearchDbAdapter());
        ExecutorService search = Executors.newSingleThreadExecutor();
        try {
            // Each search is bounded by a 10-second get, so a search that never returns fails the
            // test with a TimeoutException instead of hanging it.
            assertTrue(search.submit(new Callable<List<Article>>() {
                @Override
                public List<Article> call() {
                    return SearchController.searchArticles(new SearchDbAdapter.SearchParams("ledger"));
                }
            }).get(10, TimeUnit.SECONDS).isEmpty());
            assertEquals(0, search.submit(new Callable<Integer>() {
                @Override
                public Integer call() {
                    return SearchController.searchStatistics(new SearchDbAdapter.SearchParams("ledger")).total;
                }
            }).get(10, TimeUnit.SECONDS).intValue());
        } finally {
            // Sits in finally so that a search still running is interrupted even after a failed
            // assertion or a timeout.
            search.shutdownNow();
        }
    }
}
