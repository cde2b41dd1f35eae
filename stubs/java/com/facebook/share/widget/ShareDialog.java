/* Stand-in for the Facebook SDK's share dialog (not served here): showing it fails, as without the service. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    public void show(ShareLinkContent content) {
        // This throws here, whereas the SDK shows a share dialog.
        throw new FacebookException("Facebook service is not available");
    }
}
