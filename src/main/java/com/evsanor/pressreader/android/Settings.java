package com.evsanor.pressreader.android;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.view.MenuItem;
import android.widget.ListView;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.settings.AllInOneFragment;
import com.evsanor.pressreader.android.settings.DebugInfoFragment;
import com.evsanor.pressreader.android.settings.ForHotSpotSponsorsFragment;
import com.evsanor.pressreader.android.settings.ForPublishersFragment;
import com.evsanor.pressreader.android.settings.GeneralFragment;
import com.evsanor.pressreader.android.settings.InformationFragment;
import com.evsanor.pressreader.android.settings.ReadingFragment;
import com.evsanor.pressreader.android.settings.SettingsMenuFragment;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.lang.reflect.Constructor;

/**
 * Settings screen. Tablets show the section menu beside the selected section; phones show every
 * section in one list. The settings fragments build android.preference screens, so this activity
 * owns the PreferenceManager they create them with.
 */
public class Settings extends BaseActivity {

    /**
     * These numbers are 1-based and follow the order of the menu items. Renumbering one shows a
     * different section for that menu entry.
     */
    public static final int ITEM_GENERAL = 1;
    public static final int ITEM_READING = 2;
    public static final int ITEM_INFORMATION = 3;
    public static final int ITEM_FOR_PUBLISHERS = 4;
    public static final int ITEM_FOR_HOTSPOT_SPONSORS = 5;
    public static final int ITEM_DEBUG = 6;

    /**
     * Request codes from 100 up are left to the preferences of this manager.
     */
    private static final int PREFERENCE_FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    protected boolean mIsTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.main_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Decided again on each creation. The pane view must contain content_frame in both layouts
        // and panel_1 in the two-pane one, since both ids are replaced below.
        mIsTwoPane = GlobalConfiguration.isTablet();
        setContentView(ViewUtils.createPanesView(this, mIsTwoPane));

        // After a configuration change the fragment manager restores the panes itself.
        if (savedInstanceState == null) {
            if (mIsTwoPane) {
                // The menu selects its default item as soon as it is created, which fills the
                // section pane through onSelected.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.panel_1, createSettingsMenuFragment())
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, createAllInOneFragment())
                        .commit();
            }
        }
    }

    /**
     * The manager of a PreferenceActivity is made here for a plain activity. Its constructor is not
     * public, so it is reached by reflection.
     */
    public PreferenceManager getPreferenceManager() {
        // Created once and kept for the life of the activity, so every settings fragment shares
        // this one manager.
        if (mPreferenceManager == null) {
            try {
                Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
                constructor.setAccessible(true);
                mPreferenceManager = constructor.newInstance(this, PREFERENCE_FIRST_REQUEST_CODE);
            } catch (Exception e) {
                // A missing or changed hidden constructor fails here on first use, instead of
                // leaving the fragments with a null manager.
                throw new IllegalStateException("Unable to create the preference manager", e);
            }
        }
        return mPreferenceManager;
    }

    protected SettingsMenuFragment createSettingsMenuFragment() {
        return new SettingsMenuFragment();
    }

    protected AllInOneFragment createAllInOneFragment() {
        return new AllInOneFragment();
    }

    /**
     * Called by the section menu with 1-based item numbers, in the order of
     * SettingsMenuFragment.setItemLabel.
     */
    public void onSelected(ListView lv, int menuItem) {
        Fragment fragment = null;
        // An unknown item number leaves the fragment null, so only the title is reset. ITEM_DEBUG
        // also keeps this title.
        int titleId = R.string.main_settings;

        switch (menuItem) {
            case ITEM_GENERAL:
                fragment = new GeneralFragment();
                titleId = R.string.general;
                break;
            case ITEM_READING:
                fragment = new ReadingFragment();
                titleId = R.string.reading;
                break;
            case ITEM_INFORMATION:
                fragment = new InformationFragment();
                titleId = R.string.information;
                break;
            case ITEM_FOR_PUBLISHERS:
                fragment = new ForPublishersFragment();
                titleId = R.string.for_publishers;
                break;
            case ITEM_FOR_HOTSPOT_SPONSORS:
                fragment = new ForHotSpotSponsorsFragment();
                titleId = R.string.for_hotspotsponsors;
                break;
            case ITEM_DEBUG:
                fragment = new DebugInfoFragment();
                break;
        }

        // Menu selections never join the back stack, so back leaves settings instead of stepping
        // back through the sections.
        selectSettingsItem(false, fragment, titleId);
    }

    /**
     * Shows the section in the section pane and its name as the title. Without a fragment only the
     * title changes and the pane keeps what it shows.
     */
    protected void selectSettingsItem(boolean addToBackStack, Fragment fragment, int titleId) {
        setTitle(titleId);
        // No transaction is started once the activity is closing.
        if (fragment != null && !isFinishing()) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            // A selection can arrive after the state is saved. The change is then applied, but it
            // may not survive a restore.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen directly and skips any entries on the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
