/* Stand-in for the Janrain Engage SDK (not served here): the app's sign-in and publish callbacks. */
package com.janrain.android.engage;

import com.janrain.android.engage.net.async.HttpResponseHeaders;
import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;

public interface JREngageDelegate {
    void jrEngageDialogDidFailToShowWithError(JREngageError error);

    void jrAuthenticationDidNotComplete();

    void jrAuthenticationDidSucceedForUser(JRDictionary authInfo, String provider);

    void jrAuthenticationDidFailWithError(JREngageError error, String provider);

    void jrAuthenticationDidReachTokenUrl(String tokenUrl, HttpResponseHeaders response, String tokenUrlPayload, String provider);

    void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, JREngageError error, String provider);

    void jrSocialDidNotCompletePublishing();

    void jrSocialDidCompletePublishing();

    void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider);

    void jrSocialPublishJRActivityDidFail(JRActivityObject activity, JREngageError error, String provider);
}
