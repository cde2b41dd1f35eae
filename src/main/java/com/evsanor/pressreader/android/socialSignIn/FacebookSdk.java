/*
 * Signs a user in, or requests posting permission, through the Facebook Android SDK and then
 * exchanges the SDK access token with the service for an auth key. Each request initializes the
 * SDK, creates a fresh CallbackManager and registers a login callback before starting the login.
 * The activity must pass its results to onActivityResult, which forwards them to the latest
 * CallbackManager so the callback fires. Some errors log out and restart the same request from
 * scratch.
 */
package com.evsanor.pressreader.android.socialSignIn;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;

import java.util.ArrayList;

public class FacebookSdk implements SocialSingInProvider {
	
	/**
	 * Replaced on every request; null until the first request, in which case onActivityResult does
	 * nothing.
	 */
	private CallbackManager mCallbackManager;
	
	@Override
	public String getId() {
		// This id is the key under which SocialSignInManager stores the provider and the provider
		// name sent to the service.
		return "facebook";
	}

	@Override
	public String getTitle() {
		return "Facebook";
	}

	@Override
	public String getIconUrl() {
		return null;
	}

	@Override
	public void requestLogin(final Activity activity, final Service service, final SocialSingInProviderCallback callback) {
		com.facebook.FacebookSdk.sdkInitialize(activity);
		// SDK debug logging follows the app's debug-mode setting.
		com.facebook.FacebookSdk.setIsDebugEnabled(GApp.sInstance.getUserSettings().isDebugMode());
		
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// The token is exchanged with AuthType signup; the callback receives the service's
				// auth key or an error.
				SocialSignInManager.authorizeTokenInServices(service, getId(), loginResult.getAccessToken().getToken(), SocialSignInManager.AuthType.signup, callback);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException e) {
				// An authorization error while a token is still cached logs out that session and
				// restarts the login, which creates a new callback manager.
				if(e instanceof FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null){
					LoginManager.getInstance().logOut();
					requestLogin(activity, service, callback);
				}
				else{
					callback.onError();
				}
			}
		});
		
		ArrayList<String> permissions = new ArrayList<String>();
		// Only the email read permission is requested for sign-in.
		permissions.add("email");
		LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
	}
	
	@Override
	public void requestPermission(final Activity activity, final Service service, final SocialSingInProviderCallback callback) {
		com.facebook.FacebookSdk.sdkInitialize(activity);
		com.facebook.FacebookSdk.setIsDebugEnabled(GApp.sInstance.getUserSettings().isDebugMode());
		
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Same exchange as login, but with AuthType sharing.
				SocialSignInManager.authorizeTokenInServices(service, getId(), loginResult.getAccessToken().getToken(), SocialSignInManager.AuthType.sharing, callback);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException e) {
				try {
					// The error is detected by matching text in its message; a null message throws
					// inside the try and ends in callback.onError.
					if(e.getMessage().contains("errorCode: 190")){
						LoginManager.getInstance().logOut();
						requestPermission(activity, service, callback);
					}
					else
						callback.onError();
				} catch (Exception ex) {
					callback.onError();
				}
			}
		});
		
		ArrayList<String> permissions = new ArrayList<String>();
		permissions.add("publish_actions");
		// Posting permission needs the separate publish-permission login call.
		LoginManager.getInstance().logInWithPublishPermissions(activity, permissions);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Guards against results arriving before any request has created a callback manager.
		if(mCallbackManager != null)
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
