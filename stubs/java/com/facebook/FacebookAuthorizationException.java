/* Stand-in for the Facebook SDK (not served here): an authorization error. */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
