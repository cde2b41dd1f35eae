/*
 * A Twitter OAuth provider singleton whose authorization URL and access token methods both always
 * return null.
 */
package com.evsanor.pressreader.android.core.sharing;

public class TwitterSharing extends BaseOAuthProvider {

	public static final TwitterSharing sInstance = new TwitterSharing();

	@Override
	public String getAuthorizationUrl(String key, String secret, String callback) {
		return null;
	}

	@Override
	public Token getAccessToken(String code) {
		return null;
	}

}
