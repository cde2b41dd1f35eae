/*
 * Settings screen that maps menu selections to content fragments and logs a settings view when it
 * is created. The ITEM_ constants number the menu as it appears in the paid app. The free app has
 * no accounts row, so onSelected shifts its input by one to reuse the same numbering, and
 * SettingsMenuFragment applies the same shift to its labels.
 */
package com.evsanor.pressreader.android.se;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.widget.ListView;

import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.core.analytics.ComScore;
import com.evsanor.pressreader.android.se.settings.AllInOneFragment;
import com.evsanor.pressreader.android.se.settings.InformationFragment;
import com.evsanor.pressreader.android.se.settings.ReadingFragment;
import com.evsanor.pressreader.android.settings.DebugInfoFragment;
import com.evsanor.pressreader.android.settings.GeneralFragment;

public class Settings extends com.evsanor.pressreader.android.Settings {
	/**
	 * Menu item numbers shared with SettingsMenuFragment, which labels its rows by these values.
	 */
	public static final int ITEM_ACCOUNTS = 1;
	public static final int ITEM_GENERAL = 2;
	public static final int ITEM_READING = 3;
	public static final int ITEM_INFORMATION = 4;	
	public static final int ITEM_DEBUG = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ComScore.getInstance().view("name", "settings");
	}
	
	@Override
	protected SettingsMenuFragment createSettingsMenuFragment() {
		return new com.evsanor.pressreader.android.se.SettingsMenuFragment();
	}
	
	@Override
	protected AllInOneFragment createAllInOneFragment() {
		return new AllInOneFragment();
	}

	@Override
	public void onSelected(ListView lv, int menuItem) {
		Fragment fragment = null;
		boolean addToBackStack = false;
		int titleId = R.string.main_settings;
		
		// The free app has no accounts item, so menu positions start one item later
		if (((AppConfigurationSE)GApp.sInstance.getAppConfiguration()).isFreeApp()) {
			// For example, a free-app value of 1 becomes ITEM_GENERAL.
			menuItem++;
		}
		
		switch (menuItem) {
			case ITEM_ACCOUNTS:
				// Accounts opens a separate activity rather than a fragment, so fragment stays
				// null; the list is then clicked at row 1, which is the general row in the paid
				// app.
				startActivity(GApp.sInstance.getPageController().getAccounts());
				lv.performItemClick(lv, 1, 0);
				break;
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
				titleId = R.string.general_information;
				break;
			case ITEM_DEBUG:
				// The debug fragment keeps the default main settings title.
				fragment = new DebugInfoFragment();
		}
		
		// Reached for every selection, including accounts, where fragment is still null;
		// addToBackStack stays false for every item.
		selectSettingsItem(addToBackStack, fragment, titleId);
	}
}
