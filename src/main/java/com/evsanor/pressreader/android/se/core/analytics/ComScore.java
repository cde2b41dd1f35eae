/*
 * Configures the comScore analytics SDK once and then forwards view, hidden and label calls to it.
 * start must run first. It sets the app context, the customer and publisher settings from the app
 * configuration, and labels for environment, login status and user id. It then marks the wrapper
 * initialized; until then every other call is silently dropped. A single lazily created instance
 * holds that flag and a reusable label map.
 */
package com.evsanor.pressreader.android.se.core.analytics;

import android.content.Context;

import com.comscore.analytics.comScore;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.AppConfigurationSE;
import com.evsanor.pressreader.android.se.model.Extensions;

import java.util.HashMap;

/**
 * Wrapper for comscore SDK
 *
 */
public class ComScore {
	
	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static ComScore getInstance(){
		if (sInstance == null){
			sInstance = new ComScore();
		}
		
		return sInstance;
	}
	
	private static ComScore sInstance;
	private boolean mIsInitialized;
	private HashMap<String, String> mLabelsMap = new HashMap<String, String>();
		
	public void start(Context appContext, boolean isDebug){		
		AppConfigurationSE configuration = (AppConfigurationSE)GApp.sInstance.getAppConfiguration();
		
		Service service = ServiceManager.getPrimaryService();
		// A user counts as authenticated only when a primary service exists and it is not a device
		// account, so no service means unauthenticated.
		boolean isAuthenticated = (service != null && (!service.isDeviceAccount()));
		
		comScore.setAppContext(appContext);
		comScore.setCustomerC2(configuration.getComscoreCustomerC2());
		comScore.setPublisherSecret(configuration.getComscorePublisherSecret());
		comScore.setLabel("ns_site", configuration.getComscoreNsSite());
		
		comScore.setLabel(
				GApp.sInstance.getString(R.string.enviroment),
				isDebug ? "development" : "production");
				
		comScore.setLabel(
				GApp.sInstance.getString(R.string.login_status), 
				isAuthenticated ? "authenticated" : "unauthenticated");
		
		if(isAuthenticated){			
			String userID =	service.getUserName();
			// Caps the user name at 64 characters before hex encoding, so a 70-character name
			// loses its last 6 characters.
			if (userID.length() > 64){
				userID = userID.substring(0, 64);
			}
			comScore.setLabel(GApp.sInstance.getString(R.string.userid),Extensions.toHex(userID));
		}
		else{
			// Unauthenticated users are labelled with the device user name prefixed by X, and this
			// value is not hex encoded.
			comScore.setLabel(
					GApp.sInstance.getString(R.string.userid),
					"X" + GApp.sInstance.getGeneralInfo().getDeviceUserName());
		}
		
		comScore.setLabel("name", "Application launch");
		comScore.setAutoStartEnabled(true);
		comScore.setDebug(isDebug);
		
		mIsInitialized = true;
	}
	
	public boolean isInitialized(){
		return mIsInitialized;
	}
	
	public void view(String name, String value){
		if (mIsInitialized){
			// The one shared map is cleared on each call, so only this single name/value pair is
			// sent with the view.
			mLabelsMap.clear();
			mLabelsMap.put(name, value);
			
			comScore.view(mLabelsMap);
		}
	}
	
	public void view(HashMap<String, String> labels){
		if(mIsInitialized){
			comScore.view(labels);
		}
	}
	
	public void hidden(HashMap<String, String> labels){
		if (mIsInitialized){
			comScore.hidden(labels);
		}
	}
	
	public void setLabel(String key, String value){
		if (mIsInitialized){
			comScore.setLabel(key, value);
		}
	}

}
