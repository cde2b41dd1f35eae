/*
 * Builds one scrolling settings page that stacks several settings sections, each under its own
 * titled category, in a single preference screen shown in a ListView. onCreateView gets the
 * PreferenceManager from the hosting Settings activity and creates an empty screen.
 * initPreferenceScreen then adds the categories in order, and the screen is bound to a new
 * ListView. Each section's items come from a static createScreen helper of another settings
 * fragment, so the same items can appear here and on that fragment's own page.
 */
package com.evsanor.pressreader.android.settings;

import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;

public class AllInOneFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a Settings instance, or this cast throws ClassCastException.
        PreferenceManager preferenceManager = ((Settings)getActivity()).getPreferenceManager();
        PreferenceScreen screen = preferenceManager.createPreferenceScreen(getActivity());
        initPreferenceScreen(screen);
        ListView listView = new ListView(getActivity());
        screen.bind(listView);
        return listView;
    }

    /**
     * Categories are added in a fixed order: general, reading, the publisher and sponsor sections,
     * information, and last the debug section.
     */
    protected void initPreferenceScreen(PreferenceScreen screen) {
        PreferenceCategory cat = new PreferenceCategory(getActivity());
        cat.setTitle(R.string.general);
        // The category is attached to the screen before createScreen fills it, so it already
        // shares the screen's PreferenceManager when child preferences are added.
        screen.addPreference(cat);
        GeneralFragment.createScreen(getActivity(), cat);

        cat = new PreferenceCategory(getActivity());
        cat.setTitle(R.string.reading);
        screen.addPreference(cat);
        createReadingFragment(cat);

        // Smart-edition configurations leave out both the for-publishers and the hotspot-sponsors
        // sections.
        if (!GApp.sInstance.getAppConfiguration().isSmartEdition()) {
            cat = new PreferenceCategory(getActivity());
            cat.setTitle(R.string.for_publishers);
            screen.addPreference(cat);
            ForPublishersFragment.createScreen(getActivity(), cat);

            cat = new PreferenceCategory(getActivity());
            cat.setTitle(R.string.for_hotspotsponsors);
            screen.addPreference(cat);
            ForHotSpotSponsorsFragment.createScreen(getActivity(), cat);
        }
        cat = new PreferenceCategory(getActivity());
        cat.setTitle(R.string.information);
        screen.addPreference(cat);
        createInformationScreen(cat);

        // The debug section appears when either the compile-time flag or the user's debug-mode
        // setting is on.
        if (InformationFragment.DEBUG_ENABLED || GApp.sInstance.getUserSettings().isDebugMode()) {
            cat = new PreferenceCategory(getActivity());
            cat.setTitle("DEBUG MODE");
            screen.addPreference(cat);
            DebugInfoFragment.createScreen(getActivity(), cat);
        }

    }

    /**
     * createReadingFragment and createInformationScreen are protected, so a subclass can override
     * them to replace the content of those two sections.
     */
    protected void createReadingFragment(PreferenceCategory cat) {
        ReadingFragment.createScreen(getActivity(), cat);

    }

    protected void createInformationScreen(PreferenceCategory cat) {
        InformationFragment.createScreen(getActivity(), cat);
    }
}
