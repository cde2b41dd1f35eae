package com.evsanor.pressreader.android.core.advertisement;

import android.text.TextUtils;

import org.xml.sax.Attributes;

/**
 * A full-screen web advertisement (splash or order screen): the page to show and how long to show
 * it, in seconds.
 */
public class AdvertisementItem {
    private final String mUrl;
    private final String mDuration;

    /**
     * Missing attributes leave the fields null.
     */
    public AdvertisementItem(Attributes attributes) {
        mUrl = attributes.getValue("url");
        mDuration = attributes.getValue("duration");
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Seconds as sent by the server; may be null or not a number.
     */
    public String getDuration() {
        return mDuration;
    }

    /**
     * An advertisement without a page address cannot be shown.
     */
    public boolean isValid() {
        // An empty address counts as missing.
        return !TextUtils.isEmpty(mUrl);
    }
}
