/*
 * Stand-in for the Facebook SDK's login (not served here): each login request reports an error through
 * the registered callback, as the SDK does when the service can't be reached.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logOut() {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        fail();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        fail();
    }

    /**
     * The error comes at once instead of the SDK's login screen, and it is dropped if no callback
     * is registered.
     */
    private void fail() {
        if (mCallback != null) {
            mCallback.onError(new FacebookException("Facebook service is not available"));
        }
    }
}
