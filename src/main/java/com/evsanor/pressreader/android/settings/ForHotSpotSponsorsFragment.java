/*
 * Adds one preference inviting hotspot sponsors to get in touch. Its summary is a body string
 * followed by a mailto link to the publishing address, and tapping it opens a chooser for writing
 * an email to that address. createScreen can fill a category on another page, or this fragment's
 * own screen through onCreateView.
 */
package com.evsanor.pressreader.android.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.app.ShareCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;

public class ForHotSpotSponsorsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PreferenceManager preferenceManager = ((Settings)getActivity()).getPreferenceManager();
        PreferenceScreen screen = preferenceManager.createPreferenceScreen(getActivity());

        createScreen(getActivity(), screen);

        ListView listView = new ListView(getActivity());
        screen.bind(listView);

        return listView;
    }

    public static void createScreen(final FragmentActivity activity, PreferenceGroup cat) {
        Preference p = new Preference(activity);
        final String emailAddress = GApp.sInstance.getString(R.string.publishing_email);
        // Wraps the address in an HTML mailto anchor whose visible text is the address itself;
        // Html.fromHtml turns it into styled link text.
        String email = String.format("<a href=\"mailto:%s\">", emailAddress) + emailAddress + "</a>";
        String s = GApp.sInstance.getString(R.string.for_hotspot_sponsors_body) + " " + email;
        p.setSummary(Html.fromHtml(s));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // The message/rfc822 type targets email apps, and startChooser lets the
                        // user pick one, with the address already filled in.
                        ShareCompat.IntentBuilder
                                .from(activity)
                                .setEmailTo(new String[] {emailAddress})
                                .setType("message/rfc822")
                                .startChooser();
                    } catch (Exception ignored) {
                        // Any failure to start the chooser is printed and swallowed, so a tap
                        // never crashes the settings page.
                        ignored.printStackTrace();
                    }
                    // Returning true marks the click as handled.
                    return true;
                }
            });

        cat.addPreference(p);
    }
}
