/*
 * Registers the device with the primary service after a successful social sign-in, and reports
 * progress and failure to the supplied Handler as numbered messages. The success callback picks a
 * login name from the returned profile, then runs the server call on the shared thread pool. The
 * Handler gets message 0 before the call, then 1 and 15 after it succeeds, or one message 16 with
 * a string resource id in arg1 when it throws. Every other delegate callback does nothing.
 */
package com.evsanor.pressreader.android.se.social;

import android.os.Handler;
import android.os.Message;

import com.janrain.android.engage.JREngageDelegate;
import com.janrain.android.engage.JREngageError;
import com.janrain.android.engage.net.async.HttpResponseHeaders;
import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.se.model.Extensions;

public class EngageAuthorizationDelegate implements JREngageDelegate {
	/**
	 * Messages are sent from the pool worker, so they are handled on whichever thread owns this
	 * Handler's looper.
	 */
	private Handler mHandler;
	
	public EngageAuthorizationDelegate(Handler handler) {
		super();
		this.mHandler = handler;
	}

	@Override
	public void jrAuthenticationDidSucceedForUser(JRDictionary auth_info, String provider) {
		JRDictionary profile = null;
		JRDictionary tempProfile;
		String login = null;
		
		// The login is the first non-empty value of email, displayName, preferredUsername and
		// identifier. For example, an empty email with displayName set uses displayName. If
		// auth_info or its profile is null, both login and profile stay null and authorization
		// still goes ahead.
		if (auth_info != null && (tempProfile = auth_info.getAsDictionary("profile")) != null) {
			login = tempProfile.getAsString("email");
			if(Extensions.isNullOrEmpty(login)) login = tempProfile.getAsString("displayName");
			if(Extensions.isNullOrEmpty(login)) login = tempProfile.getAsString("preferredUsername");
			if(Extensions.isNullOrEmpty(login)) login = tempProfile.getAsString("identifier");
			
			profile = tempProfile;
		}
		
		// Final copies let the anonymous runnable capture these values.
		final String loginSocial = login;
		final JRDictionary profileSocial = profile;
		
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Social account authorization") {
			@Override
			public void run() {
				try {
					mHandler.sendEmptyMessage(0);
                    // The password argument is an empty string. The last argument is the profile
                    // identifier, or null when no profile came back.
                    Service mainService = ServiceManager.getPrimaryService();
					((DeviceAuthorizationManager)GApp.sInstance.getDeviceAuthorizationManager()).authorize(
                                    mainService.getServerUrl(),
									mainService.getName(),
									loginSocial,
									"",
                                    GApp.sInstance.getGeneralInfo().getSystemModel(),
									profileSocial == null ? null : profileSocial.getAsString("identifier"));
					mHandler.sendEmptyMessage(1);
					mHandler.sendEmptyMessage(15);
				} catch (Exception e) {
					e.printStackTrace(); 
					Message msg = mHandler.obtainMessage();
					msg.what = 16;
					// arg1 defaults to the generic authorization error. Only a ResponseException
					// with code 200, 201 or 403 swaps in its own string; for example, 403 gives
					// error_social_network_authentication and 500 keeps the generic one.
					msg.arg1 = R.string.error_user_authorization;
								
					if(e instanceof HttpRequestHelper.ResponseException) {
						int error = ((HttpRequestHelper.ResponseException) e).getResponseErrorCode();
						switch (error) {
						case 200:
							msg.arg1 = R.string.error_response_200;
							break;
						case 201:
							msg.arg1 = R.string.error_response_201;
							break;
						case 403:
							msg.arg1 = R.string.error_social_network_authentication;
							break;
						}
					}
					mHandler.sendMessage(msg);
				}
			}
		});
	}
	
	/**
	 * The failure, cancel and publishing callbacks are empty, so this class sends the Handler
	 * nothing for them.
	 */
	@Override
	public void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, JREngageError error,	String provider) { }
	
	@Override
	public void jrAuthenticationDidReachTokenUrl(String tokenUrl, HttpResponseHeaders response,
			String tokenUrlPayload, String provider) { }

	@Override
	public void jrSocialPublishJRActivityDidFail(JRActivityObject activity,	JREngageError error, String provider) { }

	@Override
	public void jrSocialDidNotCompletePublishing() { }

	@Override
	public void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider) { }

	@Override
	public void jrSocialDidCompletePublishing() { }

	@Override
	public void jrEngageDialogDidFailToShowWithError(JREngageError error) { }

	@Override
	public void jrAuthenticationDidNotComplete() { }

	@Override
	public void jrAuthenticationDidFailWithError(JREngageError error, String provider) { }
}
