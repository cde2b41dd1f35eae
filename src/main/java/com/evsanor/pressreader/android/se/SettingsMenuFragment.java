/*
 * Supplies the settings menu rows: how many there are, what they say and which one is selected
 * first. A row's label is found from its position plus one, plus one more in the free app. So
 * position 0 is accounts in the paid app and general in the free app.
 */
package com.evsanor.pressreader.android.se;

import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.hc.R;

public class SettingsMenuFragment extends com.evsanor.pressreader.android.settings.SettingsMenuFragment {
	@Override
	protected void selectDefaultItem(ListView lv) {
		// Selects the general row: position 1 in the paid app, or 0 in the free app, which has no
		// accounts row.
		lv.performItemClick(lv, 1 - getFreeAppShift(), 0);
	}

	@Override
	protected int getItemsCount() {
		// Four base rows, plus a debug row in debug mode, minus the accounts row in the free app;
		// a free app in debug mode gives 4 + 1 - 1 = 4.
		int count = GApp.sInstance.getUserSettings().isDebugMode() ? 1 : 0;

		return 4 + count - getFreeAppShift();
	}

	@Override
	protected void setItemLabel(int position, TextView itemView) {
		switch (position + (1 + getFreeAppShift())) {
			case com.evsanor.pressreader.android.se.Settings.ITEM_ACCOUNTS:
				itemView.setText(R.string.my_account);
				break;
			case com.evsanor.pressreader.android.se.Settings.ITEM_GENERAL:
				itemView.setText(R.string.general);
				break;
			case com.evsanor.pressreader.android.se.Settings.ITEM_READING:
				itemView.setText(R.string.reading);
				break;
			case com.evsanor.pressreader.android.se.Settings.ITEM_INFORMATION:
				itemView.setText(R.string.information);
				break;
			case com.evsanor.pressreader.android.se.Settings.ITEM_DEBUG:
				itemView.setText("DEBUG MODE");
				break;
		}
	}

	private int getFreeAppShift() {
		return ((AppConfigurationSE)GApp.sInstance.getAppConfiguration()).isFreeApp() ? 1 : 0;
	}
}
