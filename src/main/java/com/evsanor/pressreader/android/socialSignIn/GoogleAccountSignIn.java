/*
 * Signs in with the Google Play services Plus API. A GoogleApiClient is built and connected; once
 * connected, the current person's profile and account name are posted to the service through
 * authPersonInServices. A connection failure that has a resolution launches the resolution UI with
 * RC_SIGN_IN, and the activity must forward the result to onActivityResult so the client
 * reconnects. mSignInClicked blocks overlapping requests until connection, an unresolvable failure
 * or a cancelled resolution clears it, and mIntentInProgress allows one resolution UI at a time.
 * Permission requests reuse the login flow.
 */
package com.evsanor.pressreader.android.socialSignIn;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.Service;

public class GoogleAccountSignIn implements SocialSingInProvider {
	/**
	 * A new client is built for each sign-in; onActivityResult does nothing while this is null.
	 */
	private GoogleApiClient googleClient;

	/* Request code used to invoke sign in user interactions. */
    private static final int RC_SIGN_IN = 3215;

    /* Request code for authorization results. */
    private static final int RC_AUTH = 3216;

    /* Track whether the sign-in button has been clicked. */
    private boolean mSignInClicked;

    /**
     * True while a resolution activity is showing, so repeated failures cannot launch a second
     * one.
     */
    private boolean mIntentInProgress;

	@Override
	public String getId() {
		return "google";
	}

	@Override
	public String getTitle() {
		return "Google";
	}

	@Override
	public String getIconUrl() {
		return null;
	}

	@Override
	public void requestLogin(final Activity activity, final Service service, final SocialSingInProviderCallback callback) {
		// While a sign-in is running, later calls return at once without touching the callback.
		if(!mSignInClicked){
			mSignInClicked = true;
			
			googleClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					// Cleared on connection so a later call can start a fresh sign-in.
					mSignInClicked = false;
					// If no current person is available, the callback gets an error and nothing is
					// posted.
					if(Plus.PeopleApi.getCurrentPerson(googleClient) != null) {
			            Person currentPerson =  Plus.PeopleApi.getCurrentPerson(googleClient);
			            
			            JsonObject post = new JsonObject();
			            post.addProperty("Provider", getId());
			            // The auth type is always signup, even when reached through
			            // requestPermission.
			            post.addProperty("AuthType", SocialSignInManager.AuthType.signup.name());
			            post.addProperty("Id", currentPerson.getId());
			            post.addProperty("Email", Plus.AccountApi.getAccountName(googleClient));
			            // Name fields are sent only when the person has a name object; a profile
			            // image is sent only if it has a URL.
			            if(currentPerson.getName() != null){
				            post.addProperty("FirstName", currentPerson.getName().getGivenName());
				            post.addProperty("LastName", currentPerson.getName().getFamilyName());
			            }
			            post.addProperty("DisplayName", currentPerson.getDisplayName());
			            if(currentPerson.getImage() != null && currentPerson.getImage().hasUrl())
			            	post.addProperty("ProfileImageUrl", currentPerson.getImage().getUrl());
			            
			            SocialSignInManager.authPersonInServices(service, post, callback);
			        }
					else callback.onError();
				}

				@Override
				public void onConnectionSuspended(int cause) {
                    // After a suspension the same client simply connects again.
                    googleClient.connect();
				}
			}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					// A resolution is launched only if none is showing and the failure offers one;
					// otherwise an error dialog is shown.
					if (!mIntentInProgress && result.hasResolution()){
						try{
							mIntentInProgress = true;
							activity.startIntentSenderForResult(result.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
						} catch (IntentSender.SendIntentException e) {
							// If the resolution intent cannot be sent, the flag is reset and
							// connecting again can land back in this listener.
							mIntentInProgress = false;
							googleClient.connect();
						}
					} else {
						GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0).show();
						// Cleared so the user can start another sign-in after the error dialog.
						mSignInClicked=false;
					}
				}
			}).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addScope(Plus.SCOPE_PLUS_PROFILE).build();
			
			googleClient.connect();
		}
	}
	
	@Override
	public void requestPermission(Activity activity, Service service, SocialSingInProviderCallback callback) {
		// Permission uses the same login flow and posts with AuthType signup.
		requestLogin(activity, service, callback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(googleClient != null){
			if (requestCode == RC_SIGN_IN) {
				// A cancelled resolution ends the sign-in, so the reconnect below is skipped.
				if (resultCode != Activity.RESULT_OK) {
					mSignInClicked = false;
				}
				// Reset on every RC_SIGN_IN result so a later failure can launch a resolution
				// again.
				mIntentInProgress = false;

				// After the resolution UI closes with an OK result, the client reconnects so that
				// onConnected or onConnectionFailed fires again.
				if (mSignInClicked && !googleClient.isConnected())
					googleClient.reconnect();
			}
			else if(requestCode == RC_AUTH){
				if(resultCode == Activity.RESULT_OK){
					getGooglePlusToken();
				}
				else mSignInClicked = false;
			}

		}
	}

	private void getGooglePlusToken(){
		Logger.sInstance.e(GoogleAccountSignIn.class.getSimpleName(), "getGooglePlusToken for RC_AUTH not implemented");
	}
}
