package com.evsanor.pressreader.android.se.model;

import java.nio.charset.StandardCharsets;

/**
 * Helpers of the edition's own code.
 */
public class Extensions {

    public static boolean isNullOrEmpty(String value) {
        // Null and "" are empty; a string of spaces is not.
        return value == null || value.length() == 0;
    }

    /**
     * Lower-case hex of the UTF-8 bytes, two digits per byte; e.g. "Ab" gives "4162".
     */
    public static String toHex(String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // & 0xff reads the byte as unsigned, so byte 0xE9 gives "e9" and not a negative value.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
