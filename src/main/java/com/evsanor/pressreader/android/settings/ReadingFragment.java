/*
 * Builds the reading settings section by adding preferences in a fixed order to a caller-supplied
 * group. The order is smart zoom, then the new-article-view toggle and the automatic-translation
 * entry (only when the app configuration enables smart flow), then text-to-speech, playback rate,
 * full screen, highlights in full screen and postpone sleep. Each checkbox writes its new value
 * straight to the user settings from its change listener and returns true so the checkbox shows
 * the new state. The translation and postpone-sleep entries open dialogs and refresh their own
 * summaries once a choice is made.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.configuration.UserSettings;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;
import com.evsanor.pressreader.android.view.PlaybackRatePreference;

public class ReadingFragment extends Fragment {

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// As in the other sections, the activity must be Settings; the built screen is bound to a
		// ListView that is returned as the fragment view.
		PreferenceScreen screen = ((Settings) getActivity()).getPreferenceManager().createPreferenceScreen(getActivity());
		createScreen(getActivity(), screen);
		ListView listView = new ListView(getActivity());
		screen.bind(listView);
		return listView;
	}

	static public void createScreen(final FragmentActivity activity, PreferenceGroup settings){

		// One instance is shared by the translation entry's summary and the dialog it opens, so
		// changes made in the dialog show up when the summary is refreshed.
		final TranslationLanguages translationLanguages = new TranslationLanguages();

		CheckBoxPreference zoom	= new CheckBoxPreference(activity);
		zoom.setTitle(R.string.smart_zoom);
		zoom.setSummary(R.string.smart_zoom_description);
		zoom.setChecked(GApp.sInstance.getUserSettings().isSmartZoomEnabled());
		zoom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// CheckBoxPreference reports its new state as a Boolean, so this cast holds for
				// every checkbox listener in this method.
				GApp.sInstance.getUserSettings().setSmartZoomEnabled((Boolean)newValue);
				return true;
			}
		});
		settings.addPreference(zoom);

		if (GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()) {

			CheckBoxPreference viewSettings	= new CheckBoxPreference(activity);
			viewSettings.setTitle(R.string.new_article_view);
			viewSettings.setSummary(R.string.new_article_view_description);
			viewSettings.setChecked(GApp.sInstance.getUserSettings().isNewArticleView());
			viewSettings.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference, Object newValue) {
					GApp.sInstance.getUserSettings().setNewArticleView((Boolean)newValue);
					return true;
				}
			});
			settings.addPreference(viewSettings);

			final Preference prefScreen	= new Preference(activity);
			prefScreen.setTitle(activity.getString(R.string.btn_text_smart) + " " + activity.getString(R.string.autotranslate));
			// The summary shows the current language's display name while translation is on and
			// the "off" string otherwise; the same choice is repeated after the dialog closes.
			if (translationLanguages.isEnabled()) {
				prefScreen.setSummary(translationLanguages.getCurrent().displayName);
			} else {
				prefScreen.setSummary(R.string.off);
			}
			prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					TranslationLanguageDialog dialog = new TranslationLanguageDialog(activity, translationLanguages);
					// The dialog calls this listener after it has stored the ignored languages, so
					// the refreshed summary reflects the final state.
					dialog.listener = new TranslationLanguageDialog.Listener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (translationLanguages.isEnabled()) {
								preference.setSummary(translationLanguages.getCurrent().displayName);
							} else {
								preference.setSummary(R.string.off);
							}
						}
					};
					dialog.show();

					return true;
				}
			});
			settings.addPreference(prefScreen);
		}

		CheckBoxPreference tts	= new CheckBoxPreference(activity);
		tts.setTitle(R.string.pref_use_tts);
		tts.setSummary(R.string.pref_use_tts_summary);
		tts.setChecked(GApp.sInstance.getUserSettings().isLocalTTsEngine());
		tts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				GApp.sInstance.getUserSettings().setLocalTtsEngine((Boolean)newValue);
				return true;
			}
		});
		settings.addPreference(tts);

		// Unlike the checkboxes, no change listener is attached here; only title, summary and
		// dialog message are set.
		PlaybackRatePreference playbackRate = new PlaybackRatePreference(activity);
		playbackRate.setTitle(R.string.tts_playback_rate);
		playbackRate.setSummary(R.string.tts_playback_rate_summary);
		playbackRate.setDialogMessage(R.string.tts_playback_rate);
		settings.addPreference(playbackRate);


		CheckBoxPreference fullScreen	= new CheckBoxPreference(activity);
		fullScreen.setTitle(R.string.full_sreen_setting);
		fullScreen.setSummary(R.string.full_sreen_setting_description);
		// The full-screen checkbox is backed by the single-tap-toggle-zoom user setting.
		fullScreen.setChecked(GApp.sInstance.getUserSettings().isSingleTapToggleZoom());
		fullScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				GApp.sInstance.getUserSettings().setSingleTapToggleZoom((Boolean)newValue);
				return true;
			}
		});
		settings.addPreference(fullScreen);

		CheckBoxPreference highlight_full_screen	= new CheckBoxPreference(activity);
		highlight_full_screen.setTitle(R.string.show_highlights_full_screen);
		highlight_full_screen.setSummary(R.string.show_highlights_full_screen_description);
		highlight_full_screen.setChecked(GApp.sInstance.getUserSettings().getShowHighlightFullScreen());
		highlight_full_screen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				GApp.sInstance.getUserSettings().setShowHighlightFullScreen((Boolean)newValue);
				return true;
			}
		});
		settings.addPreference(highlight_full_screen);

		// Added last, so postpone sleep always ends this section.
		addPostponeSleep(activity, settings);

	}

	static protected void addPostponeSleep(final Activity activity, PreferenceGroup settings){
		final Preference clearPassword = new Preference(activity);
		clearPassword.setTitle(R.string.postpone_sleep);
		// The summary is the display value at the stored postpone index; the "" + turns the
		// CharSequence into a String.
		clearPassword.setSummary(""+GApp.sInstance.getUserSettings().getPostponeValues()[GApp.sInstance.getUserSettings().getPostponeSleepIndex()]);
		clearPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.postpone_sleep);
				CharSequence values[] = GApp.sInstance.getUserSettings().getPostponeValues();
				// The stored index preselects the current choice. Picking an item closes the
				// dialog, stores the matching entry of POSTPONE_SLEEP_VALUES and re-reads the
				// summary through the stored index, so the display array and POSTPONE_SLEEP_VALUES
				// must line up index by index.
				builder.setSingleChoiceItems(values, GApp.sInstance.getUserSettings().getPostponeSleepIndex(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						GApp.sInstance.getUserSettings().setPostponeSleep(UserSettings.POSTPONE_SLEEP_VALUES[which]);
						preference.setSummary(""+GApp.sInstance.getUserSettings().getPostponeValues()[GApp.sInstance.getUserSettings().getPostponeSleepIndex()]);
					}
				});
				// Cancel only closes the dialog; the stored value and the summary stay unchanged.
				builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				builder.show();
				return true;
			}
		});
		settings.addPreference(clearPassword);
	}
}
