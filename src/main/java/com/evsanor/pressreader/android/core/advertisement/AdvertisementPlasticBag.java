package com.evsanor.pressreader.android.core.advertisement;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Sponsored wrapper ("plastic bag") artwork drawn over an issue cover. Each of the six bag images
 * (plain, advice and unread, for the grid and for the newsstand view) is custom when the server
 * gives its address; the newsstand bag also has a position and a stretching mode.
 */
public class AdvertisementPlasticBag {

    /**
     * How the newsstand bag is fitted to the cover; without a mode it keeps its own size.
     */
    public enum StretchingEnum {
        /**
         * The names must equal the upper-cased attribute values; renaming a constant stops that
         * value from being recognized.
         */
        WIDTH,
        HEIGHT,
        FULL_SIZE
    }

    /**
     * Issue dates in plastic bag and text view ad requests. Shared and not thread-safe.
     */
    public static final DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private final String mUrl;
    private final String mAdviceUrl;
    private final String mUnreadUrl;
    private final String mNewstandUrl;
    private final String mNewstandAdviceUrl;
    private final String mNewstandUnreadUrl;
    private int mNewstandBagPosition;
    private StretchingEnum mNewstandStretching;

    public AdvertisementPlasticBag(Attributes attributes) {
        mUrl = attributes.getValue("url");
        mAdviceUrl = attributes.getValue("advice-url");
        mUnreadUrl = attributes.getValue("unread-url");
        mNewstandUrl = attributes.getValue("newstand-url");
        mNewstandAdviceUrl = attributes.getValue("newstand-advice-url");
        mNewstandUnreadUrl = attributes.getValue("newstand-unread-url");

        // Positions 0..8 form a 3x3 grid numbered row by row; a missing or bad value is 0, the
        // top-left corner.
        String position = attributes.getValue("newstand-bag-position");
        if (!TextUtils.isEmpty(position)) {
            try {
                // Surrounding spaces are allowed, as in " 4 ". The value is not range-checked
                // here, so 12 or -1 is kept as given.
                mNewstandBagPosition = Integer.parseInt(position.trim());
            } catch (NumberFormatException e) {
                // The position then keeps its default of 0.
                e.printStackTrace();
            }
        }

        // "width", "height" or "full_size"; anything else means no stretching.
        String stretching = attributes.getValue("newstand-stretching");
        if (!TextUtils.isEmpty(stretching)) {
            try {
                // Locale.US keeps the upper-casing the same on every device locale, so "full_size"
                // always becomes FULL_SIZE.
                mNewstandStretching = StretchingEnum.valueOf(stretching.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public String getAdviceUrl() {
        return mAdviceUrl;
    }

    public String getUnreadUrl() {
        return mUnreadUrl;
    }

    public String getNewstandUrl() {
        return mNewstandUrl;
    }

    public String getNewstandAdviceUrl() {
        return mNewstandAdviceUrl;
    }

    public String getNewstandUnreadUrl() {
        return mNewstandUnreadUrl;
    }

    /**
     * Each isCustom check is true only for a non-empty address; an empty attribute counts as
     * absent.
     */
    public boolean isCustomBag() {
        return !TextUtils.isEmpty(mUrl);
    }

    public boolean isCustomAdviceBag() {
        return !TextUtils.isEmpty(mAdviceUrl);
    }

    public boolean isCustomUnreadBag() {
        return !TextUtils.isEmpty(mUnreadUrl);
    }

    public boolean isCustomNewstandBag() {
        return !TextUtils.isEmpty(mNewstandUrl);
    }

    public boolean isCustomNewstandAdviceBag() {
        return !TextUtils.isEmpty(mNewstandAdviceUrl);
    }

    public boolean isCustomNewstandUnreadBag() {
        return !TextUtils.isEmpty(mNewstandUnreadUrl);
    }

    public int getNewstandBagPosition() {
        return mNewstandBagPosition;
    }

    /**
     * Null when the bag keeps its own size.
     */
    public StretchingEnum getNewstandStretching() {
        return mNewstandStretching;
    }
}
