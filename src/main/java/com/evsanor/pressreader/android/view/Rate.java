/*
 * Decides whether to show a rate-the-app dialog and, if so, shows it and records the user's answer
 * in the user settings. The dialog appears only when the settings still allow asking, an online
 * service has a registered user, and at least MIN_READ_ISSUES library items have been opened. The
 * rate button sends the user to the app's store page.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public class Rate {
	private final static int MIN_READ_ISSUES = 7;
	
	private final Context mContext;
	
	public Rate(Context context) {
		super();
		this.mContext = context;
	}
	
	/**
	 * Returns true only when the dialog was shown. Value 2 is written before showing, so
	 * dismissing without a button leaves 2 stored. The buttons write 1 (rate), 2 (later) or 3 (do
	 * not ask again).
	 */
	public boolean check() {
		if (canAskNow()) {
			GApp.sInstance.getUserSettings().setRateAsk(2);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.rate_us);
			
			final String appName = mContext.getString(R.string.app_name);
			builder.setMessage(mContext.getString(R.string.rate_body, appName));
			builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					GApp.sInstance.getUserSettings().setRateAsk(1);
					openGooglePlay();
				}
			});
			builder.setNeutralButton(R.string.rate_ask_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					GApp.sInstance.getUserSettings().setRateAsk(2);
				}
			});
			builder.setNegativeButton(R.string.rate_do_not_ask_anymore, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					GApp.sInstance.getUserSettings().setRateAsk(3);
				}
			});
			AlertDialog dlg = builder.create();
		    dlg.show();
		    return true;
		}
		return false;
	}
	
	private void openGooglePlay() {
		Intent intent =  new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + GApp.sInstance.getPackageName()));
		
		// If the market-scheme intent cannot be started, the store's web page is opened instead; a
		// failure there is not caught.
		try {
        	mContext.startActivity(intent);
        } catch (Throwable t) {
        	intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + GApp.sInstance.getPackageName()));
        	mContext.startActivity(intent);
        }
	}
	
	private boolean canAskNow() {
		if (!GApp.sInstance.getUserSettings().getNeedRateAsk()) {
			return false;
		}
		boolean hasRegisteredServices = false;
		for (Service service : GApp.sInstance.getServiceReachability().getOnlineServices()) {
			if (service.isRegisteredUser()) {
				hasRegisteredServices = true;
				break;
			}
		}
		if (!hasRegisteredServices) {
			return false;
		}
		// Counts opened library items; with 6 opened this returns false, and with 7 it returns
		// true.
		int count = 0;
		for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
			if (item.isOpened()) {
				count++;
			}
		}
		if (count <  MIN_READ_ISSUES) {
			return false;
		}
		
		return true;
	}
}
