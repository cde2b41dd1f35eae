package com.evsanor.pressreader.android.se.social;

import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.se.AppConfigurationSE;
import com.pressplus.android.PressPlusDelegate;
import com.pressplus.android.PressPlusException;

import java.util.ArrayList;
import java.util.List;

/**
 * PressPlus SDK callbacks that pick production or test endpoints and pass metering outcomes to
 * registered listeners.
 */
public class PressPlusDelegateImpl implements PressPlusDelegate {
	
	/**
	 * Set true by tickPreCheck and false by shouldPresentLightbox; tickSucceeded reports whichever
	 * was set last.
	 */
	private boolean mIsResourceAvailable;
	
	private String DemoAPIKey = "your-API-key";	

	public String METER_URL = "http://h.ppjol.com/hecate";

	public String TEST_METER_URL = "http://test.ppjol.com/hecate";

	public String API_URL = "https://api.ppjol.com/";

	public String TEST_API_URL = "http://rest01.aws-use.presspl.us:8080/";
	
	private boolean meterTestMode = false;

	private boolean apiTestMode = false;
	
	/**
	 * Plain ArrayList with no synchronization; a tick result goes to a copy, since its listeners
	 * remove themselves when they hear it.
	 */
	private List<OnPressPlusResultListener> mListeners = new ArrayList<OnPressPlusResultListener>();
	
	public void setMeterTestMode(boolean testMode) {
		meterTestMode = testMode;
	}

	public boolean getMeterTestMode() {
		return meterTestMode;
	}
	
	public void setAPITestMode(boolean testMode) {
		apiTestMode = testMode;
	}
	
	public boolean getAPITestMode() {
		return apiTestMode;
	}
	
	public void addListener(OnPressPlusResultListener listener) {
		mListeners.add(listener);
	}
	
	public void removeListener(OnPressPlusResultListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Package name of the class under which activities will be launched.
	 */
	@Override
	public String ppActivityPackageName() {
		return "com.pressplus.demo.activities";
	}

	/**
	 * Zone id taken from the application configuration.
	 */
	@Override
	public String getZoneID() {
		return ((AppConfigurationSE)GApp.sInstance.getAppConfiguration()).getPressPlusZoneUuid();
	}

	@Override
	public String getAPIKey() {
		return DemoAPIKey;
	}

	/**
	 * Get API URL for the prod or test environment.
	 */
	@Override
	public String getAPIURL() {
		// Chooses between the two API URL fields using the flag set by setAPITestMode.
		return apiTestMode ? TEST_API_URL : API_URL;
	}

	/**
	 * Get meter URL for the prod or test environment.
	 */
	@Override
	public String getMeterURL() {
		// Chooses between the two meter URL fields using the flag set by setMeterTestMode.
		return meterTestMode ? TEST_METER_URL : METER_URL;
	}

	@Override
	public boolean tickPreCheck(String contentID) {
		// Every tick is allowed and marks the resource available until a lightbox request clears
		// it.
		mIsResourceAvailable = true;
		return true;
	}

	/**
	 * If this returns true then PP SDK proceeds with PP lightbox processing.
	 * Notifies listeners so they can display a message to the user.
	 */
	@Override
	public boolean shouldPresentLightbox() {
		// Listeners hear about the lightbox first; after that the resource counts as unavailable
		// for the next tick result.
		for(OnPressPlusResultListener listener : mListeners){
			listener.onLightBoxRequested();
		}
		
		mIsResourceAvailable = false;
		
		// Always true, so the SDK goes on to show its lightbox every time.
		return true;
	}

	@Override
	public void willPresentLightbox() {
	}

	@Override
	public void didPresentLightbox() {
	}

	/**
	 * Method called after successful resource tick
	 */
	@Override
	public void tickSucceeded(String resource_group_id, String zoneID) {
		//publish message that resource was ticked successfully
		for(OnPressPlusResultListener listener : new ArrayList<OnPressPlusResultListener>(mListeners)){
			listener.onPressPlusTickResult(resource_group_id, zoneID, mIsResourceAvailable);
		}
		
	}

	/**
	 * Method called after meter failed to tick resource
	 */
	@Override
	public void tickFailed(String contentID, String zoneID) {
		Log.i("" + this, "Tick content " + contentID + " zone " + zoneID + " failed");
		//publish message that ticking resource failed
		for(OnPressPlusResultListener listener : mListeners){
			listener.onPressPlusTickFailed(contentID, zoneID);
		}
	}

	/**
	 * Method called in the case of tick error
	 */
	@Override
	public void tickError(String contentID, String zoneID, PressPlusException exception) {
		Log.i("" + this, "Tick content " + contentID + " zone " + zoneID + " error: " + exception);
		//publish message that ticking resource returned error(exception)
		for(OnPressPlusResultListener listener : mListeners){
			listener.onPressPlusTickError(contentID, zoneID, exception);
		}
	}
	
	//methods to be implemented by listeners
	public interface OnPressPlusResultListener{
		public void onPressPlusTickResult(String contentID, String zoneID, boolean isResourceAvailable);
		public void onPressPlusTickError(String contentID, String zoneID, PressPlusException exception);
		public void onPressPlusTickFailed(String contentID, String zoneID);
		public void onLightBoxRequested();
	}

}
