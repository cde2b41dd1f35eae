/* Stand-in for the Gigya sign-in SDK (not served here): the login UI's callback. */
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;

public interface GSLoginUIListener {
    void onLogin(String provider, GSObject user, Object context);

    void onLoad(Object context);

    void onClose(boolean canceled, Object context);

    void onError(GSResponse response, Object context);
}
