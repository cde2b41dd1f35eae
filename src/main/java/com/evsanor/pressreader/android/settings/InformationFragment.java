/*
 * Builds the information settings section. It has a feedback entry that opens an email draft with
 * logs and device details, and a version entry where quick repeated taps flip a static debug flag.
 * onCreateView goes through createScreen, which adds the feedback preference first and the version
 * preference second to the given group. SettingsMenuFragment reads the debug flag to decide
 * whether a sixth menu item appears, so toggling it recreates the activity to rebuild that menu.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class InformationFragment extends Fragment {

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity must be Settings, because its preference manager creates the screen;
		// the screen is then bound to a plain ListView that becomes the fragment's view.
		PreferenceScreen screen = ((Settings) getActivity()).getPreferenceManager().createPreferenceScreen(getActivity());
		createScreen(getActivity(), screen);
		ListView listView = new ListView(getActivity());
		screen.bind(listView);
		return listView;
	}

	/**
	 * Static for the whole process, so it survives the activity recreation triggered by the
	 * version taps; SettingsMenuFragment.getItemsCount combines it with the user's debug-mode
	 * setting.
	 */
	public static boolean DEBUG_ENABLED = false;

	static public void sendFeedback(final Activity activity) {
		// The log file arrives asynchronously and the email is built on the main thread; a null or
		// missing file just leaves the draft without an attachment.
		Logger.sInstance.getLogs().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<File>() {
			@Override
			public void call(File file) {

				// ACTION_SENDTO with a mailto URI limits the handlers to email apps and pre-fills
				// the configured feedback address.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", GApp.sInstance.getAppConfiguration().getPrefFeedbackEmail(), null));
				if (file != null && file.exists()) {
					emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				}
				String appVersion = GApp.sInstance.getGeneralInfo().getAppVersion();
				List<String> activationCodes = new ArrayList<>();
				// Each service contributes its activation id, or its activation number when the id
				// is empty; services with neither are skipped, so the subject can show an empty
				// "[]".
				for (Service service : ServiceManager.getServices()) {
					String activationId = service.getActivationId();
					if (TextUtils.isEmpty(activationId))
						activationId = service.getActivationNumber();
					if (!TextUtils.isEmpty(activationId))
						activationCodes.add(activationId);
				}

				final String subject = activity.getString(R.string.pref_feedback_subject,
						activity.getString(R.string.app_name),
						appVersion,
						Arrays.toString(activationCodes.toArray()));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

				// The localized template receives eight values in this order: manufacturer, model,
				// OS release, device id, then four resource versions; its placeholders must match
				// this order and count.
				String text = String.format(activity.getString(R.string.pref_feedback_text)
						, GApp.sInstance.getGeneralInfo().getSystemManufacturer()
						, GApp.sInstance.getGeneralInfo().getSystemModel()
						, Build.VERSION.RELEASE
						, GApp.sInstance.getGeneralInfo().getDeviceId()
						, ResourceUrl.ARTICLE_HTML.version
						, ResourceUrl.ARTICLE_FONTS.version
						, ResourceUrl.DIALOGS.version
						, ResourceUrl.PDF_FONTS.version
				);

				text += "\nPackage: " + GApp.sInstance.getPackageName();
				String pushId = GApp.sInstance.getUserSettings().getPushId();
				text += "\nPush device token: " + pushId;

				emailIntent.putExtra(Intent.EXTRA_TEXT, text);
				// With no email client installed, startActivity throws; the toast is posted to the
				// UI thread and skipped if the activity is already finishing.
				try {
					activity.startActivity(emailIntent);
				} catch (ActivityNotFoundException e) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!activity.isFinishing()) {
								Toast.makeText(activity, activity.getString(R.string.dlg_no_email_client),
										Toast.LENGTH_SHORT).show();
							}
						}
					});

				}
			}
		});
	}

	/**
	 * Fills a caller-supplied preference with the title and a summary built from the app name and
	 * full version.
	 */
	static public void getVersionView(Preference version) {
		version.setTitle(R.string.pref_version);
		String versionFull = GApp.sInstance.getGeneralInfo().getFullVersion();
		version.setSummary(
				GApp.sInstance.getString(R.string.pref_version_caption, GApp.sInstance.getString(R.string.app_name), versionFull)
		);
	}

	static public void createScreen(FragmentActivity activity, PreferenceGroup settings){

		// One timestamp list per built screen, captured by the version preference's listener;
		// rebuilding the screen starts the tap count over.
		final List<Long> versionClickTimer = new ArrayList<>();

		createFeedbackScreen(activity, settings);
		createVersionScreen(activity, settings, versionClickTimer);
	}
	static protected void createFeedbackScreen(final FragmentActivity activity, PreferenceGroup settings) {
		Preference pref = new Preference(activity);

		pref.setTitle(R.string.pref_feedback);
		pref.setSummary(R.string.pref_feedback_summary);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				sendFeedback(activity);
				return true;
			}
		});

		settings.addPreference(pref);
	}


	static protected void createVersionScreen(final FragmentActivity activity, PreferenceGroup settings, final List<Long> versionClickTimer) {
		Preference pref = new Preference(activity);
		getVersionView(pref);


		// Three quick taps on the version entry toggle debug mode
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(final Preference preference) {
				// Only the last three tap times are kept. Example: taps at 0, 2500 and 5000 ms
				// give an interval of 5000, and 5000 / 3 ≈ 1667 ≤ 2000, so debug mode toggles;
				// three taps spanning more than 6000 ms do not.
				versionClickTimer.add(System.currentTimeMillis());
				while(versionClickTimer.size() > 3){
					versionClickTimer.remove(0);
				}
				if(versionClickTimer.size() >= 3){
					long interval = Math.abs(versionClickTimer.get(0) - versionClickTimer.get(versionClickTimer.size() - 1));
					if(interval * 1.0f / versionClickTimer.size() <= 2000f){
						// Clearing the timestamps stops a fourth tap from toggling again, and
						// disabling the entry blocks taps until recreate() rebuilds the screen
						// with the new flag.
						versionClickTimer.clear();
						DEBUG_ENABLED = !DEBUG_ENABLED;
						preference.setEnabled(false);
						activity.recreate();
					}
				}
				return false;
			}
		});
		settings.addPreference(pref);
	}

}
