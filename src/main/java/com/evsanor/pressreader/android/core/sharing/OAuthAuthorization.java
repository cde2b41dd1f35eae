package com.evsanor.pressreader.android.core.sharing;

import android.app.Activity;
import android.os.Bundle;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;

/**
 * Gets an access token for a sharing service through its OAuth provider: the provider's
 * authorization page is shown in an OAuthAuthorizationDialog, and the code it sends back to the
 * dialog's callback is traded for the token. Only Twitter has a provider; for the other services,
 * and whenever the provider gives no page or no token, the listener gets onError.
 *
 * <p>Provider calls run on the thread pool; the listener is always called on the main thread.
 */
public class OAuthAuthorization {

    public interface OAuthListener {
        void onComplete(Bundle values);

        void onError(String error);

        void onCancel();
    }

    private final Sharing.ShareService mType;
    /**
     * Written on a pool thread and read on the main thread, so volatile.
     */
    private volatile String mAccessToken;
    private volatile String mAccessTokenSecret;

    public OAuthAuthorization(Sharing.ShareService type) {
        mType = type;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getAccessTokenSecret() {
        return mAccessTokenSecret;
    }

    public void authorize(final Activity activity, final OAuthListener listener) {
        final BaseOAuthProvider provider = getProvider(mType);
        if (provider == null) {
            // Reported synchronously, before authorize returns.
            listener.onError("No authorization provider for " + mType);
            return;
        }

        AppConfiguration config = GApp.sInstance.getAppConfiguration();
        // These are always the Twitter app's credentials. That holds only because getProvider
        // returns a provider for Twitter alone; another provider would need its own key and secret
        // here.
        final String key = config.getTweeterAppId();
        final String secret = config.getTweeterAppSecret();

        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("OAuthAuthorization url") {
            @Override
            public void run() {
                final String url = provider.getAuthorizationUrl(key, secret, OAuthAuthorizationDialog.CALLBACK_URL);
                HandlerHolder.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (url == null) {
                            listener.onError("No authorization url");
                        } else if (!activity.isFinishing()) {
                            new OAuthAuthorizationDialog(activity, url, new TokenListener(provider, listener)).show();
                        }
                    }
                });
            }
        });
    }

    private static BaseOAuthProvider getProvider(Sharing.ShareService type) {
        if (type == Sharing.ShareService.Twitter) {
            return TwitterSharing.sInstance;
        }
        return null;
    }

    /**
     * Trades the code from the dialog's callback ("oauth_verifier", or "code") for the token, then
     * reports to the caller's listener.
     */
    private class TokenListener implements OAuthListener {

        private final BaseOAuthProvider mProvider;
        private final OAuthListener mListener;

        TokenListener(BaseOAuthProvider provider, OAuthListener listener) {
            mProvider = provider;
            mListener = listener;
        }

        @Override
        public void onComplete(final Bundle values) {
            // "oauth_verifier" is the OAuth 1.0a name for the value, "code" the OAuth 2 name.
            final String code = values.containsKey("oauth_verifier") ? values.getString("oauth_verifier") : values.getString("code");

            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("OAuthAuthorization token") {
                @Override
                public void run() {
                    // A callback with neither value reports onError without calling the provider.
                    final Token token = code == null ? null : mProvider.getAccessToken(code);
                    if (token != null) {
                        // Stored before posting, so getAccessToken is set when onComplete runs.
                        // onComplete gets the callback's query values, not the token.
                        mAccessToken = token.getToken();
                        mAccessTokenSecret = token.getSecret();
                    }
                    HandlerHolder.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (token == null) {
                                mListener.onError("No access token");
                            } else {
                                mListener.onComplete(values);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onError(String error) {
            mListener.onError(error);
        }

        @Override
        public void onCancel() {
            mListener.onCancel();
        }
    }
}
