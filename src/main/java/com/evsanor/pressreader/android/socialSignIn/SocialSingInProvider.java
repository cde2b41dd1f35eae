package com.evsanor.pressreader.android.socialSignIn;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.core.Service;

/**
 * A provider's flow ends by calling onAuthorized or onError, except where a provider stays silent
 * on cancel.
 */
public interface SocialSingInProvider {
	public interface SocialSingInProviderCallback {
		/**
		 * Called by {@link SocialSingInProvider#requestLogin} and {@link SocialSingInProvider#requestPermission}
		 * after provider authentication and services authentication.
		 * @param authKey Authorization key.
		 */
		void onAuthorized(String authKey);
		/**
		 * Takes no details. Cancellation may also arrive here, depending on the provider.
		 */
		void onError();
	}

	/**
	 * @return Provider id.
	 */
	String getId();
	
	/**
	 * @return Provider displayed name.
	 */
	String getTitle();
	
	/**
	 * @return Provider icon url.
	 */
	String getIconUrl();
	
	/**
	 * Requests user authentication.
	 * @param activity The activity that originally called "authorize"; it will be notified of the result.
	 * @param listener This will be notified when the process completes, or is cancelled. 
	 */
	void requestLogin(Activity activity, Service service, SocialSingInProviderCallback listener);
	
	/**
	 * Requests user permission.
	 * @param activity The activity that originally called "authorize"; it will be notified of the result.
	 * @param listener This will be notified when the process completes, or is cancelled. 
	 */
	void requestPermission(Activity activity, Service service, SocialSingInProviderCallback listener);
	
	/**
     * The Activity class must call back this method from onActivityResult in order for authorize to function properly.
     * 
     * @param requestCode Activity requestCode.
     * @param resultCode Activity resultCode.
     * @param data Activity result data.
     */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
