package com.evsanor.pressreader.android.se;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspapersListAdapter;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;
import com.evsanor.pressreader.android.view.ListLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import rx.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start from the launcher with the register-offline-server deep link: se.Main reaches se.LocalStore,
 * and the store lists the delivery server's titles.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private static final long LIMIT_MS = 30000;

    /**
     * RxJava keeps its schedulers in a static made once per JVM, its computation scheduler from the
     * app's thread pool; an earlier test's app shut that pool down, so they are made anew from this
     * test's app (as in a new process). Without it the start's debounced resource download never ends.
     */
    @Before
    public void freshSchedulers() {
        Schedulers.reset();
    }

    @Test
    public void deepLinkToServerOpensStoreWithItsTitles() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare();
            LocalStore store = StoreStart.startToStore(app, server);

            List<Newspaper> shown = new ArrayList<>();
            long end = System.currentTimeMillis() + LIMIT_MS;
            while (shown.size() < 2 && System.currentTimeMillis() < end) {
                AppHost.runLooper();
                shown = storeItems(store.getWindow().getDecorView());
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
            assertEquals(new HashSet<>(Arrays.asList("t001", "t002", "t003")), cids);
            assertFalse(shown.get(1).isGroup());
            assertEquals("t004", shown.get(1).getCid());
        } finally {
            server.stop();
        }
    }

    /** The titles the store's lists show: each row of its horizontal lists' newspaper adapters. */
    private static List<Newspaper> storeItems(View view) {
        List<Newspaper> items = new ArrayList<>();
        if (view instanceof ListLayout && view.getVisibility() == View.VISIBLE) {
            ListAdapter adapter = ((ListLayout) view).getAdapter();
            while (adapter instanceof WrapperListAdapter) {
                adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter instanceof LocalStoreNewspapersListAdapter) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    items.addAll(((LocalStoreNewspapersListAdapter.NewspaperGroupItems.Items) adapter.getItem(i)).items);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                items.addAll(storeItems(((ViewGroup) view).getChildAt(i)));
            }
        }
        return items;
    }
}
