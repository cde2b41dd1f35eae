/*
 * Builds the information settings section: a feedback entry and a version entry. A quick run of
 * taps on the version entry toggles the inherited DEBUG_ENABLED flag. The static createScreen can
 * fill any PreferenceGroup, so it backs both this fragment's own screen and the combined settings
 * screen. Feedback opens the configured URI, or falls back to the base class behaviour when none
 * is set.
 */
package com.evsanor.pressreader.android.se.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.AppConfigurationSE;

import java.util.ArrayList;
import java.util.List;

public class InformationFragment extends com.evsanor.pressreader.android.settings.InformationFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		PreferenceManager preferenceManager = ((Settings)getActivity()).getPreferenceManager();
		PreferenceScreen screen = preferenceManager.createPreferenceScreen(getActivity());
		createScreen(getActivity(), screen);
        ListView listView = new ListView(getActivity());
        screen.bind(listView);
        return listView;
	}
	
	public static void createScreen(final FragmentActivity activity, PreferenceGroup screen) {
		// The timestamp list is owned by the version listener alone and is recreated on each
		// build, so a rebuilt screen starts counting taps afresh.
		final List<Long> versionClickTimer = new ArrayList<Long>();
		
		// Feedback is added before version, which fixes their order in the group.
		createFeedbackScreen(activity, screen);
		createVersionScreen(activity, screen, versionClickTimer);
	}
	
	protected static void createFeedbackScreen(final FragmentActivity activity, PreferenceGroup screen) {
		Preference pref = new Preference(activity);
		pref.setTitle(R.string.pref_feedback);
		pref.setSummary(R.string.pref_feedback_summary);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				sendFeedback(activity);
				return true;
			}
		});
		screen.addPreference(pref);
	}
	
	public static void sendFeedback(final FragmentActivity activity) {
		final String mailTo = ((AppConfigurationSE)GApp.sInstance.getAppConfiguration()).getPrefFeedbackUrl();
		// A null or empty configured URI falls through to the base class sendFeedback.
		if (!Extensions.isNullOrEmpty(mailTo)) {
			// ACTION_VIEW on the parsed URI lets the system pick a handler, such as a mail app for
			// a mailto URI.
			Intent send = new Intent(Intent.ACTION_VIEW);
			send.setData(Uri.parse(mailTo));
			activity.startActivity(send);
	} else 
		com.evsanor.pressreader.android.settings.InformationFragment.sendFeedback(activity);
   }
	
	protected static void createVersionScreen(final FragmentActivity activity, PreferenceGroup screen, final List<Long> versionClickTimer) {
		// Version
		Preference pref = new Preference(activity);
		getVersionView(pref);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				versionClickTimer.add(System.currentTimeMillis());
				// Only the three most recent tap times are kept.
				while (versionClickTimer.size() > 3)
					versionClickTimer.remove(0);
				if (versionClickTimer.size() >= 3) {
					// The span runs from the oldest to the newest of the three kept taps.
					long delay = Math.abs(versionClickTimer.get(0) - versionClickTimer.get(versionClickTimer.size() - 1));
					// The span divided by three must be at most 2000 ms. For taps at 0, 1500 and
					// 4000 ms, 4000/3 ≈ 1333, which passes, so any three taps within 6000 ms
					// toggle the flag.
					if ((delay * 1.0f / versionClickTimer.size()) <= 2000.0f) {
						// Clearing the list means a fourth quick tap starts a new run instead of
						// toggling again.
						versionClickTimer.clear();
						DEBUG_ENABLED = !DEBUG_ENABLED;
						preference.setEnabled(false);
						// Recreating the activity rebuilds the screens so the new flag value takes
						// effect. The rebuild also makes a fresh, enabled version entry.
						activity.recreate();
					}
				} else {
					return false;
				}
				return false;
			}
		});
		screen.addPreference(pref);
	}
	
	public static void getVersionView(Preference root) {
		root.setTitle(R.string.pref_version);
		// The summary reads as version name, a slash, then version code.
		root.setSummary(GApp.sInstance.getGeneralInfo().getAppVersion() + "/" + GApp.sInstance.getGeneralInfo().getAppVersionCode());
	}
}
