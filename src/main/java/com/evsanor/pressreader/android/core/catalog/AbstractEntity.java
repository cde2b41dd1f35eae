package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Base of the catalog entities: the id of the owning service plus the helpers the static create
 * factories use to read XML attribute values. Every helper falls back to its default instead of
 * throwing on a missing or malformed value.
 */
public abstract class AbstractEntity {

    /**
     * Catalog dates are plain days, e.g. "2015-03-21".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Zero until setServiceId is called.
     */
    protected long mServiceId;

    public long getServiceId() {
        return mServiceId;
    }

    public void setServiceId(long serviceId) {
        mServiceId = serviceId;
    }

    /**
     * "1" and "true" (any case) are true; anything else, including a missing value, is false.
     */
    protected static boolean getBoolAttrValue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * Parses in the given radix, so ("ff0000", 16, Color.WHITE) gives 0xff0000. A missing or
     * unparsable value gives defaultValue.
     */
    protected static int getIntAttrValue(String value, int radix, int defaultValue) {
        // Trimmed first, so " 12 " parses. A value outside the int range also gives defaultValue,
        // e.g. "ffffffff" in radix 16.
        int result = defaultValue;

        if (!TextUtils.isEmpty(value)) {
            try {
                result = Integer.parseInt(value.trim(), radix);
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }

        return result;
    }

    /**
     * The value uses a dot as the decimal separator, e.g. "2.99". A missing or unparsable value
     * gives defaultValue.
     */
    protected static float getFloatAttrValue(String value, int defaultValue) {
        // defaultValue is an int widened to float, so a fractional default cannot be given.
        float result = defaultValue;

        if (!TextUtils.isEmpty(value)) {
            try {
                result = Float.parseFloat(value.trim());
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }

        return result;
    }

    /**
     * Reads a "yyyy-MM-dd" date; a missing or unparsable value gives null.
     */
    protected static Date getDateAttrValue(String value) {
        Date result = null;

        if (!TextUtils.isEmpty(value)) {
            try {
                // A new formatter per call, because SimpleDateFormat is not thread-safe.
                result = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value.trim());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A missing or empty attribute gives defaultValue.
     */
    protected static String optGetValue(Attributes attributes, String name, String defaultValue) {
        // An absent attribute gives null from getValue, which is treated like an empty one.
        String value = attributes.getValue(name);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    protected static String optGetValue(XmlNode node, String name, String defaultValue) {
        String value = node.getAttribute(name);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }
}
