package com.evsanor.pressreader.android.se;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.PlacedIssue;
import com.evsanor.pressreader.android.host.ShadowLoadingWebView;
import com.evsanor.pressreader.android.search.SearchHeaderListItem;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.search.SearchListItem;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's in-issue search on a tablet (smart search is on for large screens), over the app's search index:
 * the placed smart issue of 1001 is indexed as the downloader indexes it. The reader's HTML view runs no script
 * here, so the test plays its page's part (textview.js): it tells the app that it is loaded, asks for the results
 * as the search view does ("ftsquery", then "getftsresults") and reads what the app gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class InIssueSearchTest {

    @Test
    public void searchBoxSuggestsArticleWordsListsTheMatchingArticlesAndKeepsTheHistory() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        ActivityController<NewspaperView> screen = null;
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            MyLibraryItem item = PlacedIssue.smartIssue(app, server.url().replace("/deliveryqueue", "/licence/") + PlacedIssue.SMART_ISSUE_ID);
            // Made current so the reader view opens this issue.
            item.setAsCurrent();
            screen = Robolectric.buildActivity(NewspaperView.class, GApp.sInstance.getPageController().getNewspaperView()).setup();
            View window = screen.get().getWindow().getDecorView();
            WebView page = StoreStart.find(window, WebView.class);
            // Read again by every wait below, so it holds each script the app has evaluated so
            // far.
            List<String> scripts = ((ShadowLoadingWebView) Shadow.extract(page)).getEvaluatedScripts();
            // The page reports that it is loaded before any search is asked of it.
            send(page, "init");
            send(page, "ready");

            // the menu, and with it the search box, is made again whenever the search view shows or hides
            StoreStart.find(window, SearchLayout.class).setQuery("harb", false);
            // False only types, without submitting, so the drop-down offers suggestions; "harb"
            // should complete to "harbour".
            AppHost.waitFor(() -> rows(StoreStart.find(window, SearchLayout.class), R.string.suggestions).contains("harbour"));

            // True submits the query, which makes the app ask the page to show its search view.
            StoreStart.find(window, SearchLayout.class).setQuery("harbour", true);
            AppHost.waitFor(() -> scripts.contains("TextViewAPI.showFtsView({\"query\":\"harbour\"})"));
            send(page, "ftsquery&searchText=harbour");
            AppHost.waitFor(() -> scripts.contains("TextViewAPI.ftsPutStatistics({totalCount:2, cidCount:2, midCount:2})"));
            // Results are the scripts evaluated after this index.
            int results = scripts.size();
            send(page, "getftsresults");
            AppHost.waitFor(() -> scripts.contains("TextViewAPI.ftsFinalize(1)"));
            // The last script, ftsFinalize(1), is left out. For example, results = 10 and size =
            // 13 gives scripts 10 and 11, the two ftsPut calls.
            List<String> found = scripts.subList(results, scripts.size() - 1);
            assertEquals(found.toString(), 2, found.size());
            // The two matching articles come in this order.
            assertTrue(found.get(0), found.get(0).startsWith("TextViewAPI.ftsPut(") && found.get(0).contains("Council approves the new harbour plan"));
            assertTrue(found.get(1), found.get(1).startsWith("TextViewAPI.ftsPut(") && found.get(1).contains("Rail line to reopen in the spring"));

            StoreStart.find(window, SearchLayout.class).setQuery("volcano", true);
            AppHost.waitFor(() -> scripts.contains("TextViewAPI.showFtsView({\"query\":\"volcano\"})"));
            send(page, "ftsquery&searchText=volcano");
            // A query with no match reports all counts as zero.
            AppHost.waitFor(() -> scripts.contains("TextViewAPI.ftsPutStatistics({totalCount:0, cidCount:0, midCount:0})"));

            // the searches are kept in the history, which an empty box lists until its Clear history row is tapped
            SearchLayout box = StoreStart.find(window, SearchLayout.class);
            // An empty, unsubmitted box shows the history in the drop-down.
            box.setQuery("", false);
            AppHost.waitFor(() -> rows(box, R.string.history).containsAll(Arrays.asList("harbour", "volcano")));
            SearchListItem clear = row(box, app.getString(R.string.clear_history));
            clear.getOnClickListener2().onClick(clear);
            AppHost.waitFor(() -> rows(box, R.string.history).isEmpty());
        } finally {
            if (screen != null) {
                // The reader is torn down before the server stops.
                screen.pause().stop().destroy();
            }
            server.stop();
        }
    }

    /** The rows of the search box's drop-down under this header, up to the next header or the fixed links. */
    private static List<String> rows(SearchLayout box, int header) {
        // Walks the drop-down once. An absent adapter gives an empty list.
        List<String> rows = new ArrayList<>();
        List<String> links = Arrays.asList(box.getContext().getString(R.string.clear_history), box.getContext().getString(R.string.advanced_search));
        Adapter adapter = box.getSuggestionsAdapter();
        boolean under = false;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            if (row instanceof SearchHeaderListItem) {
                // Each header resets under, so only rows of the matching section are taken.
                under = box.getContext().getString(header).equals(((SearchHeaderListItem) row).txtTitle.getText().toString());
            } else if (under && row instanceof SearchListItem) {
                String title = ((SearchListItem) row).txtTitle.getText().toString();
                // The fixed links end the section.
                if (links.contains(title)) {
                    break;
                }
                rows.add(title);
            }
        }
        return rows;
    }

    /** The drop-down's row with this title. */
    private static SearchListItem row(SearchLayout box, String title) {
        Adapter adapter = box.getSuggestionsAdapter();
        // Throws AssertionError when no row has this title.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            if (row instanceof SearchListItem && title.equals(((SearchListItem) row).txtTitle.getText().toString())) {
                return (SearchListItem) row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** What the page's send(command) does: the reader's jwindow bridge gets "call?cmd=<command>". */
    private static void send(WebView page, String command) throws Exception {
        Object jwindow = shadowOf(page).getJavascriptInterface("jwindow");
        java.lang.reflect.Method call = jwindow.getClass().getMethod("call", String.class);
        // getMethod finds public methods only; setAccessible lets the call through when the
        // bridge's class itself is not public.
        call.setAccessible(true);
        call.invoke(jwindow, "call?cmd=" + command);
        // Whatever the command posts is run before returning.
        AppHost.runLooper();
    }
}
