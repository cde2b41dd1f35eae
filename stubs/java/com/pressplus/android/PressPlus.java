/*
 * Stand-in for the PressPlus metering SDK (billing, not served here). It answers unpaid: a tick asks the
 * delegate to present the purchase lightbox, so the content is not accepted. Only a test's own call to
 * setPaidForTest makes ticks succeed with the content accepted; nothing in the app calls it.
 */
package com.pressplus.android;

import android.app.Activity;

public class PressPlus {
    private static final PressPlus sInstance = new PressPlus();

    private PressPlusDelegate mDelegate;
    private boolean mPaid;

    public static PressPlus GetInstance() {
        return sInstance;
    }

    public void setDelegate(PressPlusDelegate delegate) {
        mDelegate = delegate;
    }

    /** For tests only. */
    public void setPaidForTest(boolean paid) {
        mPaid = paid;
    }

    public void tick(Activity activity, String contentId, String zoneId) {
        if (mDelegate == null || !mDelegate.tickPreCheck(contentId)) {
            return;
        }
        if (!mPaid && mDelegate.shouldPresentLightbox()) {
            mDelegate.willPresentLightbox();
            mDelegate.didPresentLightbox();
        }
        mDelegate.tickSucceeded(contentId, zoneId);
    }
}
