/* Stand-in for the Facebook SDK (not served here): no login ever succeeds, so there is no current token. */
package com.facebook;

public final class AccessToken {
    private final String mToken;

    AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public static AccessToken getCurrentAccessToken() {
        // Always null here; the SDK returns the logged-in user's token.
        return null;
    }
}
