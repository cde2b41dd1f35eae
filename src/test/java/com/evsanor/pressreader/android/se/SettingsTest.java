/*
 * Opens the Settings activity with the page controller's settings intent, after the app reaches
 * the store with a running DeliveryServer. The first test reads the preference titles from the
 * first ListView under the window. It then clicks the full-screen entry and checks that the row's
 * check box and UserSettings.isSingleTapToggleZoom both flip. The second test runs with the large
 * qualifier and clicks the Reading menu entry. It then gathers the titles from each
 * ReadingFragment's list and looks for the new article view and the translation entries. Each test
 * stops its server in a finally block.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.settings.ReadingFragment;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The settings screen, opened with the page controller's settings intent once the app has reached the store. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The all-in-one list shows the app's sections and settings (the account entry first); tapping the
     * screen's full-screen check box flips it and the flag it stands for in the app's UserSettings.
     */
    @Test
    public void showAndChangeASetting() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            Activity screen = Robolectric.buildActivity(Settings.class, GApp.sInstance.getPageController().getSettings())
                    .setup().get();
            AppHost.runLooper();

            ListView list = StoreStart.find(screen.getWindow().getDecorView(), ListView.class);
            assertNotNull(list);
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each adapter item is cast to Preference. A null title becomes the text "null"
                // through String.valueOf.
                titles.add(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()));
            }
            assertEquals(app.getString(R.string.my_account), titles.get(0));
            // For these four titles only presence is checked, not position. The assertion message
            // prints the whole title list.
            for (int id : new int[] {R.string.general, R.string.reading, R.string.information, R.string.full_sreen_setting}) {
                assertTrue(titles + " lacks " + app.getString(id), titles.contains(app.getString(id)));
            }

            // The flag is read before the click, so the test holds whatever the starting value is.
            // Both checks below expect its negation.
            boolean before = GApp.sInstance.getUserSettings().isSingleTapToggleZoom();
            int position = titles.indexOf(app.getString(R.string.full_sreen_setting));
            ListAdapter adapter = list.getAdapter();
            // performItemClick needs a row view. adapter.getView with a null convertView builds
            // one for the position. The earlier presence check ensures indexOf did not return -1.
            list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
            AppHost.runLooper();
            assertEquals(!before, GApp.sInstance.getUserSettings().isSingleTapToggleZoom());
            // The same adapter item is read back as a CheckBoxPreference, so the row and the
            // setting must agree.
            assertEquals(!before, ((android.preference.CheckBoxPreference) adapter.getItem(position)).isChecked());
        } finally {
            server.stop();
        }
    }

    /**
     * On a large screen, where smart flow is on, the Reading section offers the text view's
     * translation next to the new article view.
     */
    @Test
    @Config(qualifiers = "large")
    public void readingOffersTheTextViewsTranslation() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            Settings screen = Robolectric.buildActivity(Settings.class, GApp.sInstance.getPageController().getSettings())
                    .setup().get();
            AppHost.runLooper();
            ListView menu = StoreStart.find(screen.getWindow().getDecorView(), ListView.class);
            // The menu list itself stands in for the clicked view, with 0 as the id. The position,
            // one less than Settings.ITEM_READING, selects the Reading entry.
            menu.performItemClick(menu, Settings.ITEM_READING - 1, 0);
            AppHost.runLooper();

            List<String> titles = new ArrayList<>();
            // Every fragment in the support manager is scanned. Titles from each ReadingFragment
            // go into one list, and its root view is expected to be a ListView.
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ReadingFragment) {
                    ListAdapter adapter = ((ListView) fragment.getView()).getAdapter();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
                    }
                }
            }
            assertTrue(titles.toString(), titles.contains(app.getString(R.string.new_article_view)));
            // The translation title is the btn_text_smart and autotranslate strings joined by one
            // space. It matches only if the screen builds the title the same way.
            assertTrue(titles.toString(), titles.contains(app.getString(R.string.btn_text_smart) + " " + app.getString(R.string.autotranslate)));
        } finally {
            server.stop();
        }
    }
}
