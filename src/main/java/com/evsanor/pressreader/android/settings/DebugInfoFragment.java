/*
 * Builds the debug-mode preferences: a checkbox that turns debug mode on and off, and a list that
 * picks the server HttpRequestHelper uses. onCreateView shows them on their own page, while
 * createScreen can also add them to another group. Both listeners write the change to user
 * settings and switch HttpRequestHelper's current server.
 */
package com.evsanor.pressreader.android.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.HttpRequestHelper;

public class DebugInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        PreferenceScreen screen = ((Settings)getActivity()).getPreferenceManager().createPreferenceScreen(getActivity());
        createScreen(getActivity(), screen);
        screen.bind(listView);
        return listView;
    }

    public static void createScreen(final FragmentActivity activity, PreferenceGroup screen) {
        final ListPreference services = new ListPreference(activity);
        services.setTitle("Service name");
        services.setSummary(GApp.sInstance.getUserSettings().getDebugServerName());
        // The same array serves as entries and values, so the stored value is the displayed server
        // name.
        services.setEntries(HttpRequestHelper.getServers());
        services.setEntryValues(HttpRequestHelper.getServers());
        services.setDefaultValue(GApp.sInstance.getUserSettings().getDebugServerName());
        services.setDialogTitle("Select service");
        // Starts disabled unless debug mode is on; the checkbox listener toggles this.
        services.setEnabled(GApp.sInstance.getUserSettings().isDebugMode());
        services.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String) newValue;
                GApp.sInstance.getUserSettings().setDebugServerName(value);
                HttpRequestHelper.setCurrentServer(value);
                GApp.sInstance.serviceWasChanged();
                preference.setSummary(value);
                // Returning true accepts the change, so the list keeps the chosen value.
                return true;
            }
        });


        final CheckBoxPreference mode = new CheckBoxPreference(activity);
        mode.setTitle("Enable debug mode");
        mode.setChecked(GApp.sInstance.getUserSettings().isDebugMode());
        mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // Enabling switches to the saved debug server and calls serviceWasChanged;
                // disabling only restores the productive server.
                Boolean value = (Boolean) newValue;
                GApp.sInstance.getUserSettings().setDebugMode(value);
                services.setEnabled(value);
                if (value) {
                    HttpRequestHelper.setCurrentServer(GApp.sInstance.getUserSettings().getDebugServerName());
                    GApp.sInstance.serviceWasChanged();
                } else {
                    HttpRequestHelper.restoreProductiveServer();
                }
                return true;
            }
        });

        // The checkbox is added before the server list, so it appears first.
        screen.addPreference(mode);
        screen.addPreference(services);
    }
}
