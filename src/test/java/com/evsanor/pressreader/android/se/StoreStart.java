package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspapersListAdapter;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;
import com.evsanor.pressreader.android.view.ListLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** For the screen tests: the app started as StartApp starts it, up to the store. */
final class StoreStart {
    private StoreStart() {
    }

    /**
     * se.Main from the launcher, the app's built-in server address reaching the stand-in; each screen
     * the app starts is built in turn until se.LocalStore is reached (at most 30 s), the looper's clock
     * moving on with the time.
     */
    static LocalStore startToStore(Application app, DeliveryServer server) throws Exception {
        // Serving must start before Main is built, so that the first request Main makes already
        // finds the server.
        AppHost.serve(server);
        ActivityController<? extends Activity> current = Robolectric.buildActivity(Main.class, AppHost.launchIntent(app)).setup();
        // The deadline is wall-clock time, 30 000 ms. If no screen ever leads to the store, the
        // loop spins until then and ends at the throw below.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            AppHost.runLooper();
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // built once, in the order it was started.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                current.pause(); // as the phone pauses a screen when the next one comes to the front
                // Only explicit intents work here: the class name comes from the intent's
                // component.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() takes the new screen through create, start and resume. The screens
                // before it stay paused and are never destroyed.
                current = Robolectric.buildActivity(type, next).setup();
                if (current.get() instanceof LocalStore) {
                    // The splash can start the store twice at once; its clear-top flag makes that one store on a phone.
                    while (shadowOf(app).peekNextStartedActivity() != null
                            && next.getComponent().equals(shadowOf(app).peekNextStartedActivity().getComponent())) {
                        // This drains the duplicate starts, so a later getNextStartedActivity in a
                        // test sees only screens started after the store.
                        shadowOf(app).getNextStartedActivity();
                    }
                    return (LocalStore) current.get();
                }
            }
        }
        // This is reached only after the deadline has passed.
        throw new AssertionError("the store was not reached");
    }

    /** The titles the store's lists show: each row of its horizontal lists' newspaper adapters. */
    static List<Newspaper> storeItems(View view) {
        List<Newspaper> items = new ArrayList<>();
        // An invisible ListLayout counts for nothing, and so do its children. The children of a
        // visible ListLayout are never searched either.
        if (view instanceof ListLayout && view.getVisibility() == View.VISIBLE) {
            ListAdapter adapter = ((ListLayout) view).getAdapter();
            // Any wrapping around the adapter, such as header or footer adapters, is peeled off at
            // every depth.
            while (adapter instanceof WrapperListAdapter) {
                adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter instanceof LocalStoreNewspapersListAdapter) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Every row must hold an Items, or the cast throws. The rows' titles are added
                    // in row order.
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

    /** The first view of this type in the view tree, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked first, then its children depth-first, so an outer match wins
        // over an inner one.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
