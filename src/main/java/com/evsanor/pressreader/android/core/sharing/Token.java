package com.evsanor.pressreader.android.core.sharing;

/**
 * An OAuth access token and its secret (the secret is null for providers that have none).
 */
public class Token {

    private final String mToken;
    private final String mSecret;

    /**
     * Both values are stored as given, without checks.
     */
    public Token(String token, String secret) {
        mToken = token;
        mSecret = secret;
    }

    public String getToken() {
        return mToken;
    }

    public String getSecret() {
        return mSecret;
    }
}
