/*
 * Builds the combined settings screen in code rather than from XML, adding a "My account" category
 * and entry at the top unless the app configuration reports a free app. The rest of the screen
 * comes from the inherited initPreferenceScreen. Its information and reading sections are routed
 * to this package's InformationFragment and ReadingFragment builders. The finished screen is bound
 * to a new ListView that becomes the fragment's view.
 */
package com.evsanor.pressreader.android.se.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.AppConfigurationSE;

public class AllInOneFragment extends com.evsanor.pressreader.android.settings.AllInOneFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		PreferenceManager preferenceManager = ((Settings)getActivity()).getPreferenceManager();
		PreferenceScreen screen = preferenceManager.createPreferenceScreen(getActivity());
		// Free builds get no account section.
		if (!((AppConfigurationSE)GApp.sInstance.getAppConfiguration()).isFreeApp()) {
			PreferenceCategory cat = new PreferenceCategory(getActivity());
			cat.setTitle(R.string.my_account);
			screen.addPreference(cat);
			final Preference pref = new Preference(getActivity());
			pref.setTitle(R.string.my_account);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The accounts intent comes from the app's page controller, and returning true
					// marks the click as handled.
					getActivity().startActivity(GApp.sInstance.getPageController().getAccounts());
					return true;
				};
			});
			screen.addPreference(pref);
		}
		
		// The account entries are added first, so they come ahead of anything this call adds.
		initPreferenceScreen(screen);
		
        ListView listView = new ListView(getActivity());
        // Binding attaches the preference rows to the list. The list, not the inflater, supplies
        // the fragment's view.
        screen.bind(listView);
        return listView;
	}

	@Override
	protected void createInformationScreen(PreferenceCategory cat) {
		// This hook makes the shared layout use this package's information section.
		InformationFragment.createScreen(getActivity(), cat);
	}

	@Override
	protected void createReadingFragment(PreferenceCategory cat) {
		// This hook makes the shared layout use this package's reading section.
		ReadingFragment.createScreen(getActivity(), cat);
	}
}
