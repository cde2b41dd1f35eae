package com.evsanor.pressreader.android.core.advertisement;

import android.text.TextUtils;

import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * A banner shown in a popup along one screen edge: a page for each orientation, the banner's size
 * across the edge in pixels, and when it opens and how long it stays. Times are sent in seconds
 * and returned in milliseconds.
 */
public class AdvertisementPopupItem {
    private AlignmentEnum mAlignment;
    /**
     * The side length is kept as sent, with no conversion.
     */
    private int mSideLength;
    private String mPortraitUrl;
    private String mLandscapeUrl;
    private long mTimeOpening;
    private long mDuration;

    public AdvertisementPopupItem(Attributes attributes) {
        // An unknown or missing alignment stays null.
        String alignment = attributes.getValue("alignment");
        if (!TextUtils.isEmpty(alignment)) {
            try {
                // Upper-cased with Locale.US, so "bottom" maps to BOTTOM on any device locale.
                mAlignment = AlignmentEnum.valueOf(alignment.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        mSideLength = parseInt(attributes.getValue("side-length"));
        mPortraitUrl = attributes.getValue("portrait-url");
        mLandscapeUrl = attributes.getValue("landscape-url");
        // Multiplying by 1000L makes the product a long: "30" gives 30000. An int product would
        // overflow above 2147483 seconds.
        mTimeOpening = parseInt(attributes.getValue("time-opening")) * 1000L;
        mDuration = parseInt(attributes.getValue("duration")) * 1000L;
    }

    /**
     * A missing or unparsable number counts as 0.
     */
    private static int parseInt(String value) {
        try {
            // "12.5" or "abc" give 0; surrounding spaces are allowed.
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Null when the alignment is missing or unknown. parseGravity throws on null, so check the
     * value first.
     */
    public AlignmentEnum getAlignment() {
        return mAlignment;
    }

    public int getSideLength() {
        return mSideLength;
    }

    public String getPortraitUrl() {
        return mPortraitUrl;
    }

    public String getLandscapeUrl() {
        return mLandscapeUrl;
    }

    /**
     * Delay before the popup opens, in milliseconds.
     */
    public long getTimeOpening() {
        return mTimeOpening;
    }

    /**
     * How long the popup stays open, in milliseconds.
     */
    public long getDuration() {
        return mDuration;
    }
}
