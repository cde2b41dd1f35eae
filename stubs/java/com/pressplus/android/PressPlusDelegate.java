/* Stand-in for the PressPlus metering SDK (billing, not served here): the app's callbacks. */
package com.pressplus.android;

public interface PressPlusDelegate {
    String ppActivityPackageName();

    String getZoneID();

    String getAPIKey();

    String getAPIURL();

    String getMeterURL();

    boolean tickPreCheck(String contentID);

    boolean shouldPresentLightbox();

    void willPresentLightbox();

    void didPresentLightbox();

    void tickSucceeded(String resourceGroupId, String zoneID);

    void tickFailed(String contentID, String zoneID);

    void tickError(String contentID, String zoneID, PressPlusException exception);
}
