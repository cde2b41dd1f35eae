/*
 * Builds the reading settings section into any PreferenceGroup. The static createScreen serves
 * both this fragment's own ListView and the combined settings screen. Each checkbox is read from
 * the app's user settings and writes changes straight back through its change listener. The
 * smart-flow entries come first and only when enabled, then text-to-speech, playback rate, full
 * screen, and the inherited postpone-sleep entry.
 */
package com.evsanor.pressreader.android.se.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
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
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.settings.TranslationLanguageDialog;
import com.evsanor.pressreader.android.view.PlaybackRatePreference;

public class ReadingFragment extends com.evsanor.pressreader.android.settings.ReadingFragment {
	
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
		// One TranslationLanguages instance is shared by the summary code and the dialog, so a
		// choice made in the dialog shows up when the summary is refreshed on dismiss.
		final TranslationLanguages translationLanguages = new TranslationLanguages();
		
		CheckBoxPreference cbPref = new CheckBoxPreference(activity);
		
		// Smart flow controls both the article-view checkbox and the auto-translate entry.
		if (GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()) {
			cbPref = new CheckBoxPreference(activity);
			cbPref.setTitle(R.string.new_article_view);
			cbPref.setSummary(R.string.new_article_view_description);
			cbPref.setChecked(GApp.sInstance.getUserSettings().isNewArticleView());
			cbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A CheckBoxPreference reports its new state as a Boolean. Returning true
					// accepts the change so the checkbox shows it.
					GApp.sInstance.getUserSettings().setNewArticleView(((Boolean)newValue).booleanValue());
					return true;
				}
			});
			screen.addPreference(cbPref);
			
			
			final Preference prefScreen = new Preference(activity);
			// The title joins two localized strings with a single space.
			prefScreen.setTitle(activity.getString(R.string.btn_text_smart) + ' ' + activity.getString(R.string.autotranslate));

			// The summary shows the current language's display name, or "off" when translation is
			// disabled.
			if (translationLanguages.isEnabled()) {
				prefScreen.setSummary(translationLanguages.getCurrent().displayName);
			}
			else {
				prefScreen.setSummary(R.string.off);
			}
			
			prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					TranslationLanguageDialog dialog = new TranslationLanguageDialog(activity, translationLanguages);
					
					// Dismissing the dialog reruns the same summary choice, keeping the entry in
					// step with whatever the dialog changed.
					dialog.listener = new TranslationLanguageDialog.Listener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (translationLanguages.isEnabled()) {
								prefScreen.setSummary(translationLanguages.getCurrent().displayName);
							}
							else {
								prefScreen.setSummary(R.string.off);
							}
						}
					};
					dialog.show();
								
					// Returning true marks the click as handled.
					return true;
				}
			});
			screen.addPreference(prefScreen);
		}
		
		cbPref = new CheckBoxPreference(activity);
		cbPref.setTitle(R.string.pref_use_tts);
		cbPref.setSummary(R.string.pref_use_tts_summary);
		// Checked means the local TTS engine is used.
		cbPref.setChecked(GApp.sInstance.getUserSettings().isLocalTTsEngine());
		cbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				GApp.sInstance.getUserSettings().setLocalTtsEngine(((Boolean)newValue).booleanValue());
				return true;
			}
		});
		screen.addPreference(cbPref);
		
		PlaybackRatePreference ratePref = new PlaybackRatePreference(activity);
		ratePref.setTitle(R.string.tts_playback_rate);
		ratePref.setSummary(R.string.tts_playback_rate_summary);
		// The dialog message reuses the title string.
		ratePref.setDialogMessage(R.string.tts_playback_rate);
		screen.addPreference(ratePref);
		
		cbPref = new CheckBoxPreference(activity);

		cbPref.setTitle(R.string.full_sreen_setting);
		cbPref.setSummary(R.string.full_sreen_setting_description);
		// The full-screen checkbox is backed by the single-tap-toggles-zoom user setting.
		cbPref.setChecked(GApp.sInstance.getUserSettings().isSingleTapToggleZoom());
		cbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				GApp.sInstance.getUserSettings().setSingleTapToggleZoom(((Boolean) newValue).booleanValue());
				return true;
			}
		});
		screen.addPreference(cbPref);

        // The inherited postpone-sleep entry is added last, so it always ends the section.
        addPostponeSleep(activity, screen);
	}
	
}
