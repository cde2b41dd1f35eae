package com.evsanor.pressreader.android.se;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.WebViewer;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.se.view.rss.BaseRssView;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start from the launcher, the app's built-in server address reaching the stand-in: the app takes
 * its configuration from the server, se.Main reaches se.LocalStore, and the store lists the server's titles.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private static final long LIMIT_MS = 30000;

    @Test
    public void launcherStartOpensStoreWithTheServersTitles() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            LocalStore store = StoreStart.startToStore(app, server);
            assertEquals(server.url().replace("/deliveryqueue", "/pages/terms.html"),
                    ((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).getTermsOfUseUrl());

            List<Newspaper> shown = new ArrayList<>();
            long end = System.currentTimeMillis() + LIMIT_MS;
            while (shown.size() < 2 && System.currentTimeMillis() < end) {
                AppHost.runLooper();
                shown = StoreStart.storeItems(store.getWindow().getDecorView());
            }
            List<String> titles = new ArrayList<>();
            for (Newspaper item : shown) {
                titles.add(item.getTitle());
            }
            assertEquals(Arrays.asList("Daily newspapers", "Garden and Home Monthly"), titles);

            // The group shows in place of its best-rated newspaper, the two others inside it.
            Newspaper group = shown.get(0);
            assertTrue(group.isGroup());
            HashSet<String> cids = new HashSet<>();
            cids.add(group.getCid());
            for (Newspaper member : group.getGroupItems()) {
                cids.add(member.getCid());
            }
            assertEquals(new HashSet<>(Arrays.asList("1001", "1002", "1003")), cids);
            assertFalse(shown.get(1).isGroup());
            assertEquals("1004", shown.get(1).getCid());
        } finally {
            server.stop();
        }
    }

    /**
     * A pull on the store's hub with no network refreshes nothing, and the spinner stops (it guards the
     * hub against overlapping refreshes, so a spinner left on ignores every later pull).
     */
    @Test
    public void pullToRefreshWithoutNetworkEnds() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            LocalStore store = StoreStart.startToStore(app, server);
            AppHost.waitFor(() -> StoreStart.storeItems(store.getWindow().getDecorView()).size() == 2);
            // the phone loses its network: no catalog is online to update
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            AppHost.waitFor(() -> GApp.sInstance.getServiceReachability().getOnlineServices().isEmpty());

            SwipeRefreshLayout swipe = store.findViewById(R.id.swipe_container);
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            swipe.setRefreshing(true); // as the pull gesture does before it tells the hub
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            AppHost.waitFor(() -> !swipe.isRefreshing());
        } finally {
            server.stop();
        }
    }

    /**
     * On a large screen the store hub shows the news panel with the titles of the stand-in's feed,
     * whose address the server's get-config answer gives (rss_url), and their times on a 24-hour
     * clock in the phone's time zone; tapping an item opens the web viewer on the item's link.
     */
    @Test
    @Config(qualifiers = "large")
    public void largeScreenHubShowsTheNewsFeed() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris")); // the phone's, before the app starts
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            LocalStore store = StoreStart.startToStore(app, server);
            List<String> texts = new ArrayList<>();
            long end = System.currentTimeMillis() + LIMIT_MS;
            while (!texts.contains("Lakeside festival announces its line-up") && System.currentTimeMillis() < end) {
                AppHost.runLooper();
                View panel = store.findViewById(R.id.rss_vertical_view);
                texts = panel == null ? texts : AppHost.visibleTexts(panel);
            }
            // The channel's title, then its items (as many as the panel's height holds).
            assertEquals(Arrays.asList("Sample Edition news", "Harbour bridge reopens after repairs"), texts.subList(0, 2));
            assertTrue(texts.toString(), texts.contains("Lakeside festival announces its line-up"));
            assertTrue(texts.toString(), texts.contains("02 May 2024 20:00")); // 18:00 GMT

            ((RecyclerView) store.findViewById(R.id.rss_items_view)).getChildAt(1).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(WebViewer.class.getName(), opened.getComponent().getClassName());
            assertEquals(server.url().replace("/deliveryqueue", "/pages/news.html?item=1"), opened.getStringExtra("WEB_URL"));
        } finally {
            server.stop();
            TimeZone.setDefault(zone);
        }
    }

    /**
     * When the feed's download fails (here the server has no feed to give), the large-screen hub shows
     * the feed kept from an earlier visit instead of loading for good.
     */
    @Test
    @Config(qualifiers = "large")
    public void failedFeedDownloadShowsTheKeptFeed() throws Exception {
        File data = new File(System.getProperty("user.dir"), "target/server/feedless"); // as deep as stubs/server/data, which the server's packages are found from
        data.mkdirs();
        Path source = new File(System.getProperty("user.dir"), "stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.getFileName().toString().equals(BaseRssView.RSS_FILE_NAME)) {
                    Path copy = data.toPath().resolve(source.relativize(file).toString());
                    if (!Files.isDirectory(copy)) {
                        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        DeliveryServer server = DeliveryServer.start(data);
        try {
            Application app = AppHost.prepare(server);
            File kept = new File(DataStorageHelper.getDataDir(true), BaseRssView.RSS_FILE_NAME);
            Files.copy(new File(source.toFile(), BaseRssView.RSS_FILE_NAME).toPath(), kept.toPath());
            kept.setLastModified(System.currentTimeMillis() - 60 * 60 * 1000); // older than the 30 minutes it is kept fresh
            LocalStore store = StoreStart.startToStore(app, server);
            AppHost.waitFor(() -> {
                View panel = store.findViewById(R.id.rss_vertical_view);
                return panel != null && AppHost.visibleTexts(panel).contains("Harbour bridge reopens after repairs");
            });
        } finally {
            server.stop();
        }
    }
}
