package com.evsanor.pressreader.android.core.sharing;

/**
 * One OAuth service: builds the page where the user grants access and trades the code the
 * service sends back for an access token. Both may use the network and are called off the UI
 * thread.
 */
public abstract class BaseOAuthProvider {

    /**
     * The page that asks the user for access with the app's key and secret; once done, the service
     * redirects to callback with the code in the query. Null when no page can be made.
     */
    public abstract String getAuthorizationUrl(String key, String secret, String callback);

    /**
     * The access token for the code from the callback, or null on failure.
     */
    public abstract Token getAccessToken(String code);
}
