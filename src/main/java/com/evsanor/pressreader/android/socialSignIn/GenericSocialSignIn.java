/*
 * Handles networks that have no native SDK by opening a web OAuth dialog on the service's
 * external-authorization endpoint. A random key identifies the dialog session. On completion the
 * callback receives that same key as the auth key, not a value read from the dialog. Login and
 * permission requests differ only in the authtype parameter.
 */
package com.evsanor.pressreader.android.socialSignIn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.OAuthAuthorization;
import com.evsanor.pressreader.android.core.sharing.OAuthAuthorizationDialog;

import java.util.UUID;

public class GenericSocialSignIn implements SocialSingInProvider {
	/**
	 * Id, title and icon URL come from the network list the service returns.
	 */
	private String mId;
	private String mTitle;
	private String mIconUrl;
	
	public GenericSocialSignIn(String id, String title, String iconUrl) {
		mId = id;
		mTitle = title;
		mIconUrl = iconUrl;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public String getIconUrl() {
		return mIconUrl;
	}

	@Override
	public void requestLogin(Activity activity, Service service, SocialSingInProviderCallback callback) {
		showDialog(activity, service, callback, SocialSignInManager.AuthType.signup);
	}
	
	@Override
	public void requestPermission(Activity activity, Service service, SocialSingInProviderCallback callback) {
		showDialog(activity, service, callback, SocialSignInManager.AuthType.sharing);
	}
	
	private void showDialog(Activity activity, Service service, final SocialSingInProviderCallback callback, SocialSignInManager.AuthType authType) {
		// A new key is generated per dialog; it goes into the URL and is handed back on
		// completion.
		final String key = UUID.randomUUID().toString();
		
		String url = ResourceUrl.ONLINE_SERVICES.getServiceUrl(service, PRRequests.getOnlineToken(service), "externalauth/requestauthorization");
        // For example, a sharing request ends the URL with &authtype=sharing, since formatting an
        // enum uses its constant name.
        url += String.format("&provider=%s&key=%s&authtype=%s", mId, key, authType);

		OAuthAuthorizationDialog authDialog = new OAuthAuthorizationDialog(activity, url
				, new OAuthAuthorization.OAuthListener() {

					@Override
					public void onCancel() {
						// A cancelled dialog is reported as an error because the callback has no
						// separate cancel method.
						callback.onError();
					}

					@Override
					public void onComplete(Bundle values) {
						// The returned values bundle is ignored; the key generated above serves as
						// the auth key.
						callback.onAuthorized(key);
					}

					@Override
					public void onError(String error) {
						callback.onError();
					}
				});

        // The custom WebViewClient must be installed before the dialog is shown.
        authDialog.setUpWebViewClient(authDialog.new PDAuthorization());
        authDialog.show();
	}

	/**
	 * Empty because the web dialog never uses activity results.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
